/*
 * Base link of the processing chain: dispatch routes a message by type to the input, output or
 * format hook. The default hooks forward everything unchanged to a ProcessorListener, tagged with
 * the audio flag given at construction. Subclasses override the hooks to transform data, then use
 * the notify methods to pass results on. Each notify method returns false when no listener is set,
 * so callers can reclaim buffers that nobody received.
 */
package com.briroro.recorder;

import android.media.MediaFormat;

public class ChainedProcessor {

    /**
     * Message types for dispatch; any other value is silently ignored.
     */
    public static final int MSG_INPUT = 1;
    public static final int MSG_OUTPUT = 2;
    public static final int MSG_FORMAT = 4;

    private ProcessorListener listener;
    private boolean audio;

    public ChainedProcessor(boolean audio, ProcessorListener listener) {
        this.audio = audio;
        this.listener = listener;
    }

    public boolean isAudio() {
        return audio;
    }

    /**
     * Reports a null error, which MediaPipeline's listener treats as cancellation rather than
     * failure.
     */
    public void finish() {
        notifyError(null);
    }

    /**
     * The object must match the type: a FrameBuffer for MSG_INPUT and MSG_OUTPUT, a MediaFormat
     * for MSG_FORMAT, otherwise the cast throws.
     */
    public final void dispatch(Object object, int type) {
        if (type == MSG_INPUT) {
            onBufferInput((FrameBuffer) object);
        } else if (type == MSG_OUTPUT) {
            onBufferOutput((FrameBuffer) object);
        } else if (type == MSG_FORMAT) {
            onFormatReceived((MediaFormat) object);
        }
    }

    protected void onFormatReceived(MediaFormat format) {
        notifyFormat(format);
    }

    protected void onBufferInput(FrameBuffer buffer) {
        notifyBuffer(buffer);
    }

    protected void onBufferOutput(FrameBuffer buffer) {
        notifyBuffer(buffer);
    }

    protected boolean notifyError(Exception e) {
        if (listener != null) {
            listener.onProcessorError(this, isAudio(), e);
            return true;
        }
        return false;
    }

    protected boolean notifyFormat(MediaFormat format) {
        if (listener != null) {
            listener.onFormatChanged(this, format, isAudio());
            return true;
        }
        return false;
    }
    protected boolean notifyBuffer(FrameBuffer buffer) {
        if (listener != null) {
            listener.onBufferReady(this,buffer,isAudio());
            return true;
        }
        return false;
    }

    public void flush() {

    }

    public int getTrackIndex() {
        return 0;
    }


    public interface ProcessorListener {

        void onFormatChanged(ChainedProcessor processor,MediaFormat format,boolean isAudio);

        void onBufferReady(ChainedProcessor processor,FrameBuffer buffer,boolean isAudio);

        void onProcessorError(ChainedProcessor processor,boolean isAudio,Exception e);

    }
}
