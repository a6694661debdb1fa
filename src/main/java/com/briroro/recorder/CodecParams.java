package com.briroro.recorder;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings a video codec is asked for, as CodecRegistry reads them.
 */
public final class CodecParams {
    public static final String MIME = "mime";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String FRAME_RATE = "frame-rate";
    public static final String BIT_RATE = "bitrate";
    public static final String I_FRAME_INTERVAL = "i-frame-interval";
    public static final String COLOR_FORMAT = "color-format";
    public static final String REQUEST_WIDTH = "request-width";
    public static final String REQUEST_HEIGHT = "request-height";

    private CodecParams() {
    }

    public static Map<String, Object> build(String mime, int width, int height, int frameRate, int bitRate,
                                            int iFrameInterval, int colorFormat, int requestWidth, int requestHeight) {
        Map<String, Object> params = new HashMap<>();
        params.put(MIME, mime);
        params.put(WIDTH, width);
        params.put(HEIGHT, height);
        params.put(FRAME_RATE, frameRate);
        params.put(BIT_RATE, bitRate);
        params.put(I_FRAME_INTERVAL, iFrameInterval);
        params.put(COLOR_FORMAT, colorFormat);
        params.put(REQUEST_WIDTH, requestWidth);
        params.put(REQUEST_HEIGHT, requestHeight);
        return params;
    }
}
