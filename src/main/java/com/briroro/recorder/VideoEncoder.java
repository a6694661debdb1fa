/*
 * Video layer of the encoder. It keeps the size, frame rate and bit rate, rounding the size up to
 * multiples of 16 in the constructor. openCodec builds a codec through CodecRegistry with the
 * surface colour format, then overwrites these fields from the format the registry actually
 * produced. After that it asks the codec for an input Surface. Getters return the constructor
 * values until openCodec runs, and the codec's values afterwards.
 */
package com.briroro.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class VideoEncoder extends MediaEncoder {

    protected int width;
    protected int height;
    protected int frameRate = -1;
    protected int bitRate = -1;

    /**
     * Each key must be present, because MediaFormat.getInteger throws when a key is missing.
     */
    protected void updateFromFormat(MediaFormat format) {
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
    }

    public VideoEncoder(int width, int height, int bitRate, int frameRate) {
        // Round the size up to a multiple of 16.
        this.width = (width + 15) & ~15;
        this.height = (height + 15) & ~15;
        log("resize from [" + width + ", " + height + "] to [" + this.width + ", " + this.height + "]");
        this.bitRate = bitRate;
        // A frame rate of zero or less falls back to 20.
        this.frameRate = frameRate > 0 ? frameRate : 20;

    }

    private static int[] colorFormats = new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface};

    protected Surface openCodec(String mime, int requestWidth, int requestHeight) {
        // Resets the end-of-stream flags so that a new codec starts with a clean drain state.
        inputEosSent = false;
        outputDone = false;
        CodecInfo codecInfo = CodecRegistry.instance.create(buildCodecParams(mime, requestWidth, requestHeight, colorFormats[0]), true);
        if (codecInfo == null) {
            return null;
        }
        codec = codecInfo.codec;
        outputFormat = codecInfo.format;
        updateFromFormat(outputFormat);
        log("format: " + outputFormat);
        Surface surface = null;
        // A failure to create the surface is swallowed and returns null, which prepareEncoder
        // treats as a failed prepare.
        try {
            surface = codec.createInputSurface();
        } catch (Exception ignore) {
        }
        return surface;
    }

    private Map<String, Object> buildCodecParams(String mime, int requestWidth, int requestHeight, int colorFormat) {
        // Passes the rounded width and height, together with the separate requested size.
        return CodecParams.build(mime, width, height, frameRate, bitRate, 3, colorFormat, requestWidth, requestHeight);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getFrameRate() {
        return frameRate;
    }

    @Override
    public boolean isAudio() {
        return false;
    }
}
