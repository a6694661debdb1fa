package com.briroro.recorder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A device maker's way to the overlay (floating window) permission: the screens that grant it and
 * the guide shown before them. The default flow opens the system pages of buildFallbackIntents.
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

    /**
     * Starts the fallback pages in order and returns true at the first that opens.
     */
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
        List<Intent> intents = new ArrayList<Intent>();
        intents.add(buildDefaultIntent(context, packageName));
        return intents;
    }

    /**
     * The system's overlay permission page for the package from M on, its app details page before.
     */
    protected Intent buildDefaultIntent(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
        }
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
    }

    /**
     * True when one of buildIntents' screens is installed.
     */
    protected boolean isEditorAvailable(Context context) {
        for (Intent intent : buildIntents(context, context.getPackageName())) {
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before M the overlay permission is an app op the user grants; without it overlays need a
     * window type that asks for none.
     */
    protected boolean isLegacyPermissionNeeded(Context context) {
        return !isGranted(context, context.getPackageName());
    }

    protected boolean tryStartIntent(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Logger.warn("PermissionGuide", name + ": " + intent + " not started: " + e);
            return false;
        }
    }
}
