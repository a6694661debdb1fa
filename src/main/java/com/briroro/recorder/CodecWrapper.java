package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The device codec behind the encoders and decoders, with the calls they make.
 */
public class CodecWrapper {
    private final MediaCodec codec;

    private CodecWrapper(MediaCodec codec) {
        this.codec = codec;
    }

    public static CodecWrapper create(String name) throws IOException {
        return new CodecWrapper(MediaCodec.createByCodecName(name));
    }

    public static CodecWrapper createEncoderByType(String mime) throws IOException {
        return new CodecWrapper(MediaCodec.createEncoderByType(mime));
    }

    public static CodecWrapper createDecoderByType(String mime) throws IOException {
        return new CodecWrapper(MediaCodec.createDecoderByType(mime));
    }

    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        codec.configure(format, surface, crypto, flags);
    }

    public Surface createInputSurface() {
        return codec.createInputSurface();
    }

    public void start() {
        codec.start();
    }

    public void stop() {
        codec.stop();
    }

    public void release() {
        codec.release();
    }

    public String getName() {
        return codec.getName();
    }

    public MediaFormat getInputFormat() {
        return codec.getInputFormat();
    }

    public MediaFormat getOutputFormat() {
        return codec.getOutputFormat();
    }

    @SuppressWarnings("deprecation")
    public ByteBuffer[] getInputBuffers() {
        return codec.getInputBuffers();
    }

    public ByteBuffer getInputBuffer(int index) {
        return codec.getInputBuffer(index);
    }

    public ByteBuffer getOutputBuffer(int index) {
        return codec.getOutputBuffer(index);
    }

    public int dequeueInputBuffer(long timeoutUs) {
        return codec.dequeueInputBuffer(timeoutUs);
    }

    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        return codec.dequeueOutputBuffer(info, timeoutUs);
    }

    public void releaseOutputBuffer(int index, boolean render) {
        codec.releaseOutputBuffer(index, render);
    }

    public void releaseOutputBuffer(int index, long renderTimestampNs) {
        codec.releaseOutputBuffer(index, renderTimestampNs);
    }

    public void signalEndOfInputStream() {
        codec.signalEndOfInputStream();
    }

    public void setParameters(Bundle params) {
        codec.setParameters(params);
    }
}
