package com.briroro.recorder;

/** The record code's name for the floating-window registry, BrushController2. */
public class RecordStarter extends BrushController2 {
}
