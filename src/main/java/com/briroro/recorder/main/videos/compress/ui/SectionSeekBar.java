/*
 * Draws a horizontal seek bar whose thumb can rest only on a fixed list of values taken from a
 * Section. The bar shows a left caption and a right caption, and the right one displays the chosen
 * value followed by the section's label suffix. setSection must be called before the view is
 * measured, because onMeasure turns each value into an x position spaced linearly across the
 * width, with a thumb-radius margin at each end. setProgress and touch drags both settle on a
 * section index (targetIndex), move the thumb to that index's position and report the value to the
 * OnSeekChangeListener. While the user drags, the thumb follows the finger and only the right
 * caption snaps; on release the thumb snaps as well and the listener is called.
 */
package com.briroro.recorder.main.videos.compress.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;

//进度条
public class SectionSeekBar extends View {

    /**
     * A single Paint is shared by measuring and by every draw step, and each user calls reset()
     * first so that no style carries over.
     */
    private Paint paint;
    private OnSeekChangeListener seekListener;

    private Rect textBounds;

    private Paint.FontMetricsInt fontMetrics;

    private int trackStrokeWidth;//进度条粗细
    private int thumbRadius;//动点半径
    private int viewHeight;
    private int viewWidth;
    private int indicatorProgressMargin;
    private int indicatorTextSize;

    private int thumbColor;

    private int leftIndicatorTextColor;
    private int rightIndicatorTextColor;
    private int indeterminateTrackColor;
    private int progressTrackColor;


    /**
     * nearestIndex is the lower neighbour of thumbX in positions. targetIndex is the chosen index,
     * and it drives thumbX, the right caption and the reported value.
     */
    private int nearestIndex, targetIndex;
    /**
     * The lower neighbour of value in section.values, used only by setProgress.
     */
    private int lowerIndex;
    private float value;
    private Section section;
    private float minValue;
    private float maxValue;


    private float thumbX;
    private float thumbY;
    /**
     * The pixel x of each section value, in the same order as section.values. The array is filled
     * in onMeasure.
     */
    private float[] positions;

    private String leftIndicator;
    private String rightIndicator;

    /**
     * The gap between the thumb centre and the finger at ACTION_DOWN. It keeps the thumb from
     * jumping under the finger when the drag starts.
     */
    private float touchOffset;
    private boolean thumbDragDisabled;
    private boolean floatType;
    private boolean dragging;


    public SectionSeekBar(Context context) {
        this(context, null);
    }

