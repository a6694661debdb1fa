package com.briroro.recorder;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.briroro.recorder.components.activities.DialogActivity;
import com.briroro.recorder.components.activities.WindowPermissionFunctionGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationGuideTest {

    /** Quitting the app sends QUIT_APP, which closes every open screen. */
    @Test
    public void quitAppFinishesEveryActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Activity guide = Robolectric.buildActivity(WindowPermissionFunctionGuideActivity.class).setup().get();
        Activity dialog = Robolectric.buildActivity(DialogActivity.class).setup().get();
        assertFalse(guide.isFinishing() || dialog.isFinishing());

        NotificationGuide.quitApp(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(guide.isFinishing());
        assertTrue(dialog.isFinishing());
    }
}
