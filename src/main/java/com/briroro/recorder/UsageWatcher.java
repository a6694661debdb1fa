package com.briroro.recorder;

/**
 * Callbacks of UsageMonitor.
 */
public class UsageWatcher {

    public interface UsageListener {
        /** An app came to the foreground: its package name (check level 1) or activity class name (level 2). */
        void onAppOpened(String packageName);
    }
}
