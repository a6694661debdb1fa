/*
 * Infers soft keyboard show and hide events from changes in a view's visible window frame height,
 * and reports them to one optional listener. startListening or startListeningLocked registers a
 * global layout callback on the view's tree observer, and stopListening removes that same callback
 * instance. Each layout pass compares the current visible height with the last recorded one. It
 * fires only on jumps larger than 200 pixels and records a new starting height after orientation
 * changes.
 */
package com.briroro.recorder;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityDetector {
    private int lockedOrientation = Configuration.ORIENTATION_UNDEFINED;

    public static interface KeyboardListener {
        void onKeyboardShown(int height);
        void onKeyboardHidden();
    }

    private View view;
    /**
     * Reference visible height. It moves only when a change over 200 is reported or when the
     * orientation changes, so smaller shifts add up against it.
     */
    private int lastHeight;
    private KeyboardListener listener;
    private int lastOrientation;

    public KeyboardVisibilityDetector(View view) {
        this.view = view;
    }

    public void startListening() {
        startListeningLocked(Configuration.ORIENTATION_UNDEFINED);
    }

    // startListeningLocked顾名思义，就是设置屏幕方向，当所要的屏幕方向和当前的不一样的时候不会进行键盘的显示与否操作。
    public void startListeningLocked(int lockedOrientation) {
        this.lockedOrientation = lockedOrientation;
        this.view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // 初始状态也需要记录一下屏幕方向
        lastOrientation = view.getResources().getConfiguration().orientation;
    }

    public void stopListening() {
        this.view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * Kept in a field so that stopListening removes the exact instance that was added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            Rect windowRect = new Rect();
            view.getWindowVisibleDisplayFrame(windowRect);

            // 当前屏幕的方向
            final Configuration configuration = view.getResources().getConfiguration();
            int orientation = configuration.orientation;

            // 如果设置了固定方向的时候并且当前的方向不是所需的固定方向的时候不进行显示与否的处理
            if (lockedOrientation != Configuration.ORIENTATION_UNDEFINED) {
                // This return comes before the orientation tracking, so lastOrientation keeps the
                // locked value. Back in the locked orientation, the older stored height is
                // compared as is and is not refreshed.
                if (orientation != lockedOrientation) {
                    return;
                }
            }

            // 如果屏幕发生了方向变化，只记录新的方向和当前可见高度，本次不进行处理。
            if (lastOrientation != orientation) {
                lastOrientation = orientation;
                lastHeight = windowRect.height();
                return;
            }

            // 获取当前可见的高度
            int currentHeight = windowRect.height();

            // 第一次进来
            if (lastHeight == 0) {
                lastHeight = currentHeight;
                return;
            }

            // 高度不变不进行处理
            if (lastHeight == currentHeight) {
                return;
            }

            // From 1800, a drop to 1700 reports nothing and keeps 1800. A further drop to 1550
            // fires onKeyboardShown(250) and stores 1550.
            if (lastHeight - currentHeight > 200) { // 显示键盘了。
                if (listener != null) {
                    listener.onKeyboardShown(lastHeight - currentHeight);
                }
                lastHeight = currentHeight;
            } else if (currentHeight - lastHeight > 200) { // 由上面的逻辑可知这里是lastHeight < currentHeight隐藏键盘了。
                if (listener != null) {
                    listener.onKeyboardHidden();
                }
                lastHeight = currentHeight;
            }
        }
    };
}
