/*
 * Holds two lazily created observable flags for an RTMP live-setup screen: featureEnabled,
 * starting true, and loading, starting false.
 */
package com.briroro.recorder.module.live.platforms.rtmp.viewmodel;

import com.briroro.recorder.BaseTask;
import android.arch.lifecycle.MutableLiveData;

public class RtmpLiveCreateViewModel extends BaseTask {

    private MutableLiveData<Boolean> featureEnabled;
    private MutableLiveData<Boolean> loading;

    public MutableLiveData<Boolean> getFeatureEnabled() {
        // LiveData.setValue must run on the main thread, so the first call to either getter has to
        // come from it; later calls return the same holder.
        if (featureEnabled == null) {
            featureEnabled = new MutableLiveData<>();
            featureEnabled.setValue(true);
        }
        return featureEnabled;
    }

    public MutableLiveData<Boolean> getLoading() {
        if (loading == null) {
            loading = new MutableLiveData<>();
            loading.setValue(false);
        }
        return loading;
    }
}
