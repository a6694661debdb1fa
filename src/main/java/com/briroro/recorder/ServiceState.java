package com.briroro.recorder;

/**
 * Whether the app's background modules (float window, notification, job) run in this process:
 * NotificationGuide's launchJob sets it and quitApp clears it.
 */
public class ServiceState {
    private static volatile boolean running;

    public static void onAppLaunched() {
        running = true;
    }

    public static void onAppQuit() {
        running = false;
    }
}
