package com.briroro.recorder;

import android.os.Handler;
import android.os.Looper;

/** A Handler on the main thread. */
public class MainHandler extends Handler {
    public MainHandler() {
        super(Looper.getMainLooper());
    }
}
