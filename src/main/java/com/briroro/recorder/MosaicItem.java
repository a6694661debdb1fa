package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * One mosaic: its shape and its mask, a bitmap over the whole frame that is black where the
 * mosaic covers the video and white elsewhere. drawn tells whether anything was painted.
 */
public class MosaicItem {
    public static final int MASK_SIZE = 512;
    public FocusShape shape = FocusShape.BLUR;
    public Bitmap bitmap;
    public boolean drawn;

    public MosaicItem() {
        bitmap = Bitmap.createBitmap(MASK_SIZE, MASK_SIZE, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
    }

    private MosaicItem(MosaicItem other) {
        shape = other.shape;
        bitmap = other.bitmap != null ? other.bitmap.copy(Bitmap.Config.ARGB_8888, true) : null;
        drawn = other.drawn;
    }

    public MosaicItem copy() {
        return new MosaicItem(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MosaicItem)) {
            return false;
        }
        MosaicItem other = (MosaicItem) obj;
        return shape == other.shape && drawn == other.drawn
                && (bitmap == other.bitmap || (bitmap != null && other.bitmap != null && bitmap.sameAs(other.bitmap)));
    }

    @Override
    public int hashCode() {
        return shape.hashCode();
    }

    @Override
    public String toString() {
        return "shape:" + shape + " drawn:" + drawn;
    }
}
