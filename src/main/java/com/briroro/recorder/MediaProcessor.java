/*
 * Base for the stages that produce media. Subclasses report state through a ProcessorCallback and
 * push formats and buffers into a ChainedProcessor by dispatch. An optional InterceptFilter sees
 * each buffer first and can take it out of the chain. A buffer with no pipeline to go to is
 * recycled rather than dropped.
 */
package com.briroro.recorder;

import android.media.MediaFormat;

public abstract class MediaProcessor {

    private ChainedProcessor pipeline;
    private InterceptFilter outputFilter;
    private ProcessorCallback listener;


    public abstract void start();

    public void release() {
        start();
    }

    public synchronized void setStartTimeUs(long startTimeMs) {
    }

    public void setListener(ProcessorCallback listener) {
        this.listener = listener;
    }

    public void setOutputFilter(InterceptFilter outputFilter) {
        this.outputFilter = outputFilter;
    }

    public void setPipeline(ChainedProcessor pipeline) {
        this.pipeline = pipeline;
    }


    protected abstract boolean isAudio();

    /**
     * Asks the attached chain link, and returns 0 when no link is set.
     */
    protected int getTrackIndex() {
        return pipeline == null ? 0 : pipeline.getTrackIndex();
    }

    protected boolean notifyError(Exception e) {
        if (listener != null) {
            listener.onStateChanged(this, ProcessorCallback.STATE_FAILED, e, isAudio());
            return true;
        }
        return false;
    }

    protected boolean notifyEndOfStream() {
        if (listener != null) {
            listener.onStateChanged(this, ProcessorCallback.STATE_END, null, isAudio());
            return true;
        }
        return false;
    }

    protected boolean notifyDraining() {
        if (listener != null) {
            listener.onStateChanged(this, ProcessorCallback.STATE_DRAINING, null, isAudio());
            return true;
        }
        return false;
    }

    protected boolean forwardFormat(MediaFormat format) {
        if (pipeline != null) {
            pipeline.dispatch(format, ChainedProcessor.MSG_FORMAT);
            return true;
        }
        return false;
    }

    /**
     * A filter that returns true has taken the buffer, and forwarding stops. Otherwise isInput
     * chooses MSG_INPUT, which an AudioEncodeProcessor encodes, or MSG_OUTPUT, which the base hook
     * passes straight to the listener.
     */
    protected boolean forwardBuffer(FrameBuffer buffer, boolean isInput) {
        if (outputFilter != null && outputFilter.interceptBuffer(this, buffer, isAudio())) {
            return true;
        }
        if (pipeline != null) {
            pipeline.dispatch(buffer, isInput ? ChainedProcessor.MSG_INPUT : ChainedProcessor.MSG_OUTPUT);
            return true;
        } else {
            // Returns false after recycling, so the caller knows nothing downstream took the
            // buffer.
            buffer.recycle();
        }
        return false;
    }

    public interface ProcessorCallback {
        /**
         * The state codes that MediaPipeline's processorCallback switches on; with STATE_FAILED,
         * the exception is passed as the object argument.
         */
        int STATE_FAILED = 2;
        int STATE_DRAINING = 1;
        int STATE_END = 0;

        void onStateChanged(MediaProcessor processor, int state, Object object, boolean isAudio);
    }

    public interface InterceptFilter {
        boolean interceptBuffer(MediaProcessor processor, FrameBuffer buffer, boolean isAudio);
    }
}
