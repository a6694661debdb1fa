/*
 * ScrollView whose touch and intercept handlers catch IllegalArgumentException and
 * IllegalStateException from the base class and return false instead, so such an exception ends
 * the handling of that one event rather than leaving the view.
 */
package com.briroro.recorder.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class FenixScrollView extends ScrollView {
    public FenixScrollView(Context context) {
        super(context);
    }

    public FenixScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FenixScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Swallows exceptions the scroll view may throw on certain touch sequences.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean res = false;
        try {
            res = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            // ignore
        }
        return res;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Same guard as intercept: a caught exception makes the event count as not consumed.
        boolean res = false;
        try {
            res = super.onTouchEvent(ev);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            // ignore
        }
        return res;
    }
}
