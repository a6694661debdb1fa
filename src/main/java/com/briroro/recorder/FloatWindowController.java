package com.briroro.recorder;

import android.content.Context;
import android.os.Bundle;

/**
 * The floating windows by bit: 2 the record button (FloatingWindowManager), 4 the brush, 8 the GIF
 * button, 16 the live button, 32 the screenshot button, 64 the camera window; 126 is all of them.
 * A call with a context shows the windows of the mask that are on (switched on in their settings,
 * or the stream live), handing the bundle on ("open_menu", "shape", "brush_type"); a call with the
 * mask alone puts them away until they are shown again, or, once the live has ended, ends the live
 * window (the other names the callers use are aliases).
 * RecordStarter names the same registry.
 */
public class FloatWindowController {
    /** The windows that give way while the live button shows (setMode). */
    private static int liveMode;
    private static boolean liveShown;

    public static void setMode(int windows) {
        liveMode = windows;
    }

    public static void show(Context context, int windows, Bundle args) {
        Context app = context.getApplicationContext();
        if ((windows & 16) != 0 && RecordingState2.isLiving) {
            hide(liveMode & ~windows);
            LiveFloatWindowManager.getInstance(app).show();
            liveShown = true;
        }
        if ((windows & 2) != 0) {
            FloatingWindowManager.getInstance(app).restoreState(args);
        }
        if ((windows & 4) != 0 && BrushManager.isBrushEnabled()) {
            BrushManager.startBrush(app, args);
        }
        if ((windows & 8) != 0 && GifFloatWindowManager.isGifEnabled()) {
            GifFloatWindowManager.showFloatView(app);
        }
        if ((windows & 32) != 0 && ScreenshotPrefs.getInstance(app).isEnabled()) {
            ScreenshotFloatManager.show(app);
        }
        if ((windows & 64) != 0) {
            BrushController.getInstance(app).setVisible(true);
        }
    }

    public static void hide(int windows) {
        Context app = FenixRecorderApplication.getAppContext();
        if ((windows & 2) != 0 && FloatingWindowManager.isShowing()) {
            FloatingWindowManager.getInstance(app).hideWindow();
        }
        if ((windows & 4) != 0) {
            BrushManager.hideAll(app);
        }
        if ((windows & 8) != 0) {
            GifFloatWindowManager.hideFloatView(app);
        }
        if ((windows & 16) != 0 && liveShown) {
            if (RecordingState2.isLiving) {
                LiveFloatWindowManager.getInstance(app).suspend();
            } else {
                LiveFloatWindowManager.getInstance(app).stop();
            }
            liveShown = false;
        }
        if ((windows & 32) != 0) {
            ScreenshotFloatManager.pause(app);
        }
        if ((windows & 64) != 0) {
            BrushController.getInstance(app).setVisible(false);
        }
    }

    public static void showWindow(Context context, int windows, Bundle args) { show(context, windows, args); }
    public static void showWindows(Context context, int windows, Bundle args) { show(context, windows, args); }
    public static void launch(Context context, int windows, Bundle args) { show(context, windows, args); }
    public static void startWithContext(Context context, int windows, Bundle args) { show(context, windows, args); }
    public static void start(Context context, int windows, Bundle args) { show(context, windows, args); }
    public static void openWindow(Context context, int windows, Bundle args) { show(context, windows, args); }
    public static void dispatchAction(Context context, int windows, Bundle args) { show(context, windows, args); }
    public static void dispatch(Context context, int windows, Bundle args) { show(context, windows, args); }
    public static void hideWindow(int windows) { hide(windows); }
    public static void hideWindows(int windows) { hide(windows); }
    public static void dismiss(int windows) { hide(windows); }
    public static void start(int windows) { hide(windows); }
    public static void closeWindow(int windows) { hide(windows); }
    public static void dispatchAction(int windows) { hide(windows); }
    public static void dispatch(int windows) { hide(windows); }
}
