package com.briroro.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Bitmap decode (sampled to a pixel budget), save, round, flip and size helpers. */
public final class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    private BitmapUtils() {
    }

    /** Only the bounds of the image (outWidth, outHeight, outMimeType). */
    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** Decodes the file at the power-of-two sample size that brings its longer side to maxSide or less. */
    public static Bitmap decodeWithin(String path, int maxSide) {
        BitmapFactory.Options options = decodeBounds(path);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The power of two that brings the image within maxPixels pixels and, when minSideLength is
     * above 0, keeps its shorter side at least that long.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxPixels) {
        int width = options.outWidth;
        int height = options.outHeight;
        int sample = 1;
        if (width <= 0 || height <= 0) {
            return sample;
        }
        while (maxPixels > 0 && (long) (width / (sample * 2)) * (height / (sample * 2)) >= maxPixels / 4
                && (long) (width / sample) * (height / sample) > maxPixels) {
            sample *= 2;
        }
        if (minSideLength > 0) {
            while (sample > 1 && Math.min(width, height) / sample < minSideLength) {
                sample /= 2;
            }
        }
        return sample;
    }

    /** The largest power of two that keeps the image at least reqWidth x reqHeight. */
    public static int calculateInSampleSize(Dimension size, int reqWidth, int reqHeight) {
        int sample = 1;
        int halfWidth = size.getWidth() / 2;
        int halfHeight = size.getHeight() / 2;
        while (reqWidth > 0 && reqHeight > 0
                && halfWidth / sample >= reqWidth && halfHeight / sample >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    private static BitmapFactory.Options sampled(BitmapFactory.Options bounds, int maxPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = computeSampleSize(bounds, -1, maxPixels);
        return options;
    }

    /** Decodes the file at a sample size that keeps it within maxPixels pixels. */
    public static Bitmap decodeFile(String path, int maxPixels) {
        try {
            return BitmapFactory.decodeFile(path, sampled(decodeBounds(path), maxPixels));
        } catch (OutOfMemoryError e) {
            Logger.error(TAG, "OOM decoding " + path);
            return null;
        }
    }

    public static Bitmap decodeBitmap(String path, int maxPixels) {
        return decodeFile(path, maxPixels);
    }

    public static Bitmap decodeSampledBitmap(String path, int maxPixels) {
        return decodeFile(path, maxPixels);
    }

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap decodeFileDescriptor(FileDescriptor fd, int maxPixels) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, bounds);
        try {
            return BitmapFactory.decodeFileDescriptor(fd, null, sampled(bounds, maxPixels));
        } catch (OutOfMemoryError e) {
            Logger.error(TAG, "OOM decoding a descriptor");
            return null;
        }
    }

    public static Bitmap decodeBitmap(FileDescriptor fd, int maxPixels) {
        return decodeFileDescriptor(fd, maxPixels);
    }

    public static Bitmap decodeResource(Integer resId, int maxPixels) {
        android.content.res.Resources res = android.app.AppGlobals.getInitialApplication().getResources();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, bounds);
        return BitmapFactory.decodeResource(res, resId, sampled(bounds, maxPixels));
    }

    /** A drawable resource scaled to width x height. */
    public static Bitmap decodeScaled(Context context, int resId, int width, int height) {
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), resId);
        if (source == null || width <= 0 || height <= 0) {
            return source;
        }
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    /** The image's width and height, with its EXIF rotation applied. */
    public static Dimension getImageSize(String path) {
        return getImageSize(path, true);
    }

    public static Dimension getImageSize(String path, boolean applyRotation) {
        BitmapFactory.Options options = decodeBounds(path);
        int rotation = applyRotation ? FileUtils.getImageOrientation(path) : 0;
        return rotation == 90 || rotation == 270 ? new Dimension(options.outHeight, options.outWidth)
                : new Dimension(options.outWidth, options.outHeight);
    }

    public static String getMimeType(String path) {
        return decodeBounds(path).outMimeType;
    }

    /** A copy of the bitmap at width x height with rounded corners. */
    public static Bitmap createRoundedBitmap(Bitmap source, int width, int height, float radius) {
        if (source == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return out;
    }

    /** Flips the bitmap (a GL read-back is upside down); the source is recycled when asked. */
    public static Bitmap transform(Bitmap source, boolean recycleSource) {
        Matrix matrix = new Matrix();
        matrix.preScale(1f, -1f);
        Bitmap out = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
        if (recycleSource && out != source) {
            source.recycle();
        }
        return out;
    }

    /** Writes the bitmap and returns the file's path, or null when it fails. */
    public static String saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out) ? file.getAbsolutePath() : null;
        } catch (IOException e) {
            Logger.error(TAG, "save " + file + ": " + e);
            return null;
        }
    }

    public static String saveBitmap(File file, Bitmap bitmap) {
        return saveBitmap(file, bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    public static String saveToFile(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        return saveBitmap(file, bitmap, format, quality);
    }

    /** The picture's encoding as a mime type (e.g. image/jpeg), read from its header; null when unreadable. */
    public static String encodeImage(String path) {
        return getMimeType(path);
    }

    /** The picture's path, size and pixel dimensions, read from its header only. */
    public static MediaInfo getImageInfo(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        MediaInfo info = new MediaInfo();
        info.setPath(path);
        info.setSize(new File(path).length());
        info.setDimension(options.outWidth, options.outHeight);
        return info;
    }
}
