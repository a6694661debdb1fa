/*
 * Shows a one-button dialog saying a permission was not granted, with the text chosen by a type
 * code in the intent. start stores an optional Runnable in a static field. The overridden finish
 * runs it each time the activity finishes, whether because of an invalid type in onCreate or
 * because the dialog was dismissed.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.FloatPermissionManager;

public class RequestPermissionFailureActivity extends BaseTrackedActivity {

    /**
     * Not cleared after it runs, so it stays set until the next start or startFailure call
     * replaces it; startFailure replaces it with null.
     */
    private static Runnable onFinishCallback;

    private String message = "";

    public static void startFailure(Context context, int type){
        start(context, type, null);
    }

    public static void start(Context context, int type, Runnable runOnFinish){
        onFinishCallback = runOnFinish;
        Intent intent = new Intent(context, RequestPermissionFailureActivity.class);
        intent.putExtra("type", type);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!onShow()) {
            finish();
            return;
        }

        showFailureDialog(this);
    }


    private boolean onShow() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra reads as -1 and lands in the else branch, so only types 1 and 2 show
            // a dialog.
            int type = intent.getIntExtra("type", -1);
            if (type == 2) {
                // Type 2 takes its text from FloatPermissionManager; type 1 uses the notification
                // guide string with the app name.
                this.message = FloatPermissionManager.getInstance().getPermissionMessage(this);
            } else if (type == 1) {
                this.message = getString(R.string.fenix_allow_notification_permission_guide,
                        getString(com.tencent.bugly.crashreport.R.string.app_name));
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    private void showFailureDialog(Context context) {

        CustomDialog dlg = new CustomDialog(context);
        dlg.setTitle(null);

        View messageView = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ImageView icon = messageView.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.fenix_emoji_smile);
        messageView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView msgTv = messageView.findViewById(R.id.emoji_message);
        msgTv.setText(message);

        dlg.setCustomView(messageView);
        dlg.setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dlg.setCanceledOnTouchOutside(true);
        // The confirm button and an outside touch both dismiss the dialog, and every dismissal
        // finishes the activity.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dlg.show();
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish on each call, including the early finish in onCreate when no
        // dialog was shown.
        Runnable cb = onFinishCallback;
        if (cb != null) {
            cb.run();
        }
    }
}
