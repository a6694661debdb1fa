/*
 * Static helpers around PackageManager for checking, launching and describing installed apps and
 * for opening URIs. Several methods resolve an Intent with queryIntentActivities and judge the
 * returned ResolveInfo list. The app's own version code and channel are read once and kept in
 * static fields for the rest of the process, while other calls query the PackageManager afresh.
 */
package com.briroro.recorder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class PackageUtils {
    /**
     * -1 means not yet read. A lookup failure returns 0 without caching, so a later call tries
     * again.
     */
    private static int cachedVersionCode = -1;
    private static String lastChannel = null;

    public static class ActivityLaunchException extends Exception{
        public ActivityLaunchException(String message) {
            super(message);
        }
    }

    /**
     * Returns false when the package has no launch intent and when starting it throws. NEW_TASK
     * lets a non-Activity context start it.
     */
    public static boolean launchPackage(final Context context, final String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return false;
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * True as soon as any activity resolved for the intent is exported.
     */
    public static boolean hasExportedActivity(Context context, Intent launchIntent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> infoList = packageManager.queryIntentActivities(launchIntent, 0);
        if (infoList != null) {
            for (ResolveInfo info : infoList) {
                if (info != null && info.activityInfo != null) {
                    if (info.activityInfo.exported) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The answer comes from the first non-null, exported match only. A singleTop, singleTask or
     * singleInstance launch mode gives false, as does a filter listing the MAIN or VIEW action.
     * Anything else gives true, and no exported match gives false.
     */
    public static boolean canLaunchStandalone(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, 0);
        if (infoList == null) {
            return false;
        }

        for (ResolveInfo info : infoList) {
            if (info == null) {
                continue;
            }

            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo == null || !activityInfo.exported) {
                continue;
            }

            switch (activityInfo.launchMode) {
                case ActivityInfo.LAUNCH_SINGLE_INSTANCE:
                case ActivityInfo.LAUNCH_SINGLE_TASK:
                case ActivityInfo.LAUNCH_SINGLE_TOP:
                    return false;
            }

            IntentFilter filter = info.filter;
            if (filter != null) {
                for (int i = 0; i < filter.countActions(); i++) {
                    String action = filter.getAction(i);
                    if (Intent.ACTION_MAIN.equals(action) || Intent.ACTION_VIEW.equals(action)) {
                        return false;
                    }
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Builds an explicit MAIN intent for the named class. A missing activity or a
     * SecurityException is only logged, and other exceptions reach the caller.
     */
    public static void startActivitySafely(Context context, String packageName, String activityName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(packageName, activityName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w("PackageUtils", "startActivitySafely activity not found " + intent.getAction());
        } catch (SecurityException e) {
            Logger.i("PackageUtils", "startActivitySafely does not have the permission to launch " + intent +
                    ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                    "or use the exported attribute for this activity.", e);
        }
    }

    /**
     * 判断应用是否安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // Lookup by name with no extra flags. NameNotFoundException is the only failure read as
        // "not installed".
        PackageManager pm = context.getApplicationContext().getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 获取应用版本
     */
    public static int getVersionCode(Context context) {

        if (cachedVersionCode >= 0) {
            return cachedVersionCode;
        }

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            cachedVersionCode = packageInfo.versionCode;
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Returns null when the package is not found.
     */
    public static String getAppLabel(Context context, String packageName) {
        String appLabel;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            appLabel = packageManager.getApplicationLabel(info.applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            appLabel = null;
        }
        return appLabel;
    }

    private static String channel;

    /**
     * The CHANNEL meta-data string is read once. If it is absent, or if the value isn't a string,
     * "GP" is cached and a warning is logged. A NameNotFoundException returns null without
     * caching, so a later call retries.
     */
    public static String getChannel(Context context) {
        if (channel == null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                channel = info.metaData != null ? info.metaData.getString("CHANNEL") : null;
                if (channel == null) {
                    channel = "GP";
                    Logger.w("PackageUtils", "Make sure set CHANNEL meta-data in AndroidManifest.xml.");
                }
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        return channel;
    }

    /**
     * Finds the default handler for a VIEW intent and throws ActivityLaunchException when there is
     * none or when the start finds no activity.
     */
    public static void openUri(Context context, String uri) throws ActivityLaunchException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager packageManager = context.getPackageManager();
        ResolveInfo defaultInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (defaultInfo == null) {
            throw new ActivityLaunchException("defaultInfo is null");
        }

        // A default that belongs to the "android" package is not treated as a real handler. The
        // intent is instead pinned to the first entry of the query list, such as one of two
        // browsers when neither is the default.
        if ("android".equals(defaultInfo.activityInfo.packageName)) {
            List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            String targetPkg = infoList.get(0).activityInfo.packageName;

            intent.setPackage(targetPkg);
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new ActivityLaunchException("No Activity found to handle Intent");
        }
    }


    /**
     * Only ActivityLaunchException is swallowed; runtime exceptions still propagate.
     */
    public static void openUriQuietly(Context context, String uri) {
        try {
            openUri(context, uri);
        } catch (ActivityLaunchException ignored) {
            // ignore
        }
    }

    /**
     * Returns the first-install time of this app in milliseconds since the epoch.
     */
    public static long getFirstInstallTime(Context context) {
        long installTime;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        assert packageInfo != null;
        installTime = packageInfo.firstInstallTime;
        return installTime;
    }

    /**
     * The intent carries only CATEGORY_DEFAULT and the package, with no action. The result is true
     * when the query returns any activity.
     */
    public static boolean hasDefaultActivity(Context context, String packageName) {
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(packageName);

        List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent, 0);
        return infoList.size() != 0;
    }

    /**
     * Returns null when this app's own package info cannot be found.
     */
    public static PackageInfo getPackageInfo2(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return info;
    }

        /**
     * 获取应用安装包来源
     *
     * @param :packageName 被检测包名
     * @return 安装来源-如（com.android.vending,com.huawei.appmarket）
     */
    public static String getInstallerPackage(Context mContext, String packageName) {
        //参数判空
        if (mContext == null || TextUtils.isEmpty(packageName)) return null;
        //获取包管理器
        PackageManager packageManager = mContext.getPackageManager();
        //尝试获取安装来源
        try {
            // Any exception from the lookup yields null, just as a missing context or package name
            // does.
            return packageManager.getInstallerPackageName(packageName);
        } catch (Exception e) {
            return null;
        }
    }
}
