package com.briroro.recorder;

/**
 * What VideoSourceFilter draws: the decoder's external texture or a still image.
 */
public enum SourceType {
    VIDEO,
    IMAGE
}
