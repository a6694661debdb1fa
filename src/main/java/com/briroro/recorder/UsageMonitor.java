package com.briroro.recorder;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Polls the usage events once a second while it has listeners, and tells them when another app
 * (or, at check level 2, another activity) comes to the foreground. Needs usage access.
 */
public class UsageMonitor {
    private static final long POLL_MS = 1000;
    private static UsageMonitor instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<UsageWatcher.UsageListener> listeners = new ArrayList<>();
    private int checkLevel = 1;
    private String lastForeground;
    private long lastCheck;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            check();
            if (!listeners.isEmpty()) {
                handler.postDelayed(this, POLL_MS);
            }
        }
    };

    private UsageMonitor(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized UsageMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new UsageMonitor(context);
        }
        return instance;
    }

    public void setCheckLevel(int checkLevel) {
        this.checkLevel = checkLevel;
    }

    public void addListener(UsageWatcher.UsageListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (listeners.size() == 1) {
            lastCheck = System.currentTimeMillis();
            handler.postDelayed(poll, POLL_MS);
        }
    }

    public void removeListener(UsageWatcher.UsageListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            handler.removeCallbacks(poll);
        }
    }

    private void check() {
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (manager == null) {
            return;
        }
        long now = System.currentTimeMillis();
        UsageEvents events = manager.queryEvents(lastCheck, now);
        lastCheck = now;
        String foreground = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foreground = checkLevel == 2 ? event.getClassName() : event.getPackageName();
            }
        }
        if (foreground != null && !foreground.equals(lastForeground)) {
            lastForeground = foreground;
            for (UsageWatcher.UsageListener listener : new ArrayList<>(listeners)) {
                listener.onAppOpened(foreground);
            }
        }
    }
}
