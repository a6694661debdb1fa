package com.briroro.recorder;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * One media sample (encoded or PCM) with its timing. The owner gets it back through release or
 * recycle, so its buffer (or codec output index) can be reused.
 */
public class FrameBuffer {
    public final AudioFrameCallback owner;
    public int index = -1;
    public int track = -1;
    public MediaCodec.BufferInfo info;
    public ByteBuffer data;
    public long timeUs;

    public FrameBuffer(AudioFrameCallback owner, int index, int track, MediaCodec.BufferInfo info, ByteBuffer data, long timeUs) {
        this.owner = owner;
        this.index = index;
        this.track = track;
        this.info = info;
        this.data = data;
        this.timeUs = timeUs;
    }

    public FrameBuffer(AudioFrameCallback owner, ByteBuffer data, MediaCodec.BufferInfo info) {
        this(owner, -1, -1, info, data, info != null ? info.presentationTimeUs : 0L);
    }

    public FrameBuffer(AudioFrameCallback owner, ByteBuffer data, long timeUs) {
        this(owner, -1, -1, null, data, timeUs);
    }

    /**
     * Bytes held: the info size when there is info, else what remains in data.
     */
    public int getSize() {
        if (info != null) {
            return info.size;
        }
        return data != null ? data.remaining() : 0;
    }

    public void release() {
        if (owner != null) {
            owner.recycleBuffer(this, false);
        }
    }

    /** Returns the frame; a decoder's frame is drawn to its output surface first when render is set. */
    public void release(boolean render) {
        if (owner != null) {
            owner.recycleBuffer(this, render);
        }
    }

    public void recycle() {
        release();
    }
}
