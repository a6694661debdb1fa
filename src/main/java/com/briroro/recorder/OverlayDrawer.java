package com.briroro.recorder;

import java.util.Collections;

/**
 * Draws, over the current GL frame, the picture of the TimedItem whose time range holds the
 * given time (a Bitmap or a picture file path), stretched to the frame. Runs on the GL thread.
 */
class OverlayDrawer {
    private final TimedItemList items;
    private final TimelineEffect<Object> effect = new TimelineEffect<>();
    private final FrameSink sink;

    OverlayDrawer(TimedItemList items) {
        this.items = items;
        effect.enabled = true;
        sink = new FrameSink(new FilterConfig(Collections.singletonList(effect)));
    }

    void init(int width, int height) {
        sink.init(width, height);
        effect.aspectRatio = height > 0 ? width / (float) height : 1f;
    }

    void draw(long timeUs) {
        TimedItem item = items.pollItem(timeUs / 1000);
        if (item == null) {
            return;
        }
        if (effect.data != item.data) {
            effect.release();
            effect.data = item.data;
        }
        effect.rotation = item.rotation;
        sink.draw(timeUs);
    }

    void release() {
        sink.release();
    }
}
