/*
 * Turns live-streaming UI actions and outcomes into analytics events. Most methods fill a fresh
 * Bundle with string, int, long, float or boolean parameters and pass it with an event name to
 * AnalyticsReporter.logEvent. Most events use a generic name such as click, show, success, fail or
 * other, and the specific occurrence is carried in an event or page key. The methods share no
 * state, so they can be called in any order, and reportError forwards its throwable to
 * AnalyticsReporter.reportCrash instead of building a Bundle.
 */
package com.briroro.recorder;

import android.os.Bundle;

public final class LiveAnalytics {
    /**
     * Logs a click on the live button, with the given module stored as the page parameter.
     */
    public static void reportLiveButtonClick(String module) {
        Bundle bundle = new Bundle();
        bundle.putString("page", module);
        bundle.putString("btn", "live");
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * Logged under other; the platform and the reason go under the platform and cause keys.
     */
    public static void reportLiveStatusError(String platform, String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_status_error");
        bundle.putString("platform", platform);
        bundle.putString("cause", reason);
        AnalyticsReporter.logEvent("other", bundle);
    }

    /**
     * Logs a stop_live click from the live floating window, tagged with the platform and the
     * source of the click.
     */
    public static void reportStopLiveClick(String platform, String source) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_float_window");
        bundle.putString("btn", "stop_live");
        bundle.putString("platform", platform);
        bundle.putString("source", source);
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * Logged as a fail event with the reason under cause; reportStartLiveFail also calls this
     * after its own event.
     */
    public static void reportLiveStopByEvent(String platform, String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_stop_by_event");
        bundle.putString("cause", reason);
        bundle.putString("platform", platform);
        AnalyticsReporter.logEvent("fail", bundle);
    }

    public static void reportError(String platform, String errorCode, Throwable throwable) {
        AnalyticsReporter.reportCrash(throwable);
    }

    /**
     * Logs an interruption of the live for the given platform under the other event name.
     */
    public static void reportLiveInterrupt(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_interrupt");
        bundle.putString("platform", platform);
        AnalyticsReporter.logEvent("other", bundle);
    }

    public static void reportLiveReconnectSuccess(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_reconnect_success");
        bundle.putString("platform", result);
        AnalyticsReporter.logEvent("success", bundle);
    }

    public static void reportYoutubeLoginSuccess(String reason) {
        reportStartLiveFail("youtube", reason);
    }

    /**
     * Unlike most methods here, the event name itself carries the meaning, and the numeric code is
     * stored as an int rather than a string.
     */
    public static void reportYoutubeStartException(int code, String category, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putString("reason", category);
        bundle.putString("message", message);
        AnalyticsReporter.logEvent("live_youtube_start_exception", bundle);
    }

    /**
     * Logs the chosen mode, whether creating it succeeded as a boolean result, and the error text
     * alongside it.
     */
    public static void reportCreateMode(String platform, boolean success, String error) {
        Bundle bundle = new Bundle();
        bundle.putString("mode", platform);
        bundle.putBoolean("result", success);
        bundle.putString("error", error);
        AnalyticsReporter.logEvent("live_create_mode", bundle);
    }

    public static void reportStartSuccess(boolean enabled, boolean isYoutube) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_start_true");
        bundle.putString("platform", isYoutube ? "multicast" : "youtube");
        bundle.putInt("state", enabled ? 0 : 1);
        AnalyticsReporter.logEvent("success", bundle);
    }

