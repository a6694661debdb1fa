/*
 * Runs one floating screenshot button drawn over other apps. Enabling stores the flag, shows the
 * window and sends a local broadcast; disabling clears the flag, resets the stored position, hides
 * the window and broadcasts false. All state is static, so there is one window, one capture
 * monitor and one fallback point per process. show builds the window lazily and registers the
 * capture listener unless it is resuming from pause. pause only dismisses the window and keeps
 * both the window and the listener, while hide drops both. The button fades and tucks toward the
 * screen edge after five idle seconds.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import com.fenix.videoeditor.screenrecorder.R;

public class ScreenshotFloatManager {
    /**
     * Set only by pause, and only when a window exists. The next show clears it and skips adding
     * the listener again, so the listener is added once per show that follows a hide.
     */
    private static boolean paused;
    private static ScreenshotFloatWindow screenshotWindow;
    private static Point savedPosition;
    private static ScreenshotManager screenshotMonitor;
    /**
     * Passes the same code 32 to FloatWindowController when a capture starts, and again, with the
     * callback's context, when it ends.
     */
    private static ScreenshotManager.CaptureListener screenshotListener = new ScreenshotManager.CaptureListener() {
        @Override
        public void onStart(Context context) {
            FloatWindowController.start(32);
        }

        @Override
        public void onEnd(Context context) {
            FloatWindowController.startWithContext(context, 32, null);
        }
    };

    public static void enable(Context context) {
        ScreenshotPrefs.getInstance(context).setEnabled(true);
        show(context);
        Intent intent = new Intent("action_screenshot_enable_change");
        intent.putExtra("extra_screenshot_enable", true);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    public static void disable(Context context) {
        ScreenshotPrefs.getInstance(context).setEnabled(false);
        // Storing -1 makes the next show ignore the stored position, because show needs both
        // coordinates to be >= 0.
        ScreenshotFloatManager.savePosition(-1, -1);
        hide(context);
        Intent intent = new Intent("action_screenshot_enable_change");
        intent.putExtra("extra_screenshot_enable", false);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    public static void show(Context context) {
        final Context appContext = context.getApplicationContext();
        if (screenshotWindow == null) {
            Pair<Integer, Integer> position = loadPosition();

            screenshotWindow = new ScreenshotFloatWindow(appContext);
            // For example, a stored (120, 300) is used directly. A stored (-1, -1) with a saved
            // point of (0, 80) places the window at (0, 80) and persists it, so later shows read
            // it from prefs. With neither, the window keeps its defaults.
            if (position.first >= 0 && position.second >= 0) {
                screenshotWindow.setPosition(position.first, position.second);
            } else if (savedPosition != null) {
                screenshotWindow.setPosition(savedPosition.x, savedPosition.y);
                savePosition(savedPosition.x, savedPosition.y);
            }
        }
        // A second show while the window is already visible reuses the same window and calls show
        // on it again.
        screenshotWindow.show();

        if (paused) {
            paused = false;
        } else {
            screenshotMonitor = ScreenshotManager.getInstance(appContext);
            screenshotMonitor.addListener(screenshotListener);
        }
    }

    public static void pause(Context context) {
        // With no window, paused stays false, so the next show creates a window and registers the
        // listener.
        if (screenshotWindow != null) {
            screenshotWindow.dismiss();
            paused = true;
        }
    }

    public static void hide(Context context) {
        paused = false;
        if (screenshotWindow != null) {
            screenshotWindow.dismiss();
            screenshotWindow = null;
        }
        if (screenshotMonitor != null) {
            screenshotMonitor.removeListener(screenshotListener);
            screenshotMonitor = null;
        }
    }

    /**
     * Only affects a window created later, and only when no stored position exists.
     */
    public static void setSavedPosition(int x, int y) {
        if (savedPosition == null) {
            savedPosition = new Point();
        }
        savedPosition.set(x, y);
    }

    private static void savePosition(int x, int y) {
        ScreenshotPrefs.getInstance(FenixRecorderApplication.getAppContext()).setPositionX(x);
        ScreenshotPrefs.getInstance(FenixRecorderApplication.getAppContext()).setPositionY(y);
    }

    private static Pair<Integer, Integer> loadPosition() {
        int x = ScreenshotPrefs.getInstance(FenixRecorderApplication.getAppContext()).getPositionX();
        int y = ScreenshotPrefs.getInstance(FenixRecorderApplication.getAppContext()).getPositionY();
        return new Pair<>(x, y);
    }


    public static void onConfigurationChanged(final Configuration newConfig) {
        if (screenshotWindow != null) {
            screenshotWindow.onConfigurationChanged(newConfig);
        }
    }

    static class ScreenshotFloatWindow extends DraggableFloatingWindow {
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click captures only while a monitor is registered, which is between show and
                // hide; pause keeps the monitor.
                if (screenshotMonitor != null && screenshotMonitor.captureScreenshot() == 5) {
                }
            }
        };
        private FrameLayout container;
        private AutoHideHelper autoHide = new AutoHideHelper();

        public ScreenshotFloatWindow(Context context) {
            super(context);
            container = new FrameLayout(this.context);
            container.setId(R.id.screenshot_draggable_view);
            container.setOnClickListener(clickListener);
            container.setBackgroundResource(R.drawable.fenix_float_window_screenshot_selector);
            setContent(container);

            DragCallback dragCallback = new DragCallback();
            dragCallback.init(context, this);
            dragCallback.setDragWindow(this);
            setCallback(dragCallback);
        }

        @Override
        public void show() {
            super.show();
            // Every show restarts the five-second countdown to the faded, tucked state.
            autoHide.scheduleHide();
        }

        @Override
        public void dismiss() {
            super.dismiss();
            // Cancelling also restores full opacity and a zero edge margin, so a dismissed window
            // never stays half-hidden.
            autoHide.cancelHide();
        }

        // 橫豎屏幕切換時發生變化的配置
        public void onConfigurationChanged(final Configuration newConfig) {
            // After 500 ms the window is moved back to the left edge at the top inset, matching
            // getDefaultY. The hide timer and onShown run at once, before the move.
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutParams.x = 0;
                    layoutParams.y = ScreenUtils.getInsetTop(context, 2);
                    refresh();
                }
            }, 500);
            autoHide.scheduleHide();
            super.onShown();
        }


        @Override
        protected String getPageName() {
            return getClass().getName();
        }

        @Override
        protected int getDefaultWidth() {
            return context.getResources().getDimensionPixelSize(R.dimen.fenix_function_float_window_size);
        }

        @Override
        protected int getDefaultHeight() {
            return context.getResources().getDimensionPixelSize(R.dimen.fenix_function_float_window_size);
        }

        @Override
        protected int getDefaultY() {
            return ScreenUtils.getInsetTop(context, 2);
        }

        // Fades the button and tucks it partly behind the screen edge after a delay
        class AutoHideHelper {
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Message 1 is the only one sent. When the window sits on an edge, a 150 px
                    // wide button gets a margin of -45 and is snapped so that part of it lies past
                    // the edge.
                    if (msg.what == 1) {

                        if (contentContainer != null) {
                            contentContainer.setAlpha(0.7f);
                        }

                        if (getEdge() != 0) {
                            float margin = -getWidth() * 0.3f;
                            setEdgeMargin((int) margin);
                            snapToEdge();
                        }
                    }
                }
            };

            private AutoHideHelper() {
            }

            void scheduleHide() {
                // Removing any pending message first keeps only one hide queued, so each call
                // restarts the full five seconds.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 5000L);
            }

            void cancelHide() {
                handler.removeMessages(1);
                setEdgeMargin(0);
                if (contentContainer != null) {
                    contentContainer.setAlpha(1f);
                }

            }
        }

        class DragCallback extends DragController {
            @Override
            public void onPress() {
                super.onPress();
                // Touching the button restores it at once, so it is fully visible while being
                // dragged.
                autoHide.cancelHide();
            }

            @Override
            public void onDocked() {
                // The window may already be gone after hide. When it exists, the dock point is
                // persisted and the idle timer restarts.
                if (screenshotWindow != null) {
                    savePosition(screenshotWindow.getX(), screenshotWindow.getY());
                    autoHide.scheduleHide();
                }
            }

            @Override
            public void onDragFinished() {
                // The end of a drag turns the feature off entirely: the flag is cleared, the
                // position is reset, the window is hidden and false is broadcast.
                disable(ScreenshotFloatWindow.this.context);
            }
        }
    }

}
