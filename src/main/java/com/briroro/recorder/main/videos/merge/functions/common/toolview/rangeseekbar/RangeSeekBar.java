/*
 * Draws a two-cursor range selector over a strip of up to ten thumbnails, and keeps a left and a
 * right value within 0..maxValue and at least 1000 apart. Each value is paired with a pixel x, and
 * valueToX and xToValue map between them linearly across the track. The setters and drags clamp x
 * first, then clamp the value, then notify listeners. The track's geometry needs totalWidth, which
 * is read only in onDraw, so setMax and setPendingRange stage values that onDraw applies before
 * drawing. Touches pick a cursor by hit test and drag it; cursorStatus marks the selected cursor,
 * which setCursorValue targets and which draws with the pressed image.
 */
package com.briroro.recorder.main.videos.merge.functions.common.toolview.rangeseekbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 两个游标 游标最小差1000
 */
public class RangeSeekBar extends View {

    /**
     * Refreshed from getWidth on every onDraw and 0 before the first draw, so conversions made
     * earlier work from a zero width; this is why ranges are staged as pending values.
     */
    private int totalWidth;          // View全宽

    /**
     * Extra pixels around each cursor image that still count as a hit. It is computed once from
     * the system display metrics, e.g. at density 2.0 it is 8 + 6 = 14 px.
     */
    private static final int TOUCH_SLOP = dpToPx(4) + 6;

    /**
     * Values for maskMode: INNER darkens the selection between the cursors, while OUTER darkens
     * the track outside it.
     */
    public static final int MASK_MODEL_INNER = 0;
    public static final int MASK_MODEL_OUTER = 1;

    public enum CursorStatus {
        LEFT,
        RIGHT,
        NONE;
    }

    /**
     * Upper bound for both values; the default of 60000 is formatted by the container as one
     * minute.
     */
    private long maxValue = 60 * 1000;

    /**
     * Stays false until setPendingRange runs (setMax calls it); until then onDraw neither applies
     * values nor draws anything.
     */
    private boolean initialized = false;

    /**
     * -1 means nothing is pending; onDraw applies a staged value once and then resets it to -1.
     */
    private int pendingLeftValue = -1;
    private int pendingRightValue = -1;

    /**
     * Starts as LEFT; decides which image is drawn pressed and which cursor setCursorValue writes
     * to.
     */
    private CursorStatus cursorStatus = CursorStatus.LEFT;

    /**
     * 0 means no cursor. It is set on ACTION_DOWN or by a drag that slides onto a cursor, and it
     * is kept after the gesture ends until the next DOWN.
     */
    private int pressedCursor = 0;//1-left 2-right

    /**
     * Only the normal image's intrinsic width sets the cursor width used for layout, hit testing
     * and drawing both images.
     */
    private Drawable cursorNormal;
    private Drawable cursorPressed;

    /**
     * Drawn in insertion order; only the first ten are shown, each one tenth of the track wide.
     */
    private List<Bitmap> thumbnails = new ArrayList<>();
    private RectF thumbnailRect = new RectF();

    private int maskMode = MASK_MODEL_OUTER;
    /**
     * Stroke for the border lines; at density 2.0 it is 4 - 1 = 3 px.
     */
    private float strokeWidth = dpToPx(2) - 1;

    private List<OnRangeChangeListener> rangeListeners = new ArrayList<>();


    private int leftValue;    // 左游标当前 value
    private int rightValue;   // 右游标当前 value

    /**
     * The left image ends at leftCursorX (its right edge) and the right image starts at
     * rightCursorX (its left edge), so the selection spans rightCursorX minus leftCursorX.
     */
    private int leftCursorX;  // 左游标当前 x
    private int rightCursorX; // 右游标当前 x

