/*
 * Text view that draws its text twice: first an outline in the stroke color and width from layout
 * attributes, then the normal fill on top. Spannable text needs extra work, because a
 * ForegroundColorSpan would override the outline color. setText swaps each such span for a
 * StrokeColorSpan, and onDraw turns those spans off for the outline pass and back on for the fill
 * pass. onDraw iterates the span records that setText keeps.
 */
package com.briroro.recorder.base.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AppResources;

public class StrokeTextView extends FontTextView {

    /**
     * Empty rather than null, so onDraw can read its length before any spannable text is set.
     */
    private SpanRecord[] spanRecords = new SpanRecord[0];

    private int strokeWidth;
    private int strokeColor;

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The superclass reads its own font attribute; this call reads the stroke attributes from
        // a separate styleable.
        applyFontAttributes(context, attrs);
    }

    private void applyFontAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.CanvasRatioStyleable.StrokeTextView);
        int count = a.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int attributeIndex = a.getIndex(i);
            switch (attributeIndex) {
                // Index 1 is the stroke width in pixels and index 0 is the stroke color, with a
                // color resource as fallback. Attributes not given leave the fields at 0.
                case 1:
                    strokeWidth = a.getDimensionPixelOffset(attributeIndex, 0);
                    break;
                case 0:
                    strokeColor = a.getColor(attributeIndex, getContext().getResources().getColor(R.color.fenix_live_comment_stoke_color));
            }
        }
        a.recycle();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        if (type == TextView.BufferType.SPANNABLE) {
            final Spannable spannable = (Spannable) getText();
            final ForegroundColorSpan[] spans = spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class);
            if(spans.length >0) {
                spanRecords = new SpanRecord[spans.length];
            }
            for (int i = 0; i < spans.length; i++) {
                ForegroundColorSpan span = spans[i];
                SpanRecord record = new SpanRecord();
                record.start = spannable.getSpanStart(span);
                record.end = spannable.getSpanEnd(span);
                record.flags = spannable.getSpanFlags(span);
                // Each replacement keeps the original color, range and flags, so the text looks
                // the same when drawn normally.
                record.span = new StrokeColorSpan(span);
                spanRecords[i] = record;
                // The span is removed, then re-added over the same range. Example: a red span over
                // characters 2 to 5 becomes a StrokeColorSpan over 2 to 5 with the same flags.
                spannable.removeSpan(span);
                spannable.setSpan(record.span, record.start, record.end, record.flags);
            }
        }
    }

    // Draws the text twice: first as a stroke outline, then filled on top.
    @Override
    protected void onDraw(Canvas canvas) {
        final Paint paint = getPaint();
        final ColorStateList textColors = getTextColors();

        // Outline pass: stroke style, the set width, rounded joins, and the stroke color as the
        // text color.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeMiter(10);
        setTextColor(strokeColor);

        final boolean shouldStrokeSpans = spanRecords.length > 0;
        if (shouldStrokeSpans) {
            for (final SpanRecord record : spanRecords) {
                // In stroking mode the spans skip applying their color, so colored runs are
                // outlined in strokeColor too.
                record.span.setStroking(true);
            }
        }
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        // Restores the saved colors for the fill pass, which draws over the outline.
        setTextColor(textColors);

        if (shouldStrokeSpans) {
            for (final SpanRecord record : spanRecords) {
                record.span.setStroking(false);
            }
        }
        super.onDraw(canvas);
    }

    static class StrokeColorSpan extends ForegroundColorSpan {

        private boolean stroking;

        private void setStroking(boolean stroking) {
            this.stroking = stroking;
        }

        private StrokeColorSpan(ForegroundColorSpan span) {
            this(span.getForegroundColor());
        }

        private StrokeColorSpan(int color) {
            super(color);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            // While stroking, the paint keeps the outline color set by onDraw; otherwise the span
            // applies its own color as usual.
            if (!stroking) {
                super.updateDrawState(tp);
            }
        }
    }

    /**
     * Range and flags of one replaced span, captured so the new span can be set at the same
     * position.
     */
    static class SpanRecord {
        StrokeColorSpan span;
        int start, end, flags;

        private SpanRecord() {}
    }
}
