/*
 * A FrameLayout that catches the back key and reports each release to one listener;
 * GuideBubbleWindow uses it as its root view so that back closes the window.
 */
package com.briroro.recorder;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Extend FrameLayout to capture event of back key.
 */
class BackKeyLayout extends FrameLayout {

    private BackClickListener backClickListener;

    public BackKeyLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of back is consumed, and it is consumed even when no listener is set.
        // The key-down and every other key go through the normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (backClickListener != null) {
                    backClickListener.onBackClick();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    void setBackClickListener(BackClickListener listener) {
        backClickListener = listener;
    }

    interface BackClickListener {
        void onBackClick();
    }
}
