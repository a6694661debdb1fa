package com.briroro.recorder;

import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A device maker's way to the overlay (floating window) permission: the pages that grant it, the
 * window type overlays use, and the guide shown beside the page. The base flow opens the first
 * page of buildFallbackIntents that starts: Android's own overlay settings, then the app's details.
 */
abstract class PermissionGuideBase {
    protected final String name;

    PermissionGuideBase(String name) {
        this.name = name;
    }

    public abstract boolean isAvailable();

    public abstract String getName();

    public abstract int getPermissionCode(Context context);

    public abstract List<Intent> buildIntents(Context context, String packageName);

    public abstract boolean requiresGuide();

    public abstract void loadGuideImage(Context context, ImageView imageView);

    public abstract String getGuideText(Context context);

    public abstract boolean isGranted(Context context, String packageName);

    public abstract long getDelay();

    public boolean openPermissionEditor(Context context) {
        for (Intent intent : buildFallbackIntents(context, context.getPackageName())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (tryStartIntent(context, intent)) {
                return true;
            }
        }
        return false;
    }

    protected List<Intent> buildFallbackIntents(Context context, String packageName) {
        List<Intent> intents = new ArrayList<>();
        intents.add(buildDefaultIntent(context, packageName));
        intents.add(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)));
        return intents;
    }

    /** Android's overlay settings page for the package (the app's details before M). */
    protected Intent buildDefaultIntent(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
        }
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
    }

    protected boolean tryStartIntent(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Logger.warn("PermissionGuide", name + ": " + e.getMessage());
            return false;
        }
    }

    /** Whether some page of buildIntents exists on this device. */
    protected boolean isEditorAvailable(Context context) {
        for (Intent intent : buildIntents(context, context.getPackageName())) {
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                return true;
            }
        }
        return false;
    }

    /** Before M: the system-alert-window app op is not allowed for the app. */
    protected boolean isLegacyPermissionNeeded(Context context) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (ops == null) {
            return false;
        }
        return ops.checkOpNoThrow("android:system_alert_window", Binder.getCallingUid(),
                context.getPackageName()) != AppOpsManager.MODE_ALLOWED;
    }
}
