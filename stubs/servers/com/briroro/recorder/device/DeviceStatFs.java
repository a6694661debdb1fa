package com.briroro.recorder.device;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

/**
 * Stand-in for the device's file-system figures (Robolectric shadow of StatFs, set for the start and
 * every test in robolectric.properties): a path that a test registered answers as registered; any other
 * answers the size, free and available bytes of the host's volume that holds it (or would hold it, for a
 * phone's folder that the host lacks, such as /data).
 */
@Implements(StatFs.class)
public class DeviceStatFs extends ShadowStatFs {

    @Implementation
    @Override
    protected void restat(String path) {
        super.restat(path);
        if (getBlockCountLong() == 0) {
            File file = new File(path).getAbsoluteFile();
            while (!file.exists() && file.getParentFile() != null) {
                file = file.getParentFile();
            }
            ReflectionHelpers.setField(ShadowStatFs.class, this, "stat", ReflectionHelpers.callConstructor(
                    ReflectionHelpers.loadClass(getClass().getClassLoader(), ShadowStatFs.class.getName() + "$Stats"),
                    ClassParameter.from(int.class, blocks(file.getTotalSpace())),
                    ClassParameter.from(int.class, blocks(file.getFreeSpace())),
                    ClassParameter.from(int.class, blocks(file.getUsableSpace()))));
        }
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / BLOCK_SIZE);
    }
}
