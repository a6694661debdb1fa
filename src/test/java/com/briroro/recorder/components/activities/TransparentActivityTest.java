package com.briroro.recorder.components.activities;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The transparent screen runs its task in the background and quits itself after kill_time. */
@RunWith(RobolectricTestRunner.class)
public class TransparentActivityTest {

    @Test
    public void runsTheTaskOffTheMainThreadAndQuitsAfterKillTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CountDownLatch ran = new CountDownLatch(1);
        boolean[] onMain = new boolean[1];
        TransparentActivity.start(app, () -> {
            onMain[0] = Looper.myLooper() == Looper.getMainLooper();
            ran.countDown();
        }, 3000);
        TransparentActivity activity = Robolectric.buildActivity(TransparentActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertFalse(activity.isFinishing());
        assertFalse(onMain[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(activity.isFinishing());
    }
}
