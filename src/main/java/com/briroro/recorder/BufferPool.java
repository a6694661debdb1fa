package com.briroro.recorder;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Reuses sample buffers: a recycled FrameBuffer comes back here, and obtain hands out one large
 * enough for the asked size. At most maxCount free buffers are kept.
 */
public class BufferPool implements AudioFrameCallback {
    private final int maxCount;
    private final ArrayDeque<FrameBuffer> free = new ArrayDeque<>();

    public BufferPool(int maxCount) {
        this.maxCount = maxCount;
    }

    public synchronized FrameBuffer obtain(int size) {
        FrameBuffer buffer = free.poll();
        if (buffer == null || buffer.data.capacity() < size) {
            buffer = new FrameBuffer(this, ByteBuffer.allocateDirect(size), new MediaCodec.BufferInfo());
        }
        buffer.data.clear();
        return buffer;
    }

    @Override
    public synchronized void recycleBuffer(FrameBuffer buffer, boolean isDirectBuffer) {
        if (free.size() < maxCount) {
            free.add(buffer);
        }
    }
}
