package com.briroro.recorder;

/** Process-wide flags of what the app is doing: recording, streaming, previewing a video. */
public final class LiveState {
    /** A recording is counting down, starting, running or paused. */
    public static volatile boolean active;
    /** A live stream is on. */
    public static volatile boolean live;
    /** The media preview screen is showing. */
    public static volatile boolean previewShowing;

    private LiveState() {
    }
}
