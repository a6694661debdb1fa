package com.briroro.recorder;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/** Values in Settings.System: the touch display switch and the install marks kept there. */
public class SettingsStore {

    public static boolean canWriteSettings(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    public static int getInt(Context context, String name, int defValue) {
        return Settings.System.getInt(context.getContentResolver(), name, defValue);
    }

    public static long getLong(Context context, String name, long defValue) {
        return Settings.System.getLong(context.getContentResolver(), name, defValue);
    }

    public static boolean putInt(Context context, String name, int value) {
        return Settings.System.putInt(context.getContentResolver(), name, value);
    }

    public static boolean setInt(Context context, String name, int value) {
        return putInt(context, name, value);
    }

    public static boolean putLong(Context context, String name, long value) {
        return Settings.System.putLong(context.getContentResolver(), name, value);
    }
}
