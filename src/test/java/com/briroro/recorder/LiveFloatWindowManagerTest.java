package com.briroro.recorder;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * While live on RTMP: the live ball opens its menu on a tap, the tools button opens the live tools
 * dialog, and a second tap on the ball closes the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveFloatWindowManagerTest {

    @After
    public void tearDown() {
        LiveFloatWindowManager.getInstance(RuntimeEnvironment.getApplication()).stop();
        RecordingState2.isLiving = false;
        PlatformManager.releasePlatform(RuntimeEnvironment.getApplication());
        TwitchLoginManager.getInstance().clearSession(false);
    }

    @Test
    public void ballOpensMenuAndToolsDialog() {
        Application app = RuntimeEnvironment.getApplication();
        PlatformManager.selectPlatform(PlatformManager.PlatformType.RTMP);
        RecordingState2.isLiving = true;
        FloatWindowController.show(app, 16, null);
        LiveFloatWindowManager manager = LiveFloatWindowManager.getInstance(app);
        List<View> windows = windows(app);
        View ball = ((ViewGroup) windows.get(0)).getChildAt(0);

        ball.performClick();
        idle();
        assertTrue(manager.isMenuExpanded());
        // stop, pause and tools (RTMP has no comments) now stand on screen beside the ball
        assertTrue(windows(app).size() >= 4);

        View tools = windows(app).get(windows(app).size() - 1);
        tools.performClick();
        idle();
        assertFalse(manager.isMenuExpanded());
        assertTrue(hasDialog(windows(app)));
        LiveToolsDialog.dismissInstance();

        ball.performClick();
        idle();
        assertTrue(manager.isMenuExpanded());
        ball.performClick();
        idle();
        assertFalse(manager.isMenuExpanded());
    }

    /** On Twitch the ball shows the signed-in user's avatar; a tap still opens the menu after it. */
    @Test
    public void twitchBallOpensItsMenuOnceItsAvatarShows() {
        Application app = RuntimeEnvironment.getApplication();
        OAuthHelper.saveToken("token");
        AppSettings.getInstance(app).setTwitchAvatarUrl("http://127.0.0.1:9/avatar.png");
        PlatformManager.selectPlatform(PlatformManager.PlatformType.TWITCH);
        RecordingState2.isLiving = true;
        FloatWindowController.show(app, 16, null);
        View ball = ((ViewGroup) windows(app).get(0)).getChildAt(0);

        ball.performClick();
        idle();
        assertTrue(LiveFloatWindowManager.getInstance(app).isMenuExpanded());
    }

    /** A screenshot during a live hides the live ball while it captures, then brings the same one back. */
    @Test
    public void screenshotDuringALiveHidesTheBallAndBringsItBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        RecordManagerTest.grantCapture(app);
        PlatformManager.selectPlatform(PlatformManager.PlatformType.RTMP);
        RecordingState2.isLiving = true;
        FloatWindowController.show(app, 16, null);
        LiveFloatWindowManager manager = LiveFloatWindowManager.getInstance(app);
        LiveFloatCenterView ball = org.robolectric.util.ReflectionHelpers.getField(manager, "floatView");

        ScreenshotManager.getInstance(app).captureScreenshot();
        assertFalse(ball.isShowing());
        YoutubeGoLiveTest.await(ball::isShowing);
        assertTrue(ball.isShowing());
        assertSame(manager, LiveFloatWindowManager.getInstance(app));
        ScreenshotFloatManagerTest.deleteFiles(StorageConfig.storage.getDirectory());
    }

    private static boolean hasDialog(List<View> views) {
        for (View view : views) {
            if (view instanceof FenixDialog) {
                return true;
            }
        }
        return false;
    }

    private static List<View> windows(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
