package com.briroro.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * The sliding page indicator under SpringIndicator's dots: a head and a foot circle joined by a
 * band whose waist narrows as the two circles part.
 */
public class IndicatorView extends View {

    /** A circle of the indicator: its centre and radius, in this view's pixels. */
    public static class Point {
        private float x;
        private float y;
        private float radius;

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }

        public float getRadius() {
            return radius;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }
    }

    private final Point headPoint = new Point();
    private final Point footPoint = new Point();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int indicatorColor;

    public IndicatorView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
    }

    public Point getHeadPoint() {
        return headPoint;
    }

    public Point getFootPoint() {
        return footPoint;
    }

    /** Also the "indicatorColor" property that SpringIndicator animates. */
    public void setIndicatorColor(int color) {
        indicatorColor = color;
        paint.setColor(color);
        invalidate();
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The band between the circles: its ends follow the circles' tops and bottoms, its middle
        // is pulled in to the mean of the two tops and bottoms.
        float midX = (headPoint.x + footPoint.x) / 2;
        float midY = (headPoint.y + footPoint.y) / 2;
        path.reset();
        path.moveTo(headPoint.x, headPoint.y - headPoint.radius);
        path.quadTo(midX, midY, footPoint.x, footPoint.y - footPoint.radius);
        path.lineTo(footPoint.x, footPoint.y + footPoint.radius);
        path.quadTo(midX, midY, headPoint.x, headPoint.y + headPoint.radius);
        path.close();
        canvas.drawPath(path, paint);
        canvas.drawCircle(headPoint.x, headPoint.y, headPoint.radius, paint);
        canvas.drawCircle(footPoint.x, footPoint.y, footPoint.radius, paint);
    }
}
