/*
 * Keeps a bound service in the foreground using the app's global notification. bindDaemonService
 * binds through the application context; once connected, the service starts itself as a foreground
 * service, and the connection and binder are stored in static lists. stopDaemonService uses the
 * stored binder to take the service out of the foreground and stop it, unbinds each stored
 * connection, and clears both lists, so it only has an effect after a successful connection.
 */
package com.briroro.recorder.components.services;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.AndroidRuntimeException;
import android.util.Pair;

import android.support.v4.content.ContextCompat;
import com.briroro.recorder.ErrorReporter;
import com.briroro.recorder.FeatureConfig;
import com.briroro.recorder.GlobalNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Daemon service used to make recorder foreground service.
 */
public class DaemonService extends Service {

    /**
     * Shared across all calls. It stays null until the first connection and is reset to null by
     * stopDaemonService.
     */
    private static List<ServiceConnection> connections;

    /**
     * saveConnection clears this list before adding, so it holds at most the latest binder.
     */
    private static List<IBinder> binders;

    private DaemonBinder binder = new DaemonBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class DaemonBinder extends Binder {
        public DaemonService getService() {
            return DaemonService.this;
        }
    }

    private void startForegroundNotification() {
        // The service is started as well as bound, so it keeps running after unbinding until
        // stopSelf. On Android O and later, a service started this way must call startForeground
        // soon after, which the code below does only when a notification pair exists.
        ContextCompat.startForegroundService(this, new Intent(this, DaemonService.class));
        Pair<Integer, Notification> pair = GlobalNotifier.getInstance(getApplicationContext()).getNotificationPair();
        if (pair != null) {
            // On N and later, an AndroidRuntimeException from startForeground is caught and
            // reported; below N it propagates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                startForegroundSafely(pair.first, pair.second);
            } else {
                startForeground(pair.first, pair.second);
            }
        }
    }

    private void startForegroundSafely(int notificationId, Notification notification) {
        try {
            startForeground(notificationId, notification);
        } catch (AndroidRuntimeException e) {
            ErrorReporter.reportForegroundError(notificationId, notification, e);
        }
    }

    public static void bindDaemonService(Context context) {
        // On O and later, binding is skipped unless the feature is enabled and the notification is
        // showing; older versions always bind.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (!FeatureConfig.getInstance(context).isEnabled() || !GlobalNotifier
                .isShowing())) {
            return;
        }
        Context appContext = context.getApplicationContext();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The connection is saved only when the binder is this service's own type.
                if (service instanceof DaemonService.DaemonBinder) {
                    ((DaemonService.DaemonBinder) service).getService().startForegroundNotification();
                    saveConnection(this, service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        appContext.bindService(new Intent(appContext, DaemonService.class), connection, Context
                .BIND_AUTO_CREATE);
    }

    public static void stopDaemonService(Context context) {
        Context appContext = context.getApplicationContext();
        if (binders != null && !binders.isEmpty()) {
            // Only the first binder is used, which is the most recent one saveConnection kept.
            IBinder binder = binders.get(0);
            if (binder instanceof DaemonService.DaemonBinder) {
                DaemonService daemonService = ((DaemonService.DaemonBinder) binder).getService();
                daemonService.stopForeground(true);
                daemonService.stopSelf();
            }
        }
        if (connections != null && !connections.isEmpty()) {
            for (ServiceConnection connection : connections) {
                appContext.unbindService(connection);
            }
        }
        clearConnections();
    }

    private static void saveConnection(ServiceConnection connection, IBinder binder) {
        if (connections == null) {
            connections = new ArrayList<>();
        }
        if (binders == null) {
            binders = new ArrayList<>();
        }
        binders.clear();
        binders.add(binder);
        // contains uses equals, which for this anonymous connection class means identity, so each
        // separate bind adds its own entry.
        if (!connections.contains(connection)) {
            connections.add(connection);
        }
    }

    private static void clearConnections() {
        if (connections != null) {
            connections.clear();
            connections = null;
        }
        if (binders != null) {
            binders.clear();
            binders = null;
        }
    }
}
