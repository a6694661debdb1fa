package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.briroro.recorder.components.activities.HomeActivity;
import com.briroro.recorder.components.activities.WelcomeActivity;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

/**
 * The "ready to record" heads-up: the welcome screen's close asks Home for it, and its home button
 * takes it down and opens the local videos tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionNotificationTest {

    private ActivityController<HomeActivity> home;

    /** The welcome close launched the float window, the notification and the job: the app's quit takes them down. */
    @After
    public void tearDown() {
        Application app = RuntimeEnvironment.getApplication();
        home.destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        FloatingWindowManager.getInstance(app).destroy();
        NotificationGuide.quitApp(app);
    }

    private static ViewGroup headsUp(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (root.findViewById(R.id.fenix_cn_title) != null) {
                return (ViewGroup) root;
            }
        }
        return null;
    }

    @Test
    public void welcomeCloseShowsTheHeadsUpWhoseHomeButtonOpensLocalVideos() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome.get().finish();
        welcome.pause().stop().destroy(); // as the system does with a finished screen
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup window = headsUp(home.get());
        TextView title = window.findViewById(R.id.fenix_cn_title);
        assertEquals(app.getString(R.string.fenix_recorder_noti_ready), title.getText().toString());
        ViewGroup buttons = window.findViewById(R.id.buttons);
        assertEquals(5, buttons.getChildCount());
        shadowOf(app).clearNextStartedActivities();

        buttons.getChildAt(1).performClick();
        assertNull(headsUp(home.get()));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("localVideos", started.getStringExtra("key_tab"));
    }
}
