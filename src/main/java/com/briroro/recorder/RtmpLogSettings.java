package com.briroro.recorder;

/**
 * Debug switch for RTMP logging, set from the debug screen; off by default.
 */
public class RtmpLogSettings {
    private static volatile boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
