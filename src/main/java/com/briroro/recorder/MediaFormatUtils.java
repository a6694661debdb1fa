package com.briroro.recorder;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * MediaFormat lookups that give a default instead of throwing when a key is missing or null.
 */
public final class MediaFormatUtils {

    private MediaFormatUtils() {
    }

    public static int getInteger(MediaFormat format, String key, int defaultValue) {
        if (format == null || !format.containsKey(key)) {
            return defaultValue;
        }
        try {
            return format.getInteger(key);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static int getInt(MediaFormat format, String key) {
        return getInteger(format, key, 0);
    }

    public static int getInt(MediaFormat format, String key, int defaultValue) {
        return getInteger(format, key, defaultValue);
    }

    public static int getIntOrDefault(MediaFormat format, String key, int defaultValue) {
        return getInteger(format, key, defaultValue);
    }

    public static long getLong(MediaFormat format, String key, long defaultValue) {
        if (format == null || !format.containsKey(key)) {
            return defaultValue;
        }
        try {
            return format.getLong(key);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static String getString(MediaFormat format, String key) {
        if (format == null || !format.containsKey(key)) {
            return null;
        }
        try {
            return format.getString(key);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static ByteBuffer getByteBuffer(MediaFormat format, String key) {
        if (format == null || !format.containsKey(key)) {
            return null;
        }
        try {
            return format.getByteBuffer(key);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
