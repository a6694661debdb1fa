package com.briroro.recorder;

/**
 * Filter comparisons in which no filter (null) and FilterType.NONE are the same.
 */
public class FilterUtils {

    public static boolean isSame(FilterType a, FilterType b) {
        return (a == null ? FilterType.NONE : a) == (b == null ? FilterType.NONE : b);
    }

    public static boolean isSame(FilterInfo a, FilterInfo b) {
        return isSame(a == null ? null : a.type, b == null ? null : b.type);
    }
}
