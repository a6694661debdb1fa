package com.briroro.recorder;

import android.media.MediaFormat;
import android.os.Handler;

/**
 * Common surface of the encoders: life cycle commands, and the listener that gets the formats,
 * the encoded frames and the end or failure of the stream.
 */
public abstract class CodecBase {

    public interface CodecListener {
        default void onStarted(CodecBase codec, boolean isVideo) {
        }

        /** The codec's input format, known once prepared. */
        default void onInputFormat(CodecBase codec, boolean isVideo, MediaFormat format) {
        }

        /** The codec's output format; returns the track index the frames will carry. */
        default int onFormatChanged(CodecBase codec, boolean isVideo, MediaFormat format) {
            return -1;
        }

        /** An encoded frame; the receiver releases it when done. */
        default void onFrame(CodecBase codec, boolean isVideo, FrameBuffer frame) {
            frame.release();
        }

        /** The last frame has been delivered. */
        default void onEndOfStream(CodecBase codec, boolean isVideo) {
        }

        /** The worker threads have ended and the codec is released. */
        default void onStopped(CodecBase codec, boolean isVideo) {
        }

        default void onError(CodecBase codec, boolean isVideo, Exception e) {
        }
    }

    protected int trackIndex = -1;
    private volatile CodecListener listener;
    private volatile Handler listenerHandler;

    public void setListener(CodecListener listener) {
        this.listener = listener;
    }

    /**
     * The end, stop and error reports reach the listener on handler's thread, so it may release
     * the codec there (releasing waits for the codec's own threads); the formats and frames come
     * at once, on the codec's thread.
     */
    public void setListener(CodecListener listener, Handler handler) {
        this.listenerHandler = handler;
        this.listener = listener;
    }

    private void report(Runnable report) {
        Handler handler = listenerHandler;
        if (handler != null) {
            handler.post(report);
        } else {
            report.run();
        }
    }

    public abstract boolean isAudio();

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public int getFrameRate() {
        return 0;
    }

    public boolean prepare() {
        return true;
    }

    /**
     * Starts with the given time base: sample times are made relative to it.
     */
    public void start(long timeOffsetUs) {
    }

    /**
     * Starts with no time base: sample times pass through unchanged (frames fed from a file).
     */
    public void start() {
        start(0);
    }

    public abstract void stop();

    public abstract void pause();

    public abstract void resume();

    public abstract void setQuality(int quality);

    public abstract void suspend();

    public abstract void unsuspend();

    public abstract void offerFrame(FrameBuffer buffer);

    protected void release() {
    }

    protected void releaseCodec() {
        release();
    }

    protected void onThreadStart() {
        CodecListener l = listener;
        if (l != null) {
            l.onStarted(this, !isAudio());
        }
    }

    protected void applyFormat(MediaFormat format) {
        CodecListener l = listener;
        if (l != null) {
            l.onInputFormat(this, !isAudio(), format);
        }
    }

    protected int configureFormat(MediaFormat format) {
        CodecListener l = listener;
        return l != null ? l.onFormatChanged(this, !isAudio(), format) : -1;
    }

    /**
     * Returns false when nobody takes the frame, so the caller gives the buffer back itself.
     */
    protected boolean dispatchFrame(FrameBuffer frame) {
        CodecListener l = listener;
        if (l == null) {
            return false;
        }
        l.onFrame(this, !isAudio(), frame);
        return true;
    }

    protected void onDrained() {
        CodecListener l = listener;
        if (l != null) {
            report(() -> l.onEndOfStream(this, !isAudio()));
        }
    }

    protected void onOutputFinished() {
        CodecListener l = listener;
        if (l != null) {
            report(() -> l.onStopped(this, !isAudio()));
        }
    }

    protected void reportError(Exception e) {
        CodecListener l = listener;
        if (l != null) {
            report(() -> l.onError(this, !isAudio(), e));
        }
    }
}
