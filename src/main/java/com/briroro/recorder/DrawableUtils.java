/*
 * Static drawing helpers for doubles, dp sizes, rating star resources and drawable-to-bitmap
 * conversion. scaleDrawable chains toBitmap with a filtered rescale. toBitmap hands vectors to one
 * of two private renderers, which paint onto a fresh canvas of the requested size.
 */
package com.briroro.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.TypedValue;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class DrawableUtils {

    /**
     * If min exceeds max the result is max; clamp(5, 0, 3) gives 3 and clamp(-1, 0, 3) gives 0.
     */
    public static double clamp(double num, double min, double max) {
        return Math.min(Math.max(num, min), max);
    }

    /**
     * Builds a new list on each call, holding a single Star item with its checked and unchecked
     * drawables.
     */
    public static List<RateStarItem> getStarItems() {
        List<RateStarItem> resources = new ArrayList<>();
        resources.add(
                new RateStarItem(R.drawable.fenix_rate_star_check, R.drawable.fenix_rate_star_uncheck, RateStyle.Star));

        return resources;
    }


    /**
     * A BitmapDrawable keeps its own bitmap size and is resampled to width by height. A vector is
     * first drawn at that size, so the rescale keeps its size. Other drawable types throw
     * IllegalArgumentException from toBitmap.
     */
    public static Drawable scaleDrawable(Context context, Drawable unscaledDrawable, int width, int height) {
        Bitmap unscaledBitmap = DrawableUtils.toBitmap(unscaledDrawable, width, height);
        Drawable scaledDrawable = new BitmapDrawable(context.getResources(),
                Bitmap.createScaledBitmap(unscaledBitmap, width, height, true));

        return scaledDrawable;
    }

    /**
     * The bitmap branch returns the drawable's own bitmap and ignores both sizes; the vector
     * branches draw into a new iconSize by iconSize2 bitmap.
     */
    public static Bitmap toBitmap(Drawable d, int iconSize, int iconSize2) {
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable)d).getBitmap();
        } else if (d instanceof VectorDrawableCompat) {
            return compatDrawableToBitmap((VectorDrawableCompat) d, iconSize, iconSize2);
        } else if (d instanceof VectorDrawable) {
            return vectorDrawableToBitmap((VectorDrawable) d, iconSize, iconSize2);
        }

        throw new IllegalArgumentException("Unsupported drawable type");
    }

    /**
     * Create bitmap from vector drawable. This works only on Lollipop and Higher.
     * @param drawable Vector Drawable
     * @return Created Bitmap
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Bitmap vectorDrawableToBitmap(VectorDrawable drawable, int iconSize, int iconSize2) {
        // ARGB_8888 keeps the vector's transparent areas; both sizes must be positive or
        // createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds covering the whole canvas make the vector render across the full bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Create bitmap from VectorDrawableCompat.
     * @param drawable Vector Drawable
     * @return Created Bitmap
     */
    private static Bitmap compatDrawableToBitmap(VectorDrawableCompat drawable, int iconSize, int iconSize2) {
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Scales by the display density; at density 2.0, 16 dp gives 32 px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    // Map from range [aMin, aMax] to range [bMin, bMax]
    public static double mapRange(double value, double aMin, double aMax, double bMin, double bMax) {
        // Output is not clamped: 5 in [0, 10] mapped to [100, 200] gives 150, and 15 gives 250.
        // Equal aMin and aMax divide by zero, giving an infinite or NaN result.
        return (bMin + (value - aMin) / (aMax - aMin) * (bMax - bMin));
    }
}
