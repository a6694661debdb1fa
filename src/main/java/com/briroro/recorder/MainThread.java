package com.briroro.recorder;

/** ThreadUtils under the name part of the code gives it. */
public class MainThread extends ThreadUtils {

    /** Runs the task on the main thread: now when already there, else posted. */
    public static void run(Runnable task) {
        runOnUiThread(task);
    }
}
