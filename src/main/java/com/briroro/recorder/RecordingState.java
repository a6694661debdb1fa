/*
 * Holds process-wide LiveData flags for whether recording is active and whether it is paused,
 * through one eagerly created instance. Observers get read-only LiveData, and setRecordingActive
 * uses postValue, so it can be called from any thread.
 */
package com.briroro.recorder;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

public class RecordingState {

    private static RecordingState instance = new RecordingState();

    public static RecordingState getInstance() {
        return instance;
    }

    private RecordingState() {

    }

    /**
     * Both values are null until first set, so observers may see null before any true or false.
     */
    private final MutableLiveData<Boolean> recordingActive = new MutableLiveData<>();
    private final MutableLiveData<Boolean> recordingPaused = new MutableLiveData<>();

    public LiveData<Boolean> getRecordingActive() {
        return recordingActive;
    }

    public LiveData<Boolean> getRecordingPaused() {
        return recordingPaused;
    }

    public void setRecordingActive(boolean active) {
        recordingActive.postValue(active);
    }
}
