package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.briroro.recorder.module.media.util.ExceptionUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes encoded tracks into one media file: add the tracks, start, write samples, stop, release.
 */
public interface Muxer {
    int addTrack(MediaFormat mediaFormat);

    boolean start();

    int writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo)
            throws ExceptionUtil.FileTooLargeException, IOException;

    boolean stop();

    void release();
}
