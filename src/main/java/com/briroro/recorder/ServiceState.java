package com.briroro.recorder;

/** Whether the app's background services run: set when NotificationGuide launches them, cleared on quit. */
public final class ServiceState {
    private static volatile boolean running;

    private ServiceState() {
    }

    public static void onAppLaunched() {
        running = true;
        Logger.log("FenixRecorderModules", "services running: " + running);
    }

    public static void onAppQuit() {
        running = false;
        Logger.log("FenixRecorderModules", "services running: " + running);
    }
}
