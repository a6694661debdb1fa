/*
 * Records the screen into an animated GIF file using three threads. GifScreenCapture delivers
 * bitmaps on a gif HandlerThread, and FrameWriter queues them and encodes them in arrival order
 * through AnimatedGifWriter on its own thread. eventHandler runs the stop sequence and the
 * listener callbacks on the looper of the thread that built the recorder. Callers use
 * setFrameRate, prepare, setListener, start and stop in that order, and recording also stops by
 * itself after maxDurationMs.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.fenix.videoeditor.screenrecorder.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;

/**
 * State order: UNINITIALIZED, then INITIALIZED in the constructor, PREPARED in prepare, RUNNING in
 * start, and back to INITIALIZED on stop. Any call made in the wrong state throws
 * IllegalStateException.
 */
public class GifRecorder {
    private static final int STATUS_UNINITIALIZED = 0;
    private static final int STATUS_INITIALIZED = 1;
    private static final int STATUS_PREPARED = 2;
    private static final int STATUS_RUNNING = 3;
    private static final String TAG = "GifRecorder";

    private static final int MSG_NEED_CAPTURE = 1;
    private static final int MSG_CAPTURED = 2;
    private static final int MSG_ENCODEING = 4;
    private static final int MSG_ENCODE_END = 5;
    private static final int MSG_ENCODE_FAIL= 6;
    static final int STOP_BY_ERROR_TOO_SHORT = 1;

    private int status = STATUS_UNINITIALIZED;
    private GifScreenCapture encoder;
    private AnimatedGifWriter frameBuffer;
    private String outputPath;
    /**
     * Default only; prepare replaces it with the delay from GifPrefs, which goes to
     * AnimatedGifWriter.setDelay and GifScreenCapture.setQuality.
     */
    private int bufferLimit = 300;
    /**
     * Auto-stop time of 10 s, which is also the span over which the 100 progress ticks are spread.
     */
    private int maxDurationMs = 10 * 1000;
    private int frameRate = 12;
    private long startTime;
    /**
     * Set true after a failed open and after the writer thread closes the file, and false on a
     * successful start.
     */
    private boolean failed;
    private FrameWriter frameWriter;
    private Handler workHandler;
    /**
     * Number of progress ticks sent since start.
     */
    private int frameCount;

