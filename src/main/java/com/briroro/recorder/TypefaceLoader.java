/*
 * Lazily loads two fonts from the app's assets and keeps them in static fields for reuse.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceLoader {

    private static Typeface regularTypeface;
    private static Typeface lightTypeface;

    public static Typeface getTypeface(Context context, int style) {
        // BOLD returns the light font, while ITALIC and every other style return the regular font;
        // each font file is read only on its first request.
        switch (style) {
            case Typeface.BOLD:
                if (lightTypeface == null) {
                    lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
                }
                return lightTypeface;
            case Typeface.ITALIC:
                if (regularTypeface == null) {
                    regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                }
                return regularTypeface;
            default:
                if (regularTypeface == null) {
                    regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                }
                return regularTypeface;
        }
    }
}
