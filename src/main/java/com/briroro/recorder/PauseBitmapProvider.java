/*
 * Supplies the image shown while a live is paused: when no custom path is set it draws one with
 * PauseBitmapRenderer, otherwise it decodes the file at that path, downsampled to fit the
 * requested size.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

public class PauseBitmapProvider {
    public Bitmap getPauseBitmap(Context context, int width, int height) {
        Logger.info("LivePauseBitmap", "request bitmap size:" + width + "x" + height);
        String path = StoragePaths.pauseImage.getPath();
        if (TextUtils.isEmpty(path)) {
            PauseBitmapRenderer renderer = new PauseBitmapRenderer();
            return renderer.createPauseBitmap(context, width, height);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inMutable = true;
            BitmapFactory.decodeFile(path, options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            Logger.info("LivePauseBitmap", "source bitmap size:" + imageWidth + "x" + imageHeight);
            // Bounds are half the target, capped at 960x540. For a 1280x720 target and a 1920x1080
            // file: bounds are 640x360; the first pass gives 540 and 960, both large enough, so
            // the size doubles to 2; the next pass gives 270, below 360, so the image decodes at
            // 960x540.
            int halfMaxWidth = width > 1280? 960:width / 2;
            int halfMaxHeight = height > 720? 540:height / 2;
            int sampleSize = 1;
            // Doubling stops once another halving would drop either side below its bound, so the
            // decoded image stays at or above the bound whenever the source is.
            while (imageHeight / 2 / sampleSize >= halfMaxHeight && imageWidth / 2 / sampleSize >= halfMaxWidth) {
                sampleSize *= 2;
            }
            Logger.info("LivePauseBitmap", "sample size=" + sampleSize);
            options.inJustDecodeBounds = false;
            options.outWidth = width;
            options.outHeight = height;
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(path, options);
        }
    }
}
