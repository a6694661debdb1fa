package com.google.android.exoplayer.audio;

import android.content.Context;

/*
 * Stand-in for ExoPlayer r1.x (not served by any registry): only the members the app calls. It
 * decodes nothing; the preview plays through PlayerEngine.
 */
public final class AudioCapabilities {
    private static final AudioCapabilities DEFAULT = new AudioCapabilities();

    public static AudioCapabilities getCapabilities(Context context) {
        return DEFAULT;
    }
}
