/*
 * A start and end pair with a mode; equals compares only start and end, while copyFrom also copies
 * the mode.
 */
package com.briroro.recorder;

public class TrimRange {
    public long start;
    public long end;
    public int mode = 0;

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof TrimRange)) {
            return false;
        }
        TrimRange trimRange = (TrimRange)object;
        return this.start == trimRange.start && this.end == trimRange.end;
    }

    public void copyFrom(TrimRange trimRange) {
        this.start = trimRange.start;
        this.end = trimRange.end;
        this.mode = trimRange.mode;
    }
}
