package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

/**
 * Decodes the video track of a file, from the sync frame before the start up to the end time, onto
 * an output surface on its own thread. Each decoded frame goes to the listener as a FrameBuffer;
 * release(true) draws it to the surface, release(false) drops it.
 */
public class VideoDecoder extends AudioDecoder implements AudioFrameCallback {
    private static final long TIMEOUT_US = 10000;

    private String path;
    private Surface surface;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private long startUs = 0, endUs = -1;
    private volatile boolean running;
    private boolean started;
    private Thread thread;

    @Override
    public void setDataSource(String path) {
        this.path = path;
    }

    public void setOutputSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public boolean prepare() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, surface, null, 0);
                    return true;
                }
            }
        } catch (Exception e) {
            Logger2.logError("VideoDecoder", "prepare " + path + ": " + e);
        }
        release();
        return false;
    }

    public void setRange(long startUs, long endUs) {
        setRange(startUs, endUs, false);
    }

    @Override
    public void setRange(long startUs, long endUs, boolean exact) {
        this.startUs = Math.max(startUs, 0);
        this.endUs = endUs;
        extractor.seekTo(this.startUs, exact ? MediaExtractor.SEEK_TO_CLOSEST_SYNC : MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    /** Frames before the start come out too (decoding starts at a sync frame): the receiver drops them. */
    public boolean ignoresStartTime() {
        return false;
    }

    /** Stops reading and decoding; frames already handed on stay valid until released. */
    public void stopExtracting() {
        running = false;
    }

    @Override
    public synchronized void start() {
        if (codec == null) {
            return;
        }
        if (!started) {
            codec.start();
            started = true;
            if (listener != null) {
                listener.onStarted(this, true);
            }
        }
        resume();
    }

    @Override
    public synchronized void resume() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                decode();
            }
        }, "VideoDecoder");
        thread.start();
    }

    private void decode() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        try {
            while (running) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(index), 0);
                        long time = extractor.getSampleTime();
                        if (size < 0 || (endUs >= 0 && time > endUs)) {
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(index, 0, size, time, extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME);
                            extractor.advance();
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (listener != null) {
                        listener.onOutputFormat(this, true, codec.getOutputFormat());
                    }
                } else if (index >= 0) {
                    boolean last = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
                    copy.set(info.offset, info.size, last ? Math.max(info.presentationTimeUs, endUs) : info.presentationTimeUs, info.flags);
                    FrameBuffer frame = new FrameBuffer(this, index, -1, copy, null, copy.presentationTimeUs);
                    if (listener != null) {
                        listener.onFrame(this, true, frame);
                    } else {
                        frame.release();
                    }
                    if (last) {
                        running = false;
                        if (listener != null) {
                            listener.onEndOfStream(this, true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            running = false;
            if (listener != null) {
                listener.onError(this, true, e);
            }
        }
    }

    /** The second argument draws the frame to the output surface before giving it back. */
    @Override
    public void recycleBuffer(FrameBuffer buffer, boolean render) {
        try {
            codec.releaseOutputBuffer(buffer.index, render);
        } catch (IllegalStateException e) {
            // The codec was flushed or released meanwhile.
        }
    }

    @Override
    public void stop() {
        Thread current;
        synchronized (this) {
            running = false;
            current = thread;
        }
        if (current != null && current != Thread.currentThread()) {
            try {
                current.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (listener != null) {
            listener.onStopped(this, true);
        }
    }

    /** Back to the start of the range; resume decodes it again. */
    @Override
    public void rewind() {
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        if (started) {
            codec.flush();
        }
    }

    @Override
    public void release() {
        stop();
        if (codec != null) {
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
