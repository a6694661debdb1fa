package com.briroro.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.nio.ByteBuffer;

/**
 * Grabs one frame of the screen from a MediaProjection: a virtual display mirrors the screen into
 * an ImageReader, and its first image becomes the Bitmap.
 */
public class ScreenProjector {

    public interface ProjectedListener {
        /** Called on the main thread, with null when no frame could be read. */
        void onProjected(Bitmap bitmap);
    }

    private final Context context;

    public ScreenProjector(Context context) {
        this.context = context.getApplicationContext();
    }

    public void capture(MediaProjection projection, final ProjectedListener listener) {
        if (projection == null) {
            listener.onProjected(null);
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        final ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        Handler handler = new Handler(Looper.getMainLooper());
        final VirtualDisplay display = projection.createVirtualDisplay("screenshot", width, height,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader r) {
                r.setOnImageAvailableListener(null, null);
                Bitmap bitmap = null;
                Image image = r.acquireLatestImage();
                if (image != null) {
                    bitmap = toBitmap(image, width, height);
                    image.close();
                }
                if (display != null) {
                    display.release();
                }
                r.close();
                listener.onProjected(bitmap);
            }
        }, handler);
    }

    static Bitmap toBitmap(Image image, int width, int height) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int pixelStride = plane.getPixelStride();
        int rowPadding = plane.getRowStride() - pixelStride * width;
        // Rows may be padded: the bitmap is made wide enough for the padding, then cropped.
        Bitmap padded = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(buffer);
        if (rowPadding == 0) {
            return padded;
        }
        Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
        padded.recycle();
        return bitmap;
    }
}
