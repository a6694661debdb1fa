package com.briroro.recorder;

import android.arch.lifecycle.MutableLiveData;

/**
 * MutableLiveData under the names the repositories use: setData on the main thread, postData from
 * any thread, getData for the last value.
 */
public class AppLiveData<T> extends MutableLiveData<T> {

    public void setData(T value) {
        setValue(value);
    }

    public void postData(T value) {
        postValue(value);
    }

    public T getData() {
        return getValue();
    }
}
