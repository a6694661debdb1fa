package com.briroro.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * State of the personalised-watermark editors, shared by their screens and views: which watermark
 * is edited (the recording's or the live stream's), the preview's orientation, and the editors'
 * events. A recording follows the device's rotation, so it keeps a layout per orientation; a live
 * stream keeps one frame, so its watermarks share one layout.
 */
public final class Analytics {

    public enum Mode {RECORD, LIVE}

    public enum Orientation {VERTICAL, HORIZONTAL}

    private static Mode mode = Mode.RECORD;
    private static Orientation orientation = Orientation.VERTICAL;
    private static int lastItemId;

    private Analytics() {
    }

    private static Context context() {
        return android.app.AppGlobals.getInitialApplication();
    }

    public static Mode getMode() {
        return mode;
    }

    public static void setMode(Mode value) {
        mode = value;
    }

    /** The analytics source of the edited watermark. */
    public static String getSource() {
        return mode == Mode.LIVE ? "live" : "record";
    }

    public static Orientation getOrientation() {
        return orientation;
    }

    public static void setOrientation(Orientation value) {
        orientation = value;
    }

    public static boolean isLandscape() {
        return orientation == Orientation.HORIZONTAL;
    }

    /** The device's orientation now. */
    public static Orientation getCurrentOrientation() {
        return isFullScreen() ? Orientation.HORIZONTAL : Orientation.VERTICAL;
    }

    /** A device held in landscape shows the preview over the whole screen. */
    public static boolean isFullScreen() {
        return context().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isUnifiedLayout() {
        return mode == Mode.LIVE;
    }

    /** The edited watermarks' switch: the recording's (right) or the live stream's (left) in sp_water_mark. */
    public static boolean isWatermarkEnabled() {
        WatermarkPreferences preferences = WatermarkPreferences.getInstance(context());
        return mode == Mode.LIVE ? preferences.isLeftWatermarkEnabled() : preferences.isRightWatermarkEnabled();
    }

    public static void setWatermarkEnabled(boolean enabled) {
        WatermarkPreferences preferences = WatermarkPreferences.getInstance(context());
        if (mode == Mode.LIVE) {
            preferences.setLeftWatermarkEnabled(enabled);
        } else {
            preferences.setRightWatermarkEnabled(enabled);
        }
    }

    /** Ids in seconds since 1970, at least one above the last, so they stay unique across runs. */
    public static synchronized int nextItemId() {
        lastItemId = Math.max(lastItemId + 1, (int) (System.currentTimeMillis() / 1000));
        return lastItemId;
    }

    public static void reportControllerCancel() {
        log("watermark_controller_cancel");
    }

    public static void trackImageChange() {
        log("watermark_image_change");
    }

    private static void log(String event) {
        Bundle params = new Bundle();
        params.putString("source", getSource());
        AnalyticsReporter.logEvent(event, params);
    }
}
