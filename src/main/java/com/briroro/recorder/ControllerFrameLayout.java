/*
 * Abstract FrameLayout base for player controllers. It takes on the VideoControlListener contract
 * and gives reset and setControllerEnable empty defaults that subclasses may override.
 */
package com.briroro.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class ControllerFrameLayout extends FrameLayout implements VideoControlListener {
    public ControllerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void reset() {
    }

    public void setControllerEnable(boolean enable) {
    }
}
