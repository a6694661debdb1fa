/*
 * Themes a view's background: color resources set a solid color, drawable or mipmap resources set
 * a drawable, and other types do nothing.
 */
package com.briroro.recorder;

import android.view.View;

public class BackgroundAttr extends ThemeAttr {
    @Override
    protected void applyToView(View view) {
        if (isColorRes()) {
            view.setBackgroundColor(ThemeManager.getInstance().getColor(resId));
        } else if (isDrawableRes()) {
            view.setBackground(ThemeManager.getInstance().getDrawable(resId));
        }

    }
}
