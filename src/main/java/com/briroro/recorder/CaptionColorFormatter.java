package com.briroro.recorder;

/**
 * Writes a caption colour as #AARRGGBB.
 */
public class CaptionColorFormatter {
    public static String toHexString(int color) {
        return String.format("#%08X", color);
    }
}
