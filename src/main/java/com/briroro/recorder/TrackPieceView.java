/*
 * A text view for one piece that draws an edge cursor bitmap at each side, keeps its text padded
 * clear of them, and swaps a cursor drawable when a touch goes down or up near an edge. slideWidth
 * is the drawn cursor width and edgeWidth the touch zone, about twice slideWidth once set up.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;

import com.fenix.videoeditor.screenrecorder.R;

public class TrackPieceView extends AutoFitTextView {
    private int slideWidth = 20;
    private int hPadding;
    private int vPadding;
    /** 左右滑块的触摸识别宽度 */
    private int edgeWidth = slideWidth * 2;
    private Rect pieceRect;
    private Paint fillPaint;
    private Paint strokePaint;
    private Drawable rightCursor;
    private Drawable leftCursor;
    private Drawable normalCursor;
    private Drawable pressedCursor;

    public TrackPieceView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // 初始化资源
        Context context = getContext();
        initResources(context);
        // 初始化画笔
        initPaints();
    }

    private void initResources(Context context) {

        Resources resources = context.getApplicationContext().getResources();
        normalCursor = resources.getDrawable(R.drawable.fenix_merge_piece_cursor_icon);
        pressedCursor = resources.getDrawable(R.drawable.fenix_merge_piece_cursor_icon);

        slideWidth = context.getResources().getDimensionPixelOffset(R.dimen
                .fenix_caption_multi_track_piece_slide_width);
        edgeWidth = slideWidth * 2;
        hPadding = context.getResources().getDimensionPixelOffset(R.dimen
                .fenix_caption_multi_track_piece_h_padding);
        vPadding = context.getResources().getDimensionPixelOffset(R.dimen
                .fenix_caption_multi_track_piece_v_padding);

        leftCursor = rightCursor = normalCursor;
        pieceRect = new Rect();
        setBarColor(R.color.fenix_caption_piece_normal_bg_color);
        setFitMode(Gravity.CENTER_VERTICAL);
        // Horizontal padding covers the cursor plus hPadding so the text does not run under the
        // edges.
        setPadding(slideWidth + hPadding, vPadding, slideWidth + hPadding, vPadding);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(1.0f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0x00000000);
    }

    public void setBarColor(int colorResId) {
        setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), colorResId));
        invalidate();
    }

    public void setSlideWidth(int slideWidth) {
        // The argument is the full touch zone and the cursor is drawn at half of it; e.g. 70 gives
        // 35 px cursors and a 70 px zone, and the padding is recomputed to match.
        this.slideWidth = slideWidth / 2;
        edgeWidth = slideWidth;
        setPadding(this.slideWidth + hPadding, vPadding, this.slideWidth + hPadding, vPadding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // The left cursor fills 0 to slideWidth and the right one runs from width minus slideWidth
        // to width, both stretched to full height.
        int leftCursorWidth = slideWidth;
        int rightCursorStartX = getWidth() - slideWidth;
        int rightCursorWidth = width;

        //draw cursor
        pieceRect.left = 0;
        pieceRect.top = 0;
        pieceRect.right = leftCursorWidth;
        pieceRect.bottom = height;
        // Only a BitmapDrawable yields a bitmap here; toBitmap returns null for any other drawable
        // type.
        canvas.drawBitmap(toBitmap(leftCursor), null, pieceRect, fillPaint);

        pieceRect.left = rightCursorStartX;
        pieceRect.top = 0;
        pieceRect.right = rightCursorWidth;
        pieceRect.bottom = height;
        canvas.drawBitmap(toBitmap(rightCursor), null, pieceRect, fillPaint);

        //draw stroke
        canvas.drawRect(0, 0, width, height, strokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                // The left zone is tested first, so it wins when the view is narrower than two
                // zones.
                if (x < edgeWidth) {
                    leftCursor = pressedCursor;
                } else if (x > getWidth() - edgeWidth) {
                    rightCursor = pressedCursor;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (x < edgeWidth) {
                    leftCursor = normalCursor;
                } else if (x > getWidth() - edgeWidth) {
                    rightCursor = normalCursor;
                }
                break;
        }
        // The event still goes to the text view's own handling, whose result is returned.
        return super.onTouchEvent(event);
    }

    /**
     * Returns the drawable's own bitmap, or null for any other drawable type.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }
}
