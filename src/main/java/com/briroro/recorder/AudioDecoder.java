package com.briroro.recorder;

import android.media.MediaFormat;

/**
 * A decoder of a media file's track that hands its output to an AudioDecoderListener: decoded
 * frames (FrameBuffer, released by the receiver), format changes and the end of its range.
 */
public abstract class AudioDecoder {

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
            onEndOfStream(decoder, isVideo);
        }

        default void onEndOfStream(AudioDecoder decoder, boolean isVideo) {
        }

        /** The last frame of the range was handed on. */
        default void onComplete(AudioDecoder decoder, boolean isVideo) {
        }

        default void onError(AudioDecoder decoder, boolean isVideo, Exception e) {
        }
    }

    protected AudioDecoderListener listener;

    public void setListener(AudioDecoderListener listener) {
        this.listener = listener;
    }

    public abstract void setDataSource(String path);

    public abstract boolean prepare();

    /** Decodes from startUs to endUs (below 0: to the end); exact seeks to the closest frame. */
    public abstract void setRange(long startUs, long endUs, boolean exact);

    public abstract void start();

    public abstract void stop();

    public abstract void resume();

    public abstract void rewind();

    public abstract void release();
}
