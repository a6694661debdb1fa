/*
 * Holds one intro or outro choice. It is either a template, given by name, horizontal and vertical
 * image paths and per-orientation text elements, or a locally picked bitmap, plus a duration and
 * an orientation flag. copyFrom gives a copy whose element lists can be edited without touching
 * the source. equals compares the descriptive fields.
 */
package com.briroro.recorder;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class IntroOutroInfo {
    public int templateType;
    public int pictureType;

    public String templateName;
    public String hTemplatePath;
    public String vTemplatePath;
    public List<IntroOutroElement> hElementList;
    public List<IntroOutroElement> vElementList;
    public String localSelectedBitmapPath;
    public Bitmap localSelectedBitmap;
    public Bitmap bitmap;
    public long duration;
    /**
     * Chooses which image path and element list the view and the renderer use: the vertical ones
     * when true.
     */
    public boolean isVertical;

    /**
     * Numbers, strings and bitmaps are assigned, so both objects share the same Bitmap instances.
     * Element lists are rebuilt by passing each element to the IntroOutroElement copy constructor,
     * and a null list stays null.
     */
    public void copyFrom(IntroOutroInfo other) {
        templateType = other.templateType;
        pictureType = other.pictureType;
        templateName = other.templateName;
        hTemplatePath = other.hTemplatePath;
        vTemplatePath = other.vTemplatePath;
        localSelectedBitmapPath = other.localSelectedBitmapPath;
        localSelectedBitmap = other.localSelectedBitmap;
        bitmap = other.bitmap;
        duration = other.duration;
        isVertical = other.isVertical;
        if (other.hElementList == null) {
            hElementList = null;
        } else {
            List<IntroOutroElement> elements = new ArrayList<>();
            for (IntroOutroElement element : other.hElementList) {
                IntroOutroElement newInfo = new IntroOutroElement(element);
                elements.add(newInfo);
            }
            hElementList = elements;
        }
        if (other.vElementList == null) {
            vElementList = null;
        } else {
            List<IntroOutroElement> elements = new ArrayList<>();
            for (IntroOutroElement element : other.vElementList) {
                IntroOutroElement newInfo = new IntroOutroElement(element);
                elements.add(newInfo);
            }
            vElementList = elements;
        }
    }

    /**
     * Neither bitmap field is compared, only localSelectedBitmapPath, so two infos with the same
     * path but different loaded bitmaps are equal. TextUtils.equals treats two null strings as
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IntroOutroInfo)) {
            return false;
        }
        IntroOutroInfo info = (IntroOutroInfo) obj;
        return templateType == (info.templateType) &&
                pictureType == (info.pictureType) &&
                TextUtils.equals(templateName, info.templateName) &&
                TextUtils.equals(hTemplatePath, info.hTemplatePath) &&
                TextUtils.equals(vTemplatePath, info.vTemplatePath) &&
                ListUtils.isEqual(hElementList, info.hElementList) &&
                ListUtils.isEqual(vElementList, info.vElementList) &&
                TextUtils.equals(localSelectedBitmapPath, info.localSelectedBitmapPath) &&
                duration == (info.duration) &&
                isVertical == (info.isVertical);
    }

    @Override
    public String toString() {
        return "IntroOutroInfo{" +
                "templateType=" + templateType +
                ", pictureType=" + pictureType +
                ", templateName='" + templateName + '\'' +
                ", hTemplatePath='" + hTemplatePath + '\'' +
                ", vTemplatePath='" + vTemplatePath + '\'' +
                ", hElementList=" + hElementList +
                ", vElementList=" + vElementList +
                ", localSelectedBitmapPath='" + localSelectedBitmapPath + '\'' +
                ", localSelectedBitmap=" + localSelectedBitmap +
                ", bitmap=" + bitmap +
                ", duration=" + duration +
                ", isVertical=" + isVertical +
                '}';
    }
}
