package com.briroro.recorder;

/**
 * A watermark item: its id, its size as a share of the frame, its centre (as a share of the frame)
 * in landscape and in portrait, and whether it is selected; subclasses name their type for the
 * JSON store.
 */
public abstract class BaseItemInfo {
    public int id;
    public float widthRatio;
    public float heightRatio;
    public float landscapeCenterX;
    public float landscapeCenterY;
    public float portraitCenterX;
    public float portraitCenterY;
    public boolean selected;

    /** The item's type name, the key of its codec in ItemInfoJson. */
    public abstract String getType();
}
