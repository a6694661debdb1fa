package com.briroro.recorder;

/** Process-wide flags of the recording, GIF and live sessions, read across components. */
public class RecordingState2 {
    /** A screen or GIF recording is running. */
    public static volatile boolean isRecording;
    public static volatile boolean isPaused;
    public static volatile boolean isStarting;
    /** A live stream is running (living or paused). */
    public static volatile boolean isLiving;
    /** A live stream is being set up and not yet running. */
    public static volatile boolean isLivePending;
    /** The RTMP stream is living or paused. */
    public static volatile boolean liveActive;
    /** A runtime permission request is on screen. */
    public static volatile boolean permissionRequesting;
}
