/*
 * Checked exception type with no fields of its own, carrying only a message and cause; @Keep stops
 * code shrinking from removing or renaming it.
 */
package com.briroro.recorder.module.live.platforms.youtube.exception;

import android.support.annotation.Keep;

@Keep
public class IdTokenException extends Exception {

    public IdTokenException() {
        super();
    }

    public IdTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
