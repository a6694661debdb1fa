package com.briroro.recorder;

import android.content.Context;

import com.bumptech.glide.Glide;

/** Entry of the app's Glide API: request managers typed as AppRequestManager. */
public final class GlideApp {
    private GlideApp() {
    }

    public static AppRequestManager with(Context context) {
        return (AppRequestManager) Glide.with(context);
    }
}