    /**
     * new Handler() binds to the looper of the constructing thread, so that thread needs one.
     */
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Stop sequence: queued ticks and stops are dropped, which also cancels the
                // auto-stop from start. Capture then ends, the capture thread quits after its
                // queued work, and the writer drains the frames it holds before closing the file.
                case MSG_NEED_CAPTURE:
                    removeMessages(MSG_CAPTURED);
                    removeMessages(MSG_NEED_CAPTURE);
                    if (encoder != null) {
                        encoder.stop();
                    }
                    if (workHandler != null) {
                        workHandler.getLooper().quitSafely();
                    }
                    if (frameWriter != null) {
                        frameWriter.stopWriting();
                    }
                    // The status returns to INITIALIZED here, not in stop, so the recorder stays
                    // RUNNING until this message is handled.
                    status = STATUS_INITIALIZED;
                    if (listener != null) {
                        listener.onRecordEnd();
                    }
                    break;
                case MSG_CAPTURED:
                    if (listener != null) {
                        listener.onProgress(frameCount);
                    }
                    frameCount++;
                    // progress ticks are spread as 100 steps over the maximum duration
                    long currentTime = System.currentTimeMillis();
                    // Tick n is due at startTime plus n times 100 ms, so lateness is caught up
                    // rather than added up. After the third tick, at startTime + 290 ms, the delay
                    // is 10 ms; any delay below 5 ms is raised to 5.
                    int delay = (int) (startTime + frameCount * maxDurationMs / 100 - currentTime);
                    sendEmptyMessageDelayed(MSG_CAPTURED, delay < 5 ? 5 : delay);
                    break;
                case MSG_ENCODEING:
                    if (listener != null) {
                        // Sent only after writing has stopped; the share of queued frames already
                        // written is capped at 99, so 30 of 40 gives 75, and 100 is left for the
                        // created callback.
                        if (pendingFrames == 0) {
                            listener.onGifCreating(0);
                        } else {
                            int percent = writtenFrames * 100 / pendingFrames;
                            listener.onGifCreating(Math.min(percent, 99));
                        }
                    }
                    break;
                case MSG_ENCODE_END:
                    if (listener != null) {
                        listener.onGifCreated(outputPath, lastFrame);
                    }
                    break;
                case MSG_ENCODE_FAIL:
                    if (listener != null) {
                        listener.onError(STOP_BY_ERROR_TOO_SHORT);
                    }
                    break;
            }
        }
    };
    private GifRecorderListener listener;
    private int pendingFrames = 0;
    private int writtenFrames = 0;
    private Bitmap lastFrame;

    public GifRecorder(Context context) {
        frameBuffer = new AnimatedGifWriter();
        frameBuffer.setRepeat(0);
        encoder = new GifScreenCapture(context);
        status = STATUS_INITIALIZED;
    }

    private void checkStatus(int status) {
        if (this.status != status) {
            throw new IllegalStateException("Current status is:" + this.status + " which not match " + status);
        }
    }

    public void prepare(String path, int width, int height) {
        checkStatus(STATUS_INITIALIZED);
        this.outputPath = path;
        encoder.setSize(width, height);
        frameBuffer.setSize(width, height - frameRate);
        // Delay and quality are read from GifPrefs on every prepare, so changed settings take
        // effect from the next recording.
        bufferLimit = GifPrefs.getInstance(FenixRecorderApplication.getAppContext()).getDelay();
        frameBuffer.setDelay(bufferLimit);
        frameBuffer.setQuality(GifPrefs.getInstance(FenixRecorderApplication.getAppContext()).getQuality());
        encoder.setQuality(bufferLimit);
        status = STATUS_PREPARED;
    }

    public void start() throws FileNotFoundException {
        checkStatus(STATUS_PREPARED);
        // A failed open leaves the recorder INITIALIZED and failed, so prepare can be called
        // again.
        if (!frameBuffer.open(outputPath)) {
            failed = true;
            status = STATUS_INITIALIZED;
            throw new FileNotFoundException();
        }
        HandlerThread workHandlerThread = new HandlerThread("gif");
        workHandlerThread.start();
        workHandler = new Handler(workHandlerThread.getLooper());
        failed = false;
        frameWriter = new FrameWriter(frameBuffer);
        new Thread(frameWriter, "Gif Recorder").start();
        // onFrame runs on workHandler's thread and only queues the bitmap; encoding happens on the
        // writer thread.
        encoder.setFrameListener(new GifEncoder.FrameListener() {
            @Override
            public void onFrame(Bitmap bmp) {
                frameWriter.addFrame(bmp);
            }
            @Override
            public void onMemoryLow() {
                frameWriter.trimFrames();
                stop();
                Logger.info(TAG, "oom, stop");
            }
        }, workHandler);
        // Capture starts 200 ms after start returns.
        workHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
               encoder.start();
            }
        }, 200L);
        // onRecordStart is called after the status becomes RUNNING but before frameCount and
        // startTime are reset.
        status = STATUS_RUNNING;
        if (listener != null) {
            listener.onRecordStart();
        }
        frameCount = 0;
        startTime = System.currentTimeMillis();
        // The first tick goes out at once with progress 0.
        eventHandler.sendEmptyMessage(MSG_CAPTURED);
        eventHandler.sendEmptyMessageDelayed(MSG_NEED_CAPTURE, maxDurationMs);
    }

    public void setFrameRate(int framesPerSecond) {
        // Only allowed in INITIALIZED, so it must come before prepare.
        checkStatus(STATUS_INITIALIZED);
        this.frameRate = framesPerSecond;
        encoder.setDelay(frameRate);
    }

    public void stop() {
        // Ignored unless RUNNING; each repeated call before the stop is handled queues another
        // message, and the first one handled removes the rest.
        if (status != STATUS_RUNNING) {
            return;
        }
        eventHandler.sendEmptyMessage(MSG_NEED_CAPTURE);
    }

    class FrameWriter implements Runnable {
        AnimatedGifWriter frameSource;
        final LinkedList<Bitmap> frames = new LinkedList<>();
        /**
         * Read by other threads without the lock; once it is false, addFrame drops new frames
         * while the loop still drains the queued ones.
         */
        volatile boolean running;

        FrameWriter(AnimatedGifWriter frameSource) {
            this.frameSource = frameSource;
            running = true;
        }

        void addFrame(Bitmap bmp) {
            if (!running) {
                return;
            }
            // Counts every accepted frame and is the denominator of the encoding percentage.
            pendingFrames++;
            synchronized (frames) {
                frames.add(bmp);
                frames.notifyAll();
            }
        }

        void stopWriting() {
            running = false;
        }

        void trimFrames() {
            synchronized (frames) {
                // Keeps the oldest two thirds, rounded down: 10 queued frames leave 6.
                int max = frames.size() * 2 / 3;
                while (frames.size() > max) {
                    frames.removeLast();
                }
                running = false;
            }
        }

        @Override
        public void run() {
            while (true) {
                Bitmap frame = null;
                synchronized (frames) {
                    // If the queue is empty while writing is on, the loop waits up to 100 ms; if
                    // it is empty with writing off, the loop ends, so every queued frame is
                    // encoded before the file closes.
                    if (frames.size() == 0) {
                        if (running) {
                            try {
                                frames.wait(100L);
                            } catch (InterruptedException e) {
                            }
                            continue;
                        } else {
                            break;
                        }
                    } else {
                        Logger.info(TAG, "addFrame:" + frames.size());
                        frame = frames.removeFirst();
                    }
                }
                int iconSize = FenixRecorderApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.fenix_cn_icon_size);
                // A copy of each frame scaled to the icon size is kept, so after the loop
                // lastFrame holds the last written frame as a thumbnail for onGifCreated.
                lastFrame = Bitmap.createScaledBitmap(frame, iconSize, iconSize, false);
                writtenFrames++;
                // Progress messages start only once writing is off, while the remaining frames
                // drain.
                if (!running) {
                        eventHandler.sendEmptyMessage(MSG_ENCODEING);
                }
                try {
                    frameSource.encode(frame);
                } catch (GifEncodeException e2) {
                    // A frame that fails to encode is logged and skipped, but it still counts in
                    // writtenFrames.
                    Logger.info(TAG, "" + e2);
                }
            }
            boolean closed = frameBuffer.close();
            // Set on success too; GifFloatWindowManager reuses a recorder only when isFailed is
            // true.
            failed = true;
            // More than 2 written frames in a fully closed file counts as a created GIF. Otherwise
            // the output file is deleted and the too-short error is reported.
            if (closed && writtenFrames > 2) {
                eventHandler.sendEmptyMessage(MSG_ENCODE_END);
            } else {
                new File(outputPath).delete();
                eventHandler.sendEmptyMessage(MSG_ENCODE_FAIL);
            }
            // Both counters are reset for the next recording.
            pendingFrames = 0;
            writtenFrames = 0;
            Logger.info(TAG, "finish");
        }
    }
    public boolean isRunning() {
        // False before the first start and as soon as writing stops, even while queued frames are
        // still being encoded.
        return frameWriter == null ? false : frameWriter.running;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setListener(GifRecorderListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks come on eventHandler's looper, except onRecordStart, which is called directly
     * inside start.
     */
    public interface GifRecorderListener {
        void onRecordStart();

        void onProgress(int progress);

        void onGifCreated(String path, Bitmap lastFrame);

        void onRecordEnd();

        void onGifCreating(int progress);

        void onError(int code);
    }
}
