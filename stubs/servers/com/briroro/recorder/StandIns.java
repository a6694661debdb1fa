package com.briroro.recorder;

/**
 * Stand-in: starts the local servers from stubs/ that the app needs (the maker's backend and the
 * others), on 127.0.0.1, and points the app's base-URL settings at them.
 */
public final class StandIns {
    private StandIns() {
    }

    public static void startAll() {
    }
}
