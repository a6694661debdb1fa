package com.briroro.recorder;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** The app's main-thread handler and background pool, under the names its callers use. */
public class ThreadUtils {
    private static Handler mainHandler;
    private static ExecutorService executor;
    private static ScheduledExecutorService scheduler;

    public static synchronized void init() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
    }

    private static Handler handler() {
        init();
        return mainHandler;
    }

    private static synchronized ExecutorService pool() {
        init();
        return executor;
    }

    private static synchronized ScheduledExecutorService delayPool() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        return scheduler;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // Background work

    public static void runInBackground(Runnable task) {
        pool().execute(task);
    }

    public static void execute(Runnable task) {
        runInBackground(task);
    }

    public static void runAsync(Runnable task) {
        runInBackground(task);
    }

    public static void runOnBackground(Runnable task) {
        runInBackground(task);
    }

    public static void runOnWorkerThread(Runnable task) {
        runInBackground(task);
    }

    public static void submit(Runnable task) {
        runInBackground(task);
    }

    public static void runAsyncDelayed(Runnable task, long delayMillis) {
        delayPool().schedule(() -> runInBackground(task), delayMillis, TimeUnit.MILLISECONDS);
    }

    // Main thread: run now when already on it

    public static void runOnUiThread(Runnable task) {
        if (isMainThread()) {
            task.run();
        } else {
            handler().post(task);
        }
    }

    public static void runOnMainThread(Runnable task) {
        runOnUiThread(task);
    }

    public static void runOnMain(Runnable task) {
        runOnUiThread(task);
    }

    // Main thread: always posted

    public static void post(Runnable task) {
        handler().post(task);
    }

    public static void postToMain(Runnable task) {
        post(task);
    }

    public static void postToMainThread(Runnable task) {
        post(task);
    }

    public static void postToUi(Runnable task) {
        post(task);
    }

    public static void postOnUiThread(Runnable task) {
        post(task);
    }

    public static void runOnMainThreadLater(Runnable task) {
        post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        handler().postDelayed(task, delayMillis);
    }

    public static void runDelayed(Runnable task, long delayMillis) {
        postDelayed(task, delayMillis);
    }

    public static void runOnMainDelayed(Runnable task, long delayMillis) {
        postDelayed(task, delayMillis);
    }

    public static void removeCallbacks(Runnable task) {
        handler().removeCallbacks(task);
    }
}
