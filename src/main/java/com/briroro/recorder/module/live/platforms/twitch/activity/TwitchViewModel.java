/*
 * Keeps the live options and a text value for a streaming screen as LiveData, filling in defaults
 * on first read.
 */
package com.briroro.recorder.module.live.platforms.twitch.activity;

import com.briroro.recorder.BaseTask;
import com.briroro.recorder.LiveOptions;
import android.arch.lifecycle.MutableLiveData;

public class TwitchViewModel extends BaseTask {

    private MutableLiveData<LiveOptions> state;
    private MutableLiveData<String> text;

    {
        // Created in the initializer so state is never null, and isStreaming and isLoggedIn can
        // read it before getState is called.
        state = new MutableLiveData<>();
    }

    public MutableLiveData<LiveOptions> getState() {
        // A new LiveOptions is stored only while the holder is empty, so later calls return the
        // same options object.
        if (state.getValue() == null) {
            LiveOptions state = new LiveOptions();
            this.state.setValue(state);
        }
        return this.state;
    }

    public boolean isStreaming() {
        LiveOptions state = this.state.getValue();
        // Reports the options' fullScreen flag, or false when no options are stored yet.
        return state != null && state.fullScreen;
    }

    public boolean isLoggedIn() {
        LiveOptions state = this.state.getValue();
        // Reports the options' audioOnly flag, or false when no options are stored yet.
        return state != null && state.audioOnly;
    }

    public MutableLiveData<String> getText() {
        if (text == null) {
            text = new MutableLiveData<>();
            text.setValue("");
        }
        return text;
    }

    public void setText(String texts) {
        if (text == null) {
            // Created without the empty-string default, since the given text replaces it at once.
            text = new MutableLiveData<>();
        }
        text.setValue(texts);
    }
}
