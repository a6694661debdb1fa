package com.briroro.recorder;

/**
 * Where a layer is drawn in MergeGLVideoRender: before the video, on the video, or after it.
 */
public enum FilterStage {
    BEFORE,
    VIDEO,
    AFTER
}
