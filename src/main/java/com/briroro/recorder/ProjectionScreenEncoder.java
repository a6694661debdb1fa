/*
 * Drives a periodic tick on a HandlerThread next to the projection-fed codec. After start, a
 * message is posted every frame interval, and each tick taken while started, unpaused and not
 * stopping calls addPendingOutput and schedules the next one. Output buffers are stamped through
 * removePendingOutput. Pausing cancels ticks and tells the codec to drop surface input, and
 * resuming restarts both. prepareEncoder must succeed before afterStart, which relies on the
 * interval it computes.
 */
package com.briroro.recorder;

import android.annotation.TargetApi;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Records the screen by having a MediaProjection virtual display draw straight into the codec's
 * input Surface. Output timestamps come from the wall clock since the start offset minus paused time,
 * not from the codec.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ProjectionScreenEncoder extends VideoEncoder {
    private MediaProjection mediaProjection;
    private Surface surface;
    /**
     * Tick period in ms, set in prepareEncoder as 1000 / frameRate truncated, e.g. 33 at 30 fps.
     */
    private long frameIntervalMs;
    private final int densityDpi;
    private VirtualDisplay virtualDisplay;
    /**
     * -1 unless the full constructor receives explicit sizes; passed to openCodec as given.
     */
    private int encodeWidth = -1;
    private int encodeHeight = -1;

    private HandlerThread captureThread;
    private CaptureHandler captureHandler;

    public ProjectionScreenEncoder(MediaProjection projection, int width, int height,
                                   int densityDpi, int bitrate, int frameRate) {
        this(projection, width, height, densityDpi, bitrate, frameRate, -1, -1);
    }

    public ProjectionScreenEncoder(MediaProjection projection, int width, int height,
                                   int densityDpi, int bitrate, int frameRate,
                                   int encodeWidth, int encodeHeight) {

        super(width, height, bitrate, frameRate);

        this.encodeWidth = encodeWidth;
        this.encodeHeight = encodeHeight;

        this.mediaProjection = projection;
        this.densityDpi = densityDpi;
    }

    @Override
    protected void release() {
        // The base class is released before the virtual display and the surface it draws into.
        super.release();
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (surface != null) {
            surface.release();
        }
    }

    @Override
    protected boolean requiresInputThread() {
        return false;
    }

    @Override
    protected boolean prepareEncoder() {
        log("prepare: ");
        try {
            // The codec is opened at the encode size, while the virtual display below uses the
            // capture size; a null surface aborts preparation.
            surface = openCodec("video/avc", encodeWidth, encodeHeight);
            if (surface == null) {
                Logger.i("MediaScreenEncoder", "prepare error");
                return false;
            }
            virtualDisplay = mediaProjection.createVirtualDisplay("Capturing Display", width, height, densityDpi,
                    16, surface, null, null);

            // The codec starts only after the display is attached to its input surface; any
            // exception makes prepareEncoder return false.
            codec.start();
            frameIntervalMs = (long) (1000.0f / frameRate);
            log("prepare finishing");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            log("prepare error");
            return false;
        }
    }

    @Override
    protected void afterStart() {
        // A fresh thread is created on each start, and the first tick fires one interval later.
        captureThread = new HandlerThread("ScreenCaptureThread");
        captureThread.start();
        captureHandler = new CaptureHandler(captureThread.getLooper());
        captureHandler.removeCallbacksAndMessages(null);
        captureHandler.sendEmptyMessageDelayed(0, frameIntervalMs);
    }

    @Override
    protected void onStop() {
        Logger.i("MediaScreenEncoder", "stopRecording:");
        captureHandler.removeCallbacksAndMessages(null);
        // quit stops the looper, so a tick posted after this is not handled.
        captureThread.quit();
    }

    @Override
    protected void onPause() {
        captureHandler.removeCallbacksAndMessages(null);
        // drop-input-frames is MediaCodec's suspend parameter: 1 makes the codec discard frames
        // the display keeps drawing, and 0 on resume accepts them again.
        setParameter("drop-input-frames", 1);
    }

    @Override
    protected void onResume() {
        captureHandler.removeCallbacksAndMessages(null);
        captureHandler.sendEmptyMessageDelayed(0, frameIntervalMs);
        setParameter("drop-input-frames", 0);
    }

    @Override
    protected void enqueueOutput(int outputBufferIndex, ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
        // The codec's own timestamp is replaced by the wall-clock value, so output timing ignores
        // the display's frame times.
        bufferInfo.presentationTimeUs = removePendingOutput();
        super.enqueueOutput(outputBufferIndex, outputBuffer, bufferInfo);
    }

    @Override
    protected boolean sendEndOfStream() {
        // With surface input, end of stream goes through signalEndOfInputStream. The flag is set
        // even if the codec rejects the call, so EOS is attempted at most once, and the method
        // always reports success.
        if (!inputEosSent) {
            Logger.i("MediaScreenEncoder", "sending EOS to encoder");
            if (codec != null) {
                try {
                    codec.signalEndOfInputStream();
                } catch (IllegalStateException ignore) {
                    ignore.printStackTrace();
                }
            }
            inputEosSent = true;
        }
        return true;
    }

    private long lastPtsUs = 0L;

    // monotonically increasing presentation time from the start offset, excluding paused time
    private long removePendingOutput() {
        long nowUs;
        synchronized (lock) {
            // Read under the lock together with the base class's pause bookkeeping; e.g. now
            // 5,000,000 µs, offset 1,000,000 and 500,000 µs paused gives 3,500,000.
            nowUs = System.nanoTime() / 1000 - timeOffsetUs - pausedDurationUs;
        }
        nowUs = nowUs < lastPtsUs ? lastPtsUs : nowUs;
        lastPtsUs = nowUs;
        return nowUs;
    }

    class CaptureHandler extends Handler {

        CaptureHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (lock) {
                // A tick that finds the encoder paused, stopping or not started returns without
                // rescheduling, ending the chain until onResume posts a new one.
                if (!started || stopRequested || paused) {
                    return;
                }
                addPendingOutput();
                sendEmptyMessageDelayed(0, frameIntervalMs);
            }
        }
    }
}
