package com.briroro.recorder;

/**
 * One track of an MP4 file as Mp4Parser reads it from the moov box: its kind, format and sample
 * table.
 */
public class Mp4TrackInfo {
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;

    public int id;
    public int trackType;
    /** Ticks per second of the media header; sample times are counted in it. */
    public long timescale;
    public long durationUs;
    public final Format format = new Format();
    public SampleTable sampleTable;

    public static class Format {
        public String mime;
        public int width;
        public int height;
        public int rotation;
        public int frameRate;
        public int sampleRate;
        public int channelCount;
        public int bitrate;
        public long durationUs;
    }

    /**
     * Per sample: file offset, size, presentation time and whether it is a sync sample.
     */
    public static class SampleTable {
        public int sampleCount;
        public long totalSize;
        public long[] offsets;
        public int[] sizes;
        public long[] timestampsUs;
        public boolean[] syncFlags;
    }
}
