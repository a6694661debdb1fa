/*
 * Static helpers that report subtitle editing actions to analytics. Each builds a fresh Bundle
 * tagged with a page name and, for clicks, a btn name, then hands it to AnalyticsReporter under
 * the event "click", or "show" when the editor opens.
 */
package com.briroro.recorder;

import android.os.Bundle;

public class CaptionEditTracker {
    private static void logEvent(String event, Bundle bundle) {
        // Single funnel to AnalyticsReporter, so every event from this class goes through one
        // call.
        AnalyticsReporter.logEvent(event, bundle);
    }

    public static void logAddSubtitle() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "video_edit_subtitle");
        bundle.putString("btn", "add_subtitle");
        logEvent("click", bundle);
    }

    public static void logSubtitleDrag() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "video_edit_subtitle");
        bundle.putString("btn", "subtitle_item_drag");
        logEvent("click", bundle);
    }

    public static void logSubtitleAdjust() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "video_edit_subtitle");
        bundle.putString("btn", "subtitle_item_adjust");
        logEvent("click", bundle);
    }

    public static void logSubtitleDelete() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "video_edit_subtitle");
        bundle.putString("btn", "subtitle_delete");
        logEvent("click", bundle);
    }

    /**
     * type records where the selection came from; the caption wall passes "video_area".
     */
    public static void logSubtitleSelect(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "video_edit_subtitle");
        bundle.putString("btn", "subtitle_select");
        bundle.putString("type", type);
        logEvent("click", bundle);
    }

    public static void logSubtitleEdit() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "video_edit_subtitle");
        bundle.putString("btn", "subtitle_edit");
        logEvent("click", bundle);
    }

    public static void logSubtitleZoom() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "video_edit_subtitle");
        bundle.putString("btn", "subtitle_zoom");
        logEvent("click", bundle);
    }

    public static void logSubtitleMove() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "video_edit_subtitle");
        bundle.putString("btn", "subtitle_move");
        logEvent("click", bundle);
    }

    /**
     * The page differs from the other events, and the key here is item rather than btn.
     */
    public static void logEditorShow(String item) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "video_edit_subtitle_editor");
        bundle.putString("item", item);
        logEvent("show", bundle);
    }

    public static void logEditorSave(String type, boolean keyboard, String color, String fontName,
                                     boolean timeAdjust) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "video_edit_subtitle_editor");
        bundle.putString("btn", "save");
        bundle.putString("type", type);
        // Booleans go in as ints, 1 for true and 0 for false; keyboard true with timeAdjust false
        // gives keyboard 1 and timeAdjust 0.
        bundle.putInt("keyboard", keyboard ? 1 : 0);
        bundle.putString("color", color);
        bundle.putString("fontName", fontName);
        bundle.putInt("timeAdjust", timeAdjust ? 1 : 0);
        logEvent("click", bundle);
    }
}
