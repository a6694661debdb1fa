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
    private boolean closable = true;

    public WaterMarkView(Context context) {
        this(context, null);
    }

    public WaterMarkView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, -1);
    }

    public WaterMarkView(Context context, AttributeSet attributeSet, int n2) {
        super(context, attributeSet, n2);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The watermark sits in the bottom-right corner.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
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

    public void updateLayout(int n2, int n3) {
        // Size and position come from the player's aspect ratio, width / height.
        WatermarkBitmap watermarkBitmap = new WatermarkBitmap((float)n2 * 1.0f / (float)n3);
        float f2 = (float)n2 * watermarkBitmap.scale;
        float f3 = f2 / watermarkBitmap.aspectRatio;
        // Places the image centre at anchorX of the width. With width 1000, anchorX 0.9 and image
        // width 100, the right margin is 100 − 50 = 50.
        float f4 = (float)n2 * (1.0f - watermarkBitmap.anchorX) - f2 / 2.0f;
        // The same for height: the bottom margin puts the image centre at anchorY of the height.
        float f5 = (float)n3 * (1.0f - watermarkBitmap.anchorY) - f3 / 2.0f;
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)this.watermarkImage.getLayoutParams();
        layoutParams.width = (int)f2;
        layoutParams.height = (int)f3;
        this.watermarkImage.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams)this.getLayoutParams();
        layoutParams2.leftMargin = 0;
        layoutParams2.rightMargin = (int)f4;
        layoutParams2.bottomMargin = (int)f5;
        this.setLayoutParams(layoutParams2);
    }

    @Override
    public void onClick(View view) {
        // Tapping either image closes the watermark, but only when it is closable and a listener
        // is set.
        if (view == this.closeImage || view == this.watermarkImage) {
            if (this.closeListener != null && this.closable) {
                this.closeListener.onCloseClick();
                MergeEventReporter.reportMergeWatermarkClick();
            }
            return;
        }
    }

    public void setClosable(boolean bl) {
        // A non-closable watermark hides the close icon and ignores
        // taps.
        this.closeImage.setVisibility(bl ? View.VISIBLE : View.GONE);
        this.closable = bl;
    }

    public static interface WaterMarkCloseListener {
        public void onCloseClick();
    }
}
