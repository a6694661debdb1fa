/*
 * Checked exception type with no fields of its own, built empty or from a message and a cause.
 */
package com.briroro.recorder.module.live.platforms.youtube.exception;

public class LiveChatException extends Exception {

    public LiveChatException() {
        super();
    }

    public LiveChatException(String message, Throwable cause) {
        super(message, cause);
    }

}
