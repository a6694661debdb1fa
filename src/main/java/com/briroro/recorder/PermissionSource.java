package com.briroro.recorder;

import android.content.Context;

/** What a permission request asks and prompts through. */
public interface PermissionSource {
    Context getContext();

    boolean isGranted(String permission);
}
