/*
 * Requests runtime permissions through PermissionEntry and reports one final true or false to a
 * PermissionCallback on the UI thread. The first check runs on a background thread, and if every
 * permission is already held the callback gets true at once. Otherwise the system request is
 * shown. A first denial brings up a rationale dialog whose kind depends on the context, and
 * accepting it either asks again or opens the app settings page. Grants reached through a request,
 * and all denials, are logged with the source and a channel. On Android 6.0 to 7.0 with toast-type
 * floating windows, those windows are hidden while a request is pending and shown again when it
 * ends.
 */
package com.briroro.recorder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.DialogActivity;

import java.util.Arrays;
import java.util.List;

/**
 * 提供快捷、简洁地接口请求权限，并且处理各种情况的权限提示框，并且统计分析
 */
public class PermissionHelper {

    /**
     * Same as requestPermissionsWithRemind with allowRemind true, so permissions that are already
     * held complete immediately without a request.
     */
    public static void requestPermissions(Context context,
                                          final PermissionCallback callback,
                                          String source,
                                          String... permissions){
        requestPermissionsWithRemind(context, callback,
                source, true, permissions);
    }


    /**
     * Throws IllegalArgumentException for a null or empty permission list before doing any work.
     * The rest runs through ThreadHelper.runInBackground, so this method returns before the
     * callback is called.
     */
    public static void requestPermissionsWithRemind(final Context context, final PermissionCallback callback,
                                                    final String source, final boolean allowRemind, final String... permissions) {
        checkPermissionsNotEmpty(permissions);
        Logger.log("dypm", "requestPermission:" + Arrays.toString(permissions));
        ThreadHelper.runInBackground(() -> requestOrGrant(allowRemind, context, permissions, callback, source));
    }

    private static void requestOrGrant(boolean allowRemind, Context context, String[] permissions,
                PermissionCallback callback, String source) {
        // With allowRemind false this check is skipped and the system request is always made, even
        // for permissions that are already held.
        if (allowRemind && PermissionEntry.checkAllGranted(context, permissions)) {
            Logger.log("dypm", "hasPermission:" + Arrays.toString(permissions));
            // This path skips DynamicPermissionLogger and never touches the floating-window flag,
            // so no clearing is needed later.
            ThreadHelper.runOnUiThread(() -> notifyGranted(callback));
            return;
        }
        Logger.log("dypm", "startRequestPermission:" + Arrays.toString(permissions));
        // The first request always passes remind true, so a denial here leads to the rationale
        // dialog rather than straight to failure.
        showPermissionRequest(context, true, callback, source, permissions);
        // The windows are hidden only after the request has been started. The final grant or
        // denial clears this again through onFinalGranted or onFinalDenied.
        enableFlagIfNeeded(context);
    }

    private static void notifyGranted(PermissionCallback callback) {
        if (callback != null) {
            callback.onComplete(true);
        }
    }

    private static void checkPermissionsNotEmpty(String... permissions) {
        if (permissions == null || permissions.length == 0) {
            throw new IllegalArgumentException("Please enter at least one permission.");
        }
    }

    /**
     * remind chooses what a denial leads to: true shows the rationale dialog, false ends in
     * denial. The granted and denied lists from PermissionEntry are ignored, and the full
     * permissions array is passed on.
     */
    private static void showPermissionRequest(Context context, boolean remind, PermissionCallback callback,
                                              String source, String... permissions) {
        PermissionEntry.with(context)
                .request()
                .permissions(permissions)
                .onGranted(granted -> onPermissionGranted(permissions, remind, context, callback, source, granted))
                .onDenied(denied -> onPermissionDenied(permissions, remind, context, callback, source, denied))
                .execute();
    }

    private static void onPermissionGranted(String[] permissions, boolean remind, Context context,
            PermissionCallback callback, String source, List<String> granted) {
        Logger.log("dypm", "The permission:" + Arrays.toString(permissions) + " is granted");
        // The channel records which step produced the grant: the first system request, or the
        // repeat request made after the guide dialog.
        if (remind) {
            grantPermission(context, callback, source, "system_dialog", permissions);
        } else {
            grantPermission(context, callback, source, "guide_dialog", permissions);
        }
    }

    private static void onPermissionDenied(String[] permissions, boolean remind, Context context,
            PermissionCallback callback, String source, List<String> denied) {
        Logger.log("dypm", "The permission:" + Arrays.toString(permissions) + " is denied; shouldRemind" + remind);
        // Only a denial of the first request shows the rationale. A denial of the repeated request
        // ends the flow, so the dialog never appears twice in a row.
        if (remind) {
            showDeniedDialog(context, callback, source, permissions);
        } else {
            denyPermission(context, callback, source, permissions);
        }
    }

