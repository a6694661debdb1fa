package com.briroro.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.briroro.recorder.components.activities.PremiumDialogActivity;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Premium: the premium switch ships off, so once the SKUs are known (the backend has none: the code's
 * offline ones) the guide dialog's buy button starts no billing and reports the order failed; the user
 * stays without a subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumDialogActivityTest {

    /** The SKUs are loaded once a process: start from, and leave, a fresh repository. */
    @Before
    @After
    public void freshRepository() throws Exception {
        System.clearProperty("fenix.api.base");
        Constructor<PremiumRepository> create = PremiumRepository.class.getDeclaredConstructor();
        create.setAccessible(true);
        Field instance = PremiumRepository.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, create.newInstance());
    }

    @Test
    public void buyIsAnsweredUnpaid() throws Exception {
        try (ContentServerStub backend = new ContentServerStub()) {
            System.setProperty("fenix.api.base", backend.baseUrl());
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            PremiumDialogActivity.startWithType(host, 0, "brush");
            Intent started = shadowOf(host).getNextStartedActivity();
            PremiumDialogActivity activity = Robolectric.buildActivity(PremiumDialogActivity.class, started).setup().get();
            for (int i = 0; i < 300 && PremiumRepository.getInstance().getYearlySkuId() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("durecorder_all_year_sale", PremiumRepository.getInstance().getYearlySkuId());
            assertFalse(activity.onShow());

            ShadowDialog.getLatestDialog().findViewById(R.id.fenix_sub_guide_buy_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(activity.orderFailed);
            assertFalse(activity.logSetupEvent());
            assertFalse(PremiumConfig.getInstance(activity).isSubscribed());
        }
    }
}
