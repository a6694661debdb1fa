package com.briroro.recorder;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * A toast that shows the given view instead of the system's text bubble. Callers toast from any
 * thread: the android Toast is built and shown on the main thread.
 */
public class CustomToast {

    private final Context context;
    private final View view;
    private final int duration;

    private CustomToast(Context context, View view, int duration) {
        this.context = context.getApplicationContext();
        this.view = view;
        this.duration = duration;
    }

    public static CustomToast make(Context context, View view, int duration) {
        return new CustomToast(context, view, duration);
    }

    public void show() {
        ThreadUtils.runOnUiThread(() -> {
            Toast toast = new Toast(context);
            toast.setView(view);
            toast.setDuration(duration);
            toast.show();
        });
    }
}
