package com.briroro.recorder;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CountdownViewTest {

    @Test
    public void countsDownInAnOverlayAndTellsItsListenerOnce() {
        Application app = RuntimeEnvironment.getApplication();
        ThemeManager.getInstance().init(app);
        CountdownView view = new CountdownView(app);
        int[] finished = {0};
        view.setListener(() -> finished[0]++);

        view.start(3);
        ShadowLooper.idleMainLooper();
        TextView number = (TextView) view.getChildAt(0);
        assertTrue(view.isAttachedToWindow());
        assertEquals("3", number.getText().toString());

        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("2", number.getText().toString());
        assertEquals(0, finished[0]);

        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(1, finished[0]);
        assertFalse(view.isAttachedToWindow());
        assertEquals(View.GONE, number.getVisibility());
    }

    /** Started again while counting, it counts from the new start, one number a second. */
    @Test
    public void aRestartCountsDownOnceASecond() {
        Application app = RuntimeEnvironment.getApplication();
        ThemeManager.getInstance().init(app);
        CountdownView view = new CountdownView(app);
        view.start(3);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        view.start(3);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("2", ((TextView) view.getChildAt(0)).getText().toString());
        view.stop();
    }
}
