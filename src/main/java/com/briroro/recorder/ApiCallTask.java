/*
 * Runs one YouTube API request as a template method. Subclasses supply doRequest. The final call
 * wraps it so that any exception is reported to analytics under "youtube" and then rethrown
 * unchanged to the caller or Future.
 */
package com.briroro.recorder;

import com.briroro.recorder.module.live.platforms.youtube.exception.YouTubeJsonResponseException;

import java.io.IOException;
import java.util.concurrent.Callable;

public abstract class ApiCallTask<V> implements Callable<V> {

    @Override
    public final V call() throws StartLiveTask.StartLiveException, YouTubeJsonResponseException, IOException {
        try {
            return doRequest();
        } catch (Exception e) {
            // reportError returns normally, so the original exception still propagates after it is
            // logged.
            reportError(e);
            throw e;
        }
    }

    protected abstract V doRequest() throws StartLiveTask.StartLiveException, YouTubeJsonResponseException, IOException;

    private void reportError(Throwable throwable) {
        int code = -1;
        String message = null;


        if (throwable instanceof YouTubeJsonResponseException) {
            YouTubeJsonResponseException e = (YouTubeJsonResponseException) throwable;

            YoutubeErrorDetails details = new YoutubeErrorDetails(e);
            code = details.getCode();
            message = details.getMessage();
        }

        // Builds the reason as "code" or "code_message". Example: a plain IOException gives "-1".
        // A YouTube error with code 403 and message "quota" gives "403_quota". A blank message
        // keeps just "403".
        String errorReason = String.valueOf(code);
        if (message != null && message.trim().length() > 0) {
            errorReason = errorReason + "_" + message;
        }

        LiveAnalytics.reportError("youtube", errorReason, throwable);
    }
}
