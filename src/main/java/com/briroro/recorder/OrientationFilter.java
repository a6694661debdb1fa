package com.briroro.recorder;

/**
 * Steadies sensor readings: a new value is passed on only after it was read this many times in a
 * row; until then the last steady value is returned.
 */
public class OrientationFilter {
    private final int count;
    private int stable = -1;
    private int candidate = -1;
    private int seen;

    public OrientationFilter(int count) {
        this.count = count;
    }

    public int filter(int value) {
        if (stable == -1) {
            stable = value;
        }
        if (value == stable) {
            seen = 0;
            return stable;
        }
        if (value != candidate) {
            candidate = value;
            seen = 0;
        }
        if (++seen >= count) {
            stable = value;
            seen = 0;
        }
        return stable;
    }
}
