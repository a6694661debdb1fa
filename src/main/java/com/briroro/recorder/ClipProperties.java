package com.briroro.recorder;

/**
 * Adds a timestamp and an index to whatever ParamBinder requires.
 */
public interface ClipProperties extends ParamBinder {
    long getTimestamp();
    int getIndex();
}
