/*
 * Returns a fixed text: a newline, a colon separator, then a download address. Each call builds
 * the same text.
 */
package com.briroro.recorder;

import android.content.Context;

public class ContactInfo {
    public static String getContactText(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append(": ");
        sb.append("https://short.example/download");
        return sb.toString();
    }
}
