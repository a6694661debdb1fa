/*
 * Holds a mosaic segment's ids, time range and item, and gives two ways to duplicate it. copyFrom
 * overwrites this instance and shares the other segment's mosaicItem reference, while copy builds
 * a new segment and uses mosaicItem.copy() for the item. equals compares all five fields, with the
 * item compared through ListUtils.isEqual.
 */
package com.briroro.recorder;

/**
 * 代表了视频上的一段马赛克片段。
 */
public class MosaicSegment{
    public long segmentId;
    public int trackId;

    public long startTime;
    public long endTime;

    public MosaicItem mosaicItem;

    /**
     * 把传进来的MosaicSegment的属性复制到自己中
     *
     * @param item 来源MosaicSegment实例
     */
    public void copyFrom(MosaicSegment item) {
        this.segmentId = item.segmentId;
        this.trackId = item.trackId;

        this.mosaicItem = item.mosaicItem;

        this.startTime = item.startTime;
        this.endTime = item.endTime;
    }

    public MosaicSegment copy() {
        MosaicSegment segment = new MosaicSegment();
        segment.segmentId = this.segmentId;
        segment.trackId = this.trackId;

        segment.startTime = this.startTime;
        segment.endTime = this.endTime;

        // Unlike copyFrom, copy requires a non-null mosaicItem.
        segment.mosaicItem = this.mosaicItem.copy();
        return segment;
    }

    @Override
    public String toString() {
        return "id:" + segmentId + "\n"
                + "trackId:" + trackId + "\n"
                + "mosaicItem:" + mosaicItem + "\n"
                + "startTime:" + startTime + "\n"
                + "endTime:" + endTime + "\n";
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so null compares as unequal.
        if (!(obj instanceof MosaicSegment)) {
            return false;
        }
        final MosaicSegment other = (MosaicSegment) obj;
        return ListUtils.isEqual(this.mosaicItem, other.mosaicItem)
                && this.segmentId == other.segmentId
                && this.trackId == other.trackId
                && this.startTime == other.startTime
                && this.endTime == other.endTime;
    }
}
