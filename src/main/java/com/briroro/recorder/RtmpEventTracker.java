/*
 * Reports analytics events for the RTMP live screens, one static method per page view or user
 * action. Each method builds a new Bundle whose "page" key names the screen, adds a "btn" key for
 * the control where relevant plus any caller-supplied strings, then passes it to
 * AnalyticsReporter.logEvent under one of four event names: show, click, success or fail. The
 * methods hold no state and can be called in any order; caller strings go into the bundle as
 * given.
 */
package com.briroro.recorder;

import android.os.Bundle;

public class RtmpEventTracker {
    /**
     * A page view, so there is no "btn" key; the caller's string goes under "source".
     */
    public static void trackEditPageShow(String source) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_edit");
        bundle.putString("source", source);
        AnalyticsReporter.logEvent("show", bundle);
    }

    /**
     * Logged as success with btn server_edit_save; from goes under "source" and the saved server
     * URL under "message".
     */
    public static void trackEditSaveSuccess(String from, String serverUrl) {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_edit");
        b.putString("btn", "server_edit_save");
        b.putString("source", from);
        b.putString("message", serverUrl);
        AnalyticsReporter.logEvent("success", b);
    }

    // region rtmp live launch page
    public static void trackLaunchPageShow() {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_launch");
        AnalyticsReporter.logEvent("show", b);
    }

    /**
     * Uses its own page value, facebook_live_create, rather than rtmp_launch.
     */
    public static void trackFacebookCreateShow() {
        Bundle b = new Bundle();
        b.putString("page", "facebook_live_create");
        AnalyticsReporter.logEvent("show", b);
    }

    /**
     * Start and cancel clicks share page rtmp_launch and differ only by btn, start_live versus
     * rtmp_start_cancel.
     */
    public static void trackStartLiveClick() {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_launch");
        b.putString("btn", "start_live");
        AnalyticsReporter.logEvent("click", b);
    }

    public static void trackStartCancelClick() {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_launch");
        b.putString("btn", "rtmp_start_cancel");
        AnalyticsReporter.logEvent("click", b);
    }

    /**
     * Shares page and btn rtmp_start with trackStartLiveFail, so the two differ only by event name
     * and the fail event's extra "cause" key.
     */
    public static void trackStartLiveSuccess(String serverUrl) {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_launch");
        b.putString("btn", "rtmp_start");
        b.putString("message", serverUrl);
        AnalyticsReporter.logEvent("success", b);
    }

    public static void trackStartLiveFail(String serverUrl, String failCause) {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_launch");
        b.putString("btn", "rtmp_start");
        b.putString("message", serverUrl);
        b.putString("cause", failCause);
        AnalyticsReporter.logEvent("fail", b);
    }
    // endregion

    // region rtmp setting
    public static void trackSettingShow() {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_setting");
        AnalyticsReporter.logEvent("show", b);
    }

    public static void trackServerManageShow() {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_server_manage");
        AnalyticsReporter.logEvent("show", b);
    }

    public static void trackAddServerClick() {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_server_manage");
        b.putString("btn", "add_server");
        AnalyticsReporter.logEvent("click", b);
    }

    public static void trackSwitchServerClick() {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_server_manage");
        b.putString("btn", "switch_server");
        AnalyticsReporter.logEvent("click", b);
    }

    public static void trackEditServerClick() {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_server_manage");
        b.putString("btn", "edit_server");
        AnalyticsReporter.logEvent("click", b);
    }

    /**
     * Same page and btn as trackDeleteServerSuccess; the tap is logged as click and the finished
     * deletion as success, so the two can be paired.
     */
    public static void trackDeleteServerClick() {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_server_manage");
        b.putString("btn", "delete_server");
        AnalyticsReporter.logEvent("click", b);
    }

    public static void trackDeleteServerSuccess() {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_server_manage");
        b.putString("btn", "delete_server");
        AnalyticsReporter.logEvent("success", b);
    }

    /**
     * Uses its own btn value, delete_last_server, instead of delete_server.
     */
    public static void trackDeleteLastServerClick() {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_server_manage");
        b.putString("btn", "delete_last_server");
        AnalyticsReporter.logEvent("click", b);
    }

    /**
     * "source" is fixed to rtmp_edit for every support dialog event, and the caller's type goes
     * under "platform".
     */
    public static void trackSupportDialogShow(String type) {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_support_dialog");
        b.putString("source", "rtmp_edit");
        b.putString("platform", type);
        AnalyticsReporter.logEvent("show", b);
    }

    /**
     * Carries no "platform" key, unlike the show and login events of the same dialog.
     */
    public static void trackUseRtmpClick() {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_support_dialog");
        b.putString("source", "rtmp_edit");
        b.putString("btn", "use_rtmp");
        AnalyticsReporter.logEvent("click", b);
    }

    public static void trackLoginClick(String type) {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_support_dialog");
        b.putString("source", "rtmp_edit");
        b.putString("platform", type);
        b.putString("btn", "login");
        AnalyticsReporter.logEvent("click", b);
    }

    public static void trackLiveHelpClick() {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_edit");
        b.putString("btn", "rtmp_live_help");
        AnalyticsReporter.logEvent("click", b);
    }
    // endregion

    // rtmp paste and delete shortcuts
    public static void trackShortcutDeleteClick(String server) {
        // All three shortcut methods use page rtmp_edit and put the server string under "source";
        // delete and paste differ by btn, and the paste show event differs from the paste click
        // only by event name.
        Bundle b = new Bundle();
        b.putString("page", "rtmp_edit");
        b.putString("btn", "shortcut_delete");
        b.putString("source", server);
        AnalyticsReporter.logEvent("click", b);
    }

    public static void trackShortcutPasteClick(String server) {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_edit");
        b.putString("btn", "shortcut_paste");
        b.putString("source", server);
        AnalyticsReporter.logEvent("click", b);
    }

    public static void trackShortcutPasteShow(String server) {
        Bundle b = new Bundle();
        b.putString("page", "rtmp_edit");
        b.putString("btn", "shortcut_paste");
        b.putString("source", server);
        AnalyticsReporter.logEvent("show", b);
    }
}
