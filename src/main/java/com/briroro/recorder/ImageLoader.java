/*
 * Static wrappers over Glide.with for a context, activity, fragment activity or view, each casting
 * the result to AppRequestManager; the cast throws ClassCastException if Glide returns any other
 * type.
 */
package com.briroro.recorder;

import android.support.v4.app.FragmentActivity;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bumptech.glide.Glide;

public final class ImageLoader {
    public static AppRequestManager requestManager(Context context) {
        return (AppRequestManager) Glide.with(context);
    }

    public static AppRequestManager requestManager(Activity activity) {
        return (AppRequestManager) Glide.with(activity);
    }

    public static AppRequestManager requestManager(FragmentActivity host) {
        return (AppRequestManager) Glide.with(host);
    }

    public static AppRequestManager requestManager(View view) {
        return (AppRequestManager) Glide.with(view);
    }
}
