/*
 * Base for video jobs that run setup, per-frame work and teardown on one dedicated handler thread
 * per instance. Messages with what 0 run setupProcessing, what 1 go to the subclass's
 * onProcessMessage, and what 2 run releaseResources; callers of 0 and 2 block on a latch until the
 * handler thread has run them. prepare chains loadSource, setup and startEncoder and sets running,
 * which subclasses check so they can drop frames once start() has cleared it.
 */
package com.briroro.recorder;

import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public abstract class VideoProcessor extends MediaProcessor {
    private VideoProcessor.MessageHandler handler;
    /**
     * True after releaseResources has run and false again after a successful setup, so release
     * runs once per setup.
     */
    private boolean released = false;
    /**
     * Read through isRunning by subclass callbacks on other threads.
     */
    private boolean running = false;

    VideoProcessor() {
        HandlerThread thread = new HandlerThread("VideoProcessor");
        thread.start();
        this.handler = new VideoProcessor.MessageHandler(thread.getLooper());
    }

    /**
     * Each step runs only if the one before succeeded. running is true only when all three
     * succeed; it is set before the encoder and decoder start, so their first frames are kept.
     */
    public final boolean prepare() {
        this.running = this.loadSource() && this.initialize();
        return (this.running = this.running && this.startEncoder());
    }

    // Marks processing as stopped and waits until resources are released on the handler thread.
    @Override
    public void start() {

        this.running = false;
        CountDownLatch latch = new CountDownLatch(1);
        // what 2 releases resources at most once per setup. Once release() has ended the thread,
        // all is released already and nothing would count the latch down.
        if (!this.handler.sendMessage(this.handler.obtainMessage(2, latch))) {
            return;
        }

        try {
            latch.await();
        } catch (InterruptedException e) {

        }

    }

    // Releases as start() does, then ends the handler thread; the processor is not used again.
    @Override
    public void release() {
        super.release();
        this.handler.getLooper().quitSafely();
    }

    /**
     * Runs setupProcessing on the handler thread and blocks the caller until it has run.
     */
    private boolean initialize() {
        CountDownLatch latch = new CountDownLatch(1);
        this.handler.obtainMessage(0, latch).sendToTarget();

        try {
            latch.await();
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    protected boolean loadSource() {
        return true;
    }

    protected boolean startEncoder() {
        return true;
    }

    protected boolean isRunning() {
        return this.running;
    }

    /**
     * Posts what 1; both subclasses read arg1 1 as the last message and obj as an optional frame.
     */
    protected void sendMessage(int arg1, int arg2, Object obj) {
        this.handler.obtainMessage(1, arg1, arg2, obj).sendToTarget();
    }

    protected abstract void onProcessMessage(Message message);

    protected abstract boolean setupProcessing();

    protected abstract void releaseResources();

    @Override
    protected boolean isAudio() {
        return false;
    }

    /**
     * Job settings read by the subclasses. They clamp startUs to 0, treat a negative endUs as the
     * end of the source, and write the adjusted range back.
     */
    public static class ProcessFormat<T> {
        public T source;
        public List<SpeedConfig> speeds;
        public int width;
        public int height;
        public int bitrate;
        public int frameRate;
        public int profile;
        public int level;
        public int rotation;
        public long startUs;
        public long endUs;
        public SpsInfo spsInfo;
        public TimedItem sourceSpec;
        public ScaleTypeUtil.ScaleType scaleType;
        public RectF cropRect;
        public FilterType cropType;
        public OverlayConfig overlay;
        public List<MosaicConfig> effects;
        public int speed;
        public boolean muted;
        public int targetBitrate;

        public ProcessFormat(int width, int height, int bitrate, int frameRate, int profile, int level, SpsInfo spsInfo) {
            this.speed = 1;
            this.muted = false;
            // -1 leaves the choice to bitrate and the source; only a positive value forces a
            // target.
            this.targetBitrate = -1;
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.frameRate = frameRate;
            this.profile = profile;
            this.level = level;
            this.spsInfo = spsInfo;
        }

        @Override
        public String toString() {
            return "[ProcessFormat]" + this.hashCode() + "<width:" + this.width + " height:" + this.height + " bitrate:" + this.bitrate + " frameRate:" + this.frameRate + " profile:" + this.profile + " level:" + this.level + " range:" + this.startUs + "~" + this.endUs + " scaleType:" + this.scaleType + " crop:" + this.cropRect + " speeds:" + this.speeds + " sps:" + this.spsInfo + " src:" + this.source + ">";
        }
    }

    class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    // A failed setup leaves released as it was.
                    if (VideoProcessor.this.setupProcessing()) {
                        VideoProcessor.this.released = false;
                    }
                    ((CountDownLatch)msg.obj).countDown();
                    break;
                case 1:
                    VideoProcessor.this.onProcessMessage(msg);
                    break;
                // The latch is counted down whether or not release ran, so a second start() call
                // still returns.
                case 2:
                    if (!VideoProcessor.this.released) {
                        VideoProcessor.this.releaseResources();
                        VideoProcessor.this.released = true;
                    }

                    ((CountDownLatch)msg.obj).countDown();
            }

        }
    }
}
