/*
 * Draws a ring-shaped progress indicator with a centred percentage label that keeps animating once
 * shown. The constructor reads colours and sizes from styled attributes and adds a centred
 * TextView as the only child. Each onDraw refreshes the size and label text, paints the background
 * circle and then the progress arc, and schedules another frame. The arc's start angle moves one
 * degree counter-clockwise per frame, so the arc turns continuously even when the progress stays
 * the same. Paints are built lazily on the first draw from the colour and stroke fields.
 */
package com.briroro.recorder.main.videos.merge.functions.common.saving;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AppResources;

public class CircleProgressView extends FrameLayout {

    /**
     * Percentage in the range 0 to 100; the arc sweeps progress * 360 / 100 degrees.
     */
    private int progress = 0;

    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Degrees where the arc starts; -90 is twelve o'clock on an Android Canvas, and onDraw lowers
     * it by one each frame.
     */
    private int startAngle = -90;

    private Paint progressPaint;
    private Paint circlePaint;

    private int textColor;
    private int circleColor;
    private int progressColor;

    /**
     * Pixel radius shared by the background circle and the progress arc, so both rings line up.
     */
    private int radius;
    private float progressStrokeWidth;
    private float circleStrokeWidth;
    private int textSize;

    private RectF arcRect;

    private TextView label;

    /**
     * No invalidate is needed because onDraw keeps redrawing and reads the value on the next
     * frame.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs,defStyle);
        // Values are read by index into the styleable array, and each attribute defaults to 0 when
        // it is absent.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, AppResources.CanvasRatioStyleable.CircleProgressView);

        textColor = mTypedArray.getColor(6, 0);
        circleColor = mTypedArray.getColor(3,0);
        progressColor = mTypedArray.getColor(0, 0);

        radius = mTypedArray.getDimensionPixelOffset(4, 0);
        progressStrokeWidth = mTypedArray.getDimensionPixelOffset(1, 0);
        circleStrokeWidth =  mTypedArray.getDimensionPixelOffset(5, 0);
        textSize =  mTypedArray.getDimensionPixelOffset(2, 0);

        //noinspection ResourceType
        label = new TextView(context);
        // Because textSize is already in pixels, COMPLEX_UNIT_PX stops the TextView from scaling
        // it a second time.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        label.setTextColor(textColor);
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(label, params);

        // Must come after every read from the TypedArray.
        mTypedArray.recycle();

        // A FrameLayout skips onDraw unless told otherwise, and no background is set here.
        setWillNotDraw(false);
        invalidate();
    }

    /**
     * The circle paint copies this colour only once, when it is created on the first draw, so a
     * later call does not change the ring's colour.
     */
    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateSize();
    }

    private void updateSize() {
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    /**
     * The steps run in this order so the arc is painted over the background ring, and the label
     * child is drawn after onDraw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        updateSize();
        updateText();

        drawBackgroundCircle(canvas);

        drawProgressArc(canvas);

        // 持续重绘画布
        invalidate();

        //进度的起点依次逆时针减小
        startAngle--;

    }

    private void updateText() {
        label.setText(getResources().getString(R.string.fenix_common_progress, progress));
    }

    /**
     * 绘制背景圆环
     *
     * @param canvas 被绘制的画布
     */
    private void drawBackgroundCircle(Canvas canvas) {
        initCirclePaint();
        canvas.drawCircle(viewWidth / 2, viewHeight / 2,radius, circlePaint);
    }

    /**
     * Building the paint only once avoids allocating a new Paint on every frame.
     */
    private void initCirclePaint() {
        if (circlePaint != null) {
            return;
        }

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(circleColor);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(circleStrokeWidth);
    }

    private void drawProgressArc(Canvas canvas) {
        initProgressPaint();

        if (arcRect == null) {
            arcRect = new RectF();
        }
        // Integer halves of the view size give the centre; for example, width 201 and radius 50
        // give left 50 and right 150.
        arcRect.left = viewWidth / 2 - radius;
        arcRect.right = viewWidth / 2 + radius;
        arcRect.top = viewHeight / 2 - radius;
        arcRect.bottom = viewHeight / 2 + radius;

        // A negative sweep runs counter-clockwise. With integer arithmetic, progress 25 gives -90
        // and progress 1 gives -3. At 0, a sweep of -1 keeps a short round-capped dot visible.
        int sweepAngle = -progress * 360 / 100;
        if (sweepAngle == 0) {
            sweepAngle = -1;
        }

        // With useCenter set to false, only the outline arc is stroked, not a pie wedge.
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, progressPaint);
    }

    private void initProgressPaint() {
        if (progressPaint != null) {
            return;
        }

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressStrokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND); //笔触类型
    }
}
