package com.briroro.recorder;

/**
 * The MPEG-4 audio object types whose syntax differs in the parts read here.
 */
public enum AudioObjectType {
    AAC_MAIN, AAC_LC, AAC_SSR, AAC_LTP, AAC_LD
}
