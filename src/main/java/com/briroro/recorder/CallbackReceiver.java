/*
 * Broadcast receiver that forwards every broadcast it gets to a single callback, ignoring the
 * intent's contents; with a null callback it does nothing.
 */
package com.briroro.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {

    private final Callback callback;

    public CallbackReceiver(Callback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback != null) {
            callback.onTriggered();
        }
    }

    public interface Callback {
        void onTriggered();
    }
}
