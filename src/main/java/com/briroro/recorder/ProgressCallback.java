package com.briroro.recorder;

/**
 * Receives a live's viewer count and the tag of its platform (1 YouTube, 3 Twitch).
 */
public interface ProgressCallback {
    void onProgressChanged(int viewerCount, int platform);
}
