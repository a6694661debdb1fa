package com.briroro.recorder;

import android.view.Surface;

/**
 * Decodes the video track of a file, from the sync frame before the start up to the end time, onto
 * an output surface on its own thread. Each decoded frame goes to the listener as a FrameBuffer;
 * release(true) draws it to the surface, release(false) drops it.
 */
public class VideoDecoder extends AudioDecoder {

    public VideoDecoder() {
        super(true);
    }

    public void setOutputSurface(Surface surface) {
        this.surface = surface;
    }

    public void setRange(long startUs, long endUs) {
        setRange(startUs, endUs, false);
    }

    /** Frames before the start come out too (decoding starts at a sync frame): the receiver drops them. */
    public boolean ignoresStartTime() {
        return false;
    }

    /** Stops reading and decoding; frames already handed on stay valid until released. */
    public void stopExtracting() {
        running = false;
    }
}
