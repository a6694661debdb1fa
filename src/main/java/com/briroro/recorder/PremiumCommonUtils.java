/*
 * Turns premium-only features off and switches away from a saved premium theme.
 * closePremiumFeatures clears both watermark flags and enables UDP in LiveConfig on the calling
 * thread. It hands the brush reset, the cache-file deletion and the theme check to ThreadUtils
 * helpers. refreshPremiumAsync can also be called on its own to re-run only the theme check.
 */
package com.briroro.recorder;

import android.content.Context;

import java.io.File;

public class PremiumCommonUtils {

    /**
     * Premium 기능을 끈다.
     */
    public static void closePremiumFeatures(Context ctx) {
        Logger.log("PremiumCommonUtils", "closePremiumFeatures");
        ThreadUtils.execute(() -> {
            resetPremiumState(ctx);
        });
        WatermarkPreferences.getInstance(ctx).setRightWatermarkEnabled(false);
        WatermarkPreferences.getInstance(ctx).setLeftWatermarkEnabled(false);
        LiveConfig.getInstance(ctx).setUdpEnabled(true);

        deleteCacheFileAsync();
        refreshPremiumAsync(ctx);
    }

    private static void resetPremiumState(Context ctx) {
        BrushManager.disableBrush(ctx);
    }

    private static void deleteCacheFileAsync() {
        ThreadUtils.post(() -> deleteCacheFile());
    }

    private static void deleteCacheFile() {
        String path = StoragePaths.cacheFile.getPath();
        // A null cache path means there is nothing to delete, and a file that does not exist is
        // skipped as well.
        if (path == null) return;
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    public static void refreshPremiumAsync(Context ctx) {
        ThreadUtils.execute(() -> refreshPremiumStatus(ctx));
    }

    /**
     * 현재 테마가 Premium 테마이면 기본 테마로 되돌린다.
     */
    private static void refreshPremiumStatus(Context ctx) {
        String themeName = ThemePrefs.getInstance(ctx).getThemeName();
        ThemeRepository repository = ThemeRepository.getInstance();
        ThemePackage themePackage = repository.findPackage(ctx, themeName);
        // An unknown theme name yields no package and leaves the current theme as it is; only a
        // found theme flagged VIP is replaced by the default.
        if (themePackage != null) {
            ThemeInfo theme = themePackage.getInfo();
            if (theme.isVip()) {
                ThemeManager.getInstance().useDefaultTheme();
            }
        }
    }

    public static void releasePremiumSession() {
        PremiumRepository.getInstance().cancelCountdown();
    }
}
