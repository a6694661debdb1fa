package com.briroro.recorder;

/** Stand-in for the maker's SDK log callback: receives the SDK's log lines and errors. */
public interface LogCallback {
    void onLog(String logLevel, String identity, String event);

    void onError(String identity, Exception exception);
}
