package com.briroro.recorder;

import android.graphics.Bitmap;

/**
 * A recording overlay: shown while visible, its picture drawn once by its provider, centred at x, y
 * (fractions of the frame) with the given width.
 */
public class OverlayItem<T> extends TimelineEffect<T> {
    public OverlayBitmapProvider bitmapProvider;
    public boolean visible;
    public float x;
    public float y;
    public float width;
    public float height;
    private Bitmap rendered;

    @Override
    public boolean isActiveAt(long timeUs) {
        return visible;
    }

    @Override
    public Bitmap getBitmap(long timeUs) {
        if (bitmapProvider == null) {
            return super.getBitmap(timeUs);
        }
        if (rendered == null) {
            rendered = bitmapProvider.getBitmap(null);
            // Placed at its centre x, y, width a fraction of the frame, as its own picture is shaped.
            anchorX = x;
            anchorY = y;
            scale = width;
            if (rendered != null) {
                aspectRatio = rendered.getWidth() / (float) rendered.getHeight();
            }
        }
        return rendered;
    }

    @Override
    public void release() {
        super.release();
        if (rendered != null) {
            rendered.recycle();
            rendered = null;
        }
    }
}
