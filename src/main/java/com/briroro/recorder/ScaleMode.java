package com.briroro.recorder;

/**
 * How ScaleFilter fits content into its output: keep the ratio, crop to fill, or fit centred.
 */
public enum ScaleMode {
    RATIO,
    CROP,
    FIT_CENTER
}
