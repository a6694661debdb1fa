package com.briroro.recorder;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reusable sample buffers: obtain gives a frame with room for the size asked, release (through
 * the frame) puts it back, keeping at most maxFrames idle.
 */
public class BufferPool implements AudioFrameCallback {
    private final int maxFrames;
    private final List<FrameBuffer> idle = new ArrayList<>();

    public BufferPool(int maxFrames) {
        this.maxFrames = maxFrames;
    }

    public synchronized FrameBuffer obtain(int size) {
        for (int i = 0; i < idle.size(); i++) {
            if (idle.get(i).data.capacity() >= size) {
                FrameBuffer frame = idle.remove(i);
                frame.data.clear();
                return frame;
            }
        }
        return new FrameBuffer(this, ByteBuffer.allocate(Math.max(size, 1024)), new MediaCodec.BufferInfo());
    }

    @Override
    public synchronized void recycleBuffer(FrameBuffer buffer, boolean isDirectBuffer) {
        if (idle.size() < maxFrames) {
            idle.add(buffer);
        }
    }
}