    private static void showDeniedDialog(Context context, PermissionCallback callback, String source,
                                         String... permissions) {
        // Moves to the UI thread before any dialog view is inflated or shown.
        ThreadHelper.runOnUiThread(() -> showRationaleByContext(context, callback, source, permissions));
    }

    private static void showRationaleByContext(Context context, PermissionCallback callback, String source,
            String[] permissions) {
        // An Activity can host an ordinary dialog. Any other context needs either a system window,
        // which requires overlay permission, or a DialogActivity to host the dialog.
        if (context instanceof Activity) {
            showSystemDialog(context, callback, source, permissions);
        } else if (FloatPermissionManager.getInstance().hasOverlayPermission(context)) {
            showAlertDialog(context, callback, source, permissions);
        } else {
            showActivityDialog(context, callback, source, permissions);
        }
    }

    /**
     * Builds the shared body of all three rationale dialogs: a warning icon, a hidden title, and a
     * message chosen from the first permission only. A permission with no message mapping gets
     * empty text.
     */
    private static View createPermissionDialogView(Context context, String source, String... permissions) {
        View view = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ImageView icon = view.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.fenix_system_lacked_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView message = view.findViewById(R.id.emoji_message);
        message.setText(getPermissionMessage(context, permissions[0], source));
        return view;
    }

    /**
     * Used when the context is an Activity. Positive re-checks the state and dismisses the dialog,
     * negative cancels it, and the cancel listener reports the denial.
     */
    private static void showSystemDialog(Context context, PermissionCallback callback, String source,
            String... permissions) {
        new CustomDialog.CustomDialogBuilder(context)
                .setView(createPermissionDialogView(context, source, permissions))
                .setTitleVisible(false)
                .setCloseVisible(true)
                .setPositiveButton(R.string.fenix_turn_it_on, (dialog, which) -> onSystemDialogPositive(context, callback, source,
                        permissions, dialog, which))
                .setNegativeButton(R.string.fenix_common_cancel, (dialog, which) -> onSystemDialogNegative(dialog, which))
                .setOnCancelListener(dialog -> onSystemDialogCancel(context, callback, source, permissions, dialog))
                .show();
    }

    private static void onSystemDialogPositive(Context context, PermissionCallback callback, String source,
            String[] permissions, DialogInterface dialog, int which) {
        retryOrOpenSettings(context, callback, source, permissions);
        dialog.dismiss();
    }

