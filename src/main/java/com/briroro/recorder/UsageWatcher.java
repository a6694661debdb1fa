package com.briroro.recorder;

/**
 * What UsageMonitor tells about the apps the user opens.
 */
public final class UsageWatcher {

    private UsageWatcher() {
    }

    public interface UsageListener {
        /** An app came to the foreground: its package name (check level 1) or activity class (2). */
        void onAppOpened(String packageName);
    }
}
