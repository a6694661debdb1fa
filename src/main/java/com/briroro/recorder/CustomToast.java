package com.briroro.recorder;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * A toast that shows the given view instead of the system's text bubble.
 */
public class CustomToast {

    public static Toast make(Context context, View view, int duration) {
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
