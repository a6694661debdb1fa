package com.briroro.recorder;

import android.graphics.Canvas;

/**
 * A layer drawn onto a canvas; changes are reported to its listener.
 */
public abstract class OverlayLayer {
    protected Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public abstract void update();

    /**
     * @param canvas canvas to draw on.
     */
    public abstract void draw(Canvas canvas);

    public interface Listener {
        /**
         * listener stays null until setListener is called.
         */
        void onChanged(OverlayLayer layer, boolean interpolate);
    }
}
