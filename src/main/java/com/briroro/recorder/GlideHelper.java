package com.briroro.recorder;

import android.content.Context;

/** Glide requests for the app's screens: the same request managers as ImageLoader's. */
public final class GlideHelper {
    private GlideHelper() {
    }

    public static AppRequestManager requestManager(Context context) {
        return ImageLoader.requestManager(context);
    }
}
