package com.briroro.recorder;

import android.Manifest;

/** The permission groups the app asks for together. */
public class Permissions {
    public static class PermissionGroups {
        public static final String[] storage = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
