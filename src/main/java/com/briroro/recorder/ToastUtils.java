/*
 * Shows short or long toasts built from a custom layout, taking either text or a string resource
 * and optionally a context. Every overload funnels into the three-argument showToast; those
 * without a context use FenixRecorderApplication.getAppContext().
 */
package com.briroro.recorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenix.videoeditor.screenrecorder.R;

public class ToastUtils {

    public static void showToast(int msgStringId) {
        showToast(FenixRecorderApplication.getAppContext(), msgStringId);
    }

    public static void showToast(String msg) {
        showToast(FenixRecorderApplication.getAppContext(), msg);
    }

    public static void showLongToast(int msgStringId) {
        showLongToast(FenixRecorderApplication.getAppContext(), msgStringId);
    }

    public static void showLongToast(String msg) {
        showLongToast(FenixRecorderApplication.getAppContext(), msg);
    }

    public static void showToast(Context context, int msgStringId) {
        showToast(context, context.getString(msgStringId));
    }

    public static void showToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, int msgStringId) {
        showLongToast(context, context.getString(msgStringId));
    }

    public static void showLongToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, String msg, int duration) {
        // Inflating with a null parent drops the layout root's layout_ attributes. The text goes
        // into fenix_toast_msg, and the view is handed with the duration to CustomToast.make.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.fenix_toast_layout, null);
        TextView tv = view.findViewById(R.id.fenix_toast_msg);
        tv.setText(msg);
        CustomToast.make(context, view, duration).show();
    }
}
