package com.briroro.recorder;

import android.graphics.RectF;

/**
 * Keeps a crop region, given in [0,1] coordinates of the picture, on the same content when the
 * picture turns clockwise from one angle to another.
 */
public class RotationUtils {

    public static RectF rotateRegion(int fromDegrees, int toDegrees, RectF region) {
        if (region == null) {
            return null;
        }
        RectF result = new RectF(region);
        int turns = (((toDegrees - fromDegrees) % 360 + 360) % 360) / 90;
        for (int i = 0; i < turns; i++) {
            // A quarter turn clockwise moves (x, y) to (1 - y, x).
            result.set(1f - result.bottom, result.left, 1f - result.top, result.right);
        }
        return result;
    }
}
