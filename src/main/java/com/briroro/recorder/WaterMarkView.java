/*
 * A watermark image with a close icon, placed bottom-right inside a FrameLayout parent.
 * updateLayout sizes the image and its margins from a WatermarkBitmap built for the player's
 * aspect ratio. A tap on either image calls the close listener, but only while closable is true.
 */
package com.briroro.recorder;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;

public class WaterMarkView
extends FrameLayout
implements View.OnClickListener {
    private WaterMarkCloseListener closeListener;
    private ImageView watermarkImage;
    private ImageView closeImage;
    /**
     * True until setClosable is called.
     */
    private boolean closable = true;

    public WaterMarkView(Context context) {
        this(context, null);
    }

    public WaterMarkView(Context context, AttributeSet attributeSet) {
        // Passes -1 as defStyleAttr.
        this(context, attributeSet, -1);
    }

    public WaterMarkView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The watermark sits in the bottom-right corner.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // These margins hold only until updateLayout replaces them.
        layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.fenix_water_mark_margin);
        layoutParams.bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.fenix_water_mark_bottom_margin);
        this.setLayoutParams(layoutParams);
        WaterMarkView.inflate(context, R.layout.merge_watermark_layout, this);
        this.watermarkImage = this.findViewById(R.id.water_mark_id);
        this.closeImage = this.findViewById(R.id.water_mark_close_id);
        this.watermarkImage.setOnClickListener((View.OnClickListener)this);
        this.closeImage.setOnClickListener((View.OnClickListener)this);
    }

    public void setOnWaterMarkCloseClickListener(WaterMarkCloseListener waterMarkCloseListener) {
        this.closeListener = waterMarkCloseListener;
    }

    public void updateLayout(int width, int height) {
        // For 1920×1080 the ratio is about 1.78; the image width is width × scale and its height
        // is that width divided by aspectRatio.
        WatermarkBitmap watermarkBitmap = new WatermarkBitmap((float)width * 1.0f / (float)height);
        float imageWidth = (float)width * watermarkBitmap.scale;
        float imageHeight = imageWidth / watermarkBitmap.aspectRatio;
        // Places the image centre at anchorX of the width. With width 1000, anchorX 0.9 and image
        // width 100, the right margin is 100 − 50 = 50.
        float rightMargin = (float)width * (1.0f - watermarkBitmap.anchorX) - imageWidth / 2.0f;
        // The same for height: the bottom margin puts the image centre at anchorY of the height.
        float bottomMargin = (float)height * (1.0f - watermarkBitmap.anchorY) - imageHeight / 2.0f;
        // The cast requires the image to sit directly in a ConstraintLayout within
        // merge_watermark_layout.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)this.watermarkImage.getLayoutParams();
        layoutParams.width = (int)imageWidth;
        layoutParams.height = (int)imageHeight;
        this.watermarkImage.setLayoutParams(layoutParams);
        // Uses the FrameLayout params set in the constructor, so the gravity is kept and only the
        // margins change.
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams)this.getLayoutParams();
        frameParams.leftMargin = 0;
        frameParams.rightMargin = (int)rightMargin;
        frameParams.bottomMargin = (int)bottomMargin;
        this.setLayoutParams(frameParams);
    }

    @Override
    public void onClick(View view) {
        // A close is reported only when it is passed on to a set listener while closable is true.
        if (view == this.closeImage || view == this.watermarkImage) {
            if (this.closeListener != null && this.closable) {
                this.closeListener.onCloseClick();
                MergeEventReporter.reportMergeWatermarkClick();
            }
            return;
        }
    }

    public void setClosable(boolean closable) {
        // A non-closable watermark hides the close icon and ignores
        // taps.
        this.closeImage.setVisibility(closable ? View.VISIBLE : View.GONE);
        this.closable = closable;
    }

    public static interface WaterMarkCloseListener {
        public void onCloseClick();
    }
}
