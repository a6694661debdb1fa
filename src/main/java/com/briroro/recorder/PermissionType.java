/*
 * Constant permission arrays grouped by feature, for passing as the varargs of the permission
 * APIs. The storage group asks for both read and write.
 */
package com.briroro.recorder;

import android.Manifest;

public final class PermissionType {
    public static final class PermissionGroups {
        //应用使用摄像头权限申请的权限组
        public static final String[] camera = new String[] {
                Manifest.permission.CAMERA
        };

        //应用使用录音权限申请的权限组
        public static final String[] microphone = new String[] {
                Manifest.permission.RECORD_AUDIO
        };

        //应用使用存储权限申请的权限组
        public static final String[] storage = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }
}
