package com.briroro.recorder;

/**
 * An image source of a stitch: the pipeline's current frame is grabbed into it, and it is laid
 * over the next clip as that clip's overlay.
 */
public class StillImage extends OverlayConfig {
}
