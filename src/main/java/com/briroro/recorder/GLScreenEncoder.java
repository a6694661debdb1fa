/*
 * Records the screen through a GL path. A ScreenCaptureTask thread renders each captured frame
 * into the encoder's input surface through an EncodeTimer, stamps it with a presentation time from
 * adjustPts, and swaps buffers. The capture listener runs on that capture thread and keeps the
 * capturing flag under the shared lock. release waits on that flag before tearing down the base
 * encoder. Output buffers are counted as they leave the codec to build frame-rate, duration and
 * key-frame statistics, which release logs and reports as one event. Each kind of PTS anomaly is
 * reported at most once per instance.
 */
package com.briroro.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;

import com.briroro.recorder.module.media.util.ExceptionUtil;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GLScreenEncoder extends SurfaceEncoder {

    /**
     * Span in ms between the first and the latest non-config output timestamp; release uses it to
     * compute the measured frame rate.
     */
    private long durationMs = 0L;
    private long keyFrameCount = 0L;
    /**
     * -1 until the first non-config output buffer sets it; lastPtsUs likewise marks that there is
     * no previous buffer yet.
     */
    private long firstPtsUs = -1;
    private long encodedFrames = 0L;
    private long lastPtsUs = -1;
    private final ScreenCaptureTask capturer;
    /**
     * True from the capture thread's onStart until its onStop or onError; release blocks while it
     * is set.
     */
    private volatile boolean capturing = false;
    /**
     * Counts frames handled by onFrame; adjustPts treats the value 1 as the very first frame and
     * seeds its base from timeOffsetUs.
     */
    private int frameCount;
    private final PtsCounter ptsSync = new PtsCounter();
    /**
     * These callbacks are invoked on the capture thread, so the EncodeTimer is created, made
     * current, used and released on that one thread.
     */
    private ScreenCaptureTask.CaptureListener frameCallback = new ScreenCaptureTask.CaptureListener() {

        private EncodeTimer timer;

        @Override
        public void onStart(ScreenCaptureTask task) {
            synchronized (lock) {
                capturing = true;
            }
            // Created here rather than in the constructor so that makeCurrent runs on the same
            // thread that later sets timestamps and swaps buffers.
            timer = new EncodeTimer(surface);
            timer.makeCurrent();
        }

        @Override
        public void onStop(ScreenCaptureTask task) {
            synchronized (lock) {
                capturing = false;
                // Wakes release, which may be waiting for capturing to drop.
                lock.notifyAll();
            }
            if (timer != null) {
                timer.release();
                timer = null;
            }
        }

        @Override
        public void onError(ScreenCaptureTask task, Exception ex) {
            // Also clears capturing and wakes waiters, because a capture thread that fails in
            // onStart or during setup never reaches onStop, and release would otherwise keep
            // waiting.
            fail(ex);
            synchronized (lock) {
                capturing = false;
                lock.notifyAll();
            }
            if (timer != null) {
                timer.release();
                timer = null;
            }
        }

        @Override
        public void onFrame(ScreenCaptureTask task, long frameTimeNs) {
            // Frames arriving after a stop request, after EOS or output completion, or with no
            // timer are dropped and not counted.
            if (stopRequested || timer == null || inputEosSent || outputDone || timer == null) {
                return;
            }

            frameCount++;

            // The adjusted microsecond timestamp is scaled by 1000 to nanoseconds and attached
            // before swapBuffers submits the frame.
            long adjustPtsUs = adjustPts(frameTimeNs);
            timer.setPresentationTime(adjustPtsUs * 1000);
            timer.swapBuffers();
            addPendingOutput();
        }
    };

    /**
     * Without explicit output dimensions, both are passed as -1 to the full constructor.
     */
    public GLScreenEncoder(MediaProjection projection, int width, int height, int densityDpi, int bitrate, int frameRate) {
        this(projection, width, height, densityDpi, bitrate, frameRate, -1, -1);
    }

    public GLScreenEncoder(MediaProjection projection, int width, int height, int densityDpi,
                           int bitrate, int frameRate, int outWidth, int outHeight) {
        super(width, height, bitrate, frameRate, outWidth, outHeight);
        // The capture task gets the capture size and density, while the output size goes only to
        // the base encoder.
        this.capturer = new ScreenCaptureTask(projection, width, height, densityDpi, frameRate);
        capturer.setListener(frameCallback);
    }


    public void setFrameListener(FilterConfig listener) {
        capturer.setFrameListener(listener);
    }

    public void setOverlay(TimedItemList list) {
        capturer.setOverlayListener(list);
    }

    public void setExternalOes(boolean unUse) {
        capturer.setExternalOes(unUse);
    }

    public void setFps(int fps) {
        capturer.setFps(fps);
    }

    /**
     * A non-positive bitrate falls back to the bitrate given at construction; the value is pushed
     * to the running codec as the video-bitrate parameter.
     */
    public void setVideoBitrate(int bitrate) {
        if (bitrate <= 0) {
            bitrate = this.bitRate;
        }
        setParameter("video-bitrate", bitrate);
    }

    @Override
    protected void release() {
        // The capture task is stopped first, and the wait below lasts until its thread has
        // released the timer, so super.release runs only after the capture thread is done with the
        // encoder surface. If capture never started, capturing is false and the wait returns at
        // once; an interrupt also ends it.
        capturer.stop();
        // wait for gl thread to exit
        synchronized (lock) {
            // stopRequested also makes any frame still in flight return from onFrame without
            // drawing.
            stopRequested = true;
            lock.notifyAll();
            try {
                while (capturing)
                    lock.wait();
            } catch (InterruptedException ignore) {
            }
        }

        super.release();

        //统计所有性能数据，上报
        String desc = new StringBuffer()
                .append(frameRate)
                .append("_")
                .append(durationMs != 0 ? encodedFrames / (durationMs / 1000f) : -1)
                .append("_")
                .append(encodedFrames)
                .append("_")
                .append(DeviceInfo.getModel())
                .append("_")
                .append(DeviceInfo.getBrand())
                .append("_")
                .append(durationMs)
                .append("_")
                .append(keyFrameCount)
                .toString();
        // The label reads configured fps_measured fps_encoded frames_model_brand_duration ms_key
        // frames. Measured fps is encodedFrames / (durationMs / 1000), e.g. 300 frames over 10000
        // ms gives 30.0, or -1 when no duration was recorded.
        Logger.i("MediaScreenGLEncoder", "label:" + desc);
        Bundle extras = new Bundle();
        extras.putString("event", "record_v_framerate_test");
        extras.putString("message", desc);
        CrashReportHub.reportBundle(extras);
    }

    @Override
    protected void afterStart() {
        // The capture thread starts here and wraps the encoder's surface in its onStart callback.
        capturer.start();
    }

    @Override
    protected void onStop() {
        Logger.i("MediaScreenGLEncoder", "stopRecording:");
        capturer.stop();
    }

    @Override
    protected void onPause() {
        capturer.pause();
    }

    @Override
    protected void onResume() {
        // Resetting the base makes the first frame after resume advance by exactly one frame
        // interval, so the paused span does not show up as a gap in the timestamps.
        basePtsUs = -1L;
        capturer.resume();
    }

    @Override
    protected void onSuspend() {
        // Suspend and unsuspend only toggle the capture task's flush flag, which the task hands to
        // the renderer on each frame.
        capturer.enableFlush();
    }

    @Override
    protected void onUnsuspend() {
        capturer.disableFlush();
    }

    @Override
    public void setQuality(int level) {
        // The level is forwarded as the capture rotation, which the capture task passes to
        // RotationRenderer.setOrientation on each frame, where 1 means portrait and 2 landscape.
        capturer.setRotation(level);
    }

    @Override
    protected void enqueueOutput(int outputBufferIndex, ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
        // Codec config buffers carry no frame, so they are left out of the statistics; every
        // buffer still goes on to the base class.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            // 性能统计，帧率统计
            encodedFrames++;
            if (firstPtsUs < 0) {
                firstPtsUs = bufferInfo.presentationTimeUs;
            }
            durationMs = (bufferInfo.presentationTimeUs - firstPtsUs) / 1000;
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                keyFrameCount++;
            }
            if (lastPtsUs != -1) {
                // A jump of more than 3 seconds in either direction between consecutive output
                // timestamps is reported once.
                if (Math.abs(bufferInfo.presentationTimeUs - lastPtsUs) > 3000000) {
                    reportBufferPtsError(lastPtsUs, bufferInfo.presentationTimeUs);
                }
            }
            lastPtsUs = bufferInfo.presentationTimeUs;
        }
        super.enqueueOutput(outputBufferIndex, outputBuffer, bufferInfo);
    }

    @Override
    protected boolean requiresInputThread() {
        // Frames reach the codec through the surface from the capture thread, so no separate input
        // thread is needed.
        return false;
    }

    @Override
    protected void updateFromFormat(MediaFormat format) {
        super.updateFromFormat(format);
    }

    //关键在于如何调整帧时间，达到帧率均匀的目标
    //帧时间调整算法

    private long lastAdjustedPtsUs = 0;
    private long basePtsUs = -1L;

    private boolean ptsNegativeReported = false;

    private boolean exceptionReported = false;

    private boolean capturePtsErrorReported = false;

    private boolean bufferPtsErrorReported = false;

    /**
     * Turns capture times into encoder timestamps by adding the gap between consecutive capture
     * times to the previous result, so spacing follows capture while the timeline starts near
     * zero. With timeOffsetUs 1,000,000 and a first capture at 1,050,000 µs the result is 50,000,
     * and a next capture at 1,083,000 gives 83,000. When the base is -1 (after resume) or the
     * capture time is negative, one frame interval is added instead, e.g. 33,333 µs at 30 fps. The
     * result never decreases.
     */
    private long adjustPts(long rawFrameTimeNs) {
        long nowPtsUs;
        synchronized (lock) {
            if (frameCount == 1) {
                basePtsUs = timeOffsetUs;
                if (basePtsUs < 0) {
                    CrashReportHub.reportThrowable(new ExceptionUtil.PTSNegativeException("video start pts " + basePtsUs + " error"));
                }
            }

            long captureUs = rawFrameTimeNs / 1000;
            // A negative capture time is reported both as an exception and as an event, each
            // guarded by its own flag.
            if (captureUs < 0) {
                reportNegativePts(captureUs, frameCount == 1);
                reportEvent("PTSNEGATIVEERROR", "video ptsUs " + captureUs + " num " + frameCount);
            }
            long deltaUs = captureUs - basePtsUs;
            // A negative capture time is not kept as the next base; the old base stays, so the
            // next valid time measures its gap from it.
            if (captureUs < 0 && (basePtsUs > 0 || basePtsUs == -1)) {
                nowPtsUs = lastAdjustedPtsUs + 1000000L / frameRate;
                captureUs = basePtsUs;
            } else {
                nowPtsUs = lastAdjustedPtsUs + (basePtsUs == -1 ? 1000000L / frameRate : deltaUs);
            }

            // A step of more than 3 seconds is reported once, but the step is still used.
            if (Math.abs(nowPtsUs - lastAdjustedPtsUs) > 3000000) {
                reportCapturePtsError(basePtsUs, captureUs, lastAdjustedPtsUs, nowPtsUs);
            }
            basePtsUs = captureUs;
        }
        // Clamping keeps timestamps non-decreasing, since a capture time earlier than the base
        // yields a negative delta.
        if (nowPtsUs < lastAdjustedPtsUs) {
            nowPtsUs = lastAdjustedPtsUs;
        }
        lastAdjustedPtsUs = nowPtsUs;
        return nowPtsUs;
    }

    public interface RecordListener {
    }

    private RecordListener recordListener;

    public void setRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }


    /**
     * Each report helper sends at most one report per encoder, guarded by its own flag, so a
     * recurring fault does not flood the crash hub.
     */
    private void reportNegativePts(long captureUs, boolean isFirstFrame) {
        if (ptsNegativeReported) {
            return;
        }
        ptsNegativeReported = true;
        CrashReportHub.reportThrowable(new ExceptionUtil.PTSNegativeException("video pts " +
                captureUs + " error, first frame:" + isFirstFrame));
    }

    private void reportEvent(String extraName, String extraMessage) {
        if (exceptionReported) {
            return;
        }
        exceptionReported = true;
        Bundle bundle = new Bundle();
        bundle.putString("exception", extraName);
        bundle.putString("message", extraMessage);
        CrashReportHub.reportBundle(bundle);
    }

    /**
     * The message holds base/capture and previous/new adjusted times, then the capture gap in
     * milliseconds.
     */
    private void reportCapturePtsError(long basePtsUs, long captureUs, long lastAdjustedPtsUs, long nowPtsUs) {
        if (capturePtsErrorReported) {
            return;
        }
        capturePtsErrorReported = true;
        CrashReportHub.reportThrowable(new ExceptionUtil.PTSErrorException("video capture pts error: "
                + basePtsUs + "/" + captureUs + " " + lastAdjustedPtsUs + "/" + nowPtsUs + " " + (captureUs - basePtsUs) / 1000));
    }

    /**
     * The message holds the previous and new output times and their gap in milliseconds.
     */
    private void reportBufferPtsError(long lastPtsUs, long pts) {
        if (bufferPtsErrorReported) {
            return;
        }
        bufferPtsErrorReported = true;
        CrashReportHub.reportThrowable(new ExceptionUtil.PTSErrorException("video buffer pts error: "
                + lastPtsUs + "/" + pts + " " + (pts - lastPtsUs) / 1000));
    }
}
