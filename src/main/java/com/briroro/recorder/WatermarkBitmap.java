/*
 * Builds a watermark effect from a drawable: it decodes the bitmap, sizes it as a fraction of the
 * frame from the frame's width-to-height ratio, and places its anchor in one of four corners or
 * the centre. The two shorter constructors chain into the full one, with gravity 4 (bottom right)
 * as the default. Sizes and positions are 0–1 fractions of the frame.
 */
package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenix.videoeditor.screenrecorder.R;

public class WatermarkBitmap extends TimelineEffect<Bitmap> {


    public WatermarkBitmap(float sWToHRatio) {
        this(sWToHRatio, R.drawable.fenix_record_watermark);
    }

    public WatermarkBitmap(float sWToHRatio, int watermarkRes) {
        this(4, sWToHRatio, watermarkRes, 24f, 500f);
    }

    public WatermarkBitmap(int gravity, float sWToHRatio, int watermarkRes, float mixWidthValue, float maxWidthValue) {
        // A zero or negative ratio is rejected before decoding, since clampSize divides by it.
        if (sWToHRatio <= 0) {
            throw new IllegalArgumentException("sWToHRatio <= 0");
        }
        data = BitmapFactory.decodeResource(android.app.AppGlobals.getInitialApplication().getResources(), watermarkRes);
        // If decoding fails, the constructor returns before enabled, scale, aspect ratio or anchor
        // are set, and the gravity value is never checked.
        if (data == null) {
            return;
        }
        float widthToHeightRatio = data.getWidth() / (float) data.getHeight();
        float width = 1.0f * clampSize(sWToHRatio);
        // Height as a frame fraction keeps the bitmap's own shape in a frame of ratio sWToHRatio.
        // For example, a 200x100 bitmap (ratio 2) in a 16:9 frame gets width 0.2946 and height
        // 0.2946 / 2 * 1.778 ≈ 0.262.
        float height = width / widthToHeightRatio * sWToHRatio;

        // Padding is a twentieth of the width, about 0.0147 in that example.
        float padding = clampSize(sWToHRatio) / 20;

        enabled = true;
        this.scale = width;
        this.aspectRatio = widthToHeightRatio;

        // Anchors are the watermark's centre, so half the size plus padding leaves a padding-wide
        // gap at the edge. In the example, bottom right gives anchorX ≈ 1 - (0.147 + 0.015) =
        // 0.838 and anchorY ≈ 1 - (0.131 + 0.015) = 0.855.
        switch (gravity) {
            case 1: { // top left
                anchorX = width / 2 + padding;
                anchorY = height / 2 + padding;
                break;
            }
            case 2: { // top right
                anchorX = 1 - (width / 2 + padding);
                anchorY = height / 2 + padding;
                break;
            }
            case 3: { // bottom left
                anchorX = width / 2 + padding;
                anchorY = 1 - (height / 2 + padding);
                break;
            }
            case 4: { // bottom right
                anchorX = 1 - (width / 2 + padding);
                anchorY = 1 - (height / 2 + padding);
                break;
            }
            case 5: // center
                anchorX = 0.5f;
                anchorY = 0.5f;
                break;
            default:
                // Reached after the bitmap is decoded and enabled is already set to true.
                throw new IllegalArgumentException("invalid watermark gravity!!!!");
        }
    }

    /**
     * Watermark width as a fraction of the frame, derived from the inverse
     * aspect ratio and clamped to [0.25, 0.5].
     */
    private float clampSize(float sWToHRatio) {
        float _short = 1.0f / sWToHRatio;
        float a = 0.5f * 3 / 7;
        // size = (1/r)/7 + 3/14. A 16:9 frame (r ≈ 1.778) gives 0.2946, unclamped, and r = 0.5625
        // gives 0.468. Any r below 0.5 exceeds 0.5 and is capped, while any r above 4 falls under
        // 0.25 and is raised.
        float size = _short * 1.0f / 7 + a;
        float min = 0.25f;
        float max = 0.5f;
        float tmp = Math.max(size, min);
        return Math.min(tmp, max);
    }
}
