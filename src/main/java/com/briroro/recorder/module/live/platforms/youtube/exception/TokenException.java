/*
 * Checked exception type with no fields of its own, carrying only a message and cause; @Keep keeps
 * it through code shrinking.
 */
package com.briroro.recorder.module.live.platforms.youtube.exception;

import android.support.annotation.Keep;

@Keep
public class TokenException extends Exception {

    public TokenException() {
        super();
    }

    public TokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
