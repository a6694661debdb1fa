package com.briroro.recorder;

/**
 * The window layout of one channel stream (ics_info): eight short windows or one long one, and
 * the number of scale factor bands transmitted.
 */
public class IcsInfo {

    private final boolean shortWindow;
    private final int maxSfb;

    public IcsInfo(boolean shortWindow, int maxSfb) {
        this.shortWindow = shortWindow;
        this.maxSfb = maxSfb;
    }

    public boolean isShortWindow() {
        return shortWindow;
    }

    public int getWindowCount() {
        return shortWindow ? 8 : 1;
    }

    public int getMaxSfb() {
        return maxSfb;
    }
}
