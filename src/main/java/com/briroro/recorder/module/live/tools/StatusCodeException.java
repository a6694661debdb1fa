/*
 * IOException that records an HTTP status code next to a message such as "status error: 404: Not
 * Found". Because it is an IOException, handlers for I/O failures catch it too, and
 * getStatusCode() gives the number back.
 */
package com.briroro.recorder.module.live.tools;

import android.support.annotation.Keep;

import java.io.IOException;

@Keep
public class StatusCodeException extends IOException {

    private int mStatusCode;

    public StatusCodeException(int statusCode, String text) {
        super("status error: " + statusCode + ": " + text);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
