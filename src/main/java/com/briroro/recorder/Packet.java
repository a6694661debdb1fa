package com.briroro.recorder;

/**
 * One FLV tag body (audio, video or script data) with its timestamp in milliseconds.
 */
public class Packet {
    public static final int TYPE_AUDIO = 8;
    public static final int TYPE_VIDEO = 9;
    public static final int TYPE_DATA = 18;

    public final int type;
    public final byte[] data;
    public final long timestamp;

    public Packet(int type, byte[] data, long timestamp) {
        this.type = type;
        this.data = data;
        this.timestamp = timestamp;
    }

    public boolean isVideo() {
        return type == TYPE_VIDEO;
    }

    /** A video tag whose frame type nibble is 1 (key frame); sequence headers are key frames too. */
    public boolean isKeyFrame() {
        return isVideo() && data.length > 0 && (data[0] >> 4 & 0x0f) == 1;
    }

    /** AVC or AAC sequence header: the packet type byte after the codec byte is 0. */
    public boolean isSequenceHeader() {
        return type != TYPE_DATA && data.length > 1 && data[1] == 0;
    }
}
