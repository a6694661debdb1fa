package com.briroro.recorder;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

/**
 * The red dot on Home's settings tab. The settings screen sets it; Home observes getVisible().
 */
public class SettingsBadge {
    private static final SettingsBadge INSTANCE = new SettingsBadge();

    private final MutableLiveData<Boolean> visible = new MutableLiveData<>();

    public static SettingsBadge getInstance() {
        return INSTANCE;
    }

    public void setVisible(boolean show) {
        visible.postValue(show);
    }

    public LiveData<Boolean> getVisible() {
        return visible;
    }
}
