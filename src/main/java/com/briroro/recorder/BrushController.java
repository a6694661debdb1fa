package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;

/**
 * The floating camera window (64 in FloatWindowController's masks): one CameraFloatWindow, opened from the
 * toolbox, the settings and the live tools once the camera permission is granted, and closed by the
 * same switches or its close handle. Each change goes out as the local CAMERA_STATE_CHANGED
 * broadcast ("state_opened", "state_closed", or "state_error" when the permission is refused). While
 * a frame picker runs its own preview the window is put away (init/start) and comes back with the
 * picker's release. CameraManager and CameraFeature name the same controller.
 */
public class BrushController {
    private static BrushController instance;
    private Context context;
    private CameraFloatWindow window;
    private boolean opened;
    private int pickers;

    public static synchronized BrushController getInstance(Context context) {
        if (instance == null) {
            instance = new BrushController();
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    private static BrushController get() {
        return getInstance(FenixRecorderApplication.getAppContext());
    }

    public static void start(Context context) {
        getInstance(context).openWindow();
    }

    public static void show(Context context) {
        start(context);
    }

    public static void open(Context context) {
        start(context);
    }

    public static void enable(Context context) {
        start(context);
    }

    public static void stop() {
        get().closeWindow();
    }

    public static void hide() {
        stop();
    }

    public static void close() {
        stop();
    }

    public static void disable() {
        stop();
    }

    /** The close handle of the camera window. */
    public static void handleCameraViewEvent() {
        stop();
    }

    /** A frame picker starts its own preview: the window gives the camera up until release(). */
    public static void init() {
        BrushController controller = get();
        controller.pickers++;
        if (controller.window != null) {
            controller.window.dismiss();
        }
    }

    public static void start() {
        init();
    }

    public static void release() {
        BrushController controller = get();
        controller.pickers = Math.max(0, controller.pickers - 1);
        if (controller.pickers == 0 && controller.opened && controller.window != null) {
            controller.window.show();
        }
    }

    public static void setFrame(CameraFrame frame) {
        BrushController controller = get();
        if (controller.window != null) {
            controller.window.setCameraFrame(frame);
        }
    }

    public void updateRotation(int orientation) {
        if (opened && pickers == 0 && window != null) {
            window.onOrientationChanged(orientation);
        }
    }

    public boolean isEnabled() {
        return opened;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isCameraOpened() {
        return opened;
    }

    public boolean isCameraAvailable() {
        return opened && window != null;
    }

    /** Shows the window (64 of FloatWindowController) again when it is open, or puts it away. */
    void setVisible(boolean visible) {
        if (window == null || !opened) {
            return;
        }
        if (visible && pickers == 0) {
            window.show();
        } else if (!visible) {
            window.dismiss();
        }
    }

    private void openWindow() {
        PermissionHelper.requestPermissions(context, granted -> {
            if (!granted) {
                notifyState("state_error");
                return;
            }
            if (window == null) {
                window = new CameraFloatWindow(context);
            }
            opened = true;
            if (pickers == 0) {
                window.show();
            }
            notifyState("state_opened");
        }, "camera_window", PermissionType.PermissionGroups.camera);
    }

    private void closeWindow() {
        if (window != null) {
            window.dismiss();
            window = null;
        }
        opened = false;
        notifyState("state_closed");
    }

    private void notifyState(String state) {
        Intent intent = new Intent("com.briroro.recorder.action.CAMERA_STATE_CHANGED");
        intent.putExtra("state", state);
        BroadcastHelper.getInstance(context).sendBroadcast(intent);
    }
}
