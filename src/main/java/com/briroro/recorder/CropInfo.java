/*
 * Holds a crop rectangle plus a ratio type, and supports copying by value and value equality over
 * both fields.
 */
package com.briroro.recorder;

import android.graphics.RectF;

public class CropInfo {
    public RectF cropRect;
    public int ratioType = 1;

    /**
     * Copies values and reuses this rect when one exists. A source without a rect clears this one
     * and sets ratioType to 0, not the default 1.
     */
    public void copyFrom(CropInfo src) {
        if (src.cropRect == null) {
            cropRect = null;
            ratioType = 0;
        } else {
            if (cropRect == null) {
                cropRect = new RectF(src.cropRect);
            } else {
                cropRect.set(src.cropRect);
            }
            ratioType = src.ratioType;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CropInfo)) {
            return false;
        }

        RectF rect0 = cropRect;
        CropInfo another = (CropInfo)o;
        return ListUtils.isEqual(rect0, another.cropRect) &&
                ratioType == another.ratioType;
    }

    @Override
    public String toString() {
        return ">>CropInfo" +
                "crop \n" + cropRect +
                "\ntypeRatio = " + ratioType;
    }
}
