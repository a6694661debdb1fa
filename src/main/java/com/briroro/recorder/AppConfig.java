package com.briroro.recorder;

/** Configuration of this (release) build: debug behaviour is off. */
public final class AppConfig {
    public static final boolean DEBUG = false;
    public static final boolean debug = false;
    public static final boolean debugMode = false;

    private AppConfig() {
    }
}
