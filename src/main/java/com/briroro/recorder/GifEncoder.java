package com.briroro.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

/**
 * Turns what is drawn into its Surface (the mirrored screen) into Bitmaps, one per interval,
 * delivered to the frame listener on its handler.
 */
public class GifEncoder {

    public interface FrameListener {
        void onFrame(Bitmap bmp);

        void onMemoryLow();
    }

    public interface SurfaceCallback {
        void onSurfaceCreated(Surface surface);
    }

    private int width = 1;
    private int height = 1;
    private long intervalMs = 100;
    private FrameListener listener;
    private Handler handler;
    private ImageReader reader;
    private volatile boolean running;

    private final Runnable capture = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            grabFrame();
            handler.postDelayed(this, intervalMs);
        }
    };

    /** The context is the one GifScreenCapture mirrors the screen from. */
    public GifEncoder(Context context) {
    }

    public void setFrameListener(FrameListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    public void setSize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    /** The time between two captured frames, in milliseconds. */
    public void setQuality(int frameDelayMs) {
        if (frameDelayMs > 0) {
            intervalMs = frameDelayMs;
        }
    }

    /** Frames per second; sets the capture interval to one frame's time. */
    public void setDelay(int framesPerSecond) {
        if (framesPerSecond > 0) {
            intervalMs = 1000L / framesPerSecond;
        }
    }

    /**
     * Opens the Surface to be drawn into, hands it to the callback, then captures until stop.
     * Runs on the listener's handler.
     */
    public void start(SurfaceCallback callback) {
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        running = true;
        callback.onSurfaceCreated(reader.getSurface());
        if (handler != null) {
            handler.postDelayed(capture, intervalMs);
        }
    }

    public void stop() {
        running = false;
        if (handler != null) {
            handler.removeCallbacks(capture);
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    private void grabFrame() {
        ImageReader r = reader;
        if (r == null || listener == null) {
            return;
        }
        Image image = null;
        try {
            image = r.acquireLatestImage();
            if (image == null) {
                return;
            }
            listener.onFrame(ScreenProjector.toBitmap(image, width, height));
        } catch (OutOfMemoryError e) {
            running = false;
            listener.onMemoryLow();
        } catch (RuntimeException e) {
            Logger.w("GifEncoder", "capture failed", e);
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }
}