    /**
     * Logs a click on the comment input of the YouTube live comment window; no platform key is
     * added.
     */
    public static void reportYoutubeCommentInputClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_comment_window");
        bundle.putString("btn", "comment_input");
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * Only the event name is sent; there is no extra parameter for a successful send.
     */
    public static void reportYoutubeSendMessageSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_live_send_message_success");
        AnalyticsReporter.logEvent("success", bundle);
    }

    /**
     * Logs a failed send, with the description stored under the cause key.
     */
    public static void reportYoutubeSendMessageFail(String description) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_live_send_message_fail");
        bundle.putString("cause", description);
        AnalyticsReporter.logEvent("fail", bundle);
    }

    /**
     * These Twitch events carry no parameters beyond the event or page name itself.
     */
    public static void reportTwitchVerCodeFail() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "twitch_load_ver_code_fail");
        AnalyticsReporter.logEvent("fail", bundle);
    }

    public static void reportTwitchRegisterShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "twitch_register");
        AnalyticsReporter.logEvent("show", bundle);
    }

    public static void reportTwitchRegisterSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "twitch_register_success");
        AnalyticsReporter.logEvent("success", bundle);
    }

    public static void reportTwitchLoginOrRegisterSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "twitch_login_or_register_success");
        AnalyticsReporter.logEvent("success", bundle);
    }

    public static void reportYoutubeCreateApiSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_create_api_success");
        AnalyticsReporter.logEvent("success", bundle);
    }

    public static void reportYoutubeCreateApiFail(String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_create_api_success");
        bundle.putString("platform", reason);
        AnalyticsReporter.logEvent("fail", bundle);
    }

    /**
     * Logs the live_state_before_publishing event as a fail for the given platform.
     */
    public static void reportStateBeforePublishingFail(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_state_before_publishing");
        bundle.putString("platform", platform);
        AnalyticsReporter.logEvent("fail", bundle);
    }

    /**
     * The pause, stop and tools clicks share the floating-window page and the platform and source
     * keys, and differ only in the btn value.
     */
    public static void reportPauseClick(String platform, String source) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_float_window");
        bundle.putString("btn", "pause");
        bundle.putString("platform", platform);
        bundle.putString("source", source);
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void reportStopClick(String platform, String source) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_float_window");
        bundle.putString("btn", "stop");
        bundle.putString("platform", platform);
        bundle.putString("source", source);
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void reportToolsClick(String platform, String source) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_float_window");
        bundle.putString("btn", "tools");
        bundle.putString("platform", platform);
        bundle.putString("source", source);
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * The duration is divided by 60000 and truncated, so a duration given in milliseconds is
     * reported in whole minutes: 150000 becomes 2.
     */
    public static void reportLiveDuration(String platform, long duration) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_duration");
        bundle.putString("platform", platform);
        bundle.putLong("duration", duration / 60000);
        AnalyticsReporter.logEvent("other", bundle);
    }

    /**
     * The flag is stored as the int state, 1 for true and 0 for false; the auth and refresh-token
     * methods below encode their flag the same way.
     */
    public static void reportYoutubeAuthDialogShow(boolean weakAuth) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_auth_dialog");
        bundle.putInt("state", weakAuth ? 1 : 0);
        AnalyticsReporter.logEvent("show", bundle);
    }

    public static void reportYoutubeAuthSuccess(boolean param) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_auth_success");
        bundle.putInt("state", param ? 1 : 0);
        AnalyticsReporter.logEvent("success", bundle);
    }

    /**
     * Adds the failure description under cause next to the state flag.
     */
    public static void reportYoutubeAuthFail(boolean param, String description) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_auth_fail");
        bundle.putInt("state", param ? 1 : 0);
        bundle.putString("cause", description);
        AnalyticsReporter.logEvent("fail", bundle);
    }

    public static void reportRefreshToken(boolean param) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "refresh_token");
        bundle.putInt("state", param ? 1 : 0);
        AnalyticsReporter.logEvent("other", bundle);
    }

    public static void reportRefreshTokenSuccess(boolean param) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "refresh_token_success");
        bundle.putInt("state", param ? 1 : 0);
        AnalyticsReporter.logEvent("success", bundle);
    }

    /**
     * Same encoding as the refresh-token success event, plus the failure description under cause.
     */
    public static void reportRefreshTokenFail(boolean param, String description) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "refresh_token_fail");
        bundle.putInt("state", param ? 1 : 0);
        bundle.putString("cause", description);
        AnalyticsReporter.logEvent("fail", bundle);
    }

    /**
     * Logs a successful login for the platform; reportLoginFail logs the matching failure with its
     * second argument under cause.
     */
    public static void reportLoginSuccess(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_login_suc");
        bundle.putString("platform", platform);
        AnalyticsReporter.logEvent("success", bundle);
    }

    public static void reportLoginFail(String platform, String source) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_login_fail");
        bundle.putString("platform", platform);
        bundle.putString("cause", source);
        AnalyticsReporter.logEvent("fail", bundle);
    }

    /**
     * Logs a click on the live_login page for the given platform.
     */
    public static void reportLoginClick(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_login");
        bundle.putString("platform", platform);
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * The platform string is stored under the message key and the float under value.
     */
    public static void reportGiftWindowShow(String platform, float duration) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "gift_window");
        bundle.putString("message", platform);
        bundle.putFloat("value", duration);
        AnalyticsReporter.logEvent("show", bundle);
    }

    /**
     * Here the platform itself is used as the page name of the start_live click.
     */
    public static void reportStartLiveClick(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("page", platform);
        bundle.putString("btn", "start_live");
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * Logs live_start_fail with the platform and the reason under cause.
     */
    public static void reportStartLiveFail(String platform, String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_start_fail");
        bundle.putString("platform", platform);
        bundle.putString("cause", reason);
        AnalyticsReporter.logEvent("fail", bundle);
        // Every start failure also produces a live_stop_by_event fail event with the same platform
        // and reason, so one failure yields two fail events.
        reportLiveStopByEvent(platform, reason);
    }

    /**
     * Logs a click on the center view of the live floating window for the platform.
     */
    public static void reportCenterViewClick(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_float_window");
        bundle.putString("platform", platform);
        bundle.putString("btn", "center_view_click");
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * Logs a reconnect attempt for the platform under the other event name.
     */
    public static void reportLiveReconnect(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_reconnect");
        bundle.putString("platform", platform);
        AnalyticsReporter.logEvent("other", bundle);
    }

    public static void reportPublishingSuccess(String isYoutube, String resolution, String orientation) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "publishing_stream_success");
        bundle.putString("platform", isYoutube);
        bundle.putString("resolution", resolution);
        bundle.putString("liveLink", orientation);
        AnalyticsReporter.logEvent("success", bundle);
    }

    /**
     * Logs a click on the live select dialog, with the button name under btn.
     */
    public static void reportButtonClick(String buttonName) {
        Bundle params = new Bundle();
        params.putString("page", "live_select_dialog");
        params.putString("btn", buttonName);
        AnalyticsReporter.logEvent("click", params);
    }
}
