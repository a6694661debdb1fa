package com.briroro.recorder;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * When RecentShareStore is unsupported, both methods fall back to a list holding only the current
 * foreground package, or an empty list. userId is ignored in that case.
 */
public class RecentAppUtils {

    public static List<String> getRecentPackagesPrimary(Context context, int userId) {
        List<String> pkg;
        if (RecentShareStore.isSupported(context)) {
            pkg = RecentShareStore.getRecentPackages(context, userId);
        } else {
            String fg = RunningInfoUtils.getForegroundPackage(context.getApplicationContext());
            pkg = new ArrayList<>(1);
            if (fg != null) {
                pkg.add(fg);
            }
        }
        return pkg;
    }

    public static List<String> getRecentPackagesSecondary(Context context, int userId) {
        List<String> pkg;
        if (RecentShareStore.isSupported(context)) {
            pkg = RecentShareStore.getLastPackages(context, userId);
        } else {
            String fg = RunningInfoUtils.getForegroundPackage(context.getApplicationContext());
            pkg = new ArrayList<>(1);
            if (fg != null) {
                pkg.add(fg);
            }
        }
        return pkg;
    }
}
