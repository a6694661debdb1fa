package com.briroro.recorder;

/**
 * How a filter takes part in a group: PARAM reads the previous output and writes a new texture,
 * OVERLAY draws over the current one.
 */
public enum BlendMode {
    PARAM,
    OVERLAY
}
