/*
 * Runs screen capture on its own thread. run notifies the listener, builds a RotationRenderer and
 * a virtual display that draws into the renderer's input surface, then loops: it waits for the
 * frame interval, renders one frame and passes its System.nanoTime stamp to onFrame. stop, pause
 * and resume set volatile flags under pauseLock and wake any wait, so the loop reacts without
 * finishing its sleep. When the loop ends, the renderer, display, frame sink and overlay list are
 * released. onStop is called only if setup and every iteration succeeded; failures arrive through
 * onError instead.
 */
package com.briroro.recorder;

import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.SystemClock;

class ScreenCaptureTask implements Runnable {

    private int width;
    private int height;
    private final int densityDpi;
    private MediaProjection mediaProjection;
    private long frameIntervalMs;
    private int fps = -1;
    private FilterConfig frameListener;

    private final Object pauseLock = new Object();

    /**
     * Upper bound on the frame interval, so at least five frames per second are rendered; it is
     * also the spacing used by remainingStartDelayMs.
     */
    private long minIntervalMs = 200l;

    private boolean useExternalOes = false;

    ScreenCaptureTask(MediaProjection projection, int width, int height, int densityDpi, int fps) {
        mediaProjection = projection;
        this.densityDpi = densityDpi;
        this.width = width;
        this.height = height;
        this.fps = fps;
        // For example, fps 30 gives 33 ms and fps 2 gives 500, capped at 200. fps 0 divides to
        // infinity, which the long cast turns into Long.MAX_VALUE, so the result is again 200.
        this.frameIntervalMs = Math.min((long) (1000.0f / fps), minIntervalMs);
    }

    void setFrameListener(FilterConfig listener) {
        this.frameListener = listener;
    }

    private TimedItemList overlayListener;

    void setOverlayListener(TimedItemList list) {
        overlayListener = list;
    }

    void setExternalOes(boolean yes) {
        useExternalOes = yes;
    }

    private int rotation = 0;

    void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void start() {
        // Each call starts a new capture thread running run.
        stopped = false;
        Thread t = new Thread(this, "ScreenCaptureTask");
        t.start();
    }

    public void stop() {
        // notifyAll wakes the pause wait or the interval wait in waitForNextFrame, so the change
        // takes effect at once.
        synchronized (pauseLock) {
            stopped = true;
            pauseLock.notifyAll();
        }
    }

    public void pause() {
        synchronized (pauseLock) {
            paused = true;
            pauseLock.notifyAll();
        }
    }

    public void resume() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    public void enableFlush() {
        // Takes effect on the next rendered frame, when the loop hands the flag to the renderer.
        flushPending = true;
    }

    public void disableFlush() {
        flushPending = false;
    }

    public void setFps(int newFps) {
        // A non-positive value falls back to the constructor fps; the new interval applies from
        // the next wait.
        newFps = newFps <= 0 ? fps : newFps;
        frameIntervalMs = Math.min((long) (1000.0f / newFps), minIntervalMs);
    }

    public void setListener(CaptureListener listener) {
        this.listener = listener;
    }

    private CaptureListener listener;
    private volatile boolean stopped = false;
    private volatile boolean paused = false;
    private volatile boolean flushPending = false;

