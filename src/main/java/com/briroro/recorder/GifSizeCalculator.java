package com.briroro.recorder;

import android.util.Pair;

/**
 * The size of a recorded GIF: the screen scaled down so that its short side is at most
 * MAX_SHORT_SIDE pixels, keeping its shape, both sides even.
 */
public final class GifSizeCalculator {
    static final int MAX_SHORT_SIDE = 360;

    private GifSizeCalculator() {
    }

    public static Pair<Integer, Integer> calculate(int screenWidth, int screenHeight) {
        int shortSide = Math.min(screenWidth, screenHeight);
        float scale = shortSide > MAX_SHORT_SIDE ? MAX_SHORT_SIDE / (float) shortSide : 1f;
        int width = Math.max(2, Math.round(screenWidth * scale) & ~1);
        int height = Math.max(2, Math.round(screenHeight * scale) & ~1);
        return new Pair<>(width, height);
    }
}