    private Paint maskPaint;
    private Paint linePaint;
    private RectF leftRect = new RectF();
    private RectF rightRect = new RectF();

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawables(context);
    }

    private void initDrawables(Context context) {
        Resources res = context.getApplicationContext().getResources();
        cursorNormal = res.getDrawable(R.drawable.fenix_cut_rangebar_cursor_normal);
        cursorPressed = res.getDrawable(R.drawable.fenix_cut_rangebar_cursor_press);
    }

    /**
     * Values below 1 become 1, which keeps the divisions by maxValue defined. The range is then
     * staged as 0..max, so the next draw replaces any earlier cursor positions.
     */
    public void setMax(int max) {
        if (max < 1) {
            max = 1;
        }
        maxValue = max;
        setPendingRange(0, max);
    }

    public int getMax() {
        return (int) maxValue;
    }

    /**
     * Set current range to be set on View init.
     *
     * @param left  Left value
     * @param right Right value
     */
    public void setPendingRange(int left, int right) {
        pendingLeftValue = left;
        pendingRightValue = right;
        initialized = true;
    }

    /**
     * Writes to the cursor chosen by cursorStatus; with NONE nothing changes and no redraw is
     * posted. The boolean is only forwarded to listeners as their third argument, and they are
     * called either way.
     */
    public void setCursorValue(int cursorValue, boolean needNotifyListener) {
        if (CursorStatus.LEFT.equals(cursorStatus)) {
            setLeftCursor(cursorValue, needNotifyListener);
        } else if (CursorStatus.RIGHT.equals(cursorStatus)) {
            setRightCursor(cursorValue, needNotifyListener);
        } else {
            return;
        }

        postInvalidate();
    }

    /**
     * Returns -1 when cursorStatus is NONE.
     */
    public int getSelectedCursorValue() {
        int cursorValue = -1;
        if (CursorStatus.LEFT.equals(cursorStatus)) {
            cursorValue = getLeftCursorValue();
        } else if (CursorStatus.RIGHT.equals(cursorStatus)) {
            cursorValue = getRightCursorValue();
        }
        return cursorValue;
    }

    public void setCursorStatus(CursorStatus status) {
        this.cursorStatus = status;
        postInvalidate();
    }

    public CursorStatus getCursorStatus() {
        return cursorStatus;
    }

    /**
     * Derives x from the value and clamps it in pixels; only if x moved is the value recomputed
     * from the clamped x, and then the value clamp runs.
     */
    public void setLeftCursor(int value, boolean flag) {
        leftValue = value;
        leftCursorX = valueToX(value);
        if (clampLeftCursor()) {
            leftValue = xToValue(leftCursorX);
        }
        clampLeftValue();
        notifyLeftChanged(flag);
    }

    /**
     * 移动超过边界时 置于边界
     *
     * @return 是否需要校准 value 值
     */
    private boolean clampLeftCursor() {
        boolean needFixValue = false;
        // Pixel width equal to 1000 value units, e.g. a 500 px track with max 60000 gives 500 *
        // 1000 / 60000 = 8 px after truncation.
        int minSeekDistance = (int) (getTrackWidth() * 1000L / maxValue);
        // The gap check runs before the track-start check, so when both apply, the cursor ends at
        // the track start.
        if (leftCursorX > rightCursorX - minSeekDistance) {
            leftCursorX = rightCursorX - minSeekDistance;
            needFixValue = true;
        }
        if (leftCursorX < getCursorWidth() + getPaddingLeft()) {
            leftCursorX = getCursorWidth() + getPaddingLeft();
            needFixValue = true;
        }
        return needFixValue;
    }

    private void clampLeftValue() {
        // Repeats the gap in value units because the truncated pixel gap maps back short: 8 px is
        // 8 * 60000 / 500 = 960 units. The zero floor runs last, so it wins when rightValue is
        // below 1000.
        if (leftValue > rightValue - 1000L) {
            leftValue = (int) (rightValue - 1000L);
        }
        if (leftValue < 0) {
            leftValue = 0;
        }
    }

    private void notifyLeftChanged(boolean partial) {
        for (OnRangeChangeListener listener : rangeListeners) {
            listener.onLeftChanged(this, leftValue, partial);
        }
    }

    public int getLeftCursorValue() {
        return leftValue;
    }

    public int getLeftCursorX() {
        return leftCursorX;
    }

    /**
     * Mirror of setLeftCursor: x is clamped against leftCursorX and the track end, and the value
     * is recomputed from x only if x moved.
     */
    public void setRightCursor(int value, boolean flag) {
        rightValue = value;
        rightCursorX = valueToX(value);

        if (clampRightCursor()) {
            rightValue = xToValue(rightCursorX);
        }
        clampRightValue();
        notifyRightChanged(flag);
    }

    private boolean clampRightCursor() {
        boolean needFixValue = false;
        int minSeekDistance = (int) (getTrackWidth() * 1000L / maxValue);
        if (rightCursorX < leftCursorX + minSeekDistance) {
            rightCursorX = leftCursorX + minSeekDistance;
            needFixValue = true;
        }
        // Track end: the view width minus right padding and one cursor width, the last x at which
        // the right image still fits.
        if (rightCursorX > getTotalWidth() - getCursorWidth() - getPaddingRight()) {
            rightCursorX = getTotalWidth() - getCursorWidth() - getPaddingRight();
            needFixValue = true;
        }
        return needFixValue;
    }

    private void clampRightValue() {
        // The floor of leftValue + 1000 runs first and the maxValue cap last, so the cap wins when
        // leftValue is within 1000 of maxValue.
        if (rightValue < leftValue + 1000L) {
            rightValue = (int) (leftValue + 1000L);
        }
        if (rightValue > maxValue) {
            rightValue = (int) maxValue;
        }
    }

    public int getRightCursorValue() {
        return rightValue;
    }

    public int getRightCursorX() {
        return rightCursorX;
    }

    /**
     * Value 0 lands at the track start and maxValue at the track end. E.g. with no padding, 40 px
     * cursors, a 1000 px track and max 60000, value 30000 gives 40 + 500 = 540; the product is
     * computed in long.
     */
    private int valueToX(long value) {
        return maxValue <= 0 ? 0 : (getPaddingLeft() + getCursorWidth() + (int) (value * getTrackWidth() / maxValue));
    }

    /**
     * Inverse of valueToX, truncating toward zero: with that layout x 540 gives (540 - 40) * 60000
     * / 1000 = 30000. A zero track width returns 0 instead of dividing.
     */
    private int xToValue(int x) {
        int trackWidth = getTrackWidth();
        return trackWidth == 0 ? 0 : (int) ((x - getCursorWidth() - getPaddingLeft()) * maxValue / trackWidth);
    }

    private void notifyRightChanged(boolean flag) {
        for (OnRangeChangeListener listener : rangeListeners) {
            listener.onRightChanged(this, rightValue, flag);
        }
    }

    private int getTotalWidth() {
        return totalWidth;
    }

    /**
     * Width the values map onto: total width less both paddings and one cursor width on each side.
     */
    private int getTrackWidth() {
        return totalWidth - getCursorWidth() * 2 - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Zero when no normal cursor drawable is loaded.
     */
    private int getCursorWidth() {
        return cursorNormal == null ? 0 : cursorNormal.getIntrinsicWidth();
    }

    /**
     * Consumes every event and invalidates after each one. DOWN selects the hit cursor and moves
     * it to the touch point; MOVE drags the pressed cursor through the same clamps as the setters,
     * always passing true to listeners. UP and CANCEL tell the slide listener that a gesture
     * ended.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float x = event.getX();
        event.getY();
        int newX = (int) x;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pressedCursor = hitTest(newX);
                if (1 == pressedCursor) {
                    cursorStatus = CursorStatus.LEFT;
                    // The touch point is treated as the image centre. The left cursor's x is its
                    // right edge, so half a width is added. The right cursor's x is its left edge,
                    // so half is subtracted. Clamping and notification happen as on MOVE.
                    leftCursorX = newX + getCursorWidth() / 2;
                    clampLeftCursor();
                    leftValue = xToValue(leftCursorX);
                    clampLeftValue();
                    notifyLeftChanged(true);
                } else if (2 == pressedCursor) {
                    cursorStatus = CursorStatus.RIGHT;
                    rightCursorX = newX - getCursorWidth() / 2;
                    clampRightCursor();
                    rightValue = xToValue(rightCursorX);
                    clampRightValue();
                    notifyRightChanged(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedCursor == 1) {
                    leftCursorX = (int) x + getCursorWidth() / 2;
                    clampLeftCursor();
                    leftValue = xToValue(leftCursorX);
                    clampLeftValue();
                    notifyLeftChanged(true);
                } else if (pressedCursor == 2) {
                    rightCursorX = (int) x - getCursorWidth() / 2;
                    clampRightCursor();
                    rightValue = xToValue(rightCursorX);
                    clampRightValue();
                    notifyRightChanged(true);
                } else {
                    // With no cursor pressed, a drag that slides onto a cursor picks it up and
                    // selects it, so later MOVE events drag that cursor.
                    int temp = hitTest(newX);
                    if (temp != pressedCursor) {
                        pressedCursor = temp;
                        if (1 == pressedCursor) {
                            cursorStatus = CursorStatus.LEFT;
                        } else if (2 == pressedCursor) {
                            cursorStatus = CursorStatus.RIGHT;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (slideListener != null) {
                    slideListener.onSlideOnce();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (slideListener != null) {
                    slideListener.onSlideOnce();
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Returns 1 for left, 2 for right and 0 for neither. Exact hits on either image are tested
     * before the slop zones, so a touch on one image never goes to the other; where the slop zones
     * overlap, left is tested first and wins.
     */
    private int hitTest(int x) {
        int cursorWidth = getCursorWidth();
        //直接命中
        if (isBetween(x, leftCursorX - cursorWidth, leftCursorX)) {
            return 1;
        } else if (isBetween(x, rightCursorX, rightCursorX + cursorWidth)) {
            return 2;
        }
        // 边缘模糊
        if (isBetween(x, leftCursorX - cursorWidth - TOUCH_SLOP, leftCursorX + TOUCH_SLOP)) {
            return 1;
        } else if (isBetween(x, rightCursorX - TOUCH_SLOP, rightCursorX + cursorWidth + TOUCH_SLOP)) {
            return 2;
        }
        return 0;
    }

    public interface OnRangeChangeListener {
        void onLeftChanged(RangeSeekBar rangeSeekBar, long leftValue, boolean isFormUser);
        void onRightChanged(RangeSeekBar rangeSeekBar, long rightValue, boolean isFormUser);
    }

    /**
     * Uses the system display metrics rather than a view's resources, so it can run in static
     * initialisers.
     */
    private static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Rounds the width down so the track is a multiple of 10 px and ten thumbnails of trackWidth /
     * 10 tile it exactly. E.g. 1083 px with 40 px cursors and no padding gives a 1003 px track,
     * rounded to 1000, for a width of 1080; the measure mode is kept.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int originWidth = MeasureSpec.getSize(widthMeasureSpec);
        int width = originWidth - getCursorWidth() * 2 - getPaddingLeft() - getPaddingRight();
        width = width / 10 * 10 + getCursorWidth() * 2 + getPaddingLeft() + getPaddingRight();
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, widthMode), heightMeasureSpec);
    }

    /**
     * Refreshes totalWidth first so that the staged values below are converted with the current
     * geometry.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        totalWidth = getWidth();
        if (maxValue < 0) {
            return;
        }
        if (initialized) {
            // Right is applied first; if left is also pending, the left cursor is parked at value
            // 0 so the right clamp does not work against the old left. E.g. going from 10000–20000
            // to 2000–5000, right would otherwise be pushed up to the old left plus the gap. Left
            // is then clamped against the new right.
            if (pendingRightValue != -1) {
                if (pendingLeftValue != -1) {
                    leftValue = 0;
                    leftCursorX = valueToX(0);
                }
                setRightCursor(pendingRightValue, false);
                pendingRightValue = -1;
            }
            if (pendingLeftValue != -1) {
                setLeftCursor(pendingLeftValue, false);
                pendingLeftValue = -1;
            }

            // 绘制
            drawThumbnails(canvas);
            // Layers go back to front: the mask over the thumbnails, then lines, then cursor
            // images on top.
            drawMask(canvas);
            drawLines(canvas);
            drawCursors(canvas);
        }
    }

    /**
     * Null bitmaps are ignored; postInvalidate allows calls from threads other than the UI thread.
     */
    public void addThumbnail(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        thumbnails.add(bitmap);
        postInvalidate();
    }

    public void clearThumbnails() {
        thumbnails.clear();
        postInvalidate();
    }

    private int getContentTop() {
        return getPaddingTop();
    }

    private int getContentBottom() {
        return getHeight() - getPaddingBottom();
    }

    /**
     * Tiles cells from the track start, each bitmap scaled into a cell one tenth of the track wide
     * and the full content height; bitmaps past the tenth are kept but not drawn.
     */
    private void drawThumbnails(Canvas canvas) {
        int thumbnailsSize = thumbnails.size();
        if (thumbnailsSize == 0) {
            return;
        }
        int thumbnailWidth = (getTrackWidth()) / 10;
        int left = getCursorWidth() + getPaddingLeft();
        int right;
        for (int i = 0; i < Math.min(thumbnailsSize, 10); i++) {
            Bitmap bm = thumbnails.get(i);
            right = (left) + thumbnailWidth;

            thumbnailRect.left = left;
            thumbnailRect.right = right;
            thumbnailRect.top = getContentTop();
            thumbnailRect.bottom = getContentBottom();
            // A RuntimeException while drawing one bitmap is swallowed so the remaining ones still
            // draw.
            try {
                canvas.drawBitmap(bm, null, thumbnailRect, null);
            } catch (RuntimeException e) {
            }
            left = right;
        }
    }

    public void setMaskMode(int mode) {
        maskMode = mode;
        invalidate();
    }

    public int getMaskMode() {
        return maskMode;
    }

    /**
     * The paint is created once, on first use. INNER darkens leftCursorX..rightCursorX, OUTER
     * darkens track start..leftCursorX and rightCursorX..track end, and any other mode value draws
     * no mask.
     */
    private void drawMask(Canvas canvas) {
        if (maskPaint == null) {
            maskPaint = new Paint();
            maskPaint.setColor(0xA0000000);
        }
        if (maskMode == MASK_MODEL_INNER) {
            canvas.drawRect(leftCursorX, getContentTop(), rightCursorX, getContentBottom(), maskPaint);
        } else if (maskMode == MASK_MODEL_OUTER) {
            int originLeft = getCursorWidth() + getPaddingLeft();
            int originRight = getTrackWidth() + getCursorWidth() + getPaddingLeft();
            canvas.drawRect(originLeft, getContentTop(), leftCursorX, getContentBottom(), maskPaint);
            canvas.drawRect(rightCursorX, getContentTop(), originRight, getContentBottom(), maskPaint);
        }
    }

    /**
     * INNER draws frame pieces only outside the selection: on each side, once the cursor is more
     * than one cursor width from the track edge, a vertical line at that edge plus top and bottom
     * lines to the cursor. OUTER frames the selection from the outer edge of one image to the
     * outer edge of the other. Ends are inset by half a stroke so the round caps stop at the
     * intended x.
     */
    private void drawLines(Canvas canvas) {
        if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setColor(getResources().getColor(R.color.fenix_colorPrimary));
            linePaint.setStrokeWidth(strokeWidth);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setAntiAlias(true);
        }
        if (maskMode == MASK_MODEL_INNER) {
            int originLeft = getCursorWidth() + getPaddingLeft();
            int originRight = getTrackWidth() + getCursorWidth() + getPaddingLeft();
            if (leftCursorX > originLeft + getCursorWidth()) {
                canvas.drawLine(getPaddingLeft() + getCursorWidth(), getContentTop(), getPaddingLeft() + getCursorWidth(), getContentBottom(), linePaint);
                canvas.drawLine(originLeft + strokeWidth / 2, getContentTop(), leftCursorX - strokeWidth / 2, getContentTop(), linePaint);
                canvas.drawLine(originLeft + strokeWidth / 2, getContentBottom(), leftCursorX - strokeWidth / 2, getContentBottom(), linePaint);
            }
            if (rightCursorX < originRight - getCursorWidth()) {
                canvas.drawLine(rightCursorX + strokeWidth / 2, getContentTop(), originRight - strokeWidth / 2, getContentTop(), linePaint);
                canvas.drawLine(rightCursorX + strokeWidth / 2, getContentBottom(), originRight - strokeWidth / 2, getContentBottom(), linePaint);
                canvas.drawLine(getWidth() - getPaddingRight() - getCursorWidth(), getContentTop(), getWidth() - getPaddingRight() - getCursorWidth(), getContentBottom(), linePaint);
            }
        } else if (maskMode == MASK_MODEL_OUTER) {
            canvas.drawLine(leftCursorX - getCursorWidth() + strokeWidth / 2, getContentTop(), rightCursorX + getCursorWidth() - strokeWidth / 2, getContentTop(), linePaint);
            canvas.drawLine(leftCursorX - getCursorWidth() + strokeWidth / 2, getContentBottom(), rightCursorX + getCursorWidth() - strokeWidth / 2, getContentBottom(), linePaint);
        }
    }

    private void drawCursors(Canvas canvas) {
        drawCursorImages(canvas);

    }

    private void drawCursorImages(Canvas canvas) {
        // The cursor named by cursorStatus uses the pressed image and the other the normal one;
        // with NONE both are normal. A drawable that is not a BitmapDrawable yields null, and that
        // cursor is then not drawn.
        Bitmap leftBitmap = drawableToBitmap(CursorStatus.LEFT.equals(cursorStatus) ? cursorPressed : cursorNormal);
        Bitmap rightBitmap = drawableToBitmap(CursorStatus.RIGHT.equals(cursorStatus) ? cursorPressed : cursorNormal);

        if (leftBitmap != null) {
            int cursorWidth = getCursorWidth();
            leftRect.left = leftCursorX - cursorWidth;
            leftRect.right = leftCursorX;
            leftRect.top = getContentTop();
            leftRect.bottom = getContentBottom();
            canvas.drawBitmap(leftBitmap, null, leftRect, null);
        }
        if (rightBitmap != null) {
            int cursorWidth = getCursorWidth();
            rightRect.left = rightCursorX;
            rightRect.right = rightCursorX + cursorWidth;
            rightRect.top = getContentTop();
            rightRect.bottom = getContentBottom();
            canvas.drawBitmap(rightBitmap, null, rightRect, null);
        }
    }

    public void addRangeListener(OnRangeChangeListener rangeListener) {
        this.rangeListeners.add(rangeListener);
    }

    /**
     * Returns the backing bitmap of a BitmapDrawable and null for any other drawable type; nothing
     * is rendered into a new bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        return bitmap;
    }

    /**
     * Called once per gesture end, on ACTION_UP or ACTION_CANCEL.
     */
    private OnSlideListener slideListener;

    public void setInteraction(OnSlideListener i) {
        this.slideListener = i;
    }

    public interface OnSlideListener {

        void onSlideOnce();
    }

    /**
     * Strict at both ends: a value equal to min or max counts as outside.
     */
    public static boolean isBetween(int value, int min, int max) {
        return min < value && value < max;
    }
}
