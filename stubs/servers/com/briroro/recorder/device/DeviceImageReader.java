package com.briroro.recorder.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the device's screen capture into an ImageReader (a Robolectric shadow, used with
 * DeviceMediaProjection): when a virtual display mirrors onto the reader's Surface, the device
 * composes the screen into it and the reader's listener (set before or after) hears of one RGBA image; while it
 * mirrors, each acquire gets the screen as it stands. Here the screen is a plain light-grey frame of the reader's size.
 */
@Implements(ImageReader.class)
public class DeviceImageReader {
    static final Map<Surface, DeviceImageReader> READERS = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader real;
    private Surface surface;
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;
    private Bitmap frame;

    @Implementation
    protected Surface getSurface() {
        if (surface == null) {
            surface = new Surface(new SurfaceTexture(0));
            READERS.put(surface, this);
        }
        return surface;
    }

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
        if (frame != null) {
            announce();
        }
    }

    @Implementation
    protected Image acquireLatestImage() {
        Bitmap picture = frame;
        return picture == null ? null : new ScreenImage(picture);
    }

    @Implementation
    protected void close() {
        if (surface != null) {
            READERS.remove(surface);
        }
    }

    /** The screen composed into the reader once, as a mirrored virtual display does. */
    void compose() {
        frame = Bitmap.createBitmap(real.getWidth(), real.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(frame).drawColor(Color.LTGRAY);
        announce();
    }

    /** Tells the reader's listener, on its handler, that an image waits. */
    private void announce() {
        final ImageReader.OnImageAvailableListener l = listener;
        if (l == null) {
            return;
        }
        Runnable deliver = () -> l.onImageAvailable(real);
        if (handler != null) {
            handler.post(deliver);
        } else {
            deliver.run();
        }
    }

    private static class ScreenImage extends Image {
        private final Bitmap picture;
        private final ByteBuffer pixels;

        ScreenImage(Bitmap picture) {
            this.picture = picture;
            pixels = ByteBuffer.allocate(picture.getByteCount());
            picture.copyPixelsToBuffer(pixels);
            pixels.rewind();
        }

        @Override
        public int getFormat() {
            return android.graphics.PixelFormat.RGBA_8888;
        }

        @Override
        public int getWidth() {
            return picture.getWidth();
        }

        @Override
        public int getHeight() {
            return picture.getHeight();
        }

        @Override
        public long getTimestamp() {
            return System.nanoTime();
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return picture.getWidth() * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            }};
        }

        @Override
        public void close() {
        }
    }
}
