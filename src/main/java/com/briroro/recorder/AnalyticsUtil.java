package com.briroro.recorder;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts text on the system clipboard under a label: the debug screen's token info, a shared
 * product link.
 */
public class AnalyticsUtil {
    public static void copyToClipboard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) FenixRecorderApplication.getAppContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }
}
