package com.briroro.recorder;

/** Checks on resources the code may or may not ship with. */
public class ResourceUtils {

    /** A resource id is present when aapt gave it a value: 0 is never a valid id. */
    public static boolean exists(int resId) {
        return resId != 0;
    }

    public static boolean isAvailable(int resId) {
        return exists(resId);
    }
}
