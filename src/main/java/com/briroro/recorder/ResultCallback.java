/*
 * Reports an operation's outcome: success, or an error code with a message.
 */
package com.briroro.recorder;

public interface ResultCallback {
    void onError(int errorCode, String errorMessage);

    void onSuccess();
}