    public SectionSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefaults();
    }

    private void initDefaults() {

        trackStrokeWidth = getResources().getDimensionPixelOffset(R.dimen.fenix_ssb_track_storke_width);

        thumbRadius = getResources().getDimensionPixelOffset(R.dimen.fenix_ssb_thumb_radius);
        indicatorTextSize = getResources().getDimensionPixelSize(R.dimen.fenix_ssb_indicator_text_size);
        indicatorProgressMargin = getResources().getDimensionPixelOffset(R.dimen.fenix_ssb_indicator_margin_top);

        leftIndicatorTextColor = getResources().getColor(R.color.fenix_ssb_left_indicator_text_color);
        rightIndicatorTextColor = getResources().getColor(R.color.fenix_colorPrimary);
        indeterminateTrackColor = getResources().getColor(R.color.fenix_ssb_indeterminate_track_color);
        progressTrackColor = getResources().getColor(R.color.fenix_colorPrimary);

        thumbColor = getResources().getColor(R.color.fenix_colorPrimary);

        textBounds = new Rect();
        paint = new Paint();
    }

    public void setThumbRadius(int radius) {
        this.thumbRadius = radius;
    }

    public void setTumbColor(int thumbColor) {
        this.thumbColor = thumbColor;
    }

    public void setThumbDragDisable(boolean disable) {
        thumbDragDisabled = disable;
    }

    public void setmTrackStrokeWidth(int w) {
        this.trackStrokeWidth = w;
    }

    public void setIndeterminateTrackColor(int indeterminateTrackColor) {
        this.indeterminateTrackColor = indeterminateTrackColor;
    }

    public void setProgressTrackColor(int progressTrackColor) {
        this.progressTrackColor = progressTrackColor;
    }

    public void setIndicatorTextSize(int indicatorTextSize) {
        this.indicatorTextSize = indicatorTextSize;
    }

    public void setRightIndicator(String rightIndicator) {
        this.rightIndicator = rightIndicator;
    }

    public void setLeftIndicator(String leftIndicator) {
        this.leftIndicator = leftIndicator;
    }

    public void setLeftIndicatorTextColor(int leftIndicatorTextColor) {
        this.leftIndicatorTextColor = leftIndicatorTextColor;
    }

    public void setRightIndicatorTextColor(int rightIndicatorTextColor) {
        this.rightIndicatorTextColor = rightIndicatorTextColor;
    }

    public void setIndicatorProgressMargin(int indicatorProgressMargin) {
        this.indicatorProgressMargin = indicatorProgressMargin;
    }

    public void setFloatType(boolean isFloat) {
        floatType = isFloat;
    }

    //设置分段取值
    public void setSection(Section section) {
        // values must be in ascending order and hold at least two entries, because the neighbour
        // lookups read index+1; an empty array throws here. positions stays all zeros until the
        // next onMeasure fills it.
        this.section = section;
        int size = section.values.length;
        minValue = section.values[0];
        maxValue = section.values[size - 1];
        positions = new float[size];
    }

    //滑动监听
    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.seekListener = listener;
    }

    /**
     * Clamps the value, finds its bracket and rounds to the nearer end, with ties going up. For
     * values {0,10,20}, an input of 14 gives lowerIndex 1, and since 4 < 6 the result is 10; an
     * input of 15 gives 20. The method returns silently when no section is set.
     */
    public void setProgress(float newValue) {
        if (section == null) {
            return;
        }

        value = newValue;
        if (value < minValue) {
            value = minValue;
        }
        if (value > maxValue) {
            value = maxValue;
        }

        // After clamping, an input of 20 with values {0,10,20} falls through to lowerIndex 1, and
        // isCloserToUpper then picks index 2.
        updateLowerIndex();

        if (isCloserToUpper()) {
            targetIndex = lowerIndex + 1;
        } else {
            targetIndex = lowerIndex;
        }

        value = section.values[targetIndex];
        // Before the first measure, positions is all zeros; onMeasure later places the thumb again
        // from targetIndex.
        thumbX = positions[targetIndex];
        rightIndicator = formatValue(section.values[targetIndex], section.labels);
        invalidate();
        notifySeekChange(true);
    }


    /**
     * Fills textBounds and fontMetrics for the current right caption at the indicator text size.
     * onMeasure uses fontMetrics for the height and drawIndicators uses it for the baseline, so
     * the view has to be measured before it is drawn.
     */
    private void measureIndicator() {
        String indicator = leftIndicator + rightIndicator;
        paint.reset();
        paint.setTextSize(indicatorTextSize);
        paint.setAntiAlias(true);

        paint.getTextBounds(rightIndicator, 0, rightIndicator.length(), textBounds);
        fontMetrics = paint.getFontMetricsInt();
    }


    /**
     * Throws if setSection was never called. The width is the spec size as given. The height is
     * the thumb diameter plus the margin plus one text line.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        checkSection();
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        rightIndicator = formatValue(section.values[targetIndex], section.labels);
        measureIndicator();

        viewHeight = thumbRadius * 2 + indicatorProgressMargin + (fontMetrics.bottom - fontMetrics.top);
        viewWidth = widthSize;

        // The thumb centre sits on the track line at y = thumbRadius.
        thumbX = thumbRadius;
        thumbY = thumbRadius;

        // An example: with width 220, thumbRadius 10 and values {0,10,20}, the usable span is 200,
        // so positions become 10, 110 and 210.
        for (int i = 0; i < positions.length; i++) {
            positions[i] = thumbRadius + (viewWidth - thumbRadius * 2) * ((section.values[i] - minValue) / (1.0f * (maxValue - minValue)));
        }

        thumbX = positions[targetIndex];
        rightIndicator = formatValue(section.values[targetIndex], section.labels);

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(viewWidth, widthSpecMode),
                MeasureSpec.makeMeasureSpec(viewHeight, heightSpecMode)
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The order sets the layering: the progress covers the track, the thumb covers both, and
        // the text is drawn last.
        drawTrack(canvas);
        drawProgress(canvas);
        drawThumb(canvas);
        drawIndicators(canvas);
    }

    /**
     * Spans the full range the thumb centre can take, from thumbRadius to viewWidth − thumbRadius.
     */
    private void drawTrack(Canvas canvas) {//进度条线
        paint.reset();
        paint.setColor(indeterminateTrackColor);
        paint.setStrokeWidth(trackStrokeWidth);
        canvas.drawLine(thumbRadius, thumbRadius, viewWidth - thumbRadius, thumbRadius, paint);
    }

    /**
     * Covers the track from its left end up to the thumb centre, so it follows the unsnapped
     * thumbX while a drag is in progress.
     */
    private void drawProgress(Canvas canvas) {
        paint.reset();
        paint.setColor(progressTrackColor);
        paint.setStrokeWidth(trackStrokeWidth);
        canvas.drawLine(thumbRadius, thumbRadius, thumbX, thumbRadius, paint);
    }

    private void drawThumb(Canvas canvas) {//绘制离散的动点
        paint.reset();
        paint.setColor(thumbColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(thumbX, thumbY, thumbRadius, paint);
    }

    private void drawIndicators(Canvas canvas) {
        paint.reset();
        paint.setTextSize(indicatorTextSize);
        paint.setAntiAlias(true);
        // The text box begins below the thumb diameter plus the margin. Adding half the line
        // height reaches its vertical centre, and adding (|ascent| − descent)/2 moves that point
        // to the baseline. For example, with top −20, bottom 5, ascent −18 and descent 4, the
        // baseline lies 12.5 + 7 = 19.5 below the box top.
        float indicatorTextY = thumbRadius * 2 + indicatorProgressMargin + (fontMetrics.bottom - fontMetrics.top) / 2.0f + (Math.abs(fontMetrics.ascent) - fontMetrics.descent) / 2.0f;

        paint.setColor(leftIndicatorTextColor);
        //左
        canvas.drawText(leftIndicator, thumbRadius, indicatorTextY, paint);
        //右
        paint.getTextBounds(rightIndicator, 0, rightIndicator.length(), textBounds);

        paint.setColor(rightIndicatorTextColor);
        // The caption is measured again on every draw and right-aligned so that it ends at the
        // track's right end.
        canvas.drawText(rightIndicator, viewWidth - thumbRadius - textBounds.width(), indicatorTextY, paint);
    }


    /**
     * Accepts touches within thumbRadius + 36 pixels of the thumb centre, an area larger than the
     * drawn circle.
     */
    private boolean isTouchOnThumb(MotionEvent event) {
        return Math.pow(event.getX() - thumbX, 2) + Math.pow(event.getY() - thumbY, 2)
                <=
                Math.pow(thumbRadius + 36, 2);
    }

    private void updateLowerIndex() {
        lowerIndex = findSectionIndex(value, section.values);
    }

    private boolean isCloserToUpper() {
        return isCloserToNextIndex(value, section.values, lowerIndex);
    }

    private void updateNearestIndex() {
        nearestIndex = findSectionIndex(thumbX, positions);
    }

    private boolean isThumbCloserToNext() {
        return isCloserToNextIndex(thumbX, positions, nearestIndex);
    }

    /**
     * Returns the i for which arr[i] ≤ pos < arr[i+1]. A pos at or past the last entry, or below
     * the first, falls through to length − 2, so callers clamp the value first. For example,
     * positions {10,110,210} and a pos of 150 give 1.
     */
    private int findSectionIndex(float pos, float[] allSectionPos) {
        int i = 0;
        while (true) {
            if (i == allSectionPos.length) {
                break;
            } else if (i == allSectionPos.length - 1) {
                return i - 1;
            } else if (pos >= allSectionPos[i] && pos < allSectionPos[i + 1]) {
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Returns true when pos is at least as far from the lower point as from the upper one, so an
     * exact midpoint rounds up.
     */
    private boolean isCloserToNextIndex(float pos, float[] allPoints, int lowerIndex) {
        float lowerPos = allPoints[lowerIndex];
        float upperPos = allPoints[lowerIndex + 1];
        return Math.abs(pos - lowerPos) < Math.abs(upperPos - pos) ? false : true;
    }

    /**
     * Moves both targetIndex and thumbX to the nearer position, and relies on updateNearestIndex
     * having run first.
     */
    private void snapThumb() {
        if (isThumbCloserToNext()) {
            targetIndex = nearestIndex + 1;
            thumbX = positions[targetIndex];
        } else {
            targetIndex = nearestIndex;
            thumbX = positions[targetIndex];
        }
    }

    /**
     * Makes the same choice as snapThumb but updates only targetIndex and the caption, which
     * leaves the thumb under the finger during a move.
     */
    private void snapIndicatorText() {
        if (isThumbCloserToNext()) {
            targetIndex = nearestIndex + 1;
            rightIndicator = formatValue(section.values[targetIndex], section.labels);
        } else {
            targetIndex = nearestIndex;
            rightIndicator = formatValue(section.values[targetIndex], section.labels);
        }
    }


    private void checkSection() {
        if (section == null || positions == null) {
            throw new IllegalArgumentException("Section can not be null!!!");
        }
    }

    /**
     * When floatType is set, the value keeps Java's float text, so 1.5 becomes "1.5"; otherwise it
     * is cast to int, so 1.9 becomes "1". The label is then appended.
     */
    private String formatValue(final float value, String label) {
        if (floatType) {
            return value + label;
        }
        return (int) value + label;
    }

    /**
     * Reports section.values[targetIndex], the snapped value, rather than any intermediate
     * position.
     */
    private void notifySeekChange(final boolean valid) {
        float value = section.values[targetIndex];
        if (seekListener != null) {
            seekListener.onSeekChange(valid, value);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With dragging off, every touch event reports the current value with valid false and
        // goes to View's default handling.
        if (thumbDragDisabled) {
            notifySeekChange(false);
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every down event stops the parent from intercepting, even one off the thumb; UP
                // and CANCEL give the gesture back.
                getParent().requestDisallowInterceptTouchEvent(true);
                // A drag starts only when the down event lands in the enlarged hit area; otherwise
                // the following moves are ignored.
                dragging = isTouchOnThumb(event);
                if (dragging) {
                    touchOffset = thumbX - event.getX();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    thumbX = event.getX() + touchOffset;
                    // Keeps the thumb within the track ends, which are also positions[0] and the
                    // last position, so findSectionIndex always gets an in-range x.
                    if (thumbX >= viewWidth - thumbRadius) {
                        thumbX = viewWidth - thumbRadius;
                    }
                    if (thumbX <= thumbRadius) {
                        thumbX = thumbRadius;
                    }
                    updateNearestIndex();
                    snapIndicatorText();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                // The listener is called only on release, never during moves, and then with valid
                // true.
                if (dragging) {
                    updateNearestIndex();
                    snapThumb();
                    notifySeekChange(true);
                }
                dragging = false;
                break;
            default:
                break;
        }

        // Every event redraws the view and is consumed, so the view keeps receiving the rest of
        // the gesture.
        invalidate();
        return true;
    }

    public interface OnSeekChangeListener {
        void onSeekChange(boolean valid, float value);
    }

    /**
     * values holds the selectable steps in ascending order, and labels is the single suffix
     * appended to each formatted value.
     */
    public static final class Section {
        public float[] values;

        public String labels;
    }
}
