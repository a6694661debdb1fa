package com.briroro.recorder;

/**
 * The picture laid over a processed clip (VideoProcessor.ProcessFormat.overlay): a Bitmap or the
 * path of a picture file, released by the processor once it is done.
 */
public class OverlayConfig {
    public Object image;
}
