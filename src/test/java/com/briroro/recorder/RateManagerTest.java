package com.briroro.recorder;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.briroro.recorder.components.activities.RateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rate: the prompt opens the rate screen at most once a day and five times in all. */
@RunWith(RobolectricTestRunner.class)
public class RateManagerTest {

    @Test
    public void promptOnceADayFiveTimesAtMost() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(app);

        assertTrue(RateManager.tryShowRateDialog(app, 252));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, settings.getRateDialogShowCount());

        assertFalse("same day", RateManager.tryShowRateDialog(app, 252));

        settings.setLastRateTime(0L);
        assertTrue("a new day", RateManager.tryShowRateDialog(app, 252));

        settings.setLastRateTime(0L);
        settings.setRateDialogShowCount(5);
        assertFalse("five shown", RateManager.tryShowRateDialog(app, 252));
    }
}
