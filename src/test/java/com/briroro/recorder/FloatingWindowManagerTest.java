package com.briroro.recorder;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.content.Context;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.briroro.recorder.components.activities.RecordResultActivity;
import com.briroro.recorder.device.DeviceEgl;
import com.briroro.recorder.device.DeviceMediaCodec;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowManagerTest {

    static View findInWindows(Context context, int id) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View found = root.getId() == id ? root : root.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Saves a PNG of the screen's windows, each drawn at its place, as the user sees them. */
    static void saveWindows(Context context, String name) throws Exception {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = ScreenUtils.getScreenWidth(context);
        int height = ScreenUtils.getScreenHeight(context);
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.DKGRAY);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            int y = (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? height - root.getHeight() - lp.y : lp.y;
            canvas.save();
            canvas.translate(lp.x, y);
            root.draw(canvas);
            canvas.restore();
        }
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static float fingerX, fingerY;
    private static long downTime;

    /** A finger at (x, y) on the screen, given to the window at its place there. */
    private static void touch(View root, int action, float x, float y) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        event.offsetLocation(-lp.x, -lp.y);
        root.dispatchTouchEvent(event);
    }

    /** A finger goes down on the middle of the window. */
    static void press(View root) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        fingerX = lp.x + root.getWidth() / 2f;
        fingerY = lp.y + root.getHeight() / 2f;
        downTime = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, fingerX, fingerY);
    }

    /** The finger moves by (dx, dy) in steps, as a finger does; lift lets go there. */
    static void moveFinger(View root, float dx, float dy, boolean lift) {
        for (int step = 1; step <= 10; step++) {
            touch(root, MotionEvent.ACTION_MOVE, fingerX + dx * step / 10, fingerY + dy * step / 10);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        fingerX += dx;
        fingerY += dy;
        if (lift) {
            touch(root, MotionEvent.ACTION_UP, fingerX, fingerY);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The windows are process-wide: each test starts with them down, as after the app's quit. */
    @Before
    @After
    public void takeWindowsDown() throws Exception {
        NotificationGuide.quitApp(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The manager outlives the Application it was made for, which a test run renews.
        FloatingWindowManager.getInstance(RuntimeEnvironment.getApplication()).destroy();
        RecordManagerTest.forgetCapture();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void floatButtonOpensItsMenuAndTheToolsItemOpensTheToolbox() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationGuide.launchFloatWindow(app, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(FloatingWindowManager.isShowing());
        FloatingWindowManager manager = FloatingWindowManager.getInstance(app);
        assertTrue(manager.isMenuOpen());
        View record = findInWindows(app, R.id.float_window_record_button_id);
        View tools = findInWindows(app, R.id.float_window_tools_button_id);
        assertNotNull(record);
        assertNotNull(findInWindows(app, R.id.float_window_live_button_id));
        // The items stand on the circle about the button, not on its center.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) record.getLayoutParams();
        WindowManager.LayoutParams toolsLp = (WindowManager.LayoutParams) tools.getLayoutParams();
        // Each item is a window of the item's size, the screen usable around it.
        int size = app.getResources().getDimensionPixelSize(R.dimen.fenix_sub_action_button_size);
        assertEquals(size, lp.width);
        assertEquals(size, record.getHeight());
        saveWindows(app, "float-menu-open");
        assertTrue(lp.x != toolsLp.x || lp.y != toolsLp.y);
        // Docked at the right edge, the menu fans out to the left of the button, on screen.
        WindowManager.LayoutParams center = (WindowManager.LayoutParams) findInWindows(app, R.id.fenix_float_center_layout_full).getRootView().getLayoutParams();
        assertTrue(toolsLp.x < center.x);
        assertTrue(lp.x >= 0 && toolsLp.x >= 0);
        assertEquals(1f, record.getAlpha(), 0.01f);

        tools.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(FloatingToolbox.isShowing());
        assertFalse(manager.isMenuOpen());
        assertNull(findInWindows(app, R.id.float_window_tools_button_id));

        FloatingToolbox.hide();
        NotificationGuide.allowFloatWindow();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(FloatingWindowManager.isShowing());
        assertTrue(NotificationGuide.isFloatWindowAllowed());
    }

    /** Dragging the float button shows the close target; a drop on it quits the app, the notification going with it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void floatButtonDroppedOnTheCloseTargetQuitsTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationGuide.launchApp(app, false); // as Home does on its start
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(shadowOf(notifications).getNotification(201));
        View button = findInWindows(app, R.id.fenix_float_center_layout_full).getRootView();
        assertNull(findInWindows(app, R.id.fenix_close_circle));
        press(button);
        moveFinger(button, -100, -100, false);
        View target = findInWindows(app, R.id.fenix_close_circle);
        assertTrue(target.isShown());
        saveWindows(app, "float-drag-close-target");
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        // the finger goes on to the target and lets go there
        moveFinger(button, at[0] + target.getWidth() / 2f - fingerX, at[1] + target.getHeight() / 2f - fingerY, true);

        assertFalse(FloatingWindowManager.isShowing());
        assertTrue(NotificationGuide.isFloatWindowAllowed());
        assertFalse(target.isShown());
        assertNull(shadowOf(notifications).getNotification(201));
    }

    /** The float button dragged onto the close target snaps there with a buzz. */
    @Test
    public void floatButtonDraggedOntoTheCloseTargetVibrates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationGuide.launchApp(app, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View button = findInWindows(app, R.id.fenix_float_center_layout_full).getRootView();
        press(button);
        moveFinger(button, -100, -100, false);
        View target = findInWindows(app, R.id.fenix_close_circle);
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        moveFinger(button, at[0] + target.getWidth() / 2f - fingerX, at[1] + target.getHeight() / 2f - fingerY, false);

        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);
    }

    @Test
    public void aRecordingTakesTheLiveItemOffTheOpenMenuAndItsStopPutsItBack() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationGuide.launchFloatWindow(app, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        FloatingWindowManager manager = FloatingWindowManager.getInstance(app);
        assertTrue(manager.isMenuOpen());
        assertNotNull(findInWindows(app, R.id.float_window_live_button_id));

        manager.updateMenuItems(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(findInWindows(app, R.id.float_window_live_button_id));
        // The record item stays only where the recorder can pause and resume.
        boolean pausable = RecordManager.getInstance(app).supportsPauseResume();
        assertEquals(pausable, findInWindows(app, R.id.float_window_record_button_id) != null);
        assertNotNull(findInWindows(app, R.id.float_window_video_button_id));

        manager.updateMenuItems(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(findInWindows(app, R.id.float_window_live_button_id));
        assertNotNull(findInWindows(app, R.id.float_window_record_button_id));

        NotificationGuide.allowFloatWindow();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(findInWindows(app, R.id.float_window_live_button_id));
    }

    /**
     * The menu's record item records; its video item stops, and the result screen shows the saved video.
     * The float button then opens its menu again, and a second recording goes as the first.
     */
    @Test
    @Config(shadows = {DeviceMediaCodec.class, DeviceMediaProjection.class, DeviceEgl.class, DeviceEgl.Presentation.class})
    public void menuRecordsTwiceInARowEachStopOpeningTheResultScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(StoragePaths.videoDir.getPath(), 100_000, 60_000, 60_000);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        NotificationGuide.launchFloatWindow(app, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                // The float button, tapped as a user does, opens the menu again.
                View button = findInWindows(app, R.id.fenix_float_center_layout_full).getRootView();
                press(button);
                moveFinger(button, 0, 0, true);
                ScreenEncoderTest.passTime(1000);
            }
            View video = findInWindows(app, R.id.float_window_video_button_id);
            assertNotNull("the menu opens in round " + round, video);
            findInWindows(app, R.id.float_window_record_button_id).performClick();
            ScreenEncoderTest.passTime(300);
            RecordManagerTest.consentToCapture(app);
            ScreenEncoderTest.passTime(1500);
            assertTrue(RecordManager.getInstance(app).isRecording());

            video.performClick();
            Intent result = null;
            for (int i = 0; i < 50 && result == null; i++) {
                ScreenEncoderTest.passTime(100);
                result = shadowOf(app).getNextStartedActivity();
                while (result != null && !RecordResultActivity.class.getName().equals(result.getComponent().getClassName())) {
                    result = shadowOf(app).getNextStartedActivity();
                }
            }
            assertNotNull("the result screen opens", result);
            File saved = new File(result.getStringExtra("path"));
            assertTrue(saved.length() > 0);
            Robolectric.buildActivity(RecordResultActivity.class, result).setup();
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.edit_btn).getVisibility());
            dialog.dismiss();
            ScreenEncoderTest.passTime(500);
        }
        ScreenshotFloatManagerTest.deleteFiles(StoragePaths.videoDir.getPath());
    }
}
