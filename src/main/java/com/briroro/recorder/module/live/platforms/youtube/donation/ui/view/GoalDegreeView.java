/*
 * Draws a semicircular gauge whose coloured arc and rotated icon show a percentage. Each onDraw
 * recomputes radius, centre and stroke width from the measured size. It then paints in a fixed
 * order: base arc, base ticks, track, gradient progress arc, progress ticks, rotated icon, and two
 * short lines along the baseline. setPercentage turns 0–100 into a 0–180 degree sweep and
 * invalidates. setMode swaps the gradient colours and icon and clears the cached gradient and
 * scaled icon, so the next draw rebuilds them. Once built, those two caches are reused on every
 * later frame.
 */
package com.briroro.recorder.module.live.platforms.youtube.donation.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.ScreenUtils;

public class GoalDegreeView extends View {

    /**
     * Half; used both for the horizontal centre and for the radius when width is the limit.
     */
    private static final float RADIO = 1.0f / 2.0f;

    /**
     * Degree steps between progress ticks: the first step uses the BIG value and the rest use
     * SMALL. With 9 ticks the positions are 0, 20.5, 43, … up to 20.5 + 7 × 22.5 = 178, and a
     * 2-degree last tick ends exactly at 180.
     */
    private static final float PROGRESS_ANGLE_SMALL = 22.5f;
    private static final float PROGRESS_ANGLE_BIG = 20.5f;
    /**
     * Same scheme for base ticks: 0, 18.5, 41, … up to 18.5 + 7 × 22.5 = 176, and a 4-degree last
     * tick ends at 180.
     */
    private static final float TICK_ANGLE_SMALL = 22.5f;
    private static final float TICK_ANGLE_BIG = 18.5f;

    /**
     * Sweep in degrees of each base tick: the two end ticks are narrow and the inner ticks are
     * wide.
     */
    private static final float TICK_WIDTH_SMALL = 4f;
    private static final float TICK_WIDTH_BIG = 8f;

    private int viewHeight;
    private int viewWidth;

    private int strokeWidth;
    private int halfStrokeWidth;

    private int gradientStartColor;
    private int gradientEndColor;

    private int baseColor;
    private int trackColor;

    private int padding;
    private int innerPadding;

    /**
     * 180 is the left (9 o'clock) point in Canvas angles, which run clockwise from 3 o'clock, so
     * positive sweeps go over the top toward the right.
     */
    private int startAngle = 180;
    /**
     * Sweep of the filled arc in degrees; setPercentage keeps it at or below 180.
     */
    private int progressAngle = 45;
    private float radius;

    /**
     * The cx coordinate of the center of the circle
     */
    private float centerX;
    /**
     * The cy coordinate of the center of the circle
     */
    private float centerY;

    private int tickCount;

    /**
     * Extends the base arc by this many degrees past each end and moves the divider lines this
     * many pixels below the centre line.
     */
    private int arcOffset = 1;
    /**
     * 1 selects the orange colours and icon and 2 the green ones; any other value leaves the
     * previous colours and icon in place.
     */
    private int mode = 1;

    private Bitmap iconBitmap;
    /**
     * Scaled copy of iconBitmap made on first draw; null means it must be rebuilt.
     */
    private Bitmap scaledIconBitmap;

    private Paint basePaint, trackPaint, progressPaint, iconPaint, dividerPaint;
    private LinearGradient gradient;


    public GoalDegreeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoalDegreeView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public GoalDegreeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Runs full initialisation with the default mode, then setMode replaces the colours and icon
     * with those of the requested mode.
     */
    public GoalDegreeView(Context context, int mode) {
        this(context, null);
        setMode(mode);
    }

    /**
     * Padding must be set before initPaints, because the divider stroke is derived from
     * innerPadding, and colours must be set before it, because the paints copy them.
     */
    private void initView(Context context) {
        tickCount = 9;
        padding = ScreenUtils.dp2px(context, 3.0F);
        innerPadding = ScreenUtils.dp2px(context, 2.0F);

        startAngle = 180;
        progressAngle = 45;
        Resources resources = getContext().getResources();
        trackColor = resources.getColor(R.color.fenix_donation_goal_progress_bg);
        baseColor = Color.parseColor("#535353");
        applyColors(mode);
        applyIcon(mode);
        initPaints();
    }

    /**
     * When mode is neither 1 nor 2 on first init, both colours stay 0 and drawProgress then draws
     * no gradient.
     */
    private void applyColors(int mode) {
        if (mode == 1) {
            gradientStartColor = Color.parseColor("#ff930c");
            gradientEndColor = Color.parseColor("#fb4819");
        } else if (mode == 2) {
            gradientStartColor = Color.parseColor("#91ef00");
            gradientEndColor = Color.parseColor("#39b121");
        }
    }

