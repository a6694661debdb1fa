package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;

/*
 * Stand-in for ExoPlayer r1.x (not served by any registry): only the members the app calls. It
 * decodes nothing; the preview plays through PlayerEngine.
 */
public class MediaCodecVideoTrackRenderer extends TrackRenderer {
    public MediaCodecVideoTrackRenderer(Context context, FrameworkSampleSource source, MediaCodecSelector selector,
                                        int scalingMode, long allowedJoiningTimeMs, Handler eventHandler,
                                        Object eventListener, int maxDroppedFrameCountToNotify) {
        super(source);
    }
}
