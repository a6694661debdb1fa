package com.briroro.recorder;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Small helpers of the debug and share screens: a log line, and copying a text to the clipboard.
 */
public class AnalyticsUtil {

    public static void log(String tag, String message) {
        Logger.log(tag, message);
    }

    public static void copyToClipboard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) FenixRecorderApplication.getAppContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }
}
