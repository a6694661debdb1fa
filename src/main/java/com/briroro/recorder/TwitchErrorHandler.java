/*
 * Logs an API failure and reports it to the callback as a numeric error code, with the throwable
 * wrapped in a new Exception.
 */
package com.briroro.recorder;

import java.net.SocketTimeoutException;

public class TwitchErrorHandler {

    public static void handleError(Throwable throwable, int statusCode, TwitchApi2.ErrorCallback errCallback) {
        Logger.log("twierrhandler", "error = " + throwable);

        // With no callback the error is only logged.
        if (errCallback == null) {
            return;
        }

        // The timeout check comes first, so a timeout gives code 1 whatever the status; otherwise
        // 401 gives 6, 429 gives 5, 403 gives 7, and anything else gives 3.
        if (throwable instanceof SocketTimeoutException) {
            errCallback.onError(1, new Exception(throwable));
        } else if (statusCode == 401) {
            errCallback.onError(6, new Exception(throwable));
        } else if (statusCode == 429) {
            errCallback.onError(5, new Exception(throwable));
        } else if (statusCode == 403) {
            errCallback.onError(7, new Exception(throwable));
        } else {
            errCallback.onError(3, new Exception(throwable));
        }

    }
}
