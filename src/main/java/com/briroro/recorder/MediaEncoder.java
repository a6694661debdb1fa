/*
 * Base for a MediaCodec encoder run by two worker threads that share one monitor, lock. start()
 * resets the state and launches an output thread, plus an input thread when requiresInputThread()
 * is true. offerFrame() queues raw FrameBuffers. The input thread feeds them to the codec and
 * counts each as a pending output. The output thread waits for pending outputs, drains encoded
 * buffers, and passes them to dispatchFrame through enqueueOutput. Consumers hand wrappers back
 * through recycleBuffer. stop() sets stopRequested only after the needed threads report running.
 * release() waits for them to exit before stopping the codec. The expected call order is prepare,
 * start, then stop and release.
 */
package com.briroro.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class MediaEncoder extends CodecBase implements AudioFrameCallback {
   
    //--------------------------------------------
    // Abstract public interface
    //--------------------------------------------

    @Override
    public abstract boolean isAudio();

    
    //--------------------------------------------
    // Abstract protected interface
    //--------------------------------------------

    protected abstract boolean prepareEncoder();

    /**
     * Assigned by the subclass inside prepareEncoder; release() nulls it after releasing it.
     */
    protected CodecWrapper codec;
    protected MediaFormat outputFormat;
    /**
     * Subtracted from every offered frame's timestamp so that encoded times start near zero.
     */
    protected long timeOffsetUs;
    /**
     * Guards the started/stop/pause flags, both frame lists and pendingOutputs; all wait/notifyAll
     * handshakes between the threads use this monitor.
     */
    protected final Object lock = new Object();
    /**
     * Total microseconds spent paused; it grows on resume, or on stop while paused, and start()
     * resets it.
     */
    protected long pausedDurationUs = 0;
    protected volatile boolean started = false;
    protected volatile boolean stopRequested;
    protected Exception error = null;
    /**
     * FIFO of raw frames waiting for the input thread. Each one is released after it is fed, or by
     * release() if it is never fed.
     */
    private List<FrameBuffer> pendingFrames = new ArrayList<>();
    /**
     * -1 means the codec reported no maximum input size.
     */
    protected int maxInputSize = -1;

    /**
     * While true, codec-config output buffers get size 0 in drainOutput, so they are given back to
     * the codec instead of dispatched.
     */
    private boolean dropConfigBuffers = true;
    private volatile boolean released = false;
    /**
     * Wrappers returned by recycleBuffer, reused by enqueueOutput so that steady output does not
     * allocate a FrameBuffer per buffer.
     */
    private List<FrameBuffer> freeFrames = new ArrayList<>();
    protected boolean inputEosSent;
    /**
     * Last presentation time handed out, used to keep output timestamps from going backwards.
     */
    private long lastPresentationTimeUs = 0;
    private boolean firstFrame = true;
    private Bundle parameters = new Bundle();

    /**
     * The worker threads set these running flags; stop() waits for them to become true and
     * release() waits for them to become false.
     */
    private volatile boolean outputRunning = false;
    private volatile boolean inputRunning = false;

    /**
     * Returning false starts no input thread, and stop() then calls sendEndOfStream() itself.
     */
    protected boolean requiresInputThread() {
        return true;
    }

    @Override
    public final boolean prepare() {
        super.prepare();
        if (codec != null)
            releaseCodec();
        released = false;
        trackIndex = -1;
        started = false;
        maxInputSize = -1;
        if (prepareEncoder()) {
            MediaFormat format = null;
            try {
                format = codec.getInputFormat();
                if (!format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    ByteBuffer[] inputBuffers = codec.getInputBuffers();
                    if (inputBuffers != null && inputBuffers.length > 0) {
                        ByteBuffer inputBuffer = inputBuffers[0];
                        // A null first buffer records a capacity of 0.
                        int capacity = inputBuffer != null ? inputBuffer.capacity() : 0;
                        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, capacity);
                    }
                }

                maxInputSize = MediaFormatUtils.getInteger(format, MediaFormat.KEY_MAX_INPUT_SIZE, -1);
            } catch (Exception e) {
            }
            applyFormat(format);
            onFormatChanged(format);
            return true;
        }
        return false;
    }

    @Override
    public final void start(long timeOffsetUs) {
        log("startRecording");
        super.start(timeOffsetUs);
        // The state is reset under the lock before either thread is created, so the threads never
        // see flags from an earlier run.
        synchronized (lock) {
            started = true;
            stopRequested = false;
            inputEosSent = false;
            outputDone = false;
            paused = false;
            suspended = false;
            pausedDurationUs = 0;
            this.timeOffsetUs = timeOffsetUs;
            lock.notifyAll();
        }
        new Thread(new OutputRunnable(), (isAudio() ? "audio" : "video") + "encode out thread").start();
        if (requiresInputThread()) {
            new Thread(new InputRunnable(), (isAudio() ? "audio" : "video") + "encode in thread").start();
        }
        // afterStart runs after both threads are launched, but they may not have reached their
        // loops yet.
        afterStart();
    }

    protected void afterStart() {

    }

    @Override
    public final void stop() {
        log("stopRecording " + isAudio() + " " + stopRequested + " " + started);
        synchronized (lock) {
            // A stop before start only releases the codec.
            if (!started) {
                releaseCodec();
                return;
            }
            // A repeated stop is ignored.
            if (stopRequested)
                return;
            // Closes the open paused interval so that pausedDurationUs includes the time up to the
            // stop.
            if (paused) {
                pausedDurationUs += (System.nanoTime() / 1000) - pauseStartUs;
            }
            try {
                // Wait until the worker threads have started before asking them to stop.
                while (true) {
                    boolean inputOk = true;
                    if (requiresInputThread()) {
                        inputOk = inputRunning;
                    }
                    if (inputOk && outputRunning)
                        break;
                    // Each thread calls notifyAll after setting its running flag, which ends this
                    // wait. An interrupt ends it early and the stop proceeds anyway.
                    lock.wait();
                }
            } catch (InterruptedException ignore) {
            }
            stopRequested = true;
            lock.notifyAll();
        }
        // Runs outside the lock, after the threads have been told to stop.
        onStop();
        // Without an input thread nothing else sends end of stream, so it is requested here.
        if (!requiresInputThread()) {
            sendEndOfStream();
        }
    }

    /**
     * Returning false tells the input thread to queue its own empty end-of-stream buffer.
     */
    protected boolean sendEndOfStream() {
        return false;
    }

    @Override
    public final void pause() {
        log("pauseRecording");
        synchronized (lock) {
            if (!started || stopRequested || paused)
                return;
            paused = true;
            // Microseconds from System.nanoTime; resume() and stop() subtract this value to
            // measure the pause.
            pauseStartUs = System.nanoTime() / 1000;
            lock.notifyAll();
            onPause();
        }
    }

    @Override
    public final void resume() {
        log("resumeRecording");
        synchronized (lock) {
            if (!started || stopRequested || !paused)
                return;
            // Example: paused at 1,000,000 us and resumed at 1,500,000 us adds 500,000 to
            // pausedDurationUs.
            pausedDurationUs += (System.nanoTime() / 1000) - pauseStartUs;
            paused = false;
            lock.notifyAll();
            onResume();
        }
    }

    @Override
    public void setQuality(int quality) {
    }

    @Override
    public void suspend() {
        log("suspendRecording");
        synchronized (lock) {
            if (!started || stopRequested || suspended)
                return;
            suspended = true;
        }
        onSuspend();
    }

    @Override
    public void unsuspend() {
        log("unSuspendRecording");
        synchronized (lock) {
            if (!started || stopRequested || !suspended)
                return;
            suspended = false;
        }
        onUnsuspend();
    }

    protected void onSuspend() {

    }

    protected void onUnsuspend() {

    }


    @Override
    public void offerFrame(FrameBuffer buffer) {
        // Mutates the caller's buffer timestamp before filtering. Frames that are rejected, or
        // that arrive before start or after a stop, are released here, so the caller never
        // releases them.
        buffer.timeUs -= timeOffsetUs;
        if (acceptFrame(buffer)) {
            synchronized (lock) {
                if (started && !stopRequested) {
                    pendingFrames.add(buffer);
                    lock.notifyAll();
                } else {
                    buffer.release();
                }
            }
        } else {
            buffer.release();
        }
    }

    protected boolean acceptFrame(FrameBuffer buffer) {
        return true;
    }

    /**
     * Must be called before the config buffer is drained for it to be kept and dispatched.
     */
    public void disableConfigDrop() {
        dropConfigBuffers = false;
    }

    /**
     * Tags the output format with the codec name the first time it is read while a codec exists.
     */
    public MediaFormat getOutputFormat() {
        if (codec != null)
            if (outputFormat != null && !outputFormat.containsKey("codec-name")) {
                outputFormat.setString("codec-name", codec.getName());
            }
        return outputFormat;
    }

    //--------------------------------------------
    // Subclass customisation
    //--------------------------------------------

    protected void onStop() {
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    //--------------------------------------------
    // Super-internal stuff
    //--------------------------------------------

    private long pauseStartUs;

    
    protected volatile boolean paused;
    private volatile boolean suspended;
    /**
     * Number of inputs whose output has not been drained yet; the output thread sleeps while it is
     * zero or less.
     */
    private volatile int pendingOutputs;
    protected boolean outputDone;

    /**
     * Ignored once stop is requested or before start.
     */
    protected void addPendingOutput() {
        synchronized (lock) {
            if (!started || stopRequested)
                return;
            if (isAudio()) {
                // For audio the count is set to 1, and removePendingOutput never lowers it. After
                // the first audio input, the output thread stops waiting and drains in a loop.
                pendingOutputs = 1;
            } else {
                pendingOutputs++;
            }
            lock.notifyAll();
        }
    }

    private void removePendingOutput() {
        synchronized (lock) {
            if (!isAudio()) {
                // Clamped at zero so that extra drained buffers cannot make the count negative.
                if (pendingOutputs > 0) {
                    pendingOutputs--;
                }
            }
        }
    }

    @Override
    public void recycleBuffer(FrameBuffer frameBuffer, boolean render) {
        synchronized (lock) {
            try {
                if (codec != null) {
                    codec.releaseOutputBuffer(frameBuffer.index, render);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            freeFrames.add(frameBuffer);
        }
    }

    @Override
    protected void onThreadStart() {
        synchronized (lock) {
            // Parsed as (requiresInputThread() && !inputRunning) || !outputRunning.
            if (requiresInputThread() && !inputRunning || !outputRunning)
                return;
        }
        super.onThreadStart();
    }

    @Override
    protected void release() {
        log("release enc:");
        synchronized (lock) {
            if (released) return;
            stopRequested = true;
            inputEosSent = true;
            outputDone = true;
            lock.notifyAll();
            while (true) {
                if ((!requiresInputThread() || !inputRunning) && !outputRunning)
                    break;
                try {
                    log("wait InputRunnable and OutputRunnable stopped");
                    lock.wait();
                } catch (InterruptedException ignore) {
                    break;
                }
            }
            // Removes from the end, so each ArrayList removal is constant time.
            for (int i = pendingFrames.size() - 1; i >= 0; i--) {
                pendingFrames.remove(i).release();
            }
            freeFrames.clear();
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception e) {
                    Logger.w("mer", "failed stop MediaCodec", e);
                } finally {
                    log("release MediaCodec enc");
                    codec.release();
                    codec = null;
                }
            }
            released = true;
        }
    }

    /**
     * The recorded error makes feedInput and drainOutput return without touching the codec. The
     * output thread then reports it through reportError instead of onOutputFinished.
     */
    protected void fail(Exception e) {
        error = e;
        stop();
    }

    protected void onFormatChanged(MediaFormat format) {

    }

    /* package */
    class InputRunnable implements Runnable {
        private InputRunnable() {
        }

        @Override
        public void run() {
            // Announces that the thread is running so that a stop() waiting for it can proceed.
            synchronized (lock) {
                inputRunning = true;
                lock.notifyAll();
            }
            onThreadStart();
            long timeUs = 0;
            while (true) {
                if (stopRequested)
                    break;
                FrameBuffer frameBuffer = null;
                synchronized (lock) {
                    // Waits only when the queue is empty. offerFrame, stop() and release() all
                    // notify.
                    if (!stopRequested && pendingFrames.isEmpty()) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ignore) {
                            break;
                        }
                    }
                    // Checked again after waking, because the wake-up may have come from a stop
                    // rather than a new frame.
                    if (!pendingFrames.isEmpty()) {
                        frameBuffer = pendingFrames.remove(0);
                    }
                }

                if (frameBuffer != null) {
                    timeUs = frameBuffer.timeUs;
                    feedInput(frameBuffer.data, frameBuffer.getSize(), frameBuffer.timeUs, frameBuffer.info != null ? frameBuffer.info.flags : 0);
                    frameBuffer.release();
                    // Each fed frame adds one pending output, which wakes the output thread.
                    addPendingOutput();
                }
            }
            //eos frame
            if (sendEndOfStream() || inputEosSent) {

            } else {
                log("sending EOS to encoder");
                feedInput(null, 0, timeUs + 10000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputEosSent = true;
            }
            synchronized (lock) {
                // Clearing the flag lets release() stop waiting.
                inputRunning = false;
                lock.notifyAll();
            }
        }

        /**
         * Retries the 50 ms input dequeue until the codec hands out a buffer, or until it is
         * stopped or fails. An end-of-stream attempt gives up after 10 tries (about 0.5 s) and
         * marks end of stream as sent anyway, so the output thread's wait can finish.
         */
        private void feedInput(ByteBuffer data, int size, long timeUs, int flags) {
            if (!started)
                return;
            if (error != null)
                return;
            if (inputEosSent)
                return;
            int neededInputs = 0;
            try {
                while (true) {
                    if (!started)
                        return;
                    if (error != null)
                        return;
                    boolean endOfStream = (size <= 0) || (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    if (endOfStream) {
                        neededInputs++;
                        if (neededInputs > 10) {
                            log("stop send BUFFER_FLAG_END_OF_STREAM. saw input eos");
                            inputEosSent = true;
                            break;
                        }
                    }
                    int inputIndex = codec.dequeueInputBuffer(50000L);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                        if (inputBuffer != null) {
                            inputBuffer.clear();
                            int inputLength = size;
                            if (data != null) {
                                // Data larger than the codec buffer is cut to fit. Example: 8000
                                // bytes into 4096 remaining queues 4096 bytes.
                                if (size > inputBuffer.remaining()) {
                                    inputLength = inputBuffer.remaining();
                                }
                                // Reads the source from position 0 regardless of where the caller
                                // left it.
                                data.position(0);
                                data.limit(inputLength);
                                inputBuffer.put(data);
                            }
                            if (endOfStream) {
                                inputEosSent = true;
                                log("send BUFFER_FLAG_END_OF_STREAM");
                                if (size <= 0) size = 0;
                                codec.queueInputBuffer(inputIndex, 0, size, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            } else {
                                codec.queueInputBuffer(inputIndex, 0, inputLength, timeUs, 0);
                            }
                        }
                        break;
                    }
                }
            } catch (IllegalStateException e) {
                if (e instanceof MediaCodec.CodecException) {
                    MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
                    log("feedInputBuffer error isTransient:" + codecException.isTransient() + " isRecoverable:" + codecException.isRecoverable());
                }
                e.printStackTrace();
                // A failed end-of-stream send still marks end of stream as sent, so the output
                // thread stops waiting for it. A failed data send fails the encoder unless end of
                // stream has already gone out.
                if (size <= 0) {
                    log("send BUFFER_FLAG_END_OF_STREAM failed");
                    inputEosSent = true;
                    CrashReportHub.reportMessage("send eos failed", e);
                } else {
                    if (!inputEosSent) {
                        fail(new Exception("feedInputBuffer error", e));
                    }
                }
            }
        }
    }

    /**
     * Reused by every dequeueOutputBuffer call on the output thread, so its contents are
     * overwritten on each drain step.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Makes timestamps increase, wraps the buffer in a reused or new FrameBuffer, and offers it to
     * dispatchFrame. If dispatch refuses it, the codec buffer is released at once. Otherwise the
     * consumer must give it back through recycleBuffer. Example: last 1,000,000 us and new 990,000
     * us becomes 1,000,100 us, or 1,000,300 us for the end-of-stream buffer.
     */
    protected void enqueueOutput(int outputBufferIndex, ByteBuffer encoderOutputBuffer, MediaCodec.BufferInfo bufferInfo) {
        // Keep presentation times increasing.
        if (bufferInfo.presentationTimeUs < lastPresentationTimeUs) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                bufferInfo.presentationTimeUs = lastPresentationTimeUs + 300;
            else
                bufferInfo.presentationTimeUs = lastPresentationTimeUs + 100;
        }
        lastPresentationTimeUs = bufferInfo.presentationTimeUs;

        FrameBuffer frameBuffer;
        synchronized (lock) {
            if (freeFrames.isEmpty()) {
                MediaCodec.BufferInfo bufferInfo2 = new MediaCodec.BufferInfo();
                // Copies the info, because the bufferInfo passed in is shared and overwritten on
                // the next dequeue.
                bufferInfo2.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                frameBuffer = new FrameBuffer(this, outputBufferIndex, trackIndex, bufferInfo2, encoderOutputBuffer, bufferInfo2.presentationTimeUs);
            } else {
                frameBuffer = freeFrames.remove(0);
                frameBuffer.data = encoderOutputBuffer;
                frameBuffer.info.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                frameBuffer.track = trackIndex;
                frameBuffer.timeUs = frameBuffer.info.presentationTimeUs;
                frameBuffer.index = outputBufferIndex;
            }
        }
        if (!dispatchFrame(frameBuffer)) {
            codec.releaseOutputBuffer(outputBufferIndex, false);
        }
        if (firstFrame) {
            firstFrame = false;
        }
    }

    /* package */
    class OutputRunnable implements Runnable {
        /**
         * Ensures configureFormat is called once per thread run, even if the codec reports format
         * changes again.
         */
        private boolean formatReported = false;

        private OutputRunnable() {
        }

        @Override
        public void run() {
            synchronized (lock) {
                outputRunning = true;
                lock.notifyAll();
            }
            onThreadStart();
            try {
                while (true) {
                    boolean stopRequested, pending;
                    synchronized (lock) {
                        // Sleeps until there is output to drain or a stop is requested.
                        while (!MediaEncoder.this.stopRequested && pendingOutputs <= 0) {
                            lock.wait();
                        }
                        stopRequested = MediaEncoder.this.stopRequested;
                        pending = pendingOutputs > 0;
                    }
                    // Drains once, then polls every 10 ms until the input side has sent end of
                    // stream. The second drain then collects the remaining buffers up to the
                    // codec's end-of-stream flag.
                    if (stopRequested) {
                        drainOutput();
                        synchronized (lock) {
                            while (!inputEosSent) {
                                lock.wait(10L);
                            }
                        }
                        drainOutput();
                        break;
                    }
                    if (pending) {
                        drainOutput();
                    }
                }
            } catch (InterruptedException ignore) {
                // Exit the thread
            }
            log("Encoder thread exiting");
            // The running flag clears before the codec is released, so a waiting release() can
            // continue.
            synchronized (lock) {
                outputRunning = false;
                lock.notifyAll();
            }
            releaseCodec();
            if (error != null) {
                reportError(error);
            } else {
                onOutputFinished();
            }
        }

        private void finishOutput() {
            // Setting outputDone makes later drainOutput calls return immediately.
            outputDone = true;
            onDrained();
            MediaEncoder.this.pause();
        }

        private void drainOutput() {
            if (!started)
                return;
            if (error != null)
                return;
            if (outputDone)
                return;
            // After end of stream, up to 10 consecutive empty 50 ms polls (about 0.5 s) are
            // allowed before giving up; before it, 5 (about 0.25 s).
            int idleLimit = inputEosSent ? 10 : 5;
            int idleCount = 0;

            try {
                while (true) {
                    if (!started)
                        return;
                    if (error != null) {
                        log("has error ...");
                        return;
                    }
                    int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 50000L);
                    if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        log("INFO_OUTPUT_FORMAT_CHANGED");
                        MediaFormat outputFormat = codec.getOutputFormat();
                        log("output format:" + outputFormat);
                        if (!formatReported) {
                            formatReported = true;
                            // The track index from the first format change is stamped on every
                            // FrameBuffer that follows.
                            trackIndex = configureFormat(outputFormat);
                        }
                        log("INFO_OUTPUT_FORMAT_CHANGED out");
                    } else if (outputBufferIndex < 0) {
                        idleCount++;
                        // Example: with a limit of 5, the sixth empty poll in a row ends the
                        // drain. If end of stream was sent, output is treated as finished.
                        if (idleCount > idleLimit) {
                            if (inputEosSent) {
                                log("stop wait eos. saw out eos.");
                                finishOutput();
                            }
                            break;
                        }
                    } else {
                        ByteBuffer encodedData = codec.getOutputBuffer(outputBufferIndex);
                        if (encodedData == null) {
                            throw new RuntimeException("encoderOutputBuffer " + outputBufferIndex +
                                    " was null");
                        }

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            log("drain:BUFFER_FLAG_CODEC_CONFIG");
                            if (dropConfigBuffers)
                                bufferInfo.size = 0;
                        }
                        // Zero-size buffers, including dropped config buffers, go straight back to
                        // the codec.
                        if (bufferInfo.size != 0) {
                            enqueueOutput(outputBufferIndex, encodedData, bufferInfo);
                            idleCount = 0;
                        } else {
                            codec.releaseOutputBuffer(outputBufferIndex, false);
                        }
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            log("saw out eos.");
                            finishOutput();
                            break;
                        } else if (bufferInfo.size != 0) {
                            removePendingOutput();
                            // Before end of stream, a drain call returns after one real output
                            // buffer. Once end of stream is sent, it keeps draining until the
                            // end-of-stream flag or the idle limit.
                            if (!inputEosSent) {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (e instanceof MediaCodec.CodecException) {
                    MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
                    log("drainOutputBuffer error isTransient:" + codecException.isTransient() + " isRecoverable:" + codecException.isRecoverable());
                }
                e.printStackTrace();
                // Once end of stream is sent, a codec failure counts as the end of output; before
                // that it fails the encoder.
                if (inputEosSent) {
                    log("encode eos failed. saw out eos.");
                    finishOutput();
                } else {
                    fail(new Exception("drainOutputBuffer error", e));
                }
            }
        }
    }

    protected void log(String log) {
        Logger.i("mer", (isAudio() ? "[audio]" : "[video]") + log);
    }

    @Override
    protected int configureFormat(MediaFormat format) {
        // For video, the encoder's own frame rate is filled in if the codec format omits it.
        if (!isAudio() && !format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, getFrameRate());
        }
        return super.configureFormat(format);
    }

    protected void setParameter(String key, int value) {
        synchronized (lock) {
            if (!started)
                return;
            if (stopRequested) return;
            // A single Bundle is reused, so only this one key is sent per call. Calls before start
            // or after stop are dropped, and IllegalStateException from the codec is ignored.
            parameters.clear();
            parameters.putInt(key, value);
            try {
                if (codec != null) {
                    codec.setParameters(parameters);
                }
            } catch (IllegalStateException ignored) {
            }
        }
    }
}
