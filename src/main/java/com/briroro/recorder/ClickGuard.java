package com.briroro.recorder;

import android.os.SystemClock;

/** Drops a tap that follows the previous accepted tap within half a second. */
public final class ClickGuard {
    private static final long MIN_INTERVAL_MS = 500;
    private static long lastClickTime;

    private ClickGuard() {
    }

    /** True when this tap comes too soon after the last accepted one (and is to be ignored). */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static boolean isRapidClick() {
        return isFastClick();
    }

    public static boolean isRepeated() {
        return isFastClick();
    }
}
