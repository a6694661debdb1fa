/*
 * Holds one background choice for a clip: a type code, a resource id, a file path, a bitmap and a
 * blur level that starts at 2. copyFrom copies each of the five fields, and equals compares all
 * five.
 */
package com.briroro.recorder;

import android.graphics.Bitmap;
import android.text.TextUtils;

public class BackgroundImageInfo {
    public int type;
    public int resId;
    public String path;
    public Bitmap bitmap;
    public int blur = 2;

    public void copyFrom(BackgroundImageInfo backgroundImageInfo) {
        this.type = backgroundImageInfo.type;
        this.resId = backgroundImageInfo.resId;
        this.path = backgroundImageInfo.path;
        // Only the Bitmap reference is copied, so both objects then point at the same Bitmap.
        this.bitmap = backgroundImageInfo.bitmap;
        this.blur = backgroundImageInfo.blur;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BackgroundImageInfo)) {
            return false;
        }
        // Paths are compared with TextUtils.equals, so two null paths count as equal. Bitmaps are
        // compared by identity, so two distinct Bitmap objects with the same pixels make the infos
        // unequal.
        final boolean mayNull = (type == ((BackgroundImageInfo) obj).type)
                && (resId == ((BackgroundImageInfo) obj).resId)
                && (blur == ((BackgroundImageInfo) obj).blur)
                && TextUtils.equals(path, ((BackgroundImageInfo) obj).path)
                && bitmap == ((BackgroundImageInfo) obj).bitmap;
        return mayNull;

    }

    @Override
    public String toString() {
        return ">>BgImageInfo \n" +
                "type:" + type +
                "blur:" + blur +
                "<resId:" + resId +
                " path:" + path + ">" +
                " bitmap:" + bitmap;
    }
}
