/*
 * Works out where a source image of a given size lands on a canvas for each scale mode, as a Rect
 * in canvas pixels. calculateRect checks the sizes and dispatches to one helper per mode. FIT_XY,
 * UNKNOWN and a null mode all fill the whole canvas, and so does a source with a non-positive
 * size. Each helper scales the source uniformly, truncates the result to whole pixels and centers
 * it. Offsets are halved with integer division, so an odd leftover drops its extra pixel on the
 * right or bottom.
 */
package com.briroro.recorder;

import android.graphics.Rect;

public class ScaleTypeUtil {
    public static Rect calculateRect(int canvasWidth, int canvasHeight, int srcWidth, int srcHeight, ScaleType scaleType) {
        if (canvasWidth <= 0 || canvasHeight <= 0)
            throw new IllegalArgumentException("canvas width and height <= 0");

        // With no usable source size, the whole canvas is returned instead of dividing by zero.
        if (srcWidth <= 0 || srcHeight <= 0)
            return new Rect(0, 0, canvasWidth, canvasHeight);

        if (scaleType == ScaleType.FIT_CENTER)
            return fitCenter(canvasWidth, canvasHeight, srcWidth, srcHeight);
        else if (scaleType == ScaleType.CENTER_CROP)
            return centerCrop(canvasWidth, canvasHeight, srcWidth, srcHeight);
        else if(scaleType == ScaleType.CENTER_INSIDE)
            return centerInside(canvasWidth, canvasHeight, srcWidth, srcHeight);

        return new Rect(0, 0, canvasWidth, canvasHeight);
    }

    private static void log(String msg) {
        Logger.log("ScaleTypeUtil", msg);
    }

    private static Rect fitCenter(int canvasWidth, int canvasHeight, int srcWidth, int srcHeight) {
        log("before: source:" + srcWidth + "x" + srcHeight + " canvas:" + canvasWidth + "x" + canvasHeight);

        // The smaller ratio fits the whole source. A 200x100 source on a 100x200 canvas gets scale
        // min(0.5, 2) = 0.5, giving 100x50 at top 75, which is Rect(0, 75, 100, 125).
        float scale = Math.min(canvasWidth * 1.0f / srcWidth,  canvasHeight * 1.0f / srcHeight);

        int scaledWidth = (int) (scale * srcWidth);
        int scaledHeight = (int) (scale * srcHeight);

        int left = (canvasWidth - scaledWidth) / 2;
        int top = (canvasHeight - scaledHeight) / 2;

        log("finally fit_center: source:" + left + "," + top + "," + scaledWidth + "," + scaledHeight + " canvas:" + canvasWidth + "x" + canvasHeight);

        return new Rect(left, top, left + scaledWidth, top + scaledHeight);
    }

    private static Rect centerCrop(int canvasWidth, int canvasHeight, int srcWidth, int srcHeight) {
        log("before: source:" + srcWidth + "x" + srcHeight + " canvas:" + canvasWidth + "x" + canvasHeight);

        // The larger ratio covers the canvas, so offsets can be negative. The same 200x100 source
        // on 100x200 gets scale 2, giving 400x200 and Rect(-150, 0, 250, 200).
        float scale = Math.max(canvasWidth * 1.0f / srcWidth,  canvasHeight * 1.0f / srcHeight);

        int scaledWidth = (int) (scale * srcWidth);
        int scaledHeight = (int) (scale * srcHeight);

        int left = (canvasWidth - scaledWidth) / 2;
        int top = (canvasHeight - scaledHeight) / 2;

        log("finally center_crop: source:" + left + "," + top + "," + scaledWidth + "," + scaledHeight + " canvas:" + canvasWidth + "x" + canvasHeight);

        return new Rect(left, top, left + scaledWidth, top + scaledHeight);
    }
    private static Rect centerInside(int canvasWidth, int canvasHeight, int srcWidth, int srcHeight) {
        log("before: source:" + srcWidth + "x" + srcHeight + " canvas:" + canvasWidth + "x" + canvasHeight);

        float scale = Math.min(canvasWidth * 1.0f / srcWidth,  canvasHeight * 1.0f / srcHeight);
        // Like fitCenter, but the scale is capped at 1 so a small source is never enlarged. A
        // 50x25 source on 100x200 stays 50x25, giving Rect(25, 87, 75, 112).
        scale = Math.min(scale,1.0F);

        int scaledWidth = (int) (scale * srcWidth);
        int scaledHeight = (int) (scale * srcHeight);

        int left = (canvasWidth - scaledWidth) / 2;
        int top = (canvasHeight - scaledHeight) / 2;

        log("finally center_inside: source:" + left + "," + top + "," + scaledWidth + "," + scaledHeight + " canvas:" + canvasWidth + "x" + canvasHeight);

        return new Rect(left, top, left + scaledWidth, top + scaledHeight);
    }

    public enum ScaleType {
        UNKNOWN(-1),
        FIT_XY(0),
        FIT_CENTER(1),
        CENTER_CROP(2),
        CENTER_INSIDE(3);

        /**
         * A numeric code carried by each constant. The layout math uses only the constant itself,
         * never this number.
         */
        final int value;
        ScaleType(int value) {
            this.value = value;
        }
    }
}
