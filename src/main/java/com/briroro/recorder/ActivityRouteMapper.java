/*
 * Builds a route table from the activities declared in the app's own manifest. Each activity class
 * is loaded by name and stored in the inherited routes table under a slash followed by its simple
 * class name.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ActivityRouteMapper extends RouteMapBase {
    public ActivityRouteMapper(Context appContext) {
        fillActivityMapping(appContext);
    }

    private void fillActivityMapping(Context appContext) {
        String packageName = appContext.getPackageName();
        PackageManager packageManager = appContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // If the lookup fails, packageInfo stays null and the table is left empty.
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            //ignore
        }
        if (packageInfo != null) {
            if (packageInfo.activities != null && packageInfo.activities.length > 0) {
                for (ActivityInfo activityInfo : packageInfo.activities) {
                    try {
                        // Classes that cannot be loaded are skipped without logging.
                        Class<?> activityClass = Class.forName(activityInfo.name);
                        // For example, com.example.ui.MainActivity maps to "/MainActivity"; two
                        // activities with the same simple name in different packages produce the
                        // same key.
                        String routeKey = "/" + activityClass.getSimpleName();
                        routes.put(routeKey, activityClass);
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        }
        Logger.info("actrplu", "fillActivityMapping: " + routes.toString());
    }
}
