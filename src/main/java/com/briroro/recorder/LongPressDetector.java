/*
 * Tells a drag from a long press in a stream of MotionEvents. A down records the time and point,
 * and each move checks whether the finger left the system touch slop (drag) or stayed inside it
 * for longPressTimeout milliseconds (long press, with haptic feedback). Up or cancel clears the
 * drag state. Callers pass every event to handleTouch, then read isLongPressed or isDragging.
 */
package com.briroro.recorder;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class LongPressDetector {
    private long downTime = 0L;
    private int downX;
    private int downY;
    private boolean dragging;
    private boolean longPressed;
    private long longPressTimeout = 500L;

    public void handleTouch(Context context, MotionEvent event) {
        ViewConfiguration config = ViewConfiguration.get(context);

        int threshold = config.getScaledTouchSlop();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                downTime = System.currentTimeMillis();
                downX = x;
                downY = y;
                longPressed = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                downTime = 0;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once either state is set, later moves are ignored until the next down, so the
                // feedback fires at most once per down.
                if (dragging || longPressed) {
                    break;
                }
                long nowTime = System.currentTimeMillis();
                if (Math.abs(downX - x) > threshold
                        || Math.abs(downY - y) > threshold) {

                    dragging = true;
                } else if (nowTime - downTime >= longPressTimeout) { // 长按
                    longPressed = true;
                    ScreenUtils.performLongPressFeedback(context);

                }
        }
    }

    boolean isLongPressed() {
        return longPressed;
    }

    boolean isDragging() {
        return dragging;
    }
}