    @Override
    public void run() {
        // onStart runs on the capture thread before any resource is built; if it throws, the error
        // is reported and the thread ends without cleanup or onStop.
        try {
            if (listener != null) {
                listener.onStart(ScreenCaptureTask.this);
            }
        } catch (Exception e) {
            reportError(new Exception("ScreenCaptureTask onStart error", e));
            return;
        }

        boolean init = true;
        RotationRenderer renderer = null;
        VirtualDisplay virtualDisplay = null;
        try {
            renderer = new RotationRenderer(width, height);
            renderer.setExternalOes(useExternalOes);
            renderer.setFrameListener(frameListener);
            renderer.setOverlay(overlayListener);
            virtualDisplay = mediaProjection.createVirtualDisplay("Capturing Display",
                    width, height, densityDpi, 16, renderer.getInputSurface(), null, null);
            Logger.i("sct", "screen capture loop:display=" + virtualDisplay);
        } catch (Exception e) {
            // Setting stopped skips the loop, but the cleanup below still releases whatever was
            // created.
            stopped = true;
            reportError(new Exception("ScreenCaptureTask init resource error", e));
            init = false;
        }

        if (init) {
            lastFrameRealtimeMs = -1L;
            boolean firstFrame = true;
            while (!stopped) {
                try {
                    if (waitForNextFrame()) {
                        // The offset is computed before lastFrameRealtimeMs is updated, so it is
                        // what remains of the 200 ms minimum since the previous frame, e.g. 150 ms
                        // when that frame was 50 ms ago; the first frame gets -1.
                        long offset = firstFrame ? -1 : remainingStartDelayMs();
                        renderer.setFrameStartTime(offset);
                        lastFrameRealtimeMs = SystemClock.elapsedRealtime();

                        // The time is taken before rendering, so the stamp passed to onFrame marks
                        // the start of this frame's work.
                        long nanos = System.nanoTime();
                        renderer.setOrientation(rotation);
                        renderer.setFlushPending(flushPending);
                        renderer.setRenderDelay(0L);
                        renderer.renderOwnFrame();
                        if (listener != null) {
                            listener.onFrame(ScreenCaptureTask.this, nanos);
                        }
                        firstFrame = false;
                    }
                } catch (Exception e) {
                    reportError(new Exception("ScreenCaptureTask work error", e));
                    // Clearing init on a render error skips onStop, since onError has already been
                    // delivered.
                    init = false;
                    break;
                }
            }
        }
        if (renderer != null) {
            renderer.quit();
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (frameListener != null) {
            frameListener.release();
        }
        if (overlayListener != null) {
            overlayListener.clear();
        }

        try {
            if (init && listener != null) {
                listener.onStop(ScreenCaptureTask.this);
            }
        } catch (Exception e) {
            reportError(new Exception("ScreenCaptureTask onStop error", e));
        }
    }

    private void reportError(Exception e) {
        if (listener != null) {
            listener.onError(this, e);
        }
    }

    private long lastFrameRealtimeMs = -1L;

    /**
     * Returns true only when a frame should be rendered now. It returns false after stop, after a
     * pause that began during the interval wait, or on interrupt, and the caller then simply
     * loops.
     */
    private boolean waitForNextFrame() {
        try {

            /* wait for resume if paused */
            if (!stopped && paused) {
                if (paused) {
                    // Forgetting the last frame time lets the first frame after resume render
                    // without an interval delay.
                    lastFrameRealtimeMs = -1L;
                }
                synchronized (pauseLock) {
                    while (!stopped && paused) {
                        pauseLock.wait();
                    }
                }
            }

            /* wait for frame interval */
            long delayMs = remainingFrameDelayMs();
            if (!stopped && delayMs > 0) {
                synchronized (pauseLock) {
                    while (!stopped) {
                        // The remaining time is recomputed after every wake-up, because notifyAll
                        // from pause, resume or stop, or a spurious wake, can end the wait early.
                        long remainingMs = remainingFrameDelayMs();
                        if (remainingMs <= 0) {
                            break;
                        }
                        pauseLock.wait(remainingMs);
                    }
                }
            }
        } catch (InterruptedException e) {
            return false;
        }

        return !stopped && !paused;
    }

    /**
     * Uses elapsedRealtime, so changes to the wall clock do not affect pacing; e.g. a 33 ms
     * interval with 10 ms passed leaves 23, and no previous frame leaves 0.
     */
    private long remainingFrameDelayMs() {
        if (lastFrameRealtimeMs == -1) {
            return 0;
        }
        long passed = SystemClock.elapsedRealtime() - lastFrameRealtimeMs;
        return Math.max(0, frameIntervalMs - passed);
    }

    private long remainingStartDelayMs() {
        if (lastFrameRealtimeMs == -1) {
            return 0;
        }
        long passed = SystemClock.elapsedRealtime() - lastFrameRealtimeMs;
        return Math.max(0, minIntervalMs - passed);
    }

    /**
     * Every callback is invoked on the capture thread that run executes on.
     */
    public interface CaptureListener {

        void onStart(ScreenCaptureTask task);

        void onFrame(ScreenCaptureTask task, long frameTimeNs);

        void onError(ScreenCaptureTask task, Exception ex);

        void onStop(ScreenCaptureTask task);
    }

}
