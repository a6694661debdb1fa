/*
 * A draggable text watermark whose text is drawn by TextRenderer at a scale tied to the
 * container's measured size. onMeasure computes that scale and sizes the view to the text plus
 * padding, times the scale. It records the unscaled size as screen ratios and, outside full-screen
 * and unified modes, clamps the other orientation's position. onDraw applies the same scale, so
 * drawing matches the measured size.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Canvas;

import java.util.Objects;

public class TextWatermarkView extends DraggableWatermarkView<TextItemInfo> {
    private final TextRenderer renderer;
    float scale = 1.0f;

    public TextWatermarkView(Context context, TextItemInfo info, final WatermarkContainer container) {
        super(context, info, container);
        renderer = new TextRenderer(context, info);
    }

    public void setText(String text) {
        Objects.requireNonNull(text);
        renderer.setText(text);
        requestLayout();
    }

    /**
     * A size change needs a new measure, while setTextColor only needs a redraw.
     */
    public void setTextSize(float textSize) {
        renderer.setTextSize(textSize);
        requestLayout();
    }

    public void setTextColor(int textColor) {
        renderer.setTextColor(textColor);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateScale();
        int measuredW = renderer.getWidth() + 2 * padding;
        int measuredH = renderer.getHeight() + 2 * padding;
        int currentLayoutRequestW, currentLayoutRequestH;
        int w = DeviceInfo.getScreenWidth(getContext());
        int h = DeviceInfo.getScreenHeight(getContext());
        currentLayoutRequestW = Math.max(h, w);
        currentLayoutRequestH = Math.min(h, w);
        // widthRatio is taken over the shorter screen side and heightRatio over the longer, both
        // from the unscaled size.
        info.widthRatio = (1.0f * measuredW / currentLayoutRequestH);
        info.heightRatio = (1.0f * measuredH / currentLayoutRequestW);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(Math.round(measuredW * scale), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(measuredH * scale), MeasureSpec.EXACTLY));
        if (!Analytics.isFullScreen() && !Analytics.isUnifiedLayout()) {
            clampToContainer();
        }
    }

    /**
     * Example: container measured height 540 on a 1080-wide screen gives scale 0.5. The container
     * sets its own measured size before measuring children, so these values are current.
     */
    private void updateScale() {
        if (Analytics.isFullScreen()) {
            scale = 1.0f;
        } else {
            final int realWidth = DeviceInfo.getScreenWidth(getContext());
            if (Analytics.isLandscape() && !Analytics.isUnifiedLayout()) {
                scale = container.getMeasuredWidth() * 1.0f / realWidth;
            } else {
                scale = container.getMeasuredHeight() * 1.0f / realWidth;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Translating after scaling keeps padding in unscaled units, as onMeasure counts it.
        canvas.scale(scale, scale);
        canvas.translate(padding, padding);
        renderer.draw(canvas);
        canvas.restore();
    }
}
