package com.briroro.recorder;

/** Stand-in for the maker's SDK log bridge: hands the SDK's log lines to the app's callback. */
public final class LogBridge {
    private static volatile LogCallback callback;

    private LogBridge() {
    }

    public static void setCallback(LogCallback logCallback) {
        callback = logCallback;
    }

    static void log(String level, String identity, String event) {
        LogCallback c = callback;
        if (c != null && LogController.isEnabled()) {
            c.onLog(level, identity, event);
        }
    }

    static void error(String identity, Exception exception) {
        LogCallback c = callback;
        if (c != null) {
            c.onError(identity, exception);
        }
    }
}
