package com.briroro.recorder;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briroro.recorder.components.activities.SplashActivity;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scene guide: an app that scene.db lists as a game (from remote config) comes to the front while the float button is down, and the app offers to record it once. */
@RunWith(RobolectricTestRunner.class)
public class SceneGuideManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static final String PIPE_5 = "5d678f42e4b0469c83673461";

    @After
    public void tearDown() {
        PipeConfig.PipeStore.getInstance(app).putString(PIPE_5, "");
        SceneGuideManager.stopPolling(app);
    }

    private void open(String pkg, String cls) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(cls)
                .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        try {
            Thread.sleep(5); // the watch asks for the events before the moment it looks
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void gameListedInSceneDbBroughtToTheFrontGetsTheGuideOnce() throws Exception {
        // Usage access granted in the system's settings screen.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.UsageAccess");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The scene list comes from the content stand-in in remote-config pipe 5, which the splash screen
        // applies to scene.db as it closes.
        LibraryTestSupport.waitFor(() -> PipeConfig.getPipeValue(5).contains("com.standin.game"));
        Robolectric.buildActivity(SplashActivity.class).setup().destroy();
        for (int i = 0; i < 100 && SceneGuideDao.querySceneGuides(null, null, null) == null; i++) {
            Thread.sleep(20);
        }

        // The guide waits while the float button shows: the user quits with the record notification's close (X).
        NotificationGuide.quitApp(app); // as the app was left by an earlier run
        NotificationGuide.launchApp(app, false); // as Home does on its start
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ViewGroup buttons = shadowOf(nm).getNotification(201).contentView.apply(app, null).findViewById(R.id.fenix_noti_buttons);
        buttons.getChildAt(buttons.getChildCount() - 1).findViewById(R.id.action_view).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(FloatingWindowManager.isShowing());
        assertTrue(NotificationGuide.isFloatWindowAllowed());
        assertNull(shadowOf(nm).getNotification(201));

        SceneGuideManager.startPolling(app);
        open("com.some.notes", "com.some.notes.MainActivity");
        int before = shadowOf(nm).size();
        open("com.standin.game", "com.standin.game.PlayActivity");

        assertTrue(AppSettings.getInstance(app).isSceneGuideShown("game"));
        assertEquals(before + 1, shadowOf(nm).size());
        TextView notice = (TextView) FloatingWindowManagerTest.findInWindows(app, R.id.fenix_cn_content);
        assertEquals(app.getString(R.string.fenix_scene_guide_type_game, app.getString(R.string.app_name)), notice.getText().toString());
        open("com.some.notes", "com.some.notes.MainActivity");
        open("com.standin.game", "com.standin.game.PlayActivity");
        assertEquals(before + 1, shadowOf(nm).size());
    }
}
