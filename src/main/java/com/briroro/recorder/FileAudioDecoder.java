package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Decodes the audio track of a file, between a start and an end time, to PCM on its own thread.
 * Each output buffer goes to the listener as a FrameBuffer; releasing it returns it to the codec.
 */
public class FileAudioDecoder extends AudioDecoder implements AudioFrameCallback {
    private static final long TIMEOUT_US = 10000;

    private String path;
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

    @Override
    public boolean prepare() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, null, null, 0);
                    return true;
                }
            }
        } catch (Exception e) {
            Logger2.logError("FileAudioDecoder", "prepare " + path + ": " + e);
        }
        release();
        return false;
    }

    @Override
    public void setRange(long startUs, long endUs, boolean exact) {
        this.startUs = Math.max(startUs, 0);
        this.endUs = endUs;
        extractor.seekTo(this.startUs, exact ? MediaExtractor.SEEK_TO_CLOSEST_SYNC : MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    @Override
    public void start() {
        if (!started) {
            codec.start();
            started = true;
            if (listener != null) {
                listener.onStarted(this, false);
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
        }, "FileAudioDecoder");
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
                            if (listener != null) {
                                listener.onEnd(this, false);
                            }
                        } else {
                            codec.queueInputBuffer(index, 0, size, time, 0);
                            extractor.advance();
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (listener != null) {
                        listener.onOutputFormat(this, false, codec.getOutputFormat());
                    }
                } else if (index >= 0) {
                    boolean last = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
                    copy.set(info.offset, info.size, info.presentationTimeUs, info.flags);
                    ByteBuffer data = codec.getOutputBuffer(index);
                    FrameBuffer frame = new FrameBuffer(this, index, -1, copy, data, info.presentationTimeUs);
                    if (listener != null) {
                        listener.onFrameDecoded(this, false, frame);
                    } else {
                        frame.release();
                    }
                    if (last) {
                        running = false;
                        if (listener != null) {
                            listener.onComplete(this, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            running = false;
            if (listener != null) {
                listener.onError(this, false, e);
            }
        }
    }

    @Override
    public void recycleBuffer(FrameBuffer buffer, boolean isDirectBuffer) {
        try {
            codec.releaseOutputBuffer(buffer.index, false);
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
            listener.onStopped(this, false);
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
