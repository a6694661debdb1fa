package com.google.android.exoplayer;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

/*
 * Stand-in for ExoPlayer r1.x (not served by any registry): only the members the app calls. It
 * decodes nothing; the preview plays through PlayerEngine.
 */
public class FrameworkSampleSource {
    private final String location;

    public FrameworkSampleSource(Context context, Uri uri, Map<String, String> headers) {
        location = String.valueOf(uri);
    }

    public FrameworkSampleSource(String url) {
        location = url;
    }

    public String getLocation() {
        return location;
    }
}
