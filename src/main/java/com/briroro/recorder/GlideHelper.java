package com.briroro.recorder;

import android.content.Context;

/** Glide requests for the app's screens. */
public final class GlideHelper {
    private GlideHelper() {
    }

    public static AppRequestManager requestManager(Context context) {
        return GlideApp.with(context);
    }
}
