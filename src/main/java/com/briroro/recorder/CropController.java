package com.briroro.recorder;

import android.graphics.Rect;
import android.graphics.RectF;

import com.briroro.recorder.main.picture.crop.CropImageView;

/**
 * The picture editor's crop selection in view pixels: init gives the area the crop window lives
 * in and the image rect it starts as; getCropRect reads the window the user has set.
 */
public class CropController {
    private final CropImageView view;
    private final Rect controlRect = new Rect();
    private final RectF imageRect = new RectF();
    private boolean keepRatio;

    public CropController(CropImageView view) {
        this.view = view;
    }

    public void init(Rect controlRect, RectF imageRect, boolean keepRatio) {
        this.controlRect.set(controlRect);
        this.imageRect.set(imageRect);
        this.keepRatio = keepRatio;
    }

    public Rect getImageRect() {
        Rect rect = new Rect();
        imageRect.round(rect);
        return rect;
    }

    public boolean isKeepRatio() {
        return keepRatio;
    }

    /** The selection: the view's crop ratio rect laid over the image rect. */
    public Rect getCropRect() {
        RectF ratio = view.getCropRatioRect();
        return new Rect(Math.round(imageRect.left + ratio.left * imageRect.width()),
                Math.round(imageRect.top + ratio.top * imageRect.height()),
                Math.round(imageRect.left + ratio.right * imageRect.width()),
                Math.round(imageRect.top + ratio.bottom * imageRect.height()));
    }
}
