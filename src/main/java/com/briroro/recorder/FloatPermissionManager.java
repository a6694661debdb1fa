package com.briroro.recorder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.Locale;

/**
 * The overlay (floating window) and notification permissions: whether they are granted, the window
 * type overlays use, and the settings pages that grant them.
 */
public final class FloatPermissionManager {
    /** Request code of the settings page opened by getPermissionType. */
    public static final int REQUEST_CODE = 1001;

    private static final FloatPermissionManager INSTANCE = new FloatPermissionManager();

    private FloatPermissionManager() {
    }

    public static FloatPermissionManager getInstance() {
        return INSTANCE;
    }

    public boolean hasPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public boolean hasPermission(Activity activity) {
        return hasPermission((Context) activity);
    }

    public boolean isPermissionGranted(Context context) {
        return hasPermission(context);
    }

    public boolean hasOverlayPermission(Context context) {
        return hasPermission(context);
    }

    public boolean hasFloatPermission(Context context) {
        return hasPermission(context);
    }

    /** No device model here grants or denies a runtime permission on its own. */
    public boolean checkPermission(Context context, String permission) {
        return true;
    }

    /** 2038 (application overlay) from Android O, 2003 (system alert) before. */
    public int getWindowType(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    public int getOverlayType(Context context) {
        return getWindowType(context);
    }

    public int getOverlayWindowType(Context context) {
        return getWindowType(context);
    }

    public int getPermissionCode(Context context) {
        return getWindowType(context);
    }

    /**
     * 1 when the overlay permission is already granted; 2 after opening the system page that
     * grants it (the result comes to the activity's onActivityResult); 0 when no page opens.
     */
    public int getPermissionType(Activity activity) {
        if (hasPermission(activity)) {
            return 1;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
            return 2;
        } catch (ActivityNotFoundException e) {
            Logger.warn("FloatPermissionManager", "no overlay settings page: " + e);
            return 0;
        }
    }

    /**
     * 0 when notifications are already allowed; 2 after opening the app's notification settings
     * (the result comes to onActivityResult); 1 when no page opens.
     */
    public int getNotificationType(Activity activity) {
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            return 0;
        }
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        try {
            activity.startActivityForResult(intent, 13); // the code RequestNotificationPermissionActivity waits for
            return 2;
        } catch (ActivityNotFoundException e) {
            Logger.warn("FloatPermissionManager", "no notification settings page: " + e);
            return 1;
        }
    }

    /** The maker of the device, lower case ("xiaomi", "oppo", ...). */
    public String getRomType() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
    }

    public boolean shouldShowMiuiGuide() {
        return "xiaomi".equals(getRomType());
    }

    public void showGuideImage(Activity activity, ImageView imageView) {
        imageView.setImageResource(R.drawable.fenix_miui_guide);
    }

    /** Stock Android keeps no system-UI alert list for the app, so there are none to show. */
    public int getAlertCount(Activity activity) {
        return 0;
    }

    /** Stock Android needs no pause before the recorder reopens the microphone. */
    public long getDelayMillis() {
        return 0;
    }

    public String getPermissionGuideMessage(Context context) {
        return getPermissionMessage(context);
    }

    public String getPermissionMessage(Context context) {
        String appName = context.getString(R.string.app_name);
        return shouldShowMiuiGuide()
                ? context.getString(R.string.fenix_miui_alert_perm_msg, appName)
                : context.getString(R.string.fenix_request_draw_overlay_permission_new_tip, appName);
    }
}
