package com.briroro.recorder;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Reads profile_idc and level_idc from the H.264 sequence parameter set in a format's csd-0.
 */
public class SpsParser {

    /** Null when the format has no SPS NAL unit. */
    public static SpsInfo parse(MediaFormat format) {
        if (format == null || !format.containsKey("csd-0")) {
            return null;
        }
        ByteBuffer csd = format.getByteBuffer("csd-0").duplicate();
        byte[] bytes = new byte[csd.remaining()];
        csd.get(bytes);
        // The SPS follows a start code (Annex B); its first byte is the NAL header, type 7.
        for (int i = 0; i + 3 < bytes.length; i++) {
            boolean startCode = bytes[i] == 0 && bytes[i + 1] == 0
                    && (bytes[i + 2] == 1 || (bytes[i + 2] == 0 && i + 4 < bytes.length && bytes[i + 3] == 1));
            if (!startCode) {
                continue;
            }
            int nal = i + (bytes[i + 2] == 1 ? 3 : 4);
            if (nal + 3 < bytes.length && (bytes[nal] & 0x1f) == 7) {
                SpsInfo info = new SpsInfo();
                info.profileIdc = bytes[nal + 1] & 0xff;
                info.levelIdc = bytes[nal + 3] & 0xff;
                return info;
            }
        }
        return null;
    }
}
