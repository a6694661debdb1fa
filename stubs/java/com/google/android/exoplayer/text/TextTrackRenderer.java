package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.FrameworkSampleSource;
import com.google.android.exoplayer.TrackRenderer;

/*
 * Stand-in for ExoPlayer r1.x (not served by any registry): only the members the app calls. It
 * decodes nothing; the preview plays through PlayerEngine.
 */
public class TextTrackRenderer extends TrackRenderer {
    public TextTrackRenderer(FrameworkSampleSource source, Object textRenderer, Looper textRendererLooper) {
        super(source);
    }
}
