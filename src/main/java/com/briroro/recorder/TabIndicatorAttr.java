/*
 * Colors the selected-tab indicator of a BaseTabLayout from a theme color resource; other views
 * and resource types are ignored.
 */
package com.briroro.recorder;

import android.view.View;

public class TabIndicatorAttr extends ThemeAttr {
    @Override
    protected void applyToView(View view) {
        if (view instanceof BaseTabLayout) {
            BaseTabLayout baseTabLayout = (BaseTabLayout) view;
            if (isColorRes()) {
                baseTabLayout.setSelectedTabIndicatorColor(ThemeResolver.getColor(resId));
            }
        }
    }
}
