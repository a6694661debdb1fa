package com.briroro.recorder;

import android.os.Build;
import android.os.StatFs;

/**
 * Build facts and free space, as the media code reports and checks them.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * True when the volume holding dir has at least the given bytes free; false if it can't be read.
     */
    public static boolean hasEnoughSpace(String dir, long requiredBytes) {
        try {
            return new StatFs(dir).getAvailableBytes() >= requiredBytes;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
