/*
 * Asks the user to turn on notification access. It shows an explanation dialog; on confirm it
 * opens the system access request, schedules a bottom guide overlay, and watches for the home key
 * and for the listener service to become ready. Callers pass the message text and a callback
 * through start; the callback is kept in a static field, told granted on confirm or denied on
 * cancel, and cleared in onDestroy. When the service reports ready, the home screen opens on local
 * videos and the overlay is hidden.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.HomeKeyMonitor;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.PermissionGuidanceView;
import com.briroro.recorder.components.services.FenixNotificationListenerService;

// 当用户没有开启通知栏权限时提示开启的dialog页面
public class RequestNotiAccessPermissionActivity extends BaseTrackedActivity {
    /**
     * Static, so a second start call replaces the first caller's callback, and onDestroy of any
     * instance clears it.
     */
    private static PermissionCallback callback;

    private PermissionGuidanceView guideDialog;

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    //开启提示
    public static void start(Context context, String text, boolean lowMemory, PermissionCallback cb) {
        callback = cb;
        Intent intent = new Intent(context, RequestNotiAccessPermissionActivity.class);
        // A non-activity context needs NEW_TASK; when started from an activity, the screen joins
        // the caller's task.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("text", text);
        intent.putExtra("lowmem", lowMemory);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String message = null;
        boolean lowMem = false;
        if (intent != null) {
            message = intent.getStringExtra("text");
            lowMem = intent.getBooleanExtra("lowmem", false);
        }
        // A null, empty or whitespace-only message ends the activity before any dialog appears,
        // and the callback gets neither outcome.
        if (message == null || message.trim().length() <= 0) {
            finish();
            return;
        }
        showPermissionDialog(message, lowMem);
    }

    @Override
    public void onDestroy() {
        // Uses the same "rnapa" tag as registerHomeKeyMonitor and runs on every destroy, including
        // when registration never happened.
        HomeKeyMonitor.unregister(this, "rnapa");
        super.onDestroy();
        callback = null;
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    private void onHide() {
        // Builds the guide 200 ms later; the OK handler calls finish right after scheduling it.
        // The overlay gets the application context, while its content is inflated with this
        // activity.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                guideDialog = new PermissionGuidanceView(getApplicationContext());
                guideDialog.setContentGravity(Gravity.BOTTOM);
                guideDialog.setContent(buildGuideView(RequestNotiAccessPermissionActivity.this));
                String hintFormat = getString(R.string.fenix_usage_permission_guide_hint,
                        getString(com.tencent.bugly.crashreport.R.string.app_name));
                guideDialog.setHint(hintFormat);
                guideDialog.show();
            }
        }, 200);
    }

    /**
     * Makes the switch icon visible and hides the state text in the inflated guide layout.
     */
    private View buildGuideView(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.fenix_noti_access_guidance, null);
        View icon = view.findViewById(R.id.icon_state_switch);
        icon.setVisibility(View.VISIBLE);
        View textState = view.findViewById(R.id.text_state);
        textState.setVisibility(View.GONE);
        return view;
    }

    private void registerHomeKeyMonitor() {
        HomeKeyMonitor.register(this, "rnapa", new HomeKeyMonitor.HomeKeyListener() {
            @Override
            public boolean onHomePressed() {
                // On a home press, a toast warns if access is still off; the overlay is hidden
                // either way and true goes back to the monitor.
                boolean enabled = FenixNotificationListenerService.ListenerUtils.isListenerEnabled(RequestNotiAccessPermissionActivity.this);
                if (!enabled) {
                    ToastUtils.showLongToast(RequestNotiAccessPermissionActivity.this,
                            getString(R.string.fenix_open_notification_access_fail,
                                    getString(com.tencent.bugly.crashreport.R.string.app_name)));
                }
                if (guideDialog != null) {
                    guideDialog.hide();
                }
                return true;
            }
        });
    }

    //请求通知使用权并显示引导
    private void requestNotificationAccess() {
        // The ready callback clears itself first, so a later ready event from the service finds no
        // listener set from here.
        FenixNotificationListenerService.setListener(new FenixNotificationListenerService.ReadyCallback() {
            @Override
            public void onReady() {
                FenixNotificationListenerService.setListener(null);
                HomeActivity.start(getApplicationContext(), "localVideos");
                if (guideDialog != null) {
                    guideDialog.hide();
                }
            }
        });

        // Order: the system request opens first, then the home monitor is registered, then the
        // overlay is scheduled.
        FenixNotificationListenerService.ListenerUtils.requestListenerAccess(this);
        registerHomeKeyMonitor();
        onHide();
    }

    //显示通知栏权限对话框
    private void showPermissionDialog(String text, boolean lowMemory) {
        Context context = this;
        View messageView = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ImageView icon = messageView.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.fenix_notification_perm_guidance_icon);
        messageView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView message = messageView.findViewById(R.id.emoji_message);
        message.setText(text);
        CustomDialog dlg = new CustomDialog.CustomDialogBuilder(context)
                .setTitle(null)
                .setCancelable(true)
                .setCustomView(messageView)
                .setPositiveButton(R.string.fenix_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // onGranted is called as soon as OK is tapped and the request is opened,
                        // without checking that access is now on.
                        dialog.dismiss();
                        requestNotificationAccess();
                        finish();
                        if (callback != null) {
                            callback.onGranted();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling shows the failure toast, reports denied, then finishes.
                        ToastUtils.showLongToast(getString(R.string.fenix_open_notification_access_fail,
                                getString(com.tencent.bugly.crashreport.R.string.app_name)));
                        if (callback != null) {
                            callback.onDenied();
                        }
                        finish();
                    }
                })
                .build();
        dlg.show();
    }
}
