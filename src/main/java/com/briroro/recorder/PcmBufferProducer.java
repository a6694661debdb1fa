/*
 * Produces timed PCM buffers on a background thread for a BufferListener, drawing FrameBuffers
 * from a small pool that consumers refill through recycleBuffer. Each timestamp comes from the
 * running count of bytes produced, the sample rate and the channel count, assuming 2 bytes per
 * sample, plus an offset. start replaces any running task, and stop cancels it.
 */
package com.briroro.recorder;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PcmBufferProducer implements AudioFrameCallback {

    private BufferListener bufferListener;
    private final List<FrameBuffer> pool = new ArrayList<FrameBuffer>(1);
    private ProduceTask produceTask;
    private int sampleRate, channelCount;
    /**
     * Added to every computed timestamp.
     */
    private long timeOffsetUs = 0;


    public PcmBufferProducer(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public void start() {
        if (produceTask != null) {
            produceTask.cancel();
        }
        produceTask = new ProduceTask();
        new Thread(produceTask, "ProduceTask").start();
    }

    public void stop() {
        if (produceTask != null) {
            produceTask.cancel();
            produceTask = null;
        }
    }

    public void setTimeOffsetUs(long timeOffsetUs) {
        this.timeOffsetUs = timeOffsetUs;
    }

    private class ProduceTask implements Runnable {
        private volatile boolean running = true;
        /**
         * Kept per task, so a restart begins counting from zero again.
         */
        private long bytesProduced = 0;

        /**
         * Timestamps are cumulative, so each one marks the end of the bytes produced so far.
         * Example: 44100 Hz stereo is 176,400 bytes per second, so the first 4096-byte buffer gets
         * offset + 23,219 us. A zero rate or channel count returns only the offset and adds
         * nothing to the count.
         */
        private long computePresentationTimeUs(int bytesRead) {
            if (sampleRate == 0 || channelCount == 0) {
                return timeOffsetUs;
            }
            bytesProduced += bytesRead;
            return timeOffsetUs +
                    bytesProduced * 1000000L / (sampleRate * channelCount * 2L);
        }

        public void cancel() {
            running = false;
        }

        public void run() {
            // The loop never waits for a buffer; an empty pool makes obtainBuffer allocate a new
            // one.
            while (running) {
                FrameBuffer frame = obtainBuffer();
                frame.timeUs = computePresentationTimeUs(frame.info.size);
                frame.info.presentationTimeUs = frame.timeUs;

                // Holds the producer's lock, so setBufferListener cannot swap the listener during
                // a delivery.
                synchronized (PcmBufferProducer.this) {
                    if (bufferListener != null) {
                        bufferListener.onBufferProduced(frame);
                    }
                }
            }
        }
    }

    @Override
    public void recycleBuffer(FrameBuffer buffer, boolean isDirectBuffer) {
        returnBuffer(buffer);
    }

    private void returnBuffer(FrameBuffer buffer) {
        synchronized (pool) {
            pool.add(buffer);
        }
    }

    private FrameBuffer obtainBuffer() {
        synchronized (pool) {
            FrameBuffer buffer;
            if (pool.isEmpty()) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.offset = 0;
                // New buffers start with 4096 bytes declared; a recycled buffer keeps whatever
                // size its info already holds.
                info.size = 4096;
                buffer = new FrameBuffer(this, ByteBuffer.allocateDirect(1024 * 4), info);
            } else {
                buffer = pool.remove(0);
                buffer.data.clear();
            }
            return buffer;
        }
    }

    public void setBufferListener(BufferListener listener) {
        synchronized (this) {
            this.bufferListener = listener;
        }
    }


    public interface BufferListener {
        void onBufferProduced(FrameBuffer buffer);
    }
}
