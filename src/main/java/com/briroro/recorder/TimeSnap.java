/*
 * snapToGrid returns time when value equals time rounded down to a multiple of grid (100 by
 * default), and value otherwise: value 1200 with time 1234 gives 1234, value 1300 gives 1300.
 */
package com.briroro.recorder;

public class TimeSnap {
    public static long snapToGrid(long value, long time) {
        return TimeSnap.snapToGrid(value, time, 100);
    }

    public static long snapToGrid(long value, long time, int grid) {
        return value == time / (long)grid * (long)grid ? time : value;
    }
}
