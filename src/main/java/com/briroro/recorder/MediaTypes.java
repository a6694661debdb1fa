package com.briroro.recorder;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * The MIME type a file's extension names, or its bare extension when none is known.
 */
public class MediaTypes {

    public static String getMediaType(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot == path.length() - 1) {
            return "";
        }
        String extension = path.substring(dot + 1).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime != null ? mime : extension;
    }
}
