package com.briroro.recorder.device;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.briroro.recorder.Mp4Muxer2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the device's MP4 muxer (android.media.MediaMuxer), as a Robolectric shadow (set
 * for all tests in robolectric.properties). It hands the tracks and samples on to the
 * project's own MP4 writer (Mp4Muxer2), so the file is a real MP4.
 */
@Implements(MediaMuxer.class)
public class DeviceMediaMuxer {
    private Mp4Muxer2 muxer;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        muxer = new Mp4Muxer2(path);
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        return muxer.addTrack(format);
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        muxer.setRotation(degrees);
    }

    @Implementation
    protected void start() {
        if (!muxer.start()) {
            throw new IllegalStateException("muxer cannot start");
        }
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        try {
            muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        } catch (IOException | com.briroro.recorder.module.media.util.ExceptionUtil.FileTooLargeException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void stop() {
        muxer.stop();
    }

    @Implementation
    protected void release() {
        muxer.release();
    }
}
