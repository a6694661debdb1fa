package com.briroro.recorder;

/**
 * The frame an overlay picture is asked for. The providers here draw the same picture for every
 * frame, so it carries nothing they read.
 */
public class OverlayFrame {
}
