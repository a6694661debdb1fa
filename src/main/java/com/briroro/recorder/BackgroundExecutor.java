/*
 * Shares one cached thread pool across the app. submit queues a Callable on it and returns its
 * Future, reusing idle threads or adding new ones without a fixed cap.
 */
package com.briroro.recorder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BackgroundExecutor {
    static ExecutorService executor = Executors.newCachedThreadPool();

    public static <T> Future<T> submit(Callable<T> callable) {
        return executor.submit(callable);
    }
}
