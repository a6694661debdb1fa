/*
 * Drives the start of a live broadcast through a LiveStartTask. The task is created lazily from
 * the broadcast settings and reused across start calls. Each task outcome is logged to analytics
 * with a reason string and then forwarded to the matching Callback method. A reporter lambda
 * passes per-call API reports to YoutubeReporter. stop() halts the task but keeps it for reuse.
 */
package com.briroro.recorder;

import android.support.v4.content.ContextCompat;
import android.Manifest;
import android.content.Intent;
import android.os.Build;

import com.briroro.recorder.module.live.platforms.youtube.exception.YouTubeJsonResponseException;

public class LiveStartController {

    /**
     * Kept after stop(), so a later start() reuses the same task instance.
     */
    protected LiveStartTask liveStartTask;
    private LiveBroadcastSettings broadcastSettings;

    public LiveStartController(LiveBroadcastSettings broadcastSettings) {
        this.broadcastSettings = broadcastSettings;
    }

    public void start(Callback listener) {
        if (liveStartTask == null) {
            liveStartTask = new LiveStartTask(broadcastSettings);
        }
        // The caller's Callback is captured here, and each task outcome forwards to it after its
        // analytics call.
        liveStartTask.start(new LiveStartTask.LiveStartListener() {
            @Override
            public void onSuccess() {
                Logger.log("tybsm", "onLiveStartSuccess");
                LiveAnalytics.reportYoutubeCreateApiSuccess();
                listener.onSuccess();
            }

            @Override
            public void onTimeout() {
                Logger.log("tybsm", "Live start live TimeOut");
                // Every non-success outcome is logged through reportYoutubeLoginSuccess, with the
                // reason string telling the cases apart.
                LiveAnalytics.reportYoutubeLoginSuccess("timeout");
                listener.onTimeout();
            }

            @Override
            public void onStartException() {
                LiveAnalytics.reportYoutubeLoginSuccess("Null");
                listener.onStartException();
            }

            @Override
            public void onQuotaExceeded() {
                LiveAnalytics.reportYoutubeLoginSuccess("QuotaExceeded");
                listener.onQuotaExceeded();
            }

            @Override
            public void onUserEnableLive() {
                LiveAnalytics.reportYoutubeLoginSuccess("NeedEnable");
                listener.onUserEnableLive();
            }

            @Override
            public void onServerError() {
                LiveAnalytics.reportYoutubeLoginSuccess("ServerError");
                listener.onServerError();
            }

            @Override
            public void onInvalidTitle(String originTitle) {
                LiveAnalytics.reportYoutubeLoginSuccess("InvalidTitle");
                listener.onInvalidTitle(originTitle);
            }

            @Override
            public void onInvalidDescription(String originDesp) {
                LiveAnalytics.reportYoutubeLoginSuccess("InvalidDesc");
                listener.onInvalidDescription(originDesp);
            }

            @Override
            public void onInvalidEndTime(String endTime) {
                LiveAnalytics.reportYoutubeLoginSuccess("InvalidEndTime");
                listener.onInvalidEndTime(endTime);
            }

            @Override
            public void onRecoverIntent(Intent intent) {
                LiveAnalytics.reportYoutubeLoginSuccess("NeedAuth");
                listener.onRecoverIntent(intent);
            }

            @Override
            public void onNeedVerify() {
                // The reason joins the GET_ACCOUNTS permission result (0 for granted, -1 for
                // denied), the device model, the SDK level and the build display id.
                LiveAnalytics.reportYoutubeLoginSuccess("account_empty:" +
                        ContextCompat.checkSelfPermission(FenixRecorderApplication.getAppContext(), Manifest.permission.GET_ACCOUNTS)
                        + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT+"_"+ Build.DISPLAY);
                listener.onNeedVerify();
            }

            @Override
            public void onUnknownError(Exception e, String fromWhere) {
                LiveAnalytics.reportYoutubeLoginSuccess("OtherException_" + fromWhere);
                // Only YouTube JSON response errors yield a detailed report of code, message and
                // reason.
                handleException(e);
                // Unknown errors reach the caller as onInvalidCategory, carrying the fromWhere
                // label.
                listener.onInvalidCategory(fromWhere);
            }
        }, (channelId, fromWhere, msg) -> reportYoutube(channelId, fromWhere, msg));
    }

    private static void reportYoutube(String channelId, String fromWhere, String exception) {
        // Every report is tagged with the platform string "youtube".
        YoutubeReporter.reportYoutubeApiCall(channelId, fromWhere, exception, "youtube");
    }

    public void stop() {
        // A no-op if start() was never called.
        if (liveStartTask != null) {
            liveStartTask.stop();
        }
    }

    private void handleException(Exception e) {
        // Other exception types are ignored here; they are already counted by the analytics call
        // in onUnknownError.
        if (e instanceof YouTubeJsonResponseException) {
            YouTubeJsonResponseException responseException = (YouTubeJsonResponseException) e;
            YoutubeErrorDetails details = new YoutubeErrorDetails(responseException);
            int code = details.getCode();
            String reason = details.getReason();
            String message = details.getMessage();
            LiveAnalytics.reportYoutubeStartException(code, message, reason);
        }
    }

    /**
     * Each method matches one LiveStartTask outcome, except onInvalidCategory, which receives
     * unknown errors.
     */
    public interface Callback {
        void onSuccess();

        void onRecoverIntent(Intent intent);

        void onInvalidTitle(String originTitle);

        void onTimeout();

        void onInvalidDescription(String originDest);

        void onStartException();

        void onInvalidEndTime(String endTime);

        void onQuotaExceeded();

        void onInvalidCategory(String fromWhere);

        void onUserEnableLive();

        void onServerError();

        void onNeedVerify();
    }

}
