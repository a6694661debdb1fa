package com.briroro.recorder;

import android.graphics.Bitmap;

/**
 * A recording overlay: shown while visible, its picture drawn by its provider, placed at x, y with
 * the given width and height.
 */
public class OverlayItem<T> extends TimelineEffect<T> {
    public OverlayBitmapProvider bitmapProvider;
    public boolean visible;
    public float x;
    public float y;
    public float width;
    public float height;

    @Override
    public boolean isActiveAt(long timeUs) {
        return visible;
    }

    @Override
    public Bitmap getBitmap(long timeUs) {
        return bitmapProvider != null ? bitmapProvider.getBitmap(null) : super.getBitmap(timeUs);
    }
}
