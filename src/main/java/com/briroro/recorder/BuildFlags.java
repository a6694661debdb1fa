package com.briroro.recorder;

/** Build switches of this (release) build: debug output is off. */
public final class BuildFlags {
    public static final boolean DEBUG = false;
    /** Extra diagnostic output (stack traces, verbose logs). */
    public static final boolean DISABLED = false;
    public static final boolean debugEnabled = false;

    private BuildFlags() {
    }
}
