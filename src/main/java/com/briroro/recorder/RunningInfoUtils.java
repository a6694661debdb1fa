package com.briroro.recorder;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Guesses the package of the foreground app. The managers and the launcher package list are cached
 * in static fields on first use, and the list is never refreshed once built.
 */
public class RunningInfoUtils {
    private static ActivityManager activityManager;
    private static PackageManager packageManager;
    private static List<String> homePackages;

    private static void initActivityManager(Context context) {
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
    }

    private static void initPackageManager(Context context) {
        if (packageManager == null) {
            packageManager = context.getApplicationContext().getPackageManager();
        }
    }

    public static String getForegroundPackage(Context context) {
        initPackageManager(context);
        // From Lollipop on, getRunningTasks no longer reports other apps' tasks, so /proc is
        // scanned instead. Older versions take the first non-null top activity among up to 50
        // tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getForegroundPackageFromProc(context);
        } else {
            initActivityManager(context);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(50);
            if (runningTaskInfos == null) {
                return null;
            }
            for (ActivityManager.RunningTaskInfo runningTaskInfo: runningTaskInfos) {
                if (runningTaskInfo == null || runningTaskInfo.topActivity == null) {
                    continue;
                }
                return runningTaskInfo.topActivity.getPackageName();
            }
        }
        return null;
    }

    /**
     * Returns "" if /proc cannot be listed and null if no process qualifies. Otherwise it returns
     * the command line of the qualifying process with the lowest oom_score.
     */
    public static String getForegroundPackageFromProc(Context context) {
        File[] files = new File("/proc").listFiles();
        if (files == null) {
            Logger.d("RunningInfoUtils", "the proc directory is not exist or empty");
            return "";
        }
        final String SYSTEM_UI = "com.android.systemui";
        int minOomScore = Integer.MAX_VALUE;
        String foregroundPackage = null;
        for (File file : files) {
            if (!file.isDirectory()) {
                continue;
            }

            int pid;
            try {
                pid = Integer.parseInt(file.getName());
            } catch (NumberFormatException e) {
                continue;
            }

            try {
                int uid = getProcessUid(pid);
                if (uid == -1) {
                    continue;
                }

                String cmdline = getProcessCmdline(pid);

                // Uids 1000 to 1038 are skipped unless the process is a launcher. The loop strips
                // the per-user part. Example: uid 1010123 gives 1000123, then reduces to 123. A
                // negative appId means a uid below 10000, which is skipped unless it is a
                // launcher.
                if (uid < 1000 || uid > 1038 || isHomeApp(context, cmdline)) {
                    int appId = uid - 10000;
                    while (appId > 100000) {
                        appId -= 100000;
                    }
                    if (appId < 0 && !isHomeApp(context, cmdline)) {
                        continue;
                    }
                    // Drops system UI and any process whose name contains ":", leaving main app
                    // processes whose name is the package.
                    if (cmdline.contains(SYSTEM_UI) || cmdline.contains(":")) {
                        continue;
                    }
                    File oomScoreFile = new File(String.format("/proc/%d/oom_score_adj", pid));


                    // When the file is readable, only processes with oom_score_adj 0 stay
                    // candidates.
                    if (oomScoreFile.canRead()) {
                        String oomAdj = readProcFile(oomScoreFile.getAbsolutePath());
                        int oomAdjPid = Integer.parseInt(oomAdj.replace("\n", ""));
                        if (oomAdjPid != 0) {
                            continue;
                        }
                    }

                    // A candidate needs a launch intent or must be the home app, which excludes
                    // processes with no launchable UI.
                    if (packageManager.getLaunchIntentForPackage(cmdline) == null && !isHomeApp(context, cmdline)) {
                        continue;
                    }

                    int oomScore = getOomScore(pid);
                    if (oomScore < minOomScore) {
                        minOomScore = oomScore;
                        foregroundPackage = cmdline;
                    }
                    continue;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return foregroundPackage;
    }

    private static String getProcessCmdline(int pid) throws IOException {
        String cmdline = String.format("/proc/%d/cmdline", pid);
        return readProcFile(cmdline).replace("\n", "");
    }

    private static int getOomScore(int pid) throws IOException {
        String cmdline = String.format("/proc/%d/oom_score", pid);
        try {
            return Integer.parseInt(readProcFile(cmdline).replace("\n", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The uid comes from a cpuacct path ending in the pid. Example: "/uid_10123/pid_4567" splits
     * to "", "uid_10123", "pid_4567", which gives 10123. Returns -1 when the cpu group is missing
     * or ends in bg_non_interactive.
     */
    private static int getProcessUid(int pid) throws IOException {
        String cgroup = String.format("/proc/%d/cgroup", pid);
        String content = readProcFile(cgroup);
        String[] split = content.split("\n");
        String cpu = "";
        String cpuacct = "";
        for (String s : split) {
            String[] cgroupItem = s.split(":");
            if (cgroupItem != null && cgroupItem.length > 2) {
                if (TextUtils.equals("cpu", cgroupItem[1])) {
                    cpu = cgroupItem[2];
                } else if (TextUtils.equals("cpuacct", cgroupItem[1])) {
                    cpuacct = cgroupItem[2];
                }
            }
        }

        // filter bg package
        if (TextUtils.isEmpty(cpu) || cpu.endsWith("bg_non_interactive")) {
            return -1;
        }

        if (!TextUtils.isEmpty(cpuacct) && cpuacct.endsWith(Integer.toString(pid))) {
            String[] uidAndPid = cpuacct.split("/");
            if (uidAndPid != null && uidAndPid.length > 1) {
                try {
                    return Integer.parseInt(uidAndPid[1].replace("uid_", ""));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    private static boolean isHomeApp(Context context, String PackageName) {
        initPackageManager(context);
        // Built once. If no home activity resolves, the list stays null and the query repeats on
        // the next call.
        if(homePackages == null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> homePackages =
                    packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if(homePackages.size() > 0){
                RunningInfoUtils.homePackages = new ArrayList<>();
                for (ResolveInfo resolveInfo : homePackages) {
                    RunningInfoUtils.homePackages.add(resolveInfo.activityInfo.packageName);
                    Logger.log("RunningInfoUtils", "[isHomeApp] Home packageName is " + resolveInfo.activityInfo.packageName);
                }
            }

        }
        if(homePackages != null && homePackages.size() > 0) {
            return homePackages.contains(PackageName);
        }
        return false;
    }

    /**
     * Stops at end of file or at the first zero byte. Since cmdline separates its arguments with
     * NUL, only the process name is kept. Any non-ASCII byte makes the result null.
     */
    private static String readProcFile(String filePath) throws IOException {
        StringBuilder content = new StringBuilder();
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(filePath));
        int read;
        while ((read = is.read()) > 0) {
            if (!isAsciiChar(read)) {
                content = null;
                break;
            }
            content.append((char) read);
        }
        is.close();
        return content == null ? null : content.toString();
    }

    private static boolean isAsciiChar(int c) {
        if (c < 0) {
            return false;
        }
        if (c > 127) {
            return false;
        }
        return true;
    }
}
