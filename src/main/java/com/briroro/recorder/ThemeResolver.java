/*
 * Static shortcuts that fetch theme colors and drawables from the ThemeManager singleton.
 */
package com.briroro.recorder;

import android.graphics.drawable.Drawable;

public class ThemeResolver {
    public static int getColor(int colorId) {
        return ThemeManager.getInstance().getColor(colorId);
    }
    public static Drawable getDrawable(int drawableId){
        return  ThemeManager.getInstance().getDrawable(drawableId);
    }
}
