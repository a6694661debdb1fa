/*
 * Asks for notification permission, either through a guide dialog or directly when the type extra
 * is "function", and reports one of four outcomes to the caller's callback. startWithExtras stores
 * the callback in a static field and starts this activity for a result with request code 13.
 * onCreate reads the extras and then either requests at once or shows the dialog.
 * requestNotificationPermission stamps requestTime and may settle the outcome itself; otherwise
 * onActivityResult settles it from the elapsed time and a feature flag. finish clears the static
 * callback, so nothing more is reported after that.
 */
package com.briroro.recorder.components.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.Logger;
import com.briroro.recorder.FloatPermissionManager;
import com.briroro.recorder.FloatingWindowLogger;
import com.briroro.recorder.FeatureConfig;
import com.briroro.recorder.AppSettings;

 //通知栏权限request activity
public class RequestNotificationPermissionActivity extends BaseTrackedActivity {
    private static final String TAG = "ReqNonPermonAcity";
    /**
     * Static and shared: a later start replaces it, and finish on any instance sets it to null.
     */
    private static ResultCallback callback;
    private CheckBox checkBox;
    //记录请求时间
    private long requestTime;
    //permission的消息
    private String message;
    private String permissionType;
    private String fromSource;

    public interface ResultCallback {
        void onGranted();

        void onDenied();

        void onSkipped();

        void onNotNeeded();
    }

    public static void start(Activity activity, ResultCallback cb) {
        startWithExtras(activity, null, null, null, cb);
    }

    public static void startWithType(Activity activity, String type, ResultCallback cb) {
        startWithExtras(activity, type, null, null, cb);
    }

    //启动通知栏activity
    public static void startWithExtras(Activity activity, String type, String message, String from, ResultCallback cb) {
        callback = cb;
        Intent intent = new Intent(activity, RequestNotificationPermissionActivity.class);
        if (!TextUtils.isEmpty(type)) {
            intent.putExtra("type", type);
        }
        intent.putExtra("message", message);
        intent.putExtra("from", from);
        // Code 13 is the request code the caller sees in its own onActivityResult.
        activity.startActivityForResult(intent, 13);
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }


    @Override
    public boolean needsSetupCheck() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //读取Intent参数
        onHide();
        if (TextUtils.equals(permissionType, "function")) {
            //直接请求权限，不显示引导对话框
            requestNotificationPermission();
        } else {
            showGuideDialog(this, message);
        }
        FloatingWindowLogger.logNotiDialogShown();
    }

    //读取Intent参数
    private void onHide() {
        // With a null intent none of the defaults below apply, so message and fromSource stay
        // null.
        Intent intent = getIntent();
        if (intent != null) {
            permissionType = intent.getStringExtra("type");
            message = intent.getStringExtra("message");
            // A missing message falls back to a prompt formatted with the app name; a missing from
            // falls back to "noti_permission_dialog" for the click log.
            if (message == null) {
                message = getString(R.string.fenix_allow_notification_permission_prompt
                        , getString(com.tencent.bugly.crashreport.R.string.app_name));
            }
            fromSource = intent.getStringExtra("from");
            if (fromSource == null) {
                fromSource = "noti_permission_dialog";
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(TAG, "onActivityResult");
        if (requestCode == 13) {
            // requestTime is set in requestNotificationPermission. A return within 0 to 300 ms counts as skipped:
            // one 120 ms after the request calls onSkipped. A negative duration falls through to
            // the checks below.
            long duration = System.currentTimeMillis() - requestTime;
            if (duration >= 0 && duration <= 300) {
                //请求后300毫秒内即返回，视为跳过
                if (callback != null) {
                    callback.onSkipped();
                }
                finish();
                return;
            }
            // Outside the skip window, the feature flag decides: off reports denied, on reports
            // granted.
            if (!FeatureConfig.getInstance(this).isEnabled()) {
                if (callback != null) {
                    callback.onDenied();
                }
            } else {
                if (callback != null) {
                    callback.onGranted();
                }
            }
        }
        // Any request code, including codes other than 13, ends the activity here.
        finish();
    }

    //显示通知栏对话框
    private void showGuideDialog(Context context, String message) {
        CustomDialog dlg = new CustomDialog(context);
        dlg.setTitle(null);
        View messageView = LayoutInflater.from(context).inflate(R.layout.fenix_permission_guide_dialog_layout, null);
        ImageView icon = messageView.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.fenix_emoji_smile);
        messageView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView msgTv = messageView.findViewById(R.id.emoji_message);//dialog text description
        msgTv.setText(message);

        //dialog check box;
        final View checkGroup = messageView.findViewById(R.id.fenix_noti_permission_guide_checkbox_group);
        checkBox = messageView.findViewById(R.id.fenix_noti_permission_guide_checkbox);
        // Row taps and box taps both end in toggleCheckBox, because a tap on the box is forwarded
        // to the row's performClick.
        checkGroup.setOnClickListener(this::toggleCheckBox);
        checkBox.setOnClickListener(v -> clickView(checkGroup, v));

        dlg.setCustomView(messageView);
        dlg.setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                requestNotificationPermission();
                // Logged after requestNotificationPermission, which may already have finished the
                // activity and cleared the callback.
                FloatingWindowLogger.logNotiDialogEnableClick(fromSource, checkBox.isChecked());
                dialog.dismiss();
            }
        });
        dlg.setCanceledOnTouchOutside(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel, including an outside touch, logs the box state, reports denied and
                // finishes.
                FloatingWindowLogger.logNotiDialogCloseClick(checkBox.isChecked());
                if (callback != null) {
                    callback.onDenied();
                }
                finish();
            }
        });
        dlg.show();
    }

    //切换复选框状态并保存
    private void toggleCheckBox(View v) {
        // Flips the stored flag, not the box's current state, and shows the result; for example, a
        // stored false checks the box and saves true.
        boolean isChecked = AppSettings.getInstance(this).isNotiAllowed();
        isChecked = !isChecked;
        checkBox.setChecked(isChecked);
        AppSettings.getInstance(this).setNotiAllowed(isChecked);
    }

    private static void clickView(View checkgroupView, View checkboxView) {
        checkgroupView.performClick();
    }

    //请求通知权限，并根据返回的类型处理回调
    private void requestNotificationPermission() {
        // Stamped before the lookup so onActivityResult can measure how soon a result came back.
        requestTime = System.currentTimeMillis();

        int type = FloatPermissionManager.getInstance().getNotificationType(this);
        Logger.info(TAG, "type:" + type);

        // Type 1 reports skipped and finishes. Any other positive type reports nothing and leaves
        // the activity open. Zero or negative reports not needed, clears the pending prompt flag
        // and finishes.
        if (type > 0) {
            if (type == 1) {
                if (callback != null) {
                    callback.onSkipped();
                }
                finish();
            }
        } else {
            if (callback != null) {
                callback.onNotNeeded();
            }
            AppSettings.getInstance(this).setNotiPromptPending(false);
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Cleared after super.finish, so every path that ends the activity drops the reference,
        // and a repeated finish finds null.
        callback = null;
    }

}
