/*
 * Checked exception type with no fields of its own, carrying only a message and cause; @Keep stops
 * code shrinking from removing or renaming it.
 */
package com.briroro.recorder.module.live.platforms.youtube.exception;

import android.support.annotation.Keep;

@Keep
public class LiveChannelException extends Exception {

    public LiveChannelException() {
        super();
    }

    public LiveChannelException(String message, Throwable cause) {
        super(message, cause);
    }
}
