/*
 * Builds one analytics Bundle per theme event and sends it through AnalyticsReporter.logEvent.
 * Page views and the entrance button carry a page key, while download, apply, delete and update
 * actions carry event, item and version keys; the event name is click, show, success or fail.
 * Version numbers are sent as strings, so 3 becomes "3".
 */
package com.briroro.recorder;

import android.os.Bundle;

public class ThemeStatistics {
    public static void logEntranceClick() {
        Bundle b = new Bundle();
        b.putString("page", "theme_entrance_page");
        b.putString("btn", "entrance_click");
        // Sent under the name click, where the page and btn keys tell it apart from action clicks.
        AnalyticsReporter.logEvent("click", b);
    }

    //theme details
    public static void logDetailShow(String id, int version, String position) {
        Bundle b = new Bundle();
        b.putString("page", "theme_detail_page");
        b.putString("item", id);
        b.putString("version", version + "");
        // position is sent under the source key.
        b.putString("source", position);
        AnalyticsReporter.logEvent("show", b);
    }

    //theme download click
    public static void logDownloadClick(String id, int version) {
        Bundle b = new Bundle();
        b.putString("event", "event_theme_download");
        b.putString("item", id);
        b.putString("version", version + "");
        AnalyticsReporter.logEvent("click", b);
    }

    //theme download success
    public static void logDownloadSuccess(String id, int version) {
        Bundle b = new Bundle();
        b.putString("event", "event_theme_download");
        b.putString("item", id);
        b.putString("version", version + "");
        // Shares the event and item keys with logDownloadClick; only the event name differs.
        AnalyticsReporter.logEvent("success", b);
    }

    //theme download fail
    public static void logDownloadFail(String id, int version, String errMsg) {
        Bundle b = new Bundle();
        b.putString("event", "event_theme_download");
        b.putString("item", id);
        b.putString("version", version + "");
        // errMsg is stored under cause as given, and a null message gives a null value.
        b.putString("cause", errMsg);
        AnalyticsReporter.logEvent("fail", b);
    }

    //theme apply click
    public static void logApplyClick(String id, int version) {
        Bundle b = new Bundle();
        b.putString("event", "event_theme_apply");
        b.putString("item", id);
        b.putString("version", version + "");
        // Same keys as the download click, told apart by the event value.
        AnalyticsReporter.logEvent("click", b);
    }

    //theme apply success
    public static void logApplySuccess(String id, int version) {
        Bundle b = new Bundle();
        b.putString("event", "event_theme_apply");
        b.putString("item", id);
        b.putString("version", version + "");
        AnalyticsReporter.logEvent("success", b);
    }

    //theme apply fail
    public static void logApplyFail(String id, int version, String errMsg) {
        Bundle b = new Bundle();
        b.putString("event", "event_theme_apply");
        b.putString("item", id);
        b.putString("version", version + "");
        b.putString("cause", errMsg);
        AnalyticsReporter.logEvent("fail", b);
    }

    //theme delete
    public static void logDeleteSuccess(String id, int version) {
        Bundle b = new Bundle();
        b.putString("event", "event_theme_delete");
        b.putString("item", id);
        b.putString("version", version + "");
        // Delete has only a success event here.
        AnalyticsReporter.logEvent("success", b);
    }

    //theme update
    public static void logUpdateClick(String id, int version) {
        Bundle b = new Bundle();
        b.putString("event", "event_theme_update");
        b.putString("item", id);
        b.putString("version", version + "");
        // Same shape as the download and apply clicks.
        AnalyticsReporter.logEvent("click", b);
    }

    //theme list
    public static void logListShow(String position) {
        Bundle b = new Bundle();
        b.putString("page", "theme_list_page");
        b.putString("source", position);
        // Same show shape as logDetailShow, without item and version.
        AnalyticsReporter.logEvent("show", b);
    }
}
