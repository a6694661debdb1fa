package com.briroro.recorder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens an app's page in Google Play, or on the Play web site when the store app is missing. */
public class MarketLauncher {
    private static final String PLAY_PACKAGE = "com.android.vending";

    public static class LaunchException extends Exception {
        public LaunchException(String message) {
            super(message);
        }
    }

    /** Opens the page, tagging the visit with the screen it came from. */
    public static void open(Context context, String packageName, String source) throws LaunchException {
        try {
            launch(context, packageName, "&referrer=utm_source%3D" + Uri.encode(source));
        } catch (ActivityNotFoundException e) {
            throw new LaunchException(e.getMessage());
        }
    }

    public static void openAppPage(Context context, String packageName) throws AppNotFoundException {
        try {
            launch(context, packageName, "");
        } catch (ActivityNotFoundException e) {
            throw new AppNotFoundException(e.getMessage());
        }
    }

    public static void openStoreListing(Context context, String packageName) throws AppNotFoundException {
        openAppPage(context, packageName);
    }

    private static void launch(Context context, String packageName, String query) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName + query));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent.setPackage(PLAY_PACKAGE).resolveActivity(context.getPackageManager()) == null) {
            intent.setPackage(null);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + query));
        }
        context.startActivity(intent);
    }
}
