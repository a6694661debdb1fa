/*
 * Exposes two LiveData<Boolean> values from the RecordingState singleton through getters:
 * getFirstOption returns getRecordingActive and getSecondOption returns getRecordingPaused. Both
 * are fetched once in the constructor, and the same objects are returned after that.
 */
package com.briroro.recorder.main.settings.viewmodel;

import android.arch.lifecycle.LiveData;

import com.briroro.recorder.BaseTask;
import com.briroro.recorder.RecordingState;

/**
 * 用于share settings之间的数据.
 */
public class SettingViewModel extends BaseTask {


    private final LiveData<Boolean> firstOption;
    private final LiveData<Boolean> secondOption;

    public SettingViewModel() {
        firstOption = RecordingState.getInstance().getRecordingActive();
        secondOption = RecordingState.getInstance().getRecordingPaused();
    }

    public LiveData<Boolean> getFirstOption() {
        return firstOption;
    }

    public LiveData<Boolean> getSecondOption() {
        return secondOption;
    }
}
