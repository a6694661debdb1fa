package com.briroro.recorder;

/** A text watermark item. */
public class TextItemInfo extends BaseItemInfo {
    public String text;
    public float textSize;
    public int textColor;

    @Override
    public String getType() {
        return "TextItemInfo";
    }
}
