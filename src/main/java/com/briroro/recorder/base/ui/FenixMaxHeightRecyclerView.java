/*
 * RecyclerView whose measured height is capped at a maximum. The cap comes from a layout
 * attribute, or from a default dimension resource when the attribute is absent or zero. The cap is
 * applied by rewriting the height measure spec before the normal measure pass runs.
 */
package com.briroro.recorder.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AppResources;

public class FenixMaxHeightRecyclerView extends RecyclerView {

    private int maxHeight;

    public FenixMaxHeightRecyclerView(Context context) {
        this(context, null);
    }

    public FenixMaxHeightRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FenixMaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.CanvasRatioStyleable.FenixMaxHeightRecyclerView);
        // Index 0 of the styleable is read as the max height in pixels; 0 means it was not set.
        maxHeight = a.getDimensionPixelOffset(0, 0);
        a.recycle();
        // Example: a missing attribute gives 0, so the default dimen is used. If that also gave 0,
        // onMeasure would apply no cap.
        if (maxHeight == 0) {
            maxHeight = context.getResources().getDimensionPixelOffset(R.dimen.fenix_recycler_view_default_max_height);
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        if (maxHeight > 0) {
            int hSize = MeasureSpec.getSize(heightSpec);
            int hMode = MeasureSpec.getMode(heightSpec);
            // Example with max 500: a parent AT_MOST 800 becomes AT_MOST 500, and UNSPECIFIED
            // becomes AT_MOST 500 so the list can still be shorter. EXACTLY 800 becomes EXACTLY
            // 500, which overrides a fixed height larger than the cap.
            switch (hMode) {
                case MeasureSpec.AT_MOST:
                    heightSpec = MeasureSpec.makeMeasureSpec(Math.min(hSize, maxHeight), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    heightSpec = MeasureSpec.makeMeasureSpec(Math.min(hSize, maxHeight), MeasureSpec.EXACTLY);
                    break;
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }

}
