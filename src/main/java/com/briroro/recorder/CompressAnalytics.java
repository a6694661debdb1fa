/*
 * Static helpers that turn video-compression page and outcome events into Bundles and hand each
 * one to AnalyticsReporter.logEvent under a short event name: click, show, success, fail or other.
 * Page calls tag the bundle with PAGE_NAME. Outcome calls tag it with an "event" string instead.
 * Booleans are stored as the int constants SUCCESS (1) and FAIL (0). Only constants are kept, so
 * the methods can be called in any order.
 */
package com.briroro.recorder;

import android.os.Bundle;

public class CompressAnalytics {

    public static void logClick(String btn) {
        Bundle bundle = new Bundle();
        bundle.putString("page", PAGE_NAME);
        bundle.putString("btn", btn);
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void logShow(boolean success){
        Bundle bundle = new Bundle();
        bundle.putString("page", PAGE_NAME);
        bundle.putInt("state", success ? SUCCESS : FAIL);
        AnalyticsReporter.logEvent("show", bundle);
    }

    public static void logCompressClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", PAGE_NAME);
        bundle.putString("btn", "compress");
        bundle.putInt("state", SUCCESS);
        AnalyticsReporter.logEvent("click", bundle);
    }


    /**
     * Here "state" records whether the output file exists, not whether compression worked; true
     * stores 1 and false stores 0.
     */
    public static void logSuccess(boolean file_exists) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "video_compress_success");
        bundle.putInt("state", file_exists ? SUCCESS : FAIL);
        AnalyticsReporter.logEvent("success", bundle);

    }

    /**
     * e must be non-null, since its class and message are read unconditionally.
     */
    public static void logFail(boolean file_exists, Exception e) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "video_compress_fail");
        bundle.putInt("state", file_exists ? SUCCESS : FAIL);
        bundle.putString("type", e.getClass().getName());
        // Joins message and class name with an underscore; a null message still prints, e.g.
        // "null_java.io.IOException".
        bundle.putString("message", e.getMessage()+"_"+e.getClass().getName());
        Throwable cause = e.getCause();
        // "cause" is only added when the exception wraps another throwable.
        if(cause!=null){
            bundle.putString("cause",cause.getMessage()+"_"+cause.getClass().getName());
        }
        AnalyticsReporter.logEvent("fail", bundle);
    }

    public static void logCannotCompress(Exception e){
        Bundle bundle = new Bundle();
        bundle.putString("event", "video_cannot_compress");
        bundle.putString("type", e.getClass().getName());
        bundle.putString("message", e.getMessage()+"_"+e.getClass().getName());
        Throwable cause = e.getCause();
        if(cause!=null){
            bundle.putString("cause",cause.getMessage()+"_"+cause.getClass().getName());
        }
        AnalyticsReporter.logEvent("fail", bundle);
    }


    public static void logSizeGrow(long sizeBefore,long sizeAfter) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "video_compress_size_grow");
        // Packs before, after and growth into one string joined by underscores, each FormatUtils
        // value followed by "MB"; growth is sizeAfter minus sizeBefore.
        bundle.putString("value", FormatUtils.formatFileSize(sizeBefore)+"MB"+"_"+FormatUtils.formatFileSize(sizeAfter)+"MB"+"_"+FormatUtils.formatFileSize(sizeAfter-sizeBefore)+"MB");
        AnalyticsReporter.logEvent("other", bundle);
    }

    private static final String PAGE_NAME = "video_compress_page";
    private static final int SUCCESS = 1;
    private static final int FAIL = 0;
}
