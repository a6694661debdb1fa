package com.briroro.recorder;

import android.graphics.Bitmap;

/**
 * Draws an overlay's picture on demand (a watermark view rendered to a Bitmap, a still image).
 */
public abstract class OverlayBitmapProvider {

    public abstract Bitmap render(OverlayFrame frame);

    public Bitmap getBitmap(OverlayFrame frame) {
        return render(frame);
    }
}
