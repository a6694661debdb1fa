package com.briroro.recorder;

/**
 * The watermark a processor hands to its renderer, built from the clip's OverlayConfig: its
 * picture over the whole frame for the whole clip.
 */
public class Overlay extends TimelineEffect<Object> {

    public Overlay(OverlayConfig config) {
        this.enabled = true;
        this.data = config.image;
    }
}
