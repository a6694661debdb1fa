/*
 * A notification listener service whose posted and removed callbacks do nothing; it is used to
 * signal readiness and to check or request listener access. When the system creates the service, a
 * statically registered ReadyCallback, if set, is told it is ready. ListenerUtils reads the secure
 * setting of enabled listeners to see whether this package appears there and, if the settings
 * screen exists and access is missing, opens it.
 */
package com.briroro.recorder.components.services;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.briroro.recorder.AnalyticsReporter;
import com.briroro.recorder.DeviceInfo;

public class FenixNotificationListenerService extends NotificationListenerService {

    /**
     * Only one callback is held at a time: setListener replaces it, and it stays set after the
     * service is destroyed.
     */
    private static ReadyCallback listener;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (listener != null) {
            listener.onReady();
        }
    }

    public static void setListener(ReadyCallback listener) {
        FenixNotificationListenerService.listener = listener;
    }

    public interface ReadyCallback {
        void onReady();
    }

    public static class ListenerUtils {

        public static boolean isListenerEnabled(Context context) {
            String pkgName = context.getPackageName();
            final String flat = Settings.Secure.getString(context.getContentResolver(),
                    "enabled_notification_listeners");
            if (!TextUtils.isEmpty(flat)) {
                // The setting is a colon-separated list of flattened component names, such as
                // "com.example/.Listener:other.pkg/.Svc". Any component from this package counts
                // as enabled, not only this class.
                final String[] names = flat.split(":");
                for (int i = 0; i < names.length; i++) {
                    final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                    if (cn != null) {
                        if (TextUtils.equals(pkgName, cn.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        public static void requestListenerAccess(Context context) {
            // If no activity handles the settings action, an IllegalStateException is reported
            // instead of launching anything.
            if (isListenerSettingsAvailable(context)) {
                if (!isListenerEnabled(context)) {
                    try {
                        DeviceInfo.openNotificationListenerSettings(context);
                    } catch (ActivityNotFoundException | SecurityException e) {
                        AnalyticsReporter.reportCrash(e);
                    } catch (Exception e) {
                        AnalyticsReporter.reportCrash(e);
                    }
                }
            } else {
                AnalyticsReporter.reportCrash(new IllegalStateException("No Component"));
            }
        }

        public static boolean isListenerSettingsAvailable(Context context) {
            // MATCH_DEFAULT_ONLY limits the query to activities that accept this implicit intent
            // through the default category.
            return context.getApplicationContext().getPackageManager().
                    queryIntentActivities(
                            new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                            PackageManager.MATCH_DEFAULT_ONLY
                    ).size() > 0;
        }
    }
}
