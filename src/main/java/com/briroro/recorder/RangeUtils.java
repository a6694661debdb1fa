/*
 * Checks that treat a Pair as an inclusive range from first to second. A null range counts as
 * unbounded in contains and overlaps, which return true, while isAfter returns false and getStart
 * returns 0.
 */
package com.briroro.recorder;

import android.util.Pair;

public class RangeUtils {
    public static boolean isAfter(long time, Pair<Long, Long> range) {
        if (range != null)
            return time > range.second;
        else
            return false;
    }

    public static boolean contains(long time, Pair<Long, Long> range) {
        if (range == null)
            return true;

        // Both ends are inclusive, so for the range [5, 10] the values 5 and 10 are both
        // contained.
        return time >= range.first && time <= range.second;
    }

    public static boolean overlaps(Pair<Long, Long> range, Pair<Long, Long> other) {
        if (range == null || other == null)
            return true;

        // The first two clauses test whether either end of range falls inside other, and the third
        // catches range enclosing other. For example [5, 10] and [8, 20] overlap through the
        // second clause.
        return (range.first >= other.first && range.first <= other.second) ||
                (range.second >= other.first && range.second <= other.second) ||
                (range.first <= other.first && range.second >= other.second);
    }

    public static long getStart(Pair<Long, Long> range) {
        if (range == null)
            return 0L;
        else
            return range.first;
    }

    public static boolean isInvalid(Pair<Long, Long> range) {
        // This is the exact complement of isValid, because second > first >= 0 already makes
        // second non-negative.
        return range == null || range.first < 0 || range.second < 0 || range.second <= range.first;
    }

    public static boolean isValid(Pair<Long, Long> range) {
        return range != null && range.first >= 0 && range.second > range.first;
    }

    public static boolean isBetween(long value, long start, long end) {
        return value >= start && value <= end;
    }
}
