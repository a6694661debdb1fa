/*
 * Process-wide observable for the live-stream state, set to STOPPED by the static initializer so
 * it has a value before any setter runs. Listeners register and unregister through the static
 * methods.
 */
package com.briroro.recorder;

import android.arch.lifecycle.Observer;

public class StreamStateHolder {
    private static ObservableValue<LiveStreamManager.LiveState> streamState;

    static {
        streamState = new ObservableValue<>();
        streamState.setValue(LiveStreamManager.LiveState.STOPPED);
    }

    public static void setStreamState(LiveStreamManager.LiveState state) {
        streamState.setValue(state);
    }

    public static void addStateListener(Observer<LiveStreamManager.LiveState> observer) {
        streamState.addObserver(observer);
    }

    public static void removeStateListener(Observer<LiveStreamManager.LiveState> observer) {
        streamState.removeObserver(observer);
    }
}
