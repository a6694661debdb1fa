/*
 * Plain mutable record of one caption: identity, text style, placement, rotation, time span and
 * track. CaptionWallController fills it from a wall item and rebuilds items from it, storing
 * centre and text size as fractions of the wall size so the values do not depend on the wall's
 * pixel dimensions.
 */
package com.briroro.recorder;

import android.text.TextUtils;

public class CaptionInfo {
    public int textColor;
    public long id;
    public float centerX;
    public float centerY;
    public float textSize;
    public int trackIndex;
    public long startTime;
    public long endTime;
    public FontItem typeface;
    public float rotate;
    public String text;

    public void copyFrom(CaptionInfo other) {
        // Copies all eleven fields; typeface is assigned by reference, so both objects then share
        // one FontItem.
        this.id = other.id;
        this.centerX = other.centerX;
        this.centerY = other.centerY;
        this.rotate = other.rotate;
        this.text = other.text;
        this.textColor = other.textColor;
        this.textSize = other.textSize;
        this.typeface = other.typeface;
        this.startTime = other.startTime;
        this.endTime = other.endTime;
        this.trackIndex = other.trackIndex;
    }

    @Override
    public boolean equals(Object obj) {
        // Null and other types give false.
        if (!(obj instanceof CaptionInfo)) {
            return false;
        }

        CaptionInfo other = (CaptionInfo) obj;

        // id is left out, so two captions with different ids but identical content and timing
        // compare equal; floats go through ListUtils.isFloatEqual rather than ==.
        return ListUtils.isFloatEqual(this.centerX, other.centerX)
                && ListUtils.isFloatEqual(this.centerY, other.centerY)
                && ListUtils.isFloatEqual(this.rotate, other.rotate)
                && TextUtils.equals(this.text, other.text)
                && this.textColor == other.textColor
                && ListUtils.isFloatEqual(this.textSize, other.textSize)
                && this.startTime == other.startTime
                && this.endTime == other.endTime
                && ListUtils.isEqual(this.typeface, other.typeface)
                && this.trackIndex == other.trackIndex;
    }

    @Override
    public String toString() {
        // typeface is not printed.
        return "id:" + this.id + "\n"
                + "centerX:" + this.centerX + "\n"
                + "centerY:" + this.centerY + "\n"
                + "rotate:" + this.rotate + "\n"
                + "text:" + this.text + "\n"
                + "textColor:" + this.textColor + "\n"
                + "textSize:" + this.textSize + "\n"
                + "startTime:" + this.startTime + "\n"
                + "endTime:" + this.endTime + "\n"
                + "trackIndex:" + this.trackIndex + "\n";
    }
}
