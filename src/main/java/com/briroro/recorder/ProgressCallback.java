package com.briroro.recorder;

/**
 * Receives the like count and the viewer count together.
 */
public interface ProgressCallback {
    void onProgressChanged(int likeCount, int viewerCount);
}
