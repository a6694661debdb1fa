package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import java.util.Collections;

/**
 * Draws the editor's background layer for the current time under the video: the item's picture,
 * centred and cropped to fill the canvas. Runs on the GL thread.
 */
class TimedItemDrawer {
    private final TimedItemList items;
    private final TimelineEffect<Object> effect = new TimelineEffect<>();
    private final FrameSink sink;
    private int width, height;

    TimedItemDrawer(TimedItemList items) {
        this.items = items;
        effect.enabled = true;
        sink = new FrameSink(new FilterConfig(Collections.singletonList(effect)));
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        sink.setSize(width, height);
    }

    void setMirrored(boolean mirrored) {
        sink.setMirrored(mirrored);
    }

    void draw(long timeUs, float[] videoMatrix, SurfaceTexture video) {
        TimedItem item = items.pollItem(timeUs / 1000);
        if (item == null || !(item.data instanceof Bitmap) || width <= 0 || height <= 0) {
            return;
        }
        Bitmap bitmap = (Bitmap) item.data;
        if (effect.data != bitmap) {
            effect.data = bitmap;
        }
        // Wide enough that the picture covers the canvas in both directions.
        effect.aspectRatio = bitmap.getWidth() / (float) bitmap.getHeight();
        effect.scale = Math.max(1f, height * effect.aspectRatio / width);
        sink.draw(timeUs);
    }

    void release() {
        sink.release();
    }
}
