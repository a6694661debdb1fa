package com.briroro.recorder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The onMetaData script tag of an FLV stream, and the AMF0 encoding it and the RTMP commands use.
 */
public class FlvMetadata {

    public static class MediaInfo {
        public int videoTrackId;
        public int audioTrackId;
        public int width;
        public int height;
        public int videoCodecId;
        public int videoBitrate;
        public int videoFps;
        public int audioCodecId;
        public int channelCount;
        public int sampleRate;
        public int bitsPerSample;
        public int audioBitrate;
        public boolean stereo;
    }

    /** The "@setDataFrame onMetaData {...}" body sent to the server before the media tags. */
    public static byte[] build(MediaInfo info, boolean withSetDataFrame) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("width", (double) info.width);
        map.put("height", (double) info.height);
        map.put("videocodecid", (double) info.videoCodecId);
        map.put("videodatarate", info.videoBitrate / 1000.0);
        map.put("framerate", (double) info.videoFps);
        map.put("audiocodecid", (double) info.audioCodecId);
        map.put("audiosamplerate", (double) info.sampleRate);
        map.put("audiosamplesize", (double) info.bitsPerSample);
        map.put("audiodatarate", info.audioBitrate / 1000.0);
        map.put("stereo", info.stereo);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (withSetDataFrame) {
            writeValue(out, "@setDataFrame");
        }
        writeValue(out, "onMetaData");
        writeValue(out, map);
        return out.toByteArray();
    }

    public static byte[] encode(Object... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object value : values) {
            writeValue(out, value);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    static void writeValue(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(0x05);
        } else if (value instanceof Number) {
            out.write(0x00);
            long bits = Double.doubleToLongBits(((Number) value).doubleValue());
            for (int i = 7; i >= 0; i--) {
                out.write((int) (bits >> (8 * i)));
            }
        } else if (value instanceof Boolean) {
            out.write(0x01);
            out.write((Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            out.write(0x02);
            writeUtf(out, (String) value);
        } else if (value instanceof Map) {
            out.write(0x03);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                writeUtf(out, e.getKey());
                writeValue(out, e.getValue());
            }
            out.write(0);
            out.write(0);
            out.write(0x09);
        } else {
            throw new IllegalArgumentException("AMF0: " + value.getClass());
        }
    }

    private static void writeUtf(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b.length >> 8);
        out.write(b.length);
        out.write(b, 0, b.length);
    }
}
