/*
 * Starts the live-streaming entry flow. It first requests storage permission, and only if that is
 * granted does it check the floating-window permission. After that it shows a toast, the live
 * guide or the platform chooser, depending on app state. One static reference keeps a single
 * chooser open at a time, and the chooser's dismiss listener clears that reference. The caller's
 * source string is mapped to a live-specific tag that goes along with the permission request.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.PlatformManager.PlatformType;
import com.briroro.recorder.components.activities.LiveGuideActivity;
import com.briroro.recorder.components.activities.WindowPermissionFunctionGuideActivity;

public class LiveLauncher {

    /**
     * Non-null only while a chooser is open: showPanel builds a dialog only when this is null, and
     * onPanelDismissed resets it.
     */
    private static LivePlatformDialog livePanel;

    public static void launch(final Context context, final String source) {
        // A null platform opens the chooser with nothing preselected.
        launchForPlatform(context, source, null);
    }

    public static void launchForPlatform(final Context context, final String source, final PlatformType platformType) {
        PermissionHelper.requestPermissions(context,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onComplete(boolean hasPermission) {
                        // The result comes back through this callback, so the rest of the flow
                        // runs only after the permission request completes.
                        onPermissionResult(context, source, platformType, hasPermission);

                    }
                }, LiveLauncher.toLiveSource(source),
                Permissions.PermissionGroups.storage);

    }

    private static void onPermissionResult(Context context, String source, PlatformType platformType, boolean hasPermission) {
        // A denied permission ends the flow with no feedback.
        if (hasPermission) {
            checkAndStart(context, source, platformType);
        }

    }


    private static void checkAndStart(Context context, String source, PlatformType platformType) {
        if (!FloatPermissionManager.getInstance().hasFloatPermission(context)) {
            // Without floating-window permission the user goes to a guide, and the live entrance
            // is not marked as used.
            WindowPermissionFunctionGuideActivity.launch(context);
        } else {
            // This is recorded before the checks below, so it counts even when the flow ends in a
            // toast or the guide.
            AppSettings.getInstance(context).markLiveEntranceUsed();
            if (LiveState.active) {
                ToastUtils.showLongToast(R.string.fenix_can_not_start_live_while_record);
            } else if (AppSettings.getInstance(context).shouldShowLiveGuide()) {
                LiveGuideActivity.start(context);
            } else {
                // If a stream is already active, nothing is shown.
                if (!PlatformManager.isStreamActive()) {
                    showPanel(context, source, platformType);
                }
            }
        }

    }

    private static void showPanel(Context context, String source, PlatformType platformType) {
        if (livePanel == null) {
            livePanel = new LivePlatformDialog(context);
            livePanel.setOnDismissListener(new FenixDialog.OnDismissListener() {
                @Override
                public void onDismiss(FenixDialog dialog) {
                    onPanelDismissed(dialog);
                }
            });
            livePanel.show();
            // The preselection runs right after show(), and onPlatformSelected ends with
            // dismiss(). Passing a platform therefore starts that platform's flow and closes the
            // chooser at once.
            if (platformType != null) {
                livePanel.onPlatformSelected(platformType);
            }
        }
    }


    private static void onPanelDismissed(FenixDialog dialog) {
        livePanel = null;
    }

    /**
     * Unknown and null sources, and "rtmp", all map to "window_live"; for example, "feed" becomes
     * "feed_live".
     */
    private static String toLiveSource(String source) {
        if (TextUtils.equals(source, "head_up")) {
            return "head_up_live";
        } else if (TextUtils.equals(source, "window")) {
            return "window_live";
        } else if (TextUtils.equals(source, "feed")) {
            return "feed_live";
        } else if (TextUtils.equals(source, "live_guide")) {
            return "live_guide_live";
        } else if (TextUtils.equals(source, "rtmp")) {
            return "window_live";
        } else if (TextUtils.equals(source, "noti")) {
            return "noti_live";
        }
        return "window_live";
    }
}
