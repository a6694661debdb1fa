package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.briroro.recorder.module.media.util.ExceptionUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A container writer fed with encoded samples, track by track.
 */
public interface Muxer {
    int addTrack(MediaFormat mediaFormat);

    boolean start();

    int writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo)
            throws ExceptionUtil.FileTooLargeException, IOException;

    boolean stop();

    void release();
}
