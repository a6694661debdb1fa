package com.briroro.recorder;

/**
 * Packs up to four ASCII characters into an int, first character highest, the way MP4 box types
 * and brands are stored. "3gp" gives a 24-bit value.
 */
public final class FourCC {

    private FourCC() {
    }

    public static int fromString(String s) {
        int value = 0;
        for (int i = 0; i < s.length(); i++) {
            value = (value << 8) | (s.charAt(i) & 0xff);
        }
        return value;
    }

    public static String toString(int fourcc) {
        return new String(new char[] {(char) ((fourcc >> 24) & 0xff), (char) ((fourcc >> 16) & 0xff),
                (char) ((fourcc >> 8) & 0xff), (char) (fourcc & 0xff)});
    }
}
