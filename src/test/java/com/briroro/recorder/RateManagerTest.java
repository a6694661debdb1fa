package com.briroro.recorder;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.briroro.recorder.components.activities.RateActivity;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rate: the prompt opens the rate screen at most once a day and five times in all; its rate button
 * opens the store listing, and its feedback button swaps the prompt for the feedback dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class RateManagerTest {

    @Test
    public void promptOnceADayFiveTimesAtMost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(app);
        // the settings store is one a process: start from no prompt shown, whatever an earlier test showed
        settings.setLastRateTime(0L);
        settings.setRateDialogShowCount(0);

        assertTrue(RateManager.tryShowRateDialog(app, 252));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, settings.getRateDialogShowCount());

        // the rate screen's rate button opens the store listing and gives 5 coins
        boolean[] launch = new boolean[3];
        PremiumDialogActivityTest.saveLaunchState(launch);
        ActivityController<RateActivity> rate = Robolectric.buildActivity(RateActivity.class, started).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.fenix_rate_btn).performClick();
        Intent store = shadowOf(rate.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=" + app.getPackageName()));
        assertEquals(5, settings.getCoins());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rate.get().isFinishing());
        rate.destroy();
        PremiumDialogActivityTest.restoreLaunchState(launch);

        assertFalse("same day", RateManager.tryShowRateDialog(app, 252));

        settings.setLastRateTime(0L);
        assertTrue("a new day", RateManager.tryShowRateDialog(app, 252));

        settings.setLastRateTime(0L);
        settings.setRateDialogShowCount(5);
        assertFalse("five shown", RateManager.tryShowRateDialog(app, 252));
    }

    @Test
    public void feedbackKeepsTheRateScreenUntilItsDialogCloses() {
        ActivityController<RateActivity> rate = Robolectric.buildActivity(RateActivity.class).setup();
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.fenix_feedback_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertNotSame(rating, feedback);
        assertTrue(feedback.isShowing());
        assertFalse(rate.get().isFinishing());

        feedback.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rate.get().isFinishing());
        rate.destroy();
    }
}
