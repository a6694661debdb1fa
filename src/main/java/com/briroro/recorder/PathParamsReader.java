package com.briroro.recorder;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the recording parameters that StableRecorder writes into a temporary file name, such as
 * clip_basic_vi_1280_720_30_au_44100_1.rec.
 */
public class PathParamsReader {

    private static final Pattern PARAMS = Pattern.compile("_vi_(\\d+)_(\\d+)(?:_(\\d+))?(?:_au_(\\d+)_(\\d+))?");

    /**
     * Width, height, frame rate, sample rate and channel count, with 0 for a missing part, or null
     * when the name holds no video size.
     */
    public static int[] readParams(String path) {
        Matcher m = PARAMS.matcher(new File(path).getName());
        if (!m.find()) {
            return null;
        }
        int[] params = new int[5];
        for (int i = 0; i < 5; i++) {
            String group = m.group(i + 1);
            params[i] = group == null ? 0 : Integer.parseInt(group);
        }
        return params;
    }
}
