package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.util.Map;

/**
 * Creates and configures a codec from CodecParams. A requested size (when given) is tried first,
 * then the aligned size; null when no codec accepts either.
 */
public class CodecRegistry {
    public static final CodecRegistry instance = new CodecRegistry();

    public CodecInfo create(Map<String, Object> params, boolean encoder) {
        String mime = (String) params.get(CodecParams.MIME);
        int width = (Integer) params.get(CodecParams.WIDTH);
        int height = (Integer) params.get(CodecParams.HEIGHT);
        int requestWidth = (Integer) params.get(CodecParams.REQUEST_WIDTH);
        int requestHeight = (Integer) params.get(CodecParams.REQUEST_HEIGHT);
        if (requestWidth > 0 && requestHeight > 0) {
            CodecInfo info = tryCreate(params, mime, requestWidth, requestHeight, encoder);
            if (info != null) {
                return info;
            }
        }
        return tryCreate(params, mime, width, height, encoder);
    }

    private CodecInfo tryCreate(Map<String, Object> params, String mime, int width, int height, boolean encoder) {
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, (Integer) params.get(CodecParams.COLOR_FORMAT));
        format.setInteger(MediaFormat.KEY_BIT_RATE, (Integer) params.get(CodecParams.BIT_RATE));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, (Integer) params.get(CodecParams.FRAME_RATE));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (Integer) params.get(CodecParams.I_FRAME_INTERVAL));
        CodecWrapper codec = null;
        try {
            codec = encoder ? CodecWrapper.createEncoderByType(mime) : CodecWrapper.createDecoderByType(mime);
            codec.configure(format, null, null, encoder ? MediaCodec.CONFIGURE_FLAG_ENCODE : 0);
            return new CodecInfo(codec, format);
        } catch (Exception e) {
            Logger.w("CodecRegistry", "configure " + mime + " " + width + "x" + height + " failed", e);
            if (codec != null) {
                codec.release();
            }
            return null;
        }
    }
}
