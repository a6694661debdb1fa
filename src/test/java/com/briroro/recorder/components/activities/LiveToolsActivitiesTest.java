package com.briroro.recorder.components.activities;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.briroro.recorder.LiveBackendStub;
import com.briroro.recorder.LiveToolsSettings;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The live tools' donation screens against the maker's backend (its stand-in): the PayPal account
 * is saved to the signed-in user, and the donation switch is sent when its screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveToolsActivitiesTest {

    @After
    public void clearBase() {
        System.clearProperty("fenix.api.base");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static LiveBackendStub signedIn() throws Exception {
        LiveBackendStub server = new LiveBackendStub();
        System.setProperty("fenix.api.base", server.baseUrl());
        server.bduss = "bduss-1";
        LiveToolsSettings.getInstance(RuntimeEnvironment.getApplication()).setSsudb("bduss-1");
        return server;
    }

    @Test
    public void paypalAccountIsSavedToTheUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (LiveBackendStub server = signedIn()) {
            Intent intent = new Intent(app, PaypalAccountEditActivity.class).putExtra("from", "from_setting");
            PaypalAccountEditActivity activity = Robolectric.buildActivity(PaypalAccountEditActivity.class, intent).setup().get();
            ((EditText) activity.findViewById(R.id.et_paypal_account)).setText(" me@paypal.example ");
            activity.findViewById(R.id.btn_account_commit).performClick();
            await(activity::isFinishing);

            assertTrue(activity.isFinishing());
            assertEquals("me@paypal.example", server.paypalEmail);
            assertEquals("me@paypal.example", LiveToolsSettings.getInstance(app).getPea());
        }
    }

    @Test
    public void donationSwitchIsSentWhenTheScreenCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (LiveBackendStub server = signedIn()) {
            server.paypalEmail = "me@paypal.example";
            ActivityController<DonationSettingActivity> controller = Robolectric.buildActivity(DonationSettingActivity.class).setup();
            DonationSettingActivity activity = controller.get();
            activity.findViewById(R.id.enable_donation).performClick();
            activity.onBackPressed();
            controller.pause().stop();
            await(() -> server.donatable == 1);

            assertEquals(1, server.donatable);
            assertTrue(activity.isFinishing());
        }
    }
}
