package com.briroro.recorder;

import java.util.Collections;

/**
 * Draws the watermark, a picture effect placed on the frame, over the edited video while it is
 * active. Runs on the GL thread.
 */
class WatermarkDrawer {
    private final FrameSink sink;

    WatermarkDrawer(TimelineEffect watermark) {
        sink = new FrameSink(new FilterConfig(Collections.singletonList(watermark)));
    }

    void setSize(int width, int height) {
        sink.setSize(width, height);
    }

    void draw(long timeUs) {
        sink.draw(timeUs);
    }

    void release() {
        sink.release();
    }
}
