/*
 * Polls the concurrent viewer count of the current live broadcast on the interval inherited from
 * ViewerPollTask. fetchData reads the count and tracks the peak. processData pushes a change to
 * the data callback on the main thread. Repeated identical errors are reported once. onStop resets
 * all counters for the next session.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import com.briroro.recorder.module.live.platforms.youtube.exception.YouTubeJsonResponseException;

import java.io.IOException;
import java.math.BigInteger;

public class YoutubeViewerPoller extends ViewerPollTask {
    private LiveBroadcastSettings config;
    protected int currentCount = 0;
    private String lastErrorMessage;
    private int maxViewers;
    private YoutubeReporter.OnReportListener viewerListener;
    protected int previousCount = 0;

    public YoutubeViewerPoller(LiveBroadcastSettings liveBroadcastSettings) {
        this.config = liveBroadcastSettings;
        loadPollInterval();
    }

    public void setViewerListener(YoutubeReporter.OnReportListener listener) {
        this.viewerListener = listener;
    }

    private void loadPollInterval() {
        long liveVideoInterval = LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getLiveVideoInterval();
        Logger.log("blpr", "YouTube viewer poll interval:" + liveVideoInterval + "s.");
        // The setting is in seconds. For example, 10 becomes 10000 milliseconds.
        this.interval = liveVideoInterval * 1000L;
    }

    @Override
    protected void fetchData() {
        // When the setting is off, no request is made and the counts keep their previous values.
        if (!LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isAutoInitEnabled()) {
            Logger.log("blpr", "user refuse auth offline access.");
            return;
        }
        try {
            this.currentCount = fetchViewerCount().intValue();
            Logger.log("blpr", "ytb view count  = " + this.currentCount);
            if (this.maxViewers < this.currentCount) {
                this.maxViewers = this.currentCount;
            }
        } catch (Exception e) {
            String message = e.getMessage();
            // An error is reported only when its message differs from the last one.
            // TextUtils.equals treats two null messages as equal, so repeats of the same failure
            // are logged once.
            if (!TextUtils.equals(message, this.lastErrorMessage)) {
                this.lastErrorMessage = message;
                reportError(e);
            }
        }
    }

    private BigInteger fetchViewerCount() throws YouTubeJsonResponseException, IOException {
        String videoId = this.config.getLiveBroadcastId();
        // With no broadcast id, the API is skipped and the count is 0. processData then reports a
        // drop to 0 if the previous value was higher.
        if (!TextUtils.isEmpty(videoId)) {
            YoutubeReporter.OnReportListener listener = this.viewerListener;
            if (listener != null) {
                listener.onReport("list", "videos", "curViewersListLiving");
            }
            return YouTubeApi.getConcurrentViewers(videoId);
        }
        Logger.log("blpr", "live video id is null.");
        return new BigInteger("0");
    }

    @Override
    protected void processData() {
        int previous = this.previousCount;
        int current = this.currentCount;
        // Notifies only on change. For example, a poll going 12, 12, 15 sends two updates: 12 and
        // 15.
        if (previous != current) {
            this.previousCount = current;
            notifyViewers(this.previousCount);
        }
    }

    private void notifyViewers(final int count) {
        Logger.log("blpr", "notify result:" + count);
        ThreadUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (YoutubeViewerPoller.this.data != null) {

                    YoutubeViewerPoller.this.data.onProgressChanged(count, 1);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        this.previousCount = 0;
        this.currentCount = 0;
        this.maxViewers = 0;
    }

    private void reportError(Exception exception) {
        int code;
        String message;
        if (exception instanceof YouTubeJsonResponseException) {
            YoutubeErrorDetails youtubeErrorDetails = new YoutubeErrorDetails((YouTubeJsonResponseException) exception);
            code = youtubeErrorDetails.getCode();
            message = youtubeErrorDetails.getMessage();
        } else {
            message = null;
            code = -1;
        }
        String codeText = String.valueOf(code);
        // The label is the code, or code_message when the message is non-blank. Code 5 with
        // message "x" gives "5_x". A non-YouTube exception gives "-1".
        LiveAnalytics.reportError("youtube", (message == null || message.trim().length() <= 0) ? codeText : codeText + "_" + message, exception);
    }

    @Override
    public String getFormattedCount() {
        // Uses previousCount, which is the last value delivered to the callback, not the last
        // fetched one.
        return FormatUtils.formatOneDecimal(this.previousCount);
    }
}
