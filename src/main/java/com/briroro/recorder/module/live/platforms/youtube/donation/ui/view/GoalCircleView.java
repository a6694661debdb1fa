/*
 * Draws a circular goal meter: a base ring, a gradient arc whose sweep is the achievement
 * percentage starting at the top, a thin outer circle, a filled center, and three centered lines
 * reading current value, of, goal value. setType picks one of two palettes. setGoalValue also
 * fixes the text size once. Only setType and setAchievementPercentage request a redraw; the value
 * setters wait for the next one. Geometry comes from the size stored in onSizeChanged.
 */
package com.briroro.recorder.module.live.platforms.youtube.donation.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.briroro.recorder.ScreenUtils;

public class GoalCircleView extends View {
    private int viewWidth, viewHeight;
    private Paint trackPaint, baseArcPaint, progressPaint, centerPaint;
    private TextPaint textPaint;
    /**
     * Width in px of the base and progress arcs, 9 dp; the center disk is inset by it too.
     */
    private float strokeWidth;
    /**
     * Width in px of the outer circle and of centerPaint's stroke.
     */
    private int trackStrokeWidth = 2;
    private String goalValue, currentValue;
    /**
     * At most 100 after the setter's cap; drives the arc sweep.
     */
    private int achievementPercentage;
    private int gradientStartColor, gradientEndColor;
    private SweepGradient gradient;
    private int centerColor;
    private int textColor;
    /**
     * Set once a goal value parses as an int, after which the text size stays fixed.
     */
    private boolean textSizeApplied;

    public GoalCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public GoalCircleView(Context context) {
        this(context, null);
    }

    public GoalCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initPaints() {
        strokeWidth = ScreenUtils.dpToPx(getContext(), 9f);
        trackPaint = new Paint();
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(trackStrokeWidth);
        trackPaint.setAntiAlias(true);
        baseArcPaint = new Paint();
        baseArcPaint.setStyle(Paint.Style.STROKE);
        baseArcPaint.setStrokeWidth(strokeWidth);
        baseArcPaint.setAntiAlias(true);
        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setAntiAlias(true);
        centerPaint = new Paint();
        centerPaint.setStyle(Paint.Style.STROKE);
        centerPaint.setStrokeWidth(trackStrokeWidth);
        centerPaint.setAntiAlias(true);

        textPaint = new TextPaint();
        textPaint.setTextSize(ScreenUtils.dpToPx(getContext(), 12f));
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        centerColor = 0x80000000;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The save/restore pair also undoes the translate made in drawCenterText.
        canvas.save();
        drawProgressRing(canvas);
        drawCenterText(canvas);
        canvas.restore();
    }

    private void drawProgressRing(Canvas canvas) {
        int minLength = Math.min(viewWidth, viewHeight);
        int d = 0;
        RectF rect;
        int dif = viewWidth - viewHeight;
        // 对长方形分情况处理
        if (dif > 0) {
            // Fits a square of the shorter side, centered along the longer axis and inset by half
            // the arc width so the stroke stays inside; 200x100 with a 27 px stroke gives 63.5,
            // 13.5, 136.5, 86.5.
            d = dif / 2;
            rect = new RectF(d + strokeWidth / 2, strokeWidth / 2, d + viewHeight - strokeWidth / 2, viewHeight - strokeWidth / 2);
        } else {
            d = -dif / 2;
            rect = new RectF(strokeWidth / 2, d + strokeWidth / 2, viewWidth - strokeWidth / 2, d + viewWidth - strokeWidth / 2);
        }
        canvas.drawArc(rect, 0, 360, false, baseArcPaint);
        // The gradient is built once both palette colors are non-zero, then reused, centered on
        // the view.
        if (gradient == null && gradientStartColor != 0 && gradientEndColor != 0) {
            gradient = new SweepGradient(viewWidth / 2, viewHeight / 2, new int[]{gradientStartColor, gradientEndColor}, null);
        }
        if (gradient != null) {
            progressPaint.setShader(gradient);
        }
        canvas.save();
        // Rotating -90 degrees about the center moves the arc start from the right side to the
        // top; 25 percent sweeps 90 degrees.
        canvas.rotate(-90f, viewWidth / 2, viewHeight / 2);
        canvas.drawArc(rect, 0, achievementPercentage / 100f * 360f, false, progressPaint);
        canvas.restore();
        //中心圆
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, minLength / 2 - trackStrokeWidth / 2, trackPaint);
        centerPaint.setStyle(Paint.Style.FILL);
        // centerColor replaces the centerPaint color that setType chose, and the paint switches to
        // fill; the disk's radius also subtracts the arc width.
        centerPaint.setColor(centerColor);
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, minLength / 2 - trackStrokeWidth / 2 - strokeWidth, centerPaint);
    }

    private void drawCenterText(Canvas canvas) {
        // Before the setters run, string concatenation turns a null value into the text null.
        String text = currentValue + "\n" + "of" + "\n" + goalValue;
        int oldColors = textPaint.getColor();
        // The same layout is drawn twice with one paint: first as a 4 px outline in a fixed color,
        // then filled on top in the restored palette color.
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(4f);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setColor(Color.parseColor("#535353"));
        StaticLayout mTextLayout = new StaticLayout(text, textPaint, viewWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        // The layout is as wide as the view, so the horizontal shift is 0 and only half its height
        // is taken off vertically.
        canvas.translate(viewWidth / 2 - mTextLayout.getWidth() / 2, viewHeight / 2 - mTextLayout.getHeight() / 2);
        mTextLayout.draw(canvas);
        textPaint.setColor(oldColors);
        textPaint.setStyle(Paint.Style.FILL);
        mTextLayout.draw(canvas);
    }

    public void setType(int goalType) {
        // Only types 1 and 0 change colors; any other value keeps the current palette but still
        // redraws.
        if (goalType == 1) {
            trackPaint.setColor(0xffca4242);
            baseArcPaint.setColor(0xffdedede);
            centerPaint.setColor(0xffca4242);
            gradientStartColor = 0xffffb80c;
            gradientEndColor = 0xfffe3e06;
            textPaint.setColor(0xffffeb0c);
            textColor = 0xffca4242;
        } else if (goalType == 0) {
            trackPaint.setColor(0xff31b113);
            baseArcPaint.setColor(0xffdedede);
            centerPaint.setColor(0xff31b113);
            gradientStartColor = 0xff78f74c;
            gradientEndColor = 0xff26ac07;
            textPaint.setColor(0xff87f64b);
            textColor = 0xff196b04;
        }
        invalidate();
    }

    public void setGoalValue(String value) {
        goalValue = value;
        updateTextSize(value);
    }

    private void updateTextSize(String value) {
        // Once a size has been applied, later goal values no longer resize the text.
        if (textSizeApplied) {
            return;
        }
        try {
            // 2500000 gives 11 dp and 999999 gives 12 dp. Text that is not a plain int, such as
            // 12.5 or a value past int range, leaves size and flag unchanged, so a later call can
            // still apply.
            int valueInt = Integer.parseInt(value);
            if (valueInt >= 1000000) {
                textPaint.setTextSize(ScreenUtils.dpToPx(getContext(), 11f));
            } else {
                textPaint.setTextSize(ScreenUtils.dpToPx(getContext(), 12f));
            }
            textSizeApplied = true;
        } catch (NumberFormatException e) {

        }

    }

    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
    }

    public void setAchievementPercentage(int achievementPercentage) {
        // The cap keeps the arc within one turn: 130 becomes 100, a 360-degree sweep; values below
        // 0 are not raised.
        this.achievementPercentage = Math.min(100, achievementPercentage);
        invalidate();
    }
}
