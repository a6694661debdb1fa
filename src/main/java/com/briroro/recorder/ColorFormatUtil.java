package com.briroro.recorder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Picks the YUV layout a device decoder of a MIME type gives in byte buffers.
 */
public class ColorFormatUtil {

    /**
     * The first of I420, NV12 or flexible YUV 4:2:0 that a decoder of the type supports, or -1
     * when there is no such decoder.
     */
    public static int selectColorFormat(String mime) {
        int[] preferred = {
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
        };
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) {
                    continue;
                }
                int[] formats = info.getCapabilitiesForType(type).colorFormats;
                for (int wanted : preferred) {
                    for (int format : formats) {
                        if (format == wanted) {
                            return format;
                        }
                    }
                }
            }
        }
        return -1;
    }
}
