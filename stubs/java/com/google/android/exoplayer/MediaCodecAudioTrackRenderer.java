package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;

/*
 * Stand-in for ExoPlayer r1.x (not served by any registry): only the members the app calls. It
 * decodes nothing; the preview plays through PlayerEngine.
 */
public class MediaCodecAudioTrackRenderer extends TrackRenderer {
    public MediaCodecAudioTrackRenderer(FrameworkSampleSource source, MediaCodecSelector selector, Object drmSessionManager,
                                        boolean playClearSamplesWithoutKeys, Handler eventHandler, Object eventListener,
                                        AudioCapabilities audioCapabilities, int streamType) {
        super(source);
    }
}
