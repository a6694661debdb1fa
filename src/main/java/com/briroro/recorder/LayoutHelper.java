package com.briroro.recorder;

import android.view.ViewGroup;

/** Layout parameters for views that size themselves before they have a parent. */
public final class LayoutHelper {
    private LayoutHelper() {
    }

    public static class LayoutParamsCompat extends ViewGroup.MarginLayoutParams {
        public LayoutParamsCompat(int width, int height) {
            super(width, height);
        }
    }
}
