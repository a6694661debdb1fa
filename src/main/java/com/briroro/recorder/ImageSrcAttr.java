/*
 * Themes the image of an ImageView: drawable or mipmap resources are shown directly, and color
 * resources are wrapped in a ColorDrawable. Other views and resource types are left untouched.
 */
package com.briroro.recorder;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class ImageSrcAttr extends ThemeAttr {
    @Override
    protected void applyToView(View view) {
        if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            if (isDrawableRes()) {
                Drawable drawable = ThemeResolver.getDrawable(resId);
                iv.setImageDrawable(drawable);
            } else if (isColorRes()) {
                iv.setImageDrawable(new ColorDrawable(ThemeResolver.getColor(resId)));
            }
        }
    }
}
