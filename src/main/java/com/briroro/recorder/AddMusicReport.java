/*
 * Sends add-music and merge analytics events: each method fills a fresh Bundle with fixed keys and
 * values plus its arguments and hands it to AnalyticsReporter.logEvent under an event name such as
 * media_info, show, click, other or fail.
 */
package com.briroro.recorder;

import android.os.Bundle;

public class AddMusicReport {

    public static void reportFormatError(String name, String mime, String errorType, String errorMsg) {
        Bundle bundle = new Bundle();
        bundle.putString("trigger_point", "add_music_format_error");
        bundle.putString("name", name);
        bundle.putString("mime", mime);
        bundle.putString("type", errorType);
        bundle.putString("error_msg", errorMsg);

        AnalyticsReporter.logEvent("media_info", bundle);
    }

    /**
     * Builds the same bundle as reportMusicNotFoundClick; only the event name, show here and click
     * there, tells the two apart.
     */
    public static void reportMusicNotFoundShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "video_edit_add_music");
        bundle.putString("btn", "not_find_message");
        AnalyticsReporter.logEvent("show", bundle);
    }

    public static void reportMusicNotFoundClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "video_edit_add_music");
        bundle.putString("btn", "not_find_message");
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void reportMusicPathSelected(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "user_selected_music_path");
        bundle.putString("value", path);
        AnalyticsReporter.logEvent("other", bundle);
    }

    /**
     * Reports nothing when e is null. The message joins the exception text, class name and format
     * with underscores, e.g. message disk full, an IOException and format 2 give disk
     * full_java.io.IOException_2; a null message appears as the text null.
     */
    public static void reportMergeFailure(Exception e, String metadata, int format) {
        if (e != null) {
            Bundle bundle = new Bundle();
            bundle.putString("event", "merge_save_fail");
            bundle.putString("function", metadata);
            bundle.putString("type", e.getClass().getName());
            bundle.putString("message", e.getMessage() + "_" + e.getClass().getName() + "_" +
                    format);
            Throwable cause = e.getCause();
            if (cause != null) {
                bundle.putString("cause", cause.getMessage() + "_" + cause.getClass().getName());
            }

            AnalyticsReporter.logEvent("fail", bundle);
        }
    }
}
