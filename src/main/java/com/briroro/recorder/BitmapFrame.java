package com.briroro.recorder;

import android.graphics.Bitmap;

/**
 * The picture a renderer draws for an overlay of the recording: the renderer obtains a bitmap,
 * draws it and posts it; the last posted one is shown, none while hidden. The bitmap shown before
 * is handed out again for the next drawing.
 */
public class BitmapFrame {
    private final int width;
    private final int height;
    private Bitmap posted;
    private Bitmap spare;
    private volatile boolean hidden;

    public BitmapFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** A bitmap to draw into; null for an empty size. */
    public synchronized Bitmap obtainBitmap() {
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = spare;
        spare = null;
        return bitmap != null ? bitmap : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public synchronized void postBitmap(Bitmap bitmap) {
        if (posted != bitmap) {
            spare = posted;
        }
        posted = bitmap;
    }

    public synchronized Bitmap getBitmap() {
        return hidden ? null : posted;
    }
}
