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
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Premium: the premium switch ships off, so the guide dialog's buy button starts no billing and
 * reports the billing error; the user stays without a subscription.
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
        assertFalse(activity.onShow());

        ShadowDialog.getLatestDialog().findViewById(R.id.fenix_sub_guide_buy_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(activity.logSetupEvent());
        assertFalse(PremiumConfig.getInstance(activity).isSubscribed());
    }
}
