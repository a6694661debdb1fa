package com.briroro.recorder;

/**
 * On while live notifications are off and the "ritu" option is on (LiveToolsSettings keeps it
 * current); listeners hear each change.
 */
public class LiveNotificationFlag extends ObservableFlag {
    private static final LiveNotificationFlag instance = new LiveNotificationFlag();

    public static LiveNotificationFlag getInstance() {
        return instance;
    }

    private LiveNotificationFlag() {
    }
}
