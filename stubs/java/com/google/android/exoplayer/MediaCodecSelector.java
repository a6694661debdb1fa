package com.google.android.exoplayer;

/*
 * Stand-in for ExoPlayer r1.x (not served by any registry): only the members the app calls. It
 * decodes nothing; the preview plays through PlayerEngine.
 */
public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
