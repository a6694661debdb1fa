package com.briroro.recorder;

import android.os.Handler;
import android.os.Looper;

/** A main-thread Handler that hands each message to the given callback. */
public class CallbackHandlerWrapper extends Handler {
    public CallbackHandlerWrapper(Handler.Callback callback) {
        super(Looper.getMainLooper(), callback);
    }
}
