/*
 * A TimeRange with slide zones of a fixed time width at each end, used to decide whether a touch
 * grabs an edge for resizing.
 */
package com.briroro.recorder;

public class TrackPiece extends TimeRange{

    /**
     * Read once per piece at construction, so changing it affects only pieces built later.
     */
    public static int defaultSlideWidth = 700;
    /** start 和 end 滑动模块的宽度 */
    private int slideWidth = defaultSlideWidth;

    public TrackPiece(long seq, long startTicksInUs, long endTicksInUs) {
        sequence = seq;
        startTime = startTicksInUs;
        endTime = endTicksInUs;
    }

    /**
     * 判断给出的时间是否在开头滑块范围内
     * @param trackTime 片段内时间
     */
    public boolean containsStartSlide(long trackTime) {
        return trackTime >= startTime && trackTime <= startTime + slideWidth;
    }

    /**
     * 判断给出的时间是否在结尾滑块范围内
     * @param trackTime 片段内时间
     */
    public boolean containsEndSlide(long trackTime) {
        return trackTime >= endTime - slideWidth && trackTime <= endTime;
    }

    @Override
    public long getSequence() {
        return sequence;
    }
}
