package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

/**
 * Decodes one track of a media file (audio, or video onto an output surface), from the sync frame
 * before the start up to the end time, on its own thread, and hands its output to an
 * AudioDecoderListener: decoded frames (FrameBuffer, released by the receiver), format changes and
 * the end of its range.
 */
public abstract class AudioDecoder implements AudioFrameCallback {

    public interface AudioDecoderListener {
        default void onStarted(AudioDecoder decoder, boolean isVideo) {
        }

        default void onStopped(AudioDecoder decoder, boolean isVideo) {
        }

        default void onFormatChanged(AudioDecoder decoder, boolean isVideo, MediaFormat format) {
        }

        default void onOutputFormat(AudioDecoder decoder, boolean isVideo, MediaFormat format) {
        }

        default void onFrame(AudioDecoder decoder, boolean isVideo, FrameBuffer frame) {
            onFrameDecoded(decoder, isVideo, frame);
        }

        default void onFrameDecoded(AudioDecoder decoder, boolean isVideo, FrameBuffer frame) {
            frame.release();
        }

        default void onKeyFrame(AudioDecoder decoder, boolean isVideo) {
        }

        /** The input ran out; output may still follow. */
        default void onEnd(AudioDecoder decoder, boolean isVideo) {
        }

        default void onEndOfStream(AudioDecoder decoder, boolean isVideo) {
        }

        /** The last frame of the range was handed on. */
        default void onComplete(AudioDecoder decoder, boolean isVideo) {
            onEndOfStream(decoder, isVideo);
        }

        default void onError(AudioDecoder decoder, boolean isVideo, Exception e) {
        }
    }

    private static final long TIMEOUT_US = 10000;

    protected AudioDecoderListener listener;
    private final boolean video;
    private String path;
    protected Surface surface;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private long startUs = 0, endUs = -1;
    protected volatile boolean running;
    private boolean started;
    private Thread thread;

    protected AudioDecoder(boolean video) {
        this.video = video;
    }

    public void setListener(AudioDecoderListener listener) {
        this.listener = listener;
    }

    public void setDataSource(String path) {
        this.path = path;
    }

    public boolean prepare() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith(video ? "video/" : "audio/")) {
                    extractor.selectTrack(i);
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, surface, null, 0);
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.e(getClass().getSimpleName(), "prepare " + path + ": " + e);
        }
        release();
        return false;
    }

    /** Decodes from startUs to endUs (below 0: to the end); exact seeks to the closest frame. */
    public void setRange(long startUs, long endUs, boolean exact) {
        this.startUs = Math.max(startUs, 0);
        this.endUs = endUs;
        extractor.seekTo(this.startUs, exact ? MediaExtractor.SEEK_TO_CLOSEST_SYNC : MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    public synchronized void start() {
        if (codec == null) {
            return;
        }
        if (!started) {
            codec.start();
            started = true;
            if (listener != null) {
                listener.onStarted(this, video);
            }
        }
        resume();
    }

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
        }, getClass().getSimpleName());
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
                                listener.onEnd(this, video);
                            }
                        } else {
                            codec.queueInputBuffer(index, 0, size, time, video ? extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                            extractor.advance();
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (listener != null) {
                        listener.onOutputFormat(this, video, codec.getOutputFormat());
                    }
                } else if (index >= 0) {
                    boolean last = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
                    copy.set(info.offset, info.size, last && video ? Math.max(info.presentationTimeUs, endUs) : info.presentationTimeUs, info.flags);
                    // Video goes to the output surface: its frame carries no data.
                    FrameBuffer frame = new FrameBuffer(this, index, -1, copy, video ? null : codec.getOutputBuffer(index), copy.presentationTimeUs);
                    if (listener != null) {
                        listener.onFrame(this, video, frame);
                    } else {
                        frame.release();
                    }
                    if (last) {
                        running = false;
                        if (listener != null) {
                            listener.onComplete(this, video);
                        }
                    }
                }
            }
        } catch (Exception e) {
            running = false;
            if (listener != null) {
                listener.onError(this, video, e);
            }
        }
    }

    /** The second argument draws the frame to the output surface (if any) before giving it back. */
    @Override
    public void recycleBuffer(FrameBuffer buffer, boolean render) {
        MediaCodec current = codec;
        if (current == null) {
            return;
        }
        try {
            current.releaseOutputBuffer(buffer.index, render);
        } catch (IllegalStateException e) {
            // The codec was flushed or released meanwhile.
        }
    }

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
            listener.onStopped(this, video);
        }
    }

    /** Back to the start of the range; resume decodes it again. */
    public void rewind() {
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        if (started) {
            codec.flush();
        }
    }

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
