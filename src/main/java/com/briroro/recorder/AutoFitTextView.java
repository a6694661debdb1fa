/*
 * Shrinks the text size in one-pixel steps until the text fits the view's padded area, and refits
 * whenever the text or the view size changes. The search starts at the larger of the view's own
 * text size and 75 px, and it never goes below 5 px. In CENTER_VERTICAL fit mode only the height
 * has to fit. In any other mode both the width, less an edge space on each side, and the height
 * have to fit.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FontTextView;

public class AutoFitTextView extends FontTextView {

    /**
     * Lower bound in pixels. The fitting loop stops here and applies this size even if the text
     * still does not fit.
     */
    private static float defaultMinTextSize = 5.0f;
    private static float defaultMaxTextSize = 75.0f;
    private TextPaint textPaint;
    private float startTextSize;
    private float minTextSize;

    /**
     * Picks the fit test. CENTER_VERTICAL checks height only, and any other value, CENTER by
     * default, checks both width and height.
     */
    private int fitMode;

    public AutoFitTextView(Context context) {
        this(context, null);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        fitMode = Gravity.CENTER;
        textPaint = new TextPaint();
        // getTextSize is in pixels, the same unit used when the fitted size is applied with
        // COMPLEX_UNIT_PX.
        startTextSize = getTextSize();
        if (startTextSize < defaultMaxTextSize) {
            startTextSize = defaultMaxTextSize;
        }
        minTextSize = defaultMinTextSize;
    }

    public void setFitMode(int fitMode) {
        this.fitMode = fitMode;
    }

    private void fitText(String text, int viewWidth, int viewHeight) {
        // Before the first layout the sizes are 0, so fitting waits for onSizeChanged to supply
        // real sizes.
        if (viewHeight <= 0 || viewWidth <= 0)
            return;
        // Measuring is done on a copy of the view's paint, so trial sizes never change the paint
        // used for drawing.
        textPaint.set(getPaint());
        int edgeSpace = getResources().getDimensionPixelOffset(R.dimen.fenix_caption_typeface_edgeSpace_horizontal);
        // Example: a width of 300, padding of 10 on each side and an edgeSpace of 8 give 300 - 20
        // - 16 = 264.
        int maxWidth = viewWidth - getPaddingLeft() - getPaddingRight() - edgeSpace * 2;
        int maxHeight = viewHeight - getPaddingTop() - getPaddingBottom();
        float size = startTextSize;
        textPaint.setTextSize(size);
        Rect rect = new Rect();
        while (size > minTextSize) {
            textPaint.getTextBounds(text, 0, text.length(), rect);
            int textViewWidth = rect.width();
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // The height comes from the font metrics rather than the glyph bounds, so it depends
            // on the size only and not on which characters are shown.
            int textViewHeight = (int) (fontMetrics.bottom - fontMetrics.top);
            if (fitMode == Gravity.CENTER_VERTICAL) {
                if (textViewHeight < maxHeight)
                    break;
            } else if (textViewWidth < maxWidth && textViewHeight < maxHeight)
                break;
            // Example: starting at 75 with a minimum of 5, text that never fits ends the loop at
            // 5, and 5 is applied.
            if ((size -= 1) <= minTextSize) {
                size = minTextSize;
                break;
            }
            textPaint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // getWidth and getHeight are 0 before layout, so this call does nothing until the view has
        // been measured.
        fitText(text.toString(), getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // In CENTER_VERTICAL mode a change of width alone is ignored, because width plays no part
        // in that fit test.
        if (fitMode == Gravity.CENTER_VERTICAL) {
            if (h != oldH) {
                fitText(getText().toString(), w, h);
            }
        } else {
            if (w != oldW || h != oldH) {
                fitText(getText().toString(), w, h);
            }
        }
    }
}
