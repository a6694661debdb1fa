package com.briroro.recorder;

import android.content.Context;

/**
 * Wheel items for the whole numbers min..max, each shown through a String.format pattern and an
 * optional label after it.
 */
public class NumericWheelAdapter {
    private final int min;
    private final int max;
    private final String format;
    private final String label;
    private int itemWidth;
    private int itemHeight;

    public NumericWheelAdapter(Context context, int min, int max, String format, String label) {
        this.min = min;
        this.max = max;
        this.format = format;
        this.label = label;
    }

    public int getItemsCount() {
        return Math.max(0, max - min + 1);
    }

    public String getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return "";
        }
        String text = format != null ? String.format(format, min + index) : String.valueOf(min + index);
        return label != null ? text + label : text;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }
}
