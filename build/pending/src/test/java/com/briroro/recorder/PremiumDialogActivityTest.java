package com.briroro.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.briroro.recorder.components.activities.PremiumDialogActivity;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Premium: the guide dialog's buy button goes to Google Play billing, whose stand-in answers
 * unpaid; the user stays without a subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumDialogActivityTest {

    @Test
    public void buyIsAnsweredUnpaid() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PremiumDialogActivity.startWithType(host, 0, "brush");
        Intent started = shadowOf(host).getNextStartedActivity();
        PremiumDialogActivity activity = Robolectric.buildActivity(PremiumDialogActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("billing setup", activity.onShow());

        ShadowDialog.getLatestDialog().findViewById(R.id.fenix_sub_guide_buy_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.orderFailed);
        assertFalse(activity.logSetupEvent());
        assertFalse(PremiumConfig.getInstance(activity).isSubscribed());
    }
}