    /**
     * The negative button does not report anything itself; the denial reaches denyPermission
     * through the cancel listener set on the dialog.
     */
    private static void onSystemDialogNegative(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void onSystemDialogCancel(Context context, PermissionCallback callback, String source,
            String[] permissions, DialogInterface dialog) {
        denyPermission(context, callback, source, permissions);
    }

    /**
     * Used outside an Activity when overlay permission is held. setSystemWindow lets the dialog
     * show without an Activity, with the same button wiring as showSystemDialog.
     */
    private static void showAlertDialog(Context context, PermissionCallback callback, String source,
            String... permissions) {
        new FenixDialog.Builder(context)
                .setView(createPermissionDialogView(context, source, permissions))
                .setTitleVisible(false)
                .setCloseButtonVisible(true)
                .setSystemWindow(true)
                .setPositiveButton(R.string.fenix_turn_it_on, (dialog, which) -> onAlertPositive(context, callback, source,
                        permissions, dialog, which))
                .setNegativeButton(R.string.fenix_common_cancel, (dialog, which) -> onAlertNegative(dialog, which))
                .setOnCancelListener(dialog -> onAlertCancel(context, callback, source, permissions, dialog))
                .show();
    }

    private static void onAlertPositive(Context context, PermissionCallback callback, String source,
            String[] permissions, FenixDialog dialog, int which) {
        retryOrOpenSettings(context, callback, source, permissions);
        dialog.dismiss();
    }

    private static void onAlertNegative(FenixDialog dialog, int which) {
        dialog.cancel();
    }

    private static void onAlertCancel(Context context, PermissionCallback callback, String source,
            String[] permissions, FenixDialog dialog) {
        denyPermission(context, callback, source, permissions);
    }

    /**
     * Used outside an Activity without overlay permission. The configured builder is handed to
     * DialogActivity.start, which shows it, and the buttons behave as in the other two dialogs.
     */
    private static void showActivityDialog(Context context, PermissionCallback callback, String source,
            String... permissions) {
        DialogActivity.start(context, new CustomDialog.CustomDialogBuilder(context)
                .setView(createPermissionDialogView(context, source, permissions))
                .setTitleVisible(false)
                .setCloseVisible(true)
                .setPositiveButton(R.string.fenix_turn_it_on, (dialog, which) -> onDialogPositive(context, callback, source,
                        permissions, dialog, which))
                .setNegativeButton(R.string.fenix_common_cancel, (dialog, which) -> onDialogNegative(dialog, which))
                .setOnCancelListener(dialog -> onDialogCancel(context, callback, source, permissions, dialog)), true, true, null);
    }

    private static void onDialogPositive(Context context, PermissionCallback callback, String source,
            String[] permissions, DialogInterface dialog, int which) {
        retryOrOpenSettings(context, callback, source, permissions);
        dialog.dismiss();
    }

    private static void onDialogNegative(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void onDialogCancel(Context context, PermissionCallback callback, String source,
            String[] permissions, DialogInterface dialog) {
        denyPermission(context, callback, source, permissions);
    }

    /**
     * Runs the permission state check off the UI thread, like the first check in requestOrGrant.
     */
    private static void retryOrOpenSettings(Context context, PermissionCallback callback, String source,
                                            String... permissions) {
        ThreadHelper.runInBackground(() -> checkSettingsAndRequest(context, permissions, callback, source));
    }

    private static void checkSettingsAndRequest(Context context, String[] permissions,
            PermissionCallback callback, String source) {
        // If PermissionEntry reports a denied permission, the next step is the settings page.
        // Otherwise a second system request is made with remind false, so a further denial ends
        // the flow.
        if (PermissionEntry.hasDeniedPermission(context, permissions)) {
            Logger.log("dypm", "The permission:" + Arrays.toString(permissions) + " goToSettingPage");
            openAppSettings(context, callback, source, permissions);
        } else {
            Logger.log("dypm", "The permission:" + Arrays.toString(permissions) + " request again");
            showPermissionRequest(context, false, callback, source, permissions);
        }
    }

    private static void openAppSettings(Context context, PermissionCallback callback, String source,
            String... permissions) {
        // When the user comes back from settings, the state is checked again, because returning
        // says nothing about whether anything changed.
        PermissionEntry.with(context)
                .request()
                .settings()
                .permissions(permissions)
                .onReturn(() -> onSettingsReturned(context, permissions, callback, source))
                .launch();
    }

    private static void onSettingsReturned(Context context, String[] permissions, PermissionCallback callback,
            String source) {
        boolean granted = PermissionEntry.checkAllGranted(context, permissions);
        Logger.log("dypm", "The permission:" + Arrays.toString(permissions) + " goToSettingPage back:" + granted);
        if (granted) {
            grantPermission(context, callback, source, "system_setting", permissions);
        } else {
            denyPermission(context, callback, source, permissions);
        }
    }

    /**
     * The callback and the flag reset run on the UI thread, while the success log is written from
     * the calling thread, possibly before the callback runs. The log entry is named after the
     * first permission only.
     */
    private static void grantPermission(Context context, PermissionCallback callback, String source,
                                        String channel, String... permissions) {
        ThreadHelper.runOnUiThread(() -> onFinalGranted(context, permissions, callback));
        DynamicPermissionLogger.logSuccess(getPermissionName(permissions[0]), source, channel);
    }

    private static void onFinalGranted(Context context, String[] permissions, PermissionCallback callback) {
        clearFlagIfNeeded(context);
        // Storage grants also refresh StorageStateHelper and send the storage broadcast. This
        // choice is made from the first permission only, so a storage permission listed second
        // does not trigger it.
        if (TextUtils.equals(permissions[0], Manifest.permission.READ_EXTERNAL_STORAGE)
                || TextUtils.equals(permissions[0], Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            notifyStoragePermissionGranted(context);
        }
        Logger.log("dypm", "The permission:" + Arrays.toString(permissions) + " final granted");
        if (callback != null) {
            callback.onComplete(true);
        }
    }

    /**
     * The failure log is keyed by the first permission's name and the source, with no channel.
     */
    private static void denyPermission(Context context, PermissionCallback callback, String source,
                                       String... permissions) {
        ThreadHelper.runOnUiThread(() -> onFinalDenied(permissions, context, callback, source));
        DynamicPermissionLogger.logFailure(getPermissionName(permissions[0]), source);
    }

    private static void onFinalDenied(String[] permissions, Context context, PermissionCallback callback,
            String source) {
        Logger.log("dypm", "The permission:" + Arrays.toString(permissions) + " final denied");
        clearFlagIfNeeded(context);
        if (callback != null) {
            callback.onComplete(false);
        }
        // The toast text depends on the first permission and, for storage, on whether the source
        // is splash.
        ToastUtils.showLongToast(getPermissionFailToastRes(permissions[0], source));
    }

    /**
     * Storage uses a launch variant formatted with the app name when the source is splash, and a
     * general message otherwise. Camera and record audio have their own text, and any other
     * permission yields an empty string.
     */
    private static String getPermissionMessage(Context context, String permission, String source) {
        if (TextUtils.equals(permission, Manifest.permission.READ_EXTERNAL_STORAGE)
                || TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            boolean launch = TextUtils.equals(source, "splash");
            return launch ? context.getString(R.string.fenix_launch_access_storage_permission_message,
                    context.getString(com.tencent.bugly.crashreport.R.string.app_name))
                    : context.getString(R.string.fenix_access_storage_permission_message);
        }
        // Prefixing the empty string turns a null permission into the text null, which matches
        // none of the constants.
        if (TextUtils.equals("" + permission, Manifest.permission.CAMERA)) {
            return context.getString(R.string.fenix_access_camera_permission_message);
        }
        if (TextUtils.equals("" + permission, Manifest.permission.RECORD_AUDIO)) {
            return context.getString(R.string.fenix_no_microphone_permission_prompt);
        }
        return "";
    }

    /**
     * Same mapping as getPermissionMessage, but to toast string resources, and 0 for any other
     * permission.
     */
    private static int getPermissionFailToastRes(String permission, String source) {
        if (TextUtils.equals(permission, Manifest.permission.READ_EXTERNAL_STORAGE)
                || TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            boolean launch = TextUtils.equals(source, "splash");
            return launch ? R.string.fenix_launch_access_storage_permission_fail_toast
                    : R.string.fenix_access_storage_permission_fail_toast;
        }
        if (TextUtils.equals(permission, Manifest.permission.CAMERA)) {
            return R.string.fenix_access_camera_permission_fail_toast;
        }
        if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO)) {
            return R.string.fenix_access_record_audio_permission_fail_toast;
        }
        return 0;
    }

    /**
     * Name used in the DynamicPermissionLogger entries. READ and WRITE storage both map to
     * storage, and any unlisted permission is also reported as storage.
     */
    private static String getPermissionName(String permission) {
        if (TextUtils.equals(permission, Manifest.permission.READ_EXTERNAL_STORAGE)
                || TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return "storage";
        }
        if (TextUtils.equals(permission, Manifest.permission.CAMERA)) {
            return "camera";
        }
        if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO)) {
            return "record_audio";
        }
        return "storage";
    }

    /**
     * Public so other callers can announce a storage grant. The state is refreshed before the
     * local broadcast is sent.
     */
    public static void notifyStoragePermissionGranted(Context context) {
        StorageStateHelper.refresh();
        Intent intent = new Intent("action_storage_permission_granted");
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The check can run on the background thread, but the window change is posted to the UI
     * thread.
     */
    private static void enableFlagIfNeeded(final Context context) {
        if (needsSpecialHandling(context)) {
            ThreadHelper.runOnUiThread(() -> setStorageFlag());
        }
    }

    private static void clearFlagIfNeeded(final Context context) {
        if (needsSpecialHandling(context)) {
            ThreadHelper.runOnUiThread(() -> clearFlag(context));
        }
    }

    /**
     * Marks a request as pending in RecordingState2 and hides the floating windows. The same value
     * 110 is passed to showWindows in clearFlag, so the two calls pair up.
     */
    private static void setStorageFlag() {
        RecordingState2.permissionRequesting = true;
        FloatWindowController.hideWindows(110);
    }

    private static void clearFlag(Context context) {
        RecordingState2.permissionRequesting = false;
        FloatWindowController.showWindows(context, 110, null);
    }

    // Only Android 6.0 - 7.0 with toast-type floating windows need the windows handled during requests
    private static boolean needsSpecialHandling(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1
                && FloatPermissionManager.getInstance().getWindowType(context) == WindowManager.LayoutParams.TYPE_TOAST;
    }

    /**
     * Results are delivered through ThreadHelper.runOnUiThread, and passing null as the callback
     * is allowed: every call site checks for it.
     */
    public interface PermissionCallback {
        /**
         * @param isPass 权限申请完成，是否已经获取所有权限， true-全部都已获取-false-某些权限没有获取
         */
        void onComplete(boolean isPass);
    }

}
