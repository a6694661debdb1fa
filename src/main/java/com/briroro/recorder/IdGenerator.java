package com.briroro.recorder;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids for mosaic segments and track pieces, unique within the process.
 */
public class IdGenerator {
    private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

    public static long nextId() {
        return lastId.incrementAndGet();
    }
}
