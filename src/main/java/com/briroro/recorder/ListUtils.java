package com.briroro.recorder;

import java.util.Objects;

/**
 * Equality helpers for the editor's clips and lists: objects and lists by equals (a list element by
 * element), floats within a small tolerance; the other names the callers use are aliases.
 */
public final class ListUtils {
    private static final float EPSILON = 1e-6f;

    private ListUtils() {
    }

    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean areEqual(Object a, Object b) { return isEqual(a, b); }
    public static boolean objectEquals(Object a, Object b) { return isEqual(a, b); }
    public static boolean isSame(Object a, Object b) { return isEqual(a, b); }
    public static boolean isSameClip(Object a, Object b) { return isEqual(a, b); }
    public static boolean isSameList(Object a, Object b) { return isEqual(a, b); }

    public static boolean floatEquals(float a, float b) {
        return Math.abs(a - b) < EPSILON;
    }

    public static boolean isFloatEqual(float a, float b) { return floatEquals(a, b); }
    public static boolean isSameFloat(float a, float b) { return floatEquals(a, b); }
    public static boolean isDifferent(float a, float b) { return !floatEquals(a, b); }
}
