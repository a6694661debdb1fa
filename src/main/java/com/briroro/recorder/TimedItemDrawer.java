package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

/**
 * Draws the editor's background layer for the current time: the item's picture, filling the
 * canvas by its scale type (center crop unless set), under the video.
 */
class TimedItemDrawer extends OverlayDrawer {

    TimedItemDrawer(TimedItemList items) {
        super(items);
    }

    public void draw(long timeUs, float[] videoMatrix, SurfaceTexture video) {
        TimedItem item = items.pollItem(timeUs / 1000);
        if (item != null && item.data instanceof Bitmap) {
            drawBitmap(item, (Bitmap) item.data, timeUs);
        }
    }
}
