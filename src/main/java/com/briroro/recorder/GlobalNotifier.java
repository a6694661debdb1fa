/*
 * Keeps one app-wide status notification under id 201 and redraws it whenever its content or the
 * user's language changes. The notification comes from a NotificationProvider, which is the
 * recording-style controller when notificationType is 0 and the live-style manager when it is 1.
 * NotificationSwitcher watches the live-stream state and swaps the provider, and every path ends
 * in refreshNotification. That method rebuilds from the current provider, creates the channel on
 * Android O and later, and posts. Providers, the language broadcast and configuration changes all
 * ask for a redraw through the static instance. destroy undoes everything the constructor set up
 * and clears that instance.
 */
package com.briroro.recorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import java.util.Locale;

public class GlobalNotifier {
    private NotificationProvider provider;
    private NotificationSwitcher switcher;

    private Notification notification;
    /**
     * Set only after a successful post, and read by getNotificationPair and isShowing.
     */
    private boolean notificationShown;
    // 0 = recording style, 1 = live style
    private int notificationType = 0;

    private static volatile GlobalNotifier instance;
    /**
     * Static, so the static onConfigurationChanged can compare each new locale with the last one
     * seen.
     */
    private static Locale locale;

    protected Context context;

    private GlobalNotifier(Context context) {
        this.context = context;

        // Field initializers run before this constructor body, so refreshListener and
        // languageReceiver already exist when the provider and the receiver are wired up here.
        initProvider();
        initSwitcher();

        locale = this.context.getResources().getConfiguration().locale;

        registerLanguageReceiver();
    }

    /**
     * Double-checked locking on the volatile field creates one instance. It holds the application
     * context, so it never keeps the caller's own context.
     */
    public static GlobalNotifier getInstance(Context context) {
        if (instance == null) {
            synchronized (GlobalNotifier.class) {
                if (instance == null) {
                    instance = new GlobalNotifier(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    private NotificationProvider.RefreshListener refreshListener = this::refreshNotification;

    private void initSwitcher() {
        switcher = new NotificationSwitcher();
        switcher.setListener(new NotificationSwitcher.SwitchListener() {
            @Override
            public void onRecordMode() {
                // The previous provider is released only when leaving live mode.
                if (provider != null && notificationType == 1)
                    provider.release();

                notificationType = 0;
                initProvider();

                refreshNotification();
            }

            @Override
            public void onLiveMode() {
                notificationType = 1;
                initProvider();

                refreshNotification();
            }
        });
    }

    private void initProvider() {
        // The type must be set before this call, because it decides which provider class is built.
        if (notificationType == 1)
            provider = new LiveNotificationManager(context);
        else
            provider = new RecordNotificationController(context);

        provider.setRefreshListener(refreshListener);
    }

    /**
     * A provider that returns null, or a missing NotificationManager, skips posting and leaves
     * notificationShown unchanged.
     */
    public void refreshNotification() {
        Logger.log("GlobalNotificationManager", "refreshNotification type:" + notificationType);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            notification = provider.buildNotification();

            if (manager != null && notification != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    manager.createNotificationChannel(provider.createChannel());

                // Reusing id 201 replaces the shown notification in place, for example when the
                // style changes from recording to live.
                manager.notify(201, notification);

                notificationShown = true;
            }
        } catch (Exception e) {
            // Build or post failures are reported as crashes instead of being rethrown to the
            // caller.
            AnalyticsReporter.reportCrash(e);
        }
    }

    public void destroy() {
        cancelNotification();
        notificationShown = false;

        unregisterLanguageReceiver();

        provider.release();

        switcher.stop();

        // Clearing the singleton lets a later getInstance build a fresh notifier. It also makes
        // the receiver and onConfigurationChanged ignore events that arrive afterwards.
        instance = null;
    }

    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(201);
    }

    /**
     * The supplied context is passed on to the provider; the stored application context is not
     * used here.
     */
    public void forwardEvent(Context context, String eventName, Bundle bundle) {
        provider.handleEvent(context, eventName, bundle);
    }

    private void registerLanguageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.briroro.recorder.LANGUAGE_CHANGED");
        LocalBroadcaster.getInstance(context).registerReceiver(languageReceiver, intentFilter);
    }

    private void unregisterLanguageReceiver() {
        LocalBroadcaster.getInstance(context).unregisterReceiver(languageReceiver);
    }

    private BroadcastReceiver languageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards against a broadcast that arrives after destroy has cleared the instance.
            if (instance == null)
                return;

            if ("com.briroro.recorder.LANGUAGE_CHANGED".equals(intent.getAction())) {

                instance.refreshNotification();
            }
        }
    };

    /**
     * Returns null until a notification has been posted successfully, so callers get the id and
     * notification together or get nothing.
     */
    public Pair<Integer, Notification> getNotificationPair() {
        if (!notificationShown)
            return null;

        if (notification == null)
            return null;

        return new Pair<>(201, notification);
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        if (instance == null) return;

        Locale userLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  //Android 7.0
            // From Android 7.0 the first entry of the locale list is taken as the user's locale.
            if (newConfig.getLocales().size() > 0)
                userLocale = newConfig.getLocales().get(0);
        } else {
            userLocale = newConfig.locale;
        }

        // Redraws only on a real change: switching from en_US to zh_CN refreshes, while a repeated
        // en_US configuration does nothing.
        if (userLocale != null && !userLocale.equals(locale)) {
            locale = userLocale;

            instance.refreshNotification();
        }
    }

    public static boolean isShowing() {
        return instance != null && instance.notificationShown;
    }
}
