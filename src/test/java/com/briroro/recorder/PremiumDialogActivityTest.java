package com.briroro.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.briroro.recorder.components.activities.BillingDebugActivity;
import com.briroro.recorder.components.activities.PremiumDialogActivity;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Premium: the premium switch ships off, so once the SKUs are known (the backend has none: the code's
 * offline ones) the guide dialog's and the billing debug screen's buy start no billing and report the
 * order failed; the user stays without a subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumDialogActivityTest {
    private static final String[] LAUNCH_FLAGS = {"floatWindowAllowed", "notificationAllowed", "jobAllowed"};
    private final boolean[] launchFlags = new boolean[3];
    private ContentServerStub backend;

    @Before
    public void setUp() throws Exception {
        freshRepository();
        saveLaunchState(launchFlags);
        backend = new ContentServerStub();
        System.setProperty("fenix.api.base", backend.baseUrl());
    }

    /**
     * Leaves a fresh repository (the SKUs are loaded once a process), and no float window and the
     * launch flags as found (the first page of a process opens it and clears them).
     */
    @After
    public void tearDown() throws Exception {
        System.clearProperty("fenix.api.base");
        backend.close();
        freshRepository();
        restoreLaunchState(launchFlags);
    }

    /** Saves NotificationGuide's launch flags, which the first page of a process clears. */
    static void saveLaunchState(boolean[] flags) throws Exception {
        for (int i = 0; i < LAUNCH_FLAGS.length; i++) {
            flags[i] = launchFlag(i).getBoolean(null);
        }
    }

    /** Takes down the float window the first page of a process opens and puts the launch flags back. */
    static void restoreLaunchState(boolean[] flags) throws Exception {
        if (FloatingWindowManager.isShowing()) {
            FloatingWindowManager.getInstance(RuntimeEnvironment.getApplication()).destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < LAUNCH_FLAGS.length; i++) {
            launchFlag(i).setBoolean(null, flags[i]);
        }
    }

    private static void freshRepository() throws Exception {
        Constructor<PremiumRepository> create = PremiumRepository.class.getDeclaredConstructor();
        create.setAccessible(true);
        Field instance = PremiumRepository.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, create.newInstance());
    }

    private static Field launchFlag(int i) throws Exception {
        Field flag = NotificationGuide.class.getDeclaredField(LAUNCH_FLAGS[i]);
        flag.setAccessible(true);
        return flag;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void buyIsAnsweredUnpaid() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PremiumDialogActivity.startWithType(host, 0, "brush");
        Intent started = shadowOf(host).getNextStartedActivity();
        PremiumDialogActivity activity = Robolectric.buildActivity(PremiumDialogActivity.class, started).setup().get();
        waitFor(() -> PremiumRepository.getInstance().getYearlySkuId() != null);
        assertEquals("durecorder_all_year_sale", PremiumRepository.getInstance().getYearlySkuId());
        assertFalse(activity.onShow());

        ShadowDialog.getLatestDialog().findViewById(R.id.fenix_sub_guide_buy_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.orderFailed);
        assertFalse(activity.logSetupEvent());
        assertFalse(PremiumConfig.getInstance(activity).isSubscribed());
    }

    @Test
    public void billingDebugScreenLoadsTheSkusAndAnswersBuyUnpaid() throws Exception {
        BillingDebugActivity page = Robolectric.buildActivity(BillingDebugActivity.class).setup().get();
        AppLiveData<List<PrioritySku>> skus = PremiumRepository.getInstance().getSkuListLiveData(page);
        waitFor(() -> skus.getData() != null);
        List<String> ids = new ArrayList<>();
        for (PrioritySku sku : skus.getData()) {
            ids.add(sku.getDiscountId());
        }
        assertEquals("[durecorder_all_1month_original, durecorder_all_year_sale]", ids.toString());

        page.onPurchaseClicked(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.orderFailed);
        assertFalse(PremiumGate.isPremium());
    }
}
