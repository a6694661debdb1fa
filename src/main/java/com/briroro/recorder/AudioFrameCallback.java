package com.briroro.recorder;

/**
 * Owner of pooled frames: a frame handed on comes back here once its consumer is done with it.
 */
public interface AudioFrameCallback {
    void recycleBuffer(FrameBuffer buffer, boolean isDirectBuffer);
}
