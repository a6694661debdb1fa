package com.briroro.recorder;

import android.graphics.RectF;
import android.util.Pair;

/**
 * An item bound to a time range, with layout info and an optional payload.
 */
public class TimedItem<T> {

    /**
     * A new item starts invalid and uses CENTER_CROP scaling.
     */
    public int width;
    public int height;
    public RectF cropRect;
    public int rotation;
    public boolean valid = false;

    public Pair<Long, Long> timeRange;
    public ScaleTypeUtil.ScaleType scaleType = ScaleTypeUtil.ScaleType.CENTER_CROP;

    public int index;
    public T data;
}
