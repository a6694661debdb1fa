package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.List;

/** The app's main settings store. */
public class AppSettings extends BasePreferences {
    private static volatile AppSettings instance;
    private final Context appContext;

    private AppSettings(Context context) {
        Context c = context.getApplicationContext();
        appContext = c != null ? c : context;
    }

    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings(context);
                }
            }
        }
        return instance;
    }

    public static AppSettings get(Context context) {
        return getInstance(context);
    }

    @Override
    protected SharedPreferences getPreferences() {
        return openPreferences(appContext, "sp_app_settings", true);
    }

    public String getAccountName() {
        return getString("account_name", null);
    }

    public long getAliveDayReportTime() {
        return getLong("alive_day_report_time", 0L);
    }

    public void setAliveDayReportTime(long value) {
        putLong("alive_day_report_time", value);
    }

    public String getCachedSignature() {
        return getString("cached_signature", null);
    }

    public void setCachedSignature(String value) {
        putString("cached_signature", value);
    }

    public int getCameraWindowSize() {
        // Until the user resizes it, the camera window has the camera's default size.
        return getInt("camera_window_size", appContext.getResources()
                .getDimensionPixelSize(R.dimen.fenix_float_camera_frame_camera_size));
    }

    public void setCameraWindowSize(int value) {
        putInt("camera_window_size", value);
    }

    public int getCoins() {
        return getInt("coins", 0);
    }

    public void setCoins(int value) {
        putInt("coins", value);
    }

    public int getCutoutHeight() {
        return getInt("cutout_height", 0);
    }

    public void setCutoutHeight(int value) {
        putInt("cutout_height", value);
    }

    public String getDeepLink() {
        return getString("deep_link", "");
    }

    public long getDeepLinkTime() {
        return getLong("deep_link_time", 0L);
    }

    public int getExitWindowState() {
        return getInt("exit_window_state", 0);
    }

    public int getInstallRetryCount() {
        return getInt("install_retry_count", 0);
    }

    public void setInstallRetryCount(int value) {
        putInt("install_retry_count", value);
    }

    public long getLastCleanTime() {
        return getLong("last_clean_time", 0L);
    }

    public void setLastCleanTime(long value) {
        putLong("last_clean_time", value);
    }

    public long getLastHalfDayReportTime() {
        return getLong("last_half_day_report_time", 0L);
    }

    public void setLastHalfDayReportTime(long value) {
        putLong("last_half_day_report_time", value);
    }

    public long getLastRateTime() {
        return getLong("last_rate_time", 0L);
    }

    public void setLastRateTime(long value) {
        putLong("last_rate_time", value);
    }

    public long getMaxFileSize() {
        return getLong("max_file_size", 0L);
    }

    public long getMaxFileSizeLimit() {
        return getLong("max_file_size_limit", 0L);
    }

    public long getNotificationAccessReportTime() {
        return getLong("notification_access_report_time", 0L);
    }

    public void setNotificationAccessReportTime(long value) {
        putLong("notification_access_report_time", value);
    }

    public int getRateDialogShowCount() {
        return getInt("rate_dialog_show_count", 0);
    }

    public void setRateDialogShowCount(int value) {
        putInt("rate_dialog_show_count", value);
    }

    public int getRecordCount() {
        return getInt("record_count", 0);
    }

    public void setRecordCount(int value) {
        putInt("record_count", value);
    }

    public String getReferrer() {
        return getString("referrer", "");
    }

    public void setReferrer(String value) {
        putString("referrer", value);
    }

    public int getResolutionIndex() {
        return getInt("resolution_index", 0);
    }

    public void setResolutionIndex(int value) {
        putInt("resolution_index", value);
    }

    /** The version code the first launch stored (setLaunchVersionCode); What's New compares it with the installed one. */
    public int getSavedVersionCode() {
        return getInt("launch_version_code", 0);
    }

    public void setLastVersionCode(int value) {
        putInt("last_version_code", value);
    }

    public void setLaunchVersionCode(int value) {
        putInt("launch_version_code", value);
    }

    public String getSelectedAccount() {
        return getString("account_name", null);
    }

    public float getShakeSensitivity() {
        return getFloat("shake_sensitivity", 0.5f);
    }

    public void setShakeSensitivity(float value) {
        putFloat("shake_sensitivity", value);
    }

    public String getTwitchAvatarUrl() {
        return getString("twitch_avatar_url", null);
    }

    public void setTwitchAvatarUrl(String value) {
        putString("twitch_avatar_url", value);
    }

    public String getTwitchUserName() {
        return getString("twitch_user_name", null);
    }

    public void setTwitchUserName(String value) {
        putString("twitch_user_name", value);
    }

    public void setUserName(String value) {
        putString("twitch_user_name", value);
    }

    public long getUsageAccessReportTime() {
        return getLong("usage_access_report_time", 0L);
    }

    public void setUsageAccessReportTime(long value) {
        putLong("usage_access_report_time", value);
    }

    public String getYoutubeAccount() {
        return getString("youtube_user_name", null);
    }

    public void setYouTubeUserName(String value) {
        putString("youtube_user_name", value);
    }

    public void setYouTubeAvatarUrl(String value) {
        putString("youtube_avatar_url", value);
    }

    public String getYoutubeChannelThumbnail() {
        return getString("youtube_avatar_url", null);
    }

    public String getYoutubeChannelId() {
        return getString("youtube_channel_id", null);
    }

    public boolean hasUpdate() {
        return getBoolean("has_update", false);
    }

    public boolean isAdvancedCheckEnabled() {
        return getBoolean("advanced_check", true);
    }

    public boolean isAutoPauseEnabled() {
        return getBoolean("auto_pause", false);
    }

    public boolean isCloseFloatOnly() {
        return getBoolean("close_float_only", false);
    }

    public void setOnlyCloseFloat(boolean value) {
        putBoolean("close_float_only", value);
    }

    public boolean isDragGuideNeeded() {
        return getBoolean("drag_guide_needed", true);
    }

    public void setDragGuideNeeded(boolean value) {
        putBoolean("drag_guide_needed", value);
    }

    public boolean isFloatGuideChecked() {
        return getBoolean("float_guide_checked", false);
    }

    public void setFloatGuideChecked(boolean value) {
        putBoolean("float_guide_checked", value);
    }

    public boolean isFloatWhenRecording() {
        return getBoolean("float_when_recording", true);
    }

    public void setHideFloatWhenRec(boolean value) {
        putBoolean("float_when_recording", value);
    }

    public boolean isFloatWindowPermissionGuideAllowed() {
        return getBoolean("float_permission_guide", true);
    }

    public void setFloatWindowPermissionGuideAllowed(boolean value) {
        putBoolean("float_permission_guide", value);
    }

    public void setRetryEnabled(boolean value) {
        putBoolean("float_permission_guide", value);
    }

    public void setWindowPermissionFlag(boolean value) {
        putBoolean("float_permission_guide", value);
    }

    public boolean isNotAnyMoreShowWindowPermission() {
        return getBoolean("window_permission_never_show", false);
    }

    public boolean isFrontCamera() {
        return getBoolean("front_camera", true);
    }

    public void setFrontCamera(boolean value) {
        putBoolean("front_camera", value);
    }

    public boolean isGifLimitTipEnabled() {
        return getBoolean("gif_limit_tip", true);
    }

    public boolean isPreciseCutTipEnabled() {
        return getBoolean("precise_cut_tip", true);
    }

    public boolean isHandleDisabled() {
        return getBoolean("camera_handle_disabled", false);
    }

    public boolean isHeadsUpGuideEnabled() {
        return getBoolean("heads_up_guide", true);
    }

    public void setHeadsUpGuideEnabled(boolean value) {
        putBoolean("heads_up_guide", value);
    }

    public boolean isHomeRecButtonEnabled() {
        return getBoolean("home_rec_button", true);
    }

    public boolean isHomeRecButtonShown() {
        return getBoolean("home_rec_button", true);
    }

    public void setHomeRecEnabled(boolean value) {
        putBoolean("home_rec_button", value);
    }

    public boolean isLegacyVideosMigrated() {
        return getBoolean("legacy_videos_migrated", false);
    }

    public void setLegacyVideosMigrated(boolean value) {
        putBoolean("legacy_videos_migrated", value);
    }

    public boolean isMigrationPending() {
        return getBoolean("migration_pending", false);
    }

    public void setMigrationPending(boolean value) {
        putBoolean("migration_pending", value);
    }

    public boolean isNotAnyMoreShowNotificationPermission() {
        return getBoolean("notification_permission_never_show", false);
    }

    public boolean isNotiAllowed() {
        return getBoolean("noti_allowed", false);
    }

    public void setNotiAllowed(boolean value) {
        putBoolean("noti_allowed", value);
    }

    public void setNotiPromptPending(boolean value) {
        putBoolean("noti_prompt_pending", value);
    }

    public boolean isNotificationAccessGuideEnabled() {
        return getBoolean("notification_access_guide", true);
    }

    public void setShowNotificationAccessGuide(boolean value) {
        putBoolean("notification_access_guide", value);
    }

    public boolean isNotificationAccessPromptNeeded() {
        return getBoolean("notification_access_prompt", false);
    }

    public boolean isNotificationPermissionCheckEnabled() {
        return getBoolean("notification_permission_check", true);
    }

    public boolean isNotificationReadEnabled() {
        return getBoolean("notification_read_guide_shown", false);
    }

    public boolean isPauseOnCallEnabled() {
        return getBoolean("pause_on_call", true);
    }

    public boolean isRateEnabled() {
        return getBoolean("rate_enabled", true);
    }

    public boolean isRateUsDone() {
        return getBoolean("rate_us_done", false);
    }

    public boolean isRecButtonGuideShown() {
        return getBoolean("rec_button_guide_shown", false);
    }

    public boolean isRecordWatermarkEnabled() {
        return getBoolean("watermark", true);
    }

    public boolean isLiveWatermarkEnabled() {
        return getBoolean("watermark", true);
    }

    public boolean isWatermarkEnabled() {
        return getBoolean("watermark", true);
    }

    public void setWatermarkEnabled(boolean value) {
        putBoolean("watermark", value);
    }

    public boolean isReferrerSaved() {
        return getBoolean("referrer_saved", false);
    }

    public boolean isRepairGuideEnabled() {
        return getBoolean("repair_guide", true);
    }

    public void setRepairGuideEnabled(boolean value) {
        putBoolean("repair_guide", value);
    }

    public boolean isScreenshotNotify() {
        return getBoolean("screenshot_notify", true);
    }

    public void setScreenshotNotNoti(boolean value) {
        putBoolean("screenshot_notify", value);
    }

    public boolean isShakeEnabled() {
        return getBoolean("shake_enabled", false);
    }

    public void setShakeEnabled(boolean value) {
        putBoolean("shake_enabled", value);
    }

    public boolean isTwitchLiveAvailable() {
        return getBoolean("twitch_enabled", true);
    }

    public boolean isTwitchEnabled() {
        return getBoolean("twitch_enabled", true);
    }

    public void setTwitchEnabled(boolean value) {
        putBoolean("twitch_enabled", value);
    }

    public boolean isYoutubeLiveAvailable() {
        return getBoolean("youtube_enabled", true);
    }

    public boolean isYoutubeEnabled() {
        return getBoolean("youtube_enabled", true);
    }

    public void setYoutubeEnabled(boolean value) {
        putBoolean("youtube_enabled", value);
    }

    public boolean isUpdateCheckEnabled() {
        return getBoolean("update_check", true);
    }

    public boolean isUsageAccessGranted() {
        return getBoolean("usage_guide_shown", false);
    }

    public boolean isUsageCheckEnabled() {
        return getBoolean("usage_check", true);
    }

    public boolean isWhatIsNewEnabled() {
        return getBoolean("need_show_what_is_new", false);
    }

    public void setNeedShowWhatIsNew(boolean value) {
        putBoolean("need_show_what_is_new", value);
    }

    public boolean shouldShowFunctionGuide() {
        return getBoolean("function_guide", true);
    }

    public void setShowFunctionGuide(boolean value) {
        putBoolean("function_guide", value);
    }

    public boolean shouldShowGuide() {
        return getBoolean("gif_guide", true);
    }

    public boolean shouldShowLiveGuide() {
        return getBoolean("live_guide", true);
    }

    public void setLiveGuideShown(boolean value) {
        putBoolean("live_guide", value);
    }

    public boolean shouldShowPermissionPrompt() {
        return getBoolean("permission_prompt", true);
    }

    public boolean shouldShowStitchGuide() {
        return getBoolean("stitch_guide", true);
    }

    public void setShowStitchGuide(boolean value) {
        putBoolean("stitch_guide", value);
    }

    public void setBubbleShown(boolean value) {
        putBoolean("gif_guide", value);
    }

    public void setFirstRunPending(boolean value) {
        putBoolean("first_run_pending", value);
    }

    public void setInstallReportPending(boolean value) {
        putBoolean("install_report_pending", value);
    }

    public void setMobileNetworkPlayMode(int value) {
        putInt("mobile_network_play_mode", value);
    }

    public void setMobileNetworkPromptShown(boolean value) {
        putBoolean("mobile_network_prompt_shown", value);
    }

    public void setMusicDirectory(String value) {
        putString("music_directory", value);
    }

    public void setQuitState(boolean value) {
        putBoolean("quit_state", value);
    }

    public void setSessionActive(boolean value) {
        putBoolean("session_active", value);
    }

    public void setSessionState(int value) {
        putInt("session_state", value);
    }

    public void setStorageLocation(int value) {
        putInt("storage_location", value);
    }

    public void setStorageType(int value) {
        putInt("storage_location", value);
    }

    public void setLanguageName(String value) {
        putString("language", value);
    }


    /** The saved language name, or def when none was chosen. */
    public String getLanguage(String def) {
        return getString("language", def);
    }

    public boolean isCardVisible(String id) {
        return getBoolean("card_visible_" + id, true);
    }

    public void setCardVisible(String id, boolean visible) {
        putBoolean("card_visible_" + id, visible);
    }

    public boolean isSceneGuideShown(String type) {
        return getBoolean("scene_guide_shown_" + type, false);
    }

    public void setSceneGuideShown(String type, boolean shown) {
        putBoolean("scene_guide_shown_" + type, shown);
    }

    public boolean isFirstLaunch() {
        return getBoolean("first_launch", true);
    }

    public void setFirstLaunchDone() {
        putBoolean("first_launch", false);
    }

    /** A fresh install (never updated) whose install report is still pending. */
    public boolean isNewUser(Context context) {
        boolean freshInstall = true;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            freshInstall = info.firstInstallTime == info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("AppSettings", "package info: " + e);
        }
        return getBoolean("install_report_pending", freshInstall);
    }

    public boolean isPreferencesReady() {
        return contains("prefs_version");
    }

    /** Writes the first-run values once. */
    public void initPreferences() {
        putInt("prefs_version", 1);
        putBoolean("first_run_pending", true);
        putBoolean("install_report_pending", isNewUser(appContext));
    }

    public void recordLaunch() {
        if (!contains("first_launch_time")) {
            putLong("first_launch_time", System.currentTimeMillis());
        }
        putInt("launch_count", getInt("launch_count", 0) + 1);
    }

    public void markLiveEntranceUsed() {
        putBoolean("live_entrance_used", true);
    }

    public void markNotificationReadGuideShown() {
        putBoolean("notification_read_guide_shown", true);
    }

    public void markUsageGuideShown() {
        putBoolean("usage_guide_shown", true);
    }

    public void markReferrerSaved() {
        putBoolean("referrer_saved", true);
    }

    public void resetRecordModeHint() {
        remove("record_mode_hint");
    }

    /** After the user resized the camera window, its resize handle no longer shows by itself. */
    public void saveWindowSize() {
        putBoolean("camera_handle_disabled", true);
    }

    /** Writes the float-window values to disk now, for the floating window to read. */
    public void applyFloatSettings() {
        getPreferences().edit().commit();
    }

    public void setPermissionPromptShown() {
        putBoolean("permission_prompt", false);
    }

    public void setRecButtonGuideShown() {
        putBoolean("rec_button_guide_shown", true);
    }

    public boolean isScreenshotNotificationHidden() {
        return !isScreenshotNotify();
    }

    public String getRegion() {
        return getString("region", null);
    }

    public boolean isFpsOverlayEnabled() {
        return getBoolean("fps_overlay", false);
    }

    public void setFpsOverlayEnabled(boolean value) {
        putBoolean("fps_overlay", value);
    }

    public boolean isLiveEncodeParamsShown() {
        return getBoolean("live_encode_params_shown", false);
    }

    public void setLiveEncodeParamsShown(boolean value) {
        putBoolean("live_encode_params_shown", value);
    }

    public boolean isOverlayEnabled() {
        return getBoolean("fps_overlay", false);
    }

    public boolean isShapeMode() {
        return getBoolean("shape_mode", false);
    }

    public void setRecording(boolean value) {
        putBoolean("recording", value);
    }

    public void setSaveLocationType(int value) {
        putInt("storage_location", value);
    }

    /** The floating button's saved place; -1 when none is saved. */
    public int getSavedX() {
        return getInt("float_x", -1);
    }

    public int getSavedY() {
        return getInt("float_y", -1);
    }

    public void setSavedX(int value) {
        putInt("float_x", value);
    }

    public void setSavedY(int value) {
        putInt("float_y", value);
    }

    /** The floating window's first-use guide is needed until the user dismisses the window once. */
    public boolean isGuideNeeded() {
        return getBoolean("float_guide_needed", true);
    }

    public void setFloatDismissed(boolean dismissed) {
        putBoolean("float_guide_needed", !dismissed);
    }

    // The recording settings live in ResolutionOptions, which the settings screen writes.

    private ResolutionOptions recording() {
        return ResolutionOptions.getInstance(appContext);
    }

    public Pair<Integer, Integer> getResolution() {
        return recording().getResolution();
    }

    public static List<Pair<Integer, Integer>> getResolutionOptions() {
        return ResolutionOptions.getResolutionPairs();
    }

    public int getBitrate() {
        return recording().getBitrate();
    }

    public int getFrameRate() {
        return recording().getFrameRate();
    }

    public int getRecordMode() {
        return recording().getRecordMode();
    }

    public boolean isAudioEnabled() {
        return recording().isAudioEnabled();
    }

    public boolean isShowTouches() {
        return recording().isShowTouchEnabled();
    }

    /** The countdown before recording starts, in seconds. */
    public int getStartDelay() {
        return recording().getCountdown();
    }

    /** The video orientation the recorder keeps while paused. */
    public int getPauseLevel() {
        return recording().getOrientation();
    }
}
