package com.briroro.recorder;

/** The record code's name for the floating-window registry, FloatWindowController. */
public class RecordStarter extends FloatWindowController {
}
