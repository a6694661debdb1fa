/*
 * Base for a time span with a start, an end, a track index, a label and a sequence number, ordered
 * by start time only.
 */
package com.briroro.recorder;

public abstract class TimeRange implements Comparable {
    public long sequence;
    protected long startTime;
    protected long endTime;
    protected int trackIndex;
    protected CharSequence label;

    @Override
    public int compareTo(Object o) {
        TimeRange rhs = (TimeRange) o;
        return compareByStart(rhs);
    }

    public long getSequence() {
        return sequence;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public CharSequence getLabel() {
        return label;
    }

    public void setLabel(CharSequence label) {
        this.label = label;
    }

    public boolean containsTime(long time) {
        // Both ends are inclusive: a 100-250 range contains 100 and 250.
        return time >= startTime && time <= endTime;
    }

    public int compareByStart(TimeRange rhs) {
        // Ranges with equal starts compare as equal whatever their ends; compareTo casts its
        // argument, so another type throws ClassCastException.
        return startTime < rhs.startTime ? -1 : (startTime == rhs.startTime ? 0 : 1);
    }

    public String toString() {
        return startTime + "-" + endTime;
    }
}
