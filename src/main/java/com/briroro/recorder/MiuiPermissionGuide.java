/*
 * Supplies the MIUI-specific steps of a PermissionGuideBase: opening the permission editor,
 * choosing the overlay window type, building the intents to try and their fallbacks, and the guide
 * image and text. Device checks rely on Build.MODEL, the SDK level and DeviceInfo's MIUI version
 * name. Each builder adds its intents in a fixed order. openPermissionEditor starts intents
 * itself, stops at the first success and ends with the base class's flow.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission guide for devices where DeviceInfo.isXiaomi() holds. It opens the MIUI permission
 * editor through several fallbacks, from the most specific to the most generic.
 */
class MiuiPermissionGuide extends PermissionGuideBase {


    /**
     * The first entry is a package name and the rest are activity classes inside that package;
     * openPermissionEditor depends on this order.
     */
    private static final String[] candidateActivities = {
            "com.miui.securitycenter",
            "com.miui.permcenter.permissions.PermissionsEditorActivity",
            "com.miui.permcenter.permissions.AppPermissionsEditorActivity",
            "com.miui.permcenter.MainAcitivty",
    };

    MiuiPermissionGuide(String name) {
        super(name);
    }

    @Override
    public boolean isAvailable() {
        return DeviceInfo.isXiaomi();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean openPermissionEditor(Context context) {

        boolean success = false;

        //先尝试传统的方式
        final Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        // The flag and the extra stay on this intent through the component attempts below, which
        // reuse the same object.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_pkgname", context.getPackageName());
        success = tryStartIntent(context, intent);
        if (success) {
            return true;
        }

        //Action方式不行，尝试指定Component
        String miuiSettingsPackage = null;
        // With the action cleared, only the explicit class name selects the target.
        intent.setAction(null);
        miuiSettingsPackage = candidateActivities.length > 0 ? candidateActivities[0] : null;
        if (miuiSettingsPackage != null && PackageUtils.isPackageInstalled(context, miuiSettingsPackage)) {
            // Starts at 1 because entry 0 is the package, and stops at the first activity that
            // starts.
            for (int i = 1; i < candidateActivities.length; ++i) {
                intent.setClassName(miuiSettingsPackage, candidateActivities[i]);
                success = tryStartIntent(context, intent);
                if (success) {
                    break;
                }
            }
            if (success) {
                return true;
            }
        }

        //最后尝试启动MIUI security center 程序
        if (miuiSettingsPackage != null) {
            // If no editor activity could be started, launching the package itself is tried.
            success = PackageUtils.launchPackage(context, miuiSettingsPackage);
            if (success) {
                return true;
            }
        }

        //以上方式均失败，走默认的兜底流程
        if (super.openPermissionEditor(context)) {
            return true;
        }

        return false;
    }

    @Override
    public int getPermissionCode(Context context) {
        // By SDK level: O and above uses TYPE_APPLICATION_OVERLAY, and M up to below O uses
        // TYPE_SYSTEM_ALERT. Below M, the editor and model checks choose between TYPE_SYSTEM_ALERT
        // and TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        if (isEditorAvailable(context)) {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // TYPE_TOAST is returned only below M, when the editor is not available, the model passes
        // isSupportedModel and the legacy check holds.
        if (isSupportedModel() && isLegacyPermissionNeeded(context)) {
            return WindowManager.LayoutParams.TYPE_TOAST;
        }

        return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    /**
     * Returns false only for a Redmi whose MIUI incremental version contains the character 8
     * anywhere. For example, both "V8.5" and "V9.8" give false.
     */
    private boolean isSupportedModel() {

        String model = Build.MODEL;
        if (model != null && model.trim().contains("Redmi")) {
            final String miVersion = DeviceInfo.getMiuiIncrementalVersion();
            if (miVersion != null && miVersion.trim().contains("8")) {
                return false;
            }
        }

        return true;
    }

    @Override
    public List<Intent> buildIntents(Context context, String packageName) {

        List<Intent> intents = new ArrayList<Intent>();

        // Models flagged by needsAlternateIntent get only the default intent. All others get the
        // two explicit security-center editor intents, followed by the default one.
        if (needsAlternateIntent()) {
            final Intent defaultIntent = this.buildDefaultIntent(context, packageName);
            intents.add(defaultIntent);
        }
        else {
            //使用Xiaomi私有Action方式
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.putExtra("extra_pkgname", packageName);
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intents.add(intent);

            //使用Component方式
            Intent compIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            compIntent.putExtra("extra_pkgname", packageName);
            compIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intents.add(compIntent);

            final Intent defaultIntent = this.buildDefaultIntent(context, packageName);
            intents.add(defaultIntent);
        }

        return intents;
    }

    /**
     * 特殊机型只使用默认的跳转Intent
     */
    private static boolean needsAlternateIntent() {
        // True for any Redmi on M or later, for a model containing MI 5 with version name v10, or
        // for a model containing MI 8 with v9. contains also matches longer model names that
        // include these strings.
        String model = Build.MODEL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (model != null && model.trim().contains("Redmi")) {
                return true;
            }
        }
        String versionName = DeviceInfo.getMiuiVersionName();
        if (model != null && model.trim().contains("MI 5")
                && TextUtils.equals(versionName, "v10")) {
            return true;
        }
        if (model != null && model.trim().contains("MI 8")
                && TextUtils.equals(versionName, "v9")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean requiresGuide() {
        // A guide is needed only when the MIUI-specific intents are in use.
        return !needsAlternateIntent();
    }

    @Override
    public void loadGuideImage(Context context, ImageView imageView) {
        // The image is decoded as ARGB_8888, and its source data is cached on disk.
        GlideApp.with(context)
                .asBitmap()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .load(R.drawable.fenix_miui_guide)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(imageView);
    }

    @Override
    public String getGuideText(Context context) {
        // Formats the guide text with the app name and the security location string as its two
        // arguments.
        return context.getString(
                R.string.fenix_window_permission_guide_text,
                context.getString(com.tencent.bugly.crashreport.R.string.app_name),
                context.getString(R.string.fenix_window_permission_location_security));
    }

    @Override
    protected List<Intent> buildFallbackIntents(Context context, String packageName) {

        List<Intent> intents = new ArrayList<Intent>();

        // The base fallbacks are included only from M up to below O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intents.addAll(super.buildFallbackIntents(context, packageName));
        }
        // The app details intent comes first when isNewMiui holds and last otherwise; the
        // version-specific entries fall between.
        if (isNewMiui()) {
            intents.add(buildAppDetailsIntent(packageName));
        }

        // Version names are compared exactly, so at most one of v8, v7 and v6 adds an intent.
        if (TextUtils.equals(DeviceInfo.getMiuiVersionName(), "v8")) {
            intents.add(buildSecurityCenterIntent(packageName));
        }

        if (TextUtils.equals(DeviceInfo.getMiuiVersionName(), "v7")) {
            intents.add(buildPermissionEditorIntent(packageName));
        }

        if (TextUtils.equals(DeviceInfo.getMiuiVersionName(), "v6")) {
            intents.add(buildAppPermissionsIntent(packageName));
        }
        if (!isNewMiui()) {
            intents.add(buildAppDetailsIntent(packageName));
        }

        return intents;
    }

    private boolean isNewMiui() {
        // New MIUI means any Redmi on LOLLIPOP_MR1 or later, or a Xiaomi device on O or later with
        // version name v9 or v10.
        String model = Build.MODEL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (model != null && model.trim().contains("Redmi")) {
                return true;
            }
        }
        if (DeviceInfo.isXiaomi() && TextUtils.equals(DeviceInfo.getMiuiVersionName(), "v10")
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        }
        if (DeviceInfo.isXiaomi() && TextUtils.equals(DeviceInfo.getMiuiVersionName(), "v9")
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        }
        return false;
    }

    private static Intent buildSecurityCenterIntent(String packageName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter","com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", packageName);
        return intent;
    }

    private static Intent buildPermissionEditorIntent(String packageName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter","com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        intent.putExtra("extra_pkgname", packageName);
        return intent;
    }

    private static Intent buildAppPermissionsIntent(String packageName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter","com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        intent.putExtra("extra_pkgname", packageName);
        return intent;
    }


    private static Intent buildAppDetailsIntent(String packageName) {
        // Opens the standard app details screen for the package through a package: URI.
        Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", packageName, null));
        return localIntent;
    }

    @Override
    public boolean isGranted(Context context, String packageName) {
        // Reports granted for every package without checking.
        return true;
    }

    @Override
    public long getDelay() {
        return 0;
    }
}
