package com.briroro.recorder;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Usage access: whether the device offers it and the user granted it, asking for it, and the
 * apps used most recently according to the usage stats.
 */
public class RecentShareStore {
    private static final long RECENT_WINDOW_MS = 60 * 60 * 1000L;
    private static final long LAST_WINDOW_MS = 60 * 1000L;

    public static class UsageAccessException extends Exception {
        public UsageAccessException(Throwable cause) {
            super(cause);
        }
    }

    private static Intent usageSettingsIntent() {
        return new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
    }

    /** The system has a screen where usage access can be granted. */
    public static boolean hasUsageAccessComponent(Context context) {
        return usageSettingsIntent().resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasUsageAccessComponent(context);
    }

    public static boolean isUsageSupported(Context context) {
        return isSupported(context);
    }

    @SuppressWarnings("deprecation")
    public static boolean isUsageAccessEnabled(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean hasUsageAccess(Context context) {
        return isSupported(context) && isUsageAccessEnabled(context);
    }

    public static void requestUsageAccess(Fragment fragment, int requestCode) throws UsageAccessException {
        try {
            fragment.startActivityForResult(usageSettingsIntent(), requestCode);
        } catch (ActivityNotFoundException e) {
            throw new UsageAccessException(e);
        }
    }

    /** Packages used in the last hour, the most recently used first. */
    public static List<String> getRecentPackages(Context context, int userId) {
        List<String> packages = new ArrayList<>();
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (manager == null) {
            return packages;
        }
        long now = System.currentTimeMillis();
        List<UsageStats> stats = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - RECENT_WINDOW_MS, now);
        if (stats == null) {
            return packages;
        }
        List<UsageStats> sorted = new ArrayList<>(stats);
        Collections.sort(sorted, (a, b) -> Long.compare(b.getLastTimeUsed(), a.getLastTimeUsed()));
        for (UsageStats stat : sorted) {
            if (!packages.contains(stat.getPackageName())) {
                packages.add(stat.getPackageName());
            }
        }
        return packages;
    }

    /** Packages brought to the foreground in the last minute, the latest first. */
    public static List<String> getLastPackages(Context context, int userId) {
        List<String> packages = new ArrayList<>();
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (manager == null) {
            return packages;
        }
        long now = System.currentTimeMillis();
        UsageEvents events = manager.queryEvents(now - LAST_WINDOW_MS, now);
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                packages.remove(event.getPackageName());
                packages.add(0, event.getPackageName());
            }
        }
        return packages;
    }
}
