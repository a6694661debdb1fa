package com.briroro.recorder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The live encoding preset of each resolution label ("240p" .. "1440p"), looked up by the label the
 * settings store.
 */
public class ResolutionPresets extends EncodeConfig {
    public static final Map<String, ResolutionPresets> PRESETS = new LinkedHashMap<>();

    static {
        put(new ResolutionPresets("1440p", 2560, 1440, new Bitrate(6000000, 9000000, 13000000), 30));
        put(new ResolutionPresets("1080p", 1920, 1080, new Bitrate(3000000, 4500000, 6000000), 30));
        put(new ResolutionPresets("720p", 1280, 720, new Bitrate(1500000, 2500000, 4000000), 30));
        put(new ResolutionPresets("480p", 854, 480, new Bitrate(500000, 1000000, 2000000), 30));
        put(new ResolutionPresets("360p", 640, 360, new Bitrate(400000, 750000, 1000000), 30));
        put(new ResolutionPresets("240p", 426, 240, new Bitrate(300000, 400000, 700000), 30));
    }

    private ResolutionPresets(String label, int width, int height, Bitrate bitrate, int fps) {
        super(label, width, height, bitrate, fps);
    }

    private static void put(ResolutionPresets preset) {
        PRESETS.put(preset.resolution.label, preset);
    }

    public static ResolutionPresets getDefault() {
        return preset720p();
    }

    public static ResolutionPresets preset720p() {
        return PRESETS.get("720p");
    }

    public static ResolutionPresets preset480p() {
        return PRESETS.get("480p");
    }

    public static ResolutionPresets preset360p() {
        return PRESETS.get("360p");
    }

    public static ResolutionPresets preset240p() {
        return PRESETS.get("240p");
    }
}
