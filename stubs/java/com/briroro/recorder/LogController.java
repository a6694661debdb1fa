package com.briroro.recorder;

/** Stand-in for the maker's SDK log switch: whether the SDK's log lines are passed on. */
public final class LogController {
    private static volatile boolean enabled;

    private LogController() {
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    static boolean isEnabled() {
        return enabled;
    }
}