    private void applyIcon(int mode) {
        if (mode == 1) {
            iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fenix_live_goal_degree_orange_icon);
        } else if (mode == 2) {
            iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fenix_live_goal_degree_green_icon);
        }
        // Drops the old scaled copy so scaleIcon rebuilds it from the new icon.
        if (scaledIconBitmap != null && !scaledIconBitmap.isRecycled()) {
            scaledIconBitmap.recycle();
        }
        scaledIconBitmap = null;
    }

    private void initPaints() {
        basePaint = new Paint();
        basePaint.setAntiAlias(true);
        basePaint.setStyle(Paint.Style.STROKE);
        basePaint.setColor(baseColor);

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(trackColor);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(trackColor);

        iconPaint = new Paint();
        iconPaint.setFilterBitmap(true);

        dividerPaint = new Paint();
        dividerPaint.setStyle(Paint.Style.FILL);
        dividerPaint.setStrokeWidth(innerPadding / 2);
        dividerPaint.setColor(baseColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes are recomputed every frame, so a change in measured size takes effect on the next
        // draw.
        computeSizes();
        drawEdgeArc(canvas);
        drawTicks(canvas);
        drawTrack(canvas);
        drawProgress(canvas);
        drawProgressTicks(canvas);
        drawIcon(canvas);
        drawDividers(canvas);
    }

    private void computeSizes() {
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        // A semicircle needs width 2r and height r + padding. Example: width 200, height 80,
        // padding 6 gives (74) × 2 = 148 ≤ 200, so radius = 74; with width 100, 148 > 100, so
        // radius = 50.
        if ((viewHeight - padding) * 2 > viewWidth) {
            radius = viewWidth * 1.0f * RADIO;
        } else {
            radius = viewHeight - padding;
        }
        centerX = viewWidth * RADIO;
        centerY = viewHeight - padding;

        // The stroke is a quarter of the radius: radius 80 gives strokeWidth 20 and
        // halfStrokeWidth 10.
        strokeWidth = (int) (2 * radius / 8);
        halfStrokeWidth = strokeWidth / 2;
    }

    private void drawEdgeArc(Canvas canvas) {
        basePaint.setStrokeWidth(strokeWidth);
        // Insetting the bounds by half the stroke keeps the stroke's outer edge exactly on the
        // radius.
        canvas.drawArc(centerX - radius + halfStrokeWidth, centerY - radius + halfStrokeWidth,
                centerX + radius - halfStrokeWidth, centerY + radius - halfStrokeWidth,
                startAngle - arcOffset, 180 + 2 * arcOffset, false, basePaint);
    }

    /**
     * draw progress track
     */
    private void drawTrack(Canvas canvas) {
        trackPaint.setStrokeWidth(strokeWidth - innerPadding);

        // The arc sits r − (sw − ip)/2 − ip/2 from the centre with a stroke of sw − ip. It
        // therefore spans r − ip/2 down to r − sw + ip/2, which leaves an ip/2 band of the base
        // arc visible on each side.
        canvas.drawArc(centerX - radius + (strokeWidth - innerPadding) / 2 + innerPadding / 2,
                centerY - radius + (strokeWidth - innerPadding) / 2 + innerPadding / 2,
                centerX + radius - (strokeWidth - innerPadding) / 2 - innerPadding / 2,
                centerY + radius - (strokeWidth - innerPadding) / 2 - innerPadding / 2,
                startAngle, 180, false, trackPaint);
    }

    private void drawProgress(Canvas canvas) {
        // Built only once and only after a mode has set both colours; otherwise the progress arc
        // keeps the plain trackColor. The gradient runs horizontally across the circle's full
        // width, so the colour follows x position, not angle.
        if (gradient == null && gradientStartColor != 0 && gradientEndColor != 0) {
            gradient = new LinearGradient(centerX - radius, 0, centerX + radius, 0,
                    new int[]{gradientStartColor, gradientEndColor}, null, Shader.TileMode.CLAMP);
        }
        if (gradient != null) {
            progressPaint.setShader(gradient);
        }
        progressPaint.setStrokeWidth(strokeWidth - innerPadding);

        // Uses the same bounds and stroke as the track, so the progress arc covers exactly the
        // track's band from the left end for progressAngle degrees.
        canvas.drawArc(centerX - radius + (strokeWidth - innerPadding) / 2 + innerPadding / 2,
                centerY - radius + (strokeWidth - innerPadding) / 2 + innerPadding / 2,
                centerX + radius - (strokeWidth - innerPadding) / 2 - innerPadding / 2,
                centerY + radius - (strokeWidth - innerPadding) / 2 - innerPadding / 2,
                startAngle, progressAngle, false, progressPaint);
    }

    /**
     * Ticks sit on a ring just inside the base arc: radius r − sw with a stroke of sw/2
     * (integer-halved), covering r − sw to about r − 1.5 sw.
     */
    private void drawTicks(Canvas canvas) {
        float inRadius = radius - strokeWidth;
        float tickAngle = 0;
        float strokeWidth = this.strokeWidth / 2;
        basePaint.setStrokeWidth(strokeWidth);
        for (int i = 0; i < tickCount; i++) {
            float swipe = i == 0 || i == tickCount - 1 ? TICK_WIDTH_SMALL : TICK_WIDTH_BIG;
            // The first tick sits at 0; each later tick adds the step chosen above to the previous
            // position.
            tickAngle = i == 0 ? 0 : tickAngle + (i == 1 ? TICK_ANGLE_BIG : TICK_ANGLE_SMALL);
            canvas.drawArc(centerX - inRadius + strokeWidth / 2, centerY - inRadius + strokeWidth / 2,
                    centerX + inRadius - strokeWidth / 2, centerY + inRadius - strokeWidth / 2,
                    startAngle + tickAngle, swipe, false, basePaint);
        }
    }

    private void drawProgressTicks(Canvas canvas) {
        // This ring is shifted outward by innerPadding compared with the base ticks, and its
        // stroke is wider by ip/2, so it lies over them.
        float inRadius = radius - (strokeWidth - innerPadding);
        float tickAngle = 0;
        float strokeWidth = (this.strokeWidth / 2 + innerPadding / 2);
        progressPaint.setStrokeWidth(strokeWidth);
        for (int i = 0; i < tickCount; i++) {
            float swipe = i == 0 || i == tickCount - 1 ? 2f : 4f;
            tickAngle = i == 0 ? 0 : tickAngle + (i == 1 ? PROGRESS_ANGLE_BIG : PROGRESS_ANGLE_SMALL);
            // Positions only grow, so once one tick passes progressAngle the shader stays cleared
            // for the rest of the loop, and later ticks use the paint's plain trackColor.
            // drawProgress sets the shader again on the next frame. Example: 50% gives 90°, so
            // ticks at 0, 20.5, 43, 65.5 and 88 are coloured and the tick at 110.5 onward is
            // plain.
            if(progressAngle == 0 || tickAngle > progressAngle) {
                progressPaint.setShader(null);
            }
            canvas.drawArc(centerX - inRadius + strokeWidth / 2, centerY - inRadius + strokeWidth / 2,
                    centerX + inRadius - strokeWidth / 2, centerY + inRadius - strokeWidth / 2,
                    startAngle + tickAngle, swipe, false, progressPaint);
        }
    }

    private void drawIcon(Canvas canvas) {
        // Height is what remains inside the tick rings minus padding, clamped at 0; the width is a
        // third of it.
        final float iconHeight = Math.max(0, radius - strokeWidth - strokeWidth / 2 - padding);
        final float iconWidth = iconHeight / 3;

        Bitmap bitmap = scaleIcon(iconBitmap, iconWidth, iconHeight);

        final float x = centerX - iconWidth / 2;
        // Places the bitmap upright above the centre with its bottom edge padding below centreY.
        // Rotating by progressAngle − 90 about the centre points it left at 0°, straight up at 90°
        // and right at 180°.
        final float y = centerY - iconHeight + padding;
        if (bitmap != null) {
            canvas.save();
            canvas.rotate(progressAngle - 90, centerX, centerY);
            canvas.drawBitmap(bitmap, x, y, iconPaint);
            canvas.restore();
        }
    }

    private Bitmap scaleIcon(Bitmap src, float tW, float tH) {
        // Runs only while no cached copy exists, and skips a missing or recycled source and any
        // target smaller than 1 pixel. In those cases it returns null and drawIcon draws nothing.
        if (scaledIconBitmap == null && src != null && !src.isRecycled() && tW >= 1 && tH >= 1) {
            int width = src.getWidth();
            int height = src.getHeight();
            Matrix matrix = new Matrix();
            float scaleWidth = tW / width;
            float scaleHeight = tH / height;
            matrix.postScale(scaleWidth, scaleHeight);
            scaledIconBitmap = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
        }
        return scaledIconBitmap;
    }

    /**
     * Two horizontal lines of length 1.5 × strokeWidth (integer maths) at the far left and far
     * right of the diameter, arcOffset pixels below the centre line, in the base colour.
     */
    private void drawDividers(Canvas canvas) {
        final float startX = centerX - radius;
        final float startY = getHeight() - padding + arcOffset;
        final float stopX = startX + strokeWidth * 3 / 2;
        final float stopY = startY;
        canvas.drawLine(startX, startY, stopX, stopY, dividerPaint);

        final float startX1 = startX + radius * 2 - strokeWidth * 3 / 2;
        final float startY1 = startY;
        final float stopX1 = startX1 + strokeWidth * 3 / 2;
        final float stopY1 = startY1;
        canvas.drawLine(startX1, startY, stopX1, startY1, dividerPaint);
    }

    /**
     * Clearing gradient makes drawProgress rebuild it with the new colours. This method does not
     * invalidate, so the change appears on the next draw.
     */
    public void setMode(int mode) {
        this.mode = mode;
        applyColors(this.mode);
        gradient = null;
        applyIcon(this.mode);
    }

    /**
     * Maps percent to degrees: 50 → 90; 150 → 270, capped to 180.
     */
    public void setPercentage(int percentage) {
        this.progressAngle = Math.min(180, (int) (percentage * 1.0f / 100 * 180));
        invalidate();
    }
}
