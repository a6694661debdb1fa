package com.briroro.recorder;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches which app is in the foreground (from the usage-access events) while it has listeners,
 * polling every POLL_MS, and tells them each time another app comes up.
 */
public class UsageMonitor {
    static final long POLL_MS = 2000;

    private static UsageMonitor instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<UsageWatcher.UsageListener> listeners = new CopyOnWriteArrayList<>();
    private int checkLevel = 1;
    private long lastQueryTime;
    private String foreground;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            check();
            if (!listeners.isEmpty()) {
                handler.postDelayed(this, POLL_MS);
            }
        }
    };

    public static synchronized UsageMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new UsageMonitor(context.getApplicationContext());
        }
        return instance;
    }

    private UsageMonitor(Context context) {
        this.context = context;
    }

    /** 1 reports package names, 2 activity class names. */
    public void setCheckLevel(int level) {
        checkLevel = level;
    }

    public void addListener(UsageWatcher.UsageListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (listeners.size() == 1) {
            lastQueryTime = System.currentTimeMillis() - POLL_MS;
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
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) {
            return;
        }
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(lastQueryTime, now);
        lastQueryTime = now;
        String latest = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                latest = checkLevel == 2 ? event.getClassName() : event.getPackageName();
            }
        }
        if (latest != null && !latest.equals(foreground)) {
            foreground = latest;
            for (UsageWatcher.UsageListener listener : listeners) {
                listener.onAppOpened(latest);
            }
        }
    }
}
