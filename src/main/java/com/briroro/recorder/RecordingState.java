package com.briroro.recorder;

import android.arch.lifecycle.LiveData;

/**
 * A single process-wide instance created eagerly. Callers see the state only as read-only
 * LiveData.
 */
public class RecordingState {

    private static RecordingState instance = new RecordingState();

    public static RecordingState getInstance() {
        return instance;
    }

    private RecordingState() {

    }

    private final u<Boolean> recordingActive = new u<>();
    private final u<Boolean> recordingPaused = new u<>();

    public LiveData<Boolean> getRecordingActive() {
        return recordingActive;
    }

    public LiveData<Boolean> getRecordingPaused() {
        return recordingPaused;
    }

    public void setRecordingActive(boolean active) {
        recordingActive.a(active);
    }
}
