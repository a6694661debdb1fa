package com.briroro.recorder.main;

import android.arch.lifecycle.LiveData;

import com.briroro.recorder.BaseTask;
import com.briroro.recorder.SettingsBadge;

/** Home's state: whether the settings tab shows its red dot (set by the settings screen). */
public class HomeViewModel extends BaseTask {

    public LiveData<Boolean> getSettingsRedDot() {
        return SettingsBadge.getInstance().getVisible();
    }
}
