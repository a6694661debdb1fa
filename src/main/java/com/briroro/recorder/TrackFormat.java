package com.briroro.recorder;

import android.media.MediaFormat;

/**
 * The format of one track to be muxed.
 */
public class TrackFormat {
    public final MediaFormat format;

    public TrackFormat(MediaFormat format) {
        this.format = format;
    }

    public boolean isVideo() {
        String mime = format.getString(MediaFormat.KEY_MIME);
        return mime != null && mime.startsWith("video/");
    }
}
