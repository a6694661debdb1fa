package com.briroro.recorder;

import android.media.MediaFormat;

/**
 * A configured codec and the format it was configured with.
 */
public class CodecInfo {
    public final CodecWrapper codec;
    public final MediaFormat format;

    public CodecInfo(CodecWrapper codec, MediaFormat format) {
        this.codec = codec;
        this.format = format;
    }
}
