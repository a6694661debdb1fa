/*
 * Sets a TextView's text color from a theme color resource as a ColorStateList; other views and
 * non-color resources are ignored.
 */
package com.briroro.recorder;

import android.view.View;
import android.widget.TextView;

public class TextColorAttr extends ThemeAttr {
    @Override
    protected void applyToView(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (isColorRes()) {
                textView.setTextColor(ThemeManager.getInstance().getColorStateList(resId));
            }
        }
    }
}
