/*
 * Maps a point into a target coordinate rectangle described by CoordinatesF, and respects whether
 * each axis grows up or down. mapPointWithSize takes pixel positions and divides them by the
 * bounds' width and height first. mapPoint takes positions that are already fractions. In both
 * paths the mapX/mapY methods pick the edge to start from and add or subtract a span. The
 * scaleX/scaleY methods compute that span as the rectangle's absolute width or height times the
 * fraction.
 */
package com.briroro.recorder;

import android.graphics.PointF;

public class CoordinateUtils {

    /**
     * Constructor argument order is left, right, bottom, top, so this spans -1 to 1 on both axes.
     */
    private static final CoordinatesF DEFAULT_COORDINATES = new CoordinatesF(-1.0F, 1.0F, -1.0F, 1.0F);

    public static PointF mapPointWithSize(float x, float y, Size bounds, CoordinatesF coordinates) {
        float mapX = mapX(x, bounds.getWidth(), coordinates);
        float mapY = mapY(y, bounds.getHeight(), coordinates);
        return new PointF(mapX, mapY);
    }

    public static PointF mapPoint(float x, float y, CoordinatesF coordinates) {
        float mapX = mapX(x, coordinates);
        float mapY = mapY(y, coordinates);
        return new PointF(mapX, mapY);
    }

    public static float mapX(float x, int width, CoordinatesF coordinates) {
        // When left < right, x grows to the right and the offset is added; otherwise it is
        // subtracted. Example: left -1, right 1, x 50, width 100 gives scale 2 * 0.5 = 1, so the
        // result is -1 + 1 = 0.
        return coordinates.left < coordinates.right ? coordinates.left + scaleX(x, width, coordinates) : coordinates.left - scaleX(x, width, coordinates);
    }

    public static float mapX(float x, CoordinatesF coordinates) {
        return coordinates.left < coordinates.right ? coordinates.left + scaleX(x, coordinates) : coordinates.left - scaleX(x, coordinates);
    }

    public static float mapY(float y, int height, CoordinatesF coordinates) {
        // Y is measured from top. With bottom < top (y up), the offset is subtracted. Example: top
        // 1, bottom -1, y 0 gives 1, and y equal to height gives 1 - 2 = -1.
        return coordinates.bottom < coordinates.top ? coordinates.top - scaleY(y, height, coordinates) : coordinates.top + scaleY(y, height, coordinates);
    }

    public static float mapY(float y, CoordinatesF coordinates) {
        return coordinates.bottom < coordinates.top ? coordinates.top - scaleY(y, coordinates) : coordinates.top + scaleY(y, coordinates);
    }

    public static float scaleX(float x, int width, CoordinatesF coordinates) {
        // A zero width returns a zero offset, so mapX yields the left edge instead of a float
        // division by zero (NaN or Infinity).
        if (width == 0) {
            return 0;
        }
        // The span is taken as absolute because the direction is already handled by the
        // add-or-subtract choice in mapX.
        return Math.abs(coordinates.right - coordinates.left) * (x / width);
    }

    public static float scaleX(float x, CoordinatesF coordinates) {
        // x is taken as a fraction of the span, so 0.5 lands halfway; this overload has no size to
        // divide by.
        return Math.abs(coordinates.right - coordinates.left) * x;
    }

    public static float scaleY(float y, int height, CoordinatesF coordinates) {
        // A zero height gives a zero offset, so mapY returns top.
        if (height == 0) {
            return 0;
        }
        return Math.abs(coordinates.top - coordinates.bottom) * (y / height);
    }

    public static float scaleY(float y, CoordinatesF coordinates) {
        return Math.abs(coordinates.top - coordinates.bottom) * y;
    }


    /**
     * Mutable rectangle with public fields. The constructor takes left, right, bottom, top, which
     * is not the order in which the fields are declared.
     */
    public static class CoordinatesF {
        public float left;
        public float top;
        public float right;
        public float bottom;

        public CoordinatesF() {
        }

        public CoordinatesF(float left, float right, float bottom, float top) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            CoordinatesF that =  (CoordinatesF) obj;
            // Uses exact float comparison on all four edges.
            return this.left == that.left && this.top == that.top && right == that.right && bottom == that.bottom;
        }

        @Override
        public String toString() {
            // Prints the edges in constructor argument order (left, right, bottom, top), not field
            // order.
            StringBuffer buffer = new StringBuffer();
            buffer.append("CoordinatesF(");
            buffer.append(left);
            buffer.append(", ");
            buffer.append(right);
            buffer.append(", ");
            buffer.append(bottom);
            buffer.append(", ");
            buffer.append(top);
            buffer.append(")");
            return buffer.toString();
        }

    }


}
