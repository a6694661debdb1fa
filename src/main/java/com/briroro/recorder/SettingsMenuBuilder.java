/*
 * Builds the rows of a recorder settings screen as SettingItemBuilder objects, and supplies the
 * label, option and setter helpers that those rows and their choice lists use. addSettingItems is
 * the entry point: it calls one private builder per section, puts a header row before each
 * non-empty section, appends everything to the caller's list, and then indexes that list by each
 * builder's layoutRes. Each row reads its current state from preference singletons such as
 * ResolutionOptions and AppSettings when it is built. It forwards taps and switch changes to the
 * one ValueChangeListener as onSelected, onToggled or shouldToggle calls keyed by the row's id.
 * The option getters and the index setters read the same lists from ResolutionOptions, so an index
 * picked from a displayed option array maps back to the matching stored value. Helpers without a
 * Context parameter reach the singletons through FenixRecorderApplication.getAppContext(), so that
 * context must already be available when they run.
 */
package com.briroro.recorder;

import android.util.Pair;
import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields and only static members, so all settings state lives in the preference singletons
 * it calls.
 */
public class SettingsMenuBuilder {
    /**
     * Writes the show-touch flag through the ResolutionOptions singleton. isShowTouchEnabled reads
     * the same flag, and the show-touch switch row used below API 23 takes its checked state from
     * it.
     */
    public static void setShowTouchEnabled(boolean enabled) {
        ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).setShowTouchEnabled(enabled);
    }

    public static boolean isShowTouchEnabled() {
        return ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).isShowTouchEnabled();
    }

    /**
     * Appends the sections in a fixed order: video, control, record tools, the premium group, then
     * others. It then puts every entry of output into dataset, including entries the list held
     * before the call. The caller owns both containers and nothing is cleared first, so a second
     * call with the same list appends a second copy of every row. Each private section builder
     * shown always returns at least four rows, so with this code every size check passes.
     */
    public static void addSettingItems(Context context, List<SettingItemBuilder> output,
                                       SparseArray<SettingItemBuilder> dataset, ValueChangeListener listener) {
        // The section builders and their string lookups get the application context, not the
        // caller's context, so the preference singletons they open are bound to it.
        Context appContext = context.getApplicationContext();

        // Video settings
        List<SettingItemBuilder> videoSettings = buildVideoSettings(appContext, listener);
        // A header is emitted only together with at least one row, so a section title never
        // appears with nothing under it.
        if (videoSettings.size() > 0) {
            output.add(SettingItemBuilder.newBasic(R.id.setting_item_videosettings)
                    .setTitle(appContext.getString(R.string.fenix_video_settings)));
            output.addAll(videoSettings);
        }

        // Control settings
        List<SettingItemBuilder> controlSettings = buildControlSettings(appContext, listener);
        if (controlSettings.size() > 0) {
            output.add(SettingItemBuilder.newBasic(R.id.setting_item_controlsettings)
                    .setTitle(appContext.getString(R.string.fenix_control_settings)));
            output.addAll(controlSettings);
        }

        // Record tools
        List<SettingItemBuilder> recordToolsSettings = buildRecordToolsSettings(appContext, listener);
        if (recordToolsSettings.size() > 0) {
            output.add(SettingItemBuilder.newBasic(R.id.setting_item_recordtools)
                    .setTitle(appContext.getString(R.string.fenix_record_tools)));
            output.addAll(recordToolsSettings);
        }

        // Premium features
        List<SettingItemBuilder> watermarkSettings = buildWatermarkSettings(appContext, listener);
        // The watermark rows are appended under the record-tools size check. The header before
        // them is added only while the premium feature is enabled. Otherwise these rows follow the
        // record-tools rows directly, with no header of their own.
        if (recordToolsSettings.size() > 0) {
            if (PremiumGate.isPremiumFeatureEnabled()) {
                // This header uses the icon style with the premium mark instead of a basic header.
                // Its title fills the string's format argument with an empty string and trims the
                // result.
                output.add(SettingItemBuilder.newIcon(R.id.setting_item_recordtools)
                        .setIconRes(R.drawable.fenix_premium_features_mark)
                        .setTitle(appContext.getString(R.string.fenix_premium_features, "").trim()));
            }
            output.addAll(watermarkSettings);
        }

        // Other settings
        List<SettingItemBuilder> commonSettings = buildOtherSettings(appContext, listener);
        if (commonSettings.size() > 0) {
            output.add(SettingItemBuilder.newBasic(R.id.setting_item_others)
                    .setTitle(appContext.getString(R.string.fenix_common_others)));
            output.addAll(commonSettings);
        }

        // SparseArray.put replaces any earlier value under the same key, so when two builders
        // share a layoutRes, only the one later in output stays in dataset.
        for (SettingItemBuilder builder : output) {
            dataset.put(builder.layoutRes, builder);
        }
    }

    /**
     * Builds the video rows in list order. Every row here that calls setShowSwitch(true) gets a
     * check listener that reports the new state through onToggled, and every other row sends taps
     * to onSelected with its own id. Summaries come from this class's label helpers, so they show
     * the values stored when the list is built.
     */
    private static List<SettingItemBuilder> buildVideoSettings(final Context context,
                                                               final ValueChangeListener listener) {
        List<SettingItemBuilder> output = new ArrayList<>();

        // The summary is getResolutionLabel's shorter-side text, for example "1080p", and it is
        // empty when no resolution is stored.
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_resolution)
                .setIconRes(R.drawable.fenix_settings_resolution_selector)
                .setTitleText(context.getString(R.string.fenix_setting_resolution))
                .setSummary(getResolutionLabel())
                .setClickListener(v -> listener.onSelected(R.id.setting_item_resolution))
        );

        // The summary is getBitrateLabel's text: the auto string for a stored 0, otherwise a Mbps
        // value.
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_bitrate)
                .setIconRes(R.drawable.fenix_settings_bitrate_selector)
                .setTitleText(context.getString(R.string.fenix_setting_bitrate))
                .setSubtitle(context.getString(R.string.fenix_setting_item_bitrate_subtitle))
                .setSummary(getBitrateLabel(context))
                .setClickListener(v -> listener.onSelected(R.id.setting_item_bitrate))
        );

        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_framerate)
                .setIconRes(R.drawable.fenix_settings_framerate_selector)
                .setTitleText(context.getString(R.string.fenix_setting_framerate))
                .setSubtitle(context.getString(R.string.fenix_setting_item_framerate_subtitle))
                .setSummary(getFramerateLabel(context))
                .setClickListener(v -> listener.onSelected(R.id.setting_item_framerate))
        );

        // The summary comes from getOrientationLabel, which maps the stored orientation code to
        // landscape, portrait or auto text.
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_record_orientation)
                .setIconRes(R.drawable.fenix_settings_record_video_orientation_selector)
                .setTitleText(context.getString(R.string.fenix_video_orientation))
                .setSummary(getOrientationLabel(context))
                .setClickListener(v -> listener.onSelected(R.id.setting_item_record_orientation))
        );

        // The switch starts from isAudioEnabled, the same ResolutionOptions flag that
        // setAudioEnabled writes.
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_audioon)
                .setIconRes(R.drawable.fenix_settings_mic_selector)
                .setShowSwitch(true)
                .setSwitchChecked(SettingsMenuBuilder.isAudioEnabled())
                .setTitleText(context.getString(R.string.fenix_setting_record_audio))
                .setSubtitle(context.getString(R.string.fenix_internal_audio_recording_not_allow))
                .setCheckListener((button, checked) -> listener.onToggled(R.id.setting_item_audioon, checked))
        );

        // The summary is a fixed string resource, not a value read from storage, so it does not
        // change with the chosen location.
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_videolocation)
                .setIconRes(R.drawable.fenix_settings_location_selector)
                .setTitleText(context.getString(R.string.fenix_setting_video_location))
                .setSubtitle(context.getString(R.string.settings_video_path))
                .setSummary(context.getString(R.string.fenix_video_resolution_standard))
                .setClickListener(v -> listener.onSelected(R.id.setting_item_videolocation))
        );

        // Overlay permission is read once and drives two rows. The invert-color row shows its new
        // flag only while the permission is missing, and the system UI repair row is added only
        // when the permission is granted.
        boolean canOverlay = SystemUICrashChecker.hasOverlayPermission(context);
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_invertcolor)
                .setIconRes(R.drawable.fenix_settings_invert_color_selector)
                .setShowSwitch(true)
                .setSwitchChecked(ResolutionOptions.getInstance(context).isInvertColorEnabled())
                .setTitleText(context.getString(R.string.fenix_settings_invert_color))
                .setSubtitle(context.getString(R.string.fenix_settings_invert_color_subtitle))
                .setNewFlag(!canOverlay)
                .setCheckListener((button, checked) -> listener.onToggled(R.id.setting_item_invertcolor, checked))
        );

        if (canOverlay) {
            output.add(SettingItemBuilder.newSwitch(R.id.setting_item_sysuicrash)
                    .setIconRes(R.drawable.fenix_settings_repair_system_ui_crash_selector)
                    .setTitleText(context.getString(R.string.fenix_repair_system_ui_crash))
                    .setSubtitle(context.getString(R.string.fenix_allow_repair_system_ui_crash_prompt))
                    .setNewFlag(true)
                    .setClickListener(v -> listener.onSelected(R.id.setting_item_sysuicrash))
            );
        }
        return output;
    }

    /**
     * Three switches here show the opposite of their stored flag. Hide-float-when-recording is
     * checked when isFloatWhenRecording is false, screenshot-no-notification when
     * isScreenshotNotify is false, and hide-home-record-button when isHomeRecButtonShown is false.
     * onToggled receives the switch state, not the stored flag, so whatever stores it must apply
     * the same inversion.
     */
    private static List<SettingItemBuilder> buildControlSettings(final Context context,
                                                                 final ValueChangeListener listener) {
        List<SettingItemBuilder> output = new ArrayList<>();
        // getRecordModeLabel turns the stored mode into text, and any mode other than 2 shows the
        // standard label.
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_recordmode)
                .setIconRes(R.drawable.fenix_settings_record_mode_selector)
                .setTitleText(context.getString(R.string.fenix_setting_record_mode))
                .setSummary(SettingsMenuBuilder.getRecordModeLabel(context))
                .setClickListener(v -> listener.onSelected(R.id.setting_item_recordmode))
        );

        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_hidefloatwhenrec)
                .setIconRes(R.drawable.fenix_settings_record_selector)
                .setShowSwitch(true)
                .setSwitchChecked(!AppSettings.getInstance(context).isFloatWhenRecording())
                .setTitleText(context.getString(R.string.fenix_setting_record_float_switch))
                .setSubtitle(context.getString(R.string.fenix_setting_item_record_float_subtitle))
                .setCheckListener((button, checked) -> listener.onToggled(R.id.setting_item_hidefloatwhenrec, checked))
        );
        
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_shakestop)
                .setIconRes(R.drawable.fenix_settings_shake_selector)
                .setTitleText(context.getString(R.string.fenix_setting_shake_to_stop))
                .setSummary(SettingsMenuBuilder.getShakeStopLabel(context))
                .setClickListener(v -> listener.onSelected(R.id.setting_item_shakestop))
        );

        // Unlike its neighbours, this switch shows isCloseFloatOnly without inversion.
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_onlyclosefloat)
                .setIconRes(R.drawable.fenix_settings_only_close_floating_window_selector)
                .setShowSwitch(true)
                .setSwitchChecked(AppSettings.getInstance(context).isCloseFloatOnly())
                .setTitleText(context.getString(R.string.fenix_setting_item_no_close_app_title))
                .setSubtitle(context.getString(R.string.fenix_setting_item_no_close_app_subtitle))
                .setCheckListener((button, checked) -> listener.onToggled(R.id.setting_item_onlyclosefloat, checked))
        );

        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_screenshotnotnoti)
                .setIconRes(R.drawable.fenix_settings_screenshot_notify_selector)
                .setShowSwitch(true)
                .setSwitchChecked(!AppSettings.getInstance(context).isScreenshotNotify())
                .setTitleText(context.getString(R.string.fenix_disable_notification_after_screen_shot))
                .setCheckListener((button, checked) -> listener.onToggled(R.id.setting_item_screenshotnotnoti, checked))
        );

        // getCountdownLabel shows the first entry of the countdown string array for a stored 0,
        // and "<n>s" for anything else.
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_countdown)
                .setIconRes(R.drawable.fenix_settings_countdown_selector)
                .setTitleText(context.getString(R.string.fenix_setting_countdown))
                .setSubtitle(context.getString(R.string.fenix_setting_item_countdown_subtitle))
                .setSummary(SettingsMenuBuilder.getCountdownLabel(context))
                .setClickListener(v -> listener.onSelected(R.id.setting_item_countdown))
        );

        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_homerec)
                .setIconRes(R.drawable.fenix_settings_hide_homerec_selector)
                .setShowSwitch(true)
                .setSwitchChecked(!AppSettings.getInstance(context).isHomeRecButtonShown())
                .setTitleText(context.getString(R.string.fenix_setting_hide_homepage_recording_button))
                .setCheckListener((button, checked) -> listener.onToggled(R.id.setting_item_homerec, checked))
        );

        // These two switches read ResolutionOptions rather than AppSettings, so their listener
        // handling writes to a different store than the switches above.
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_srceenoffcontinue)
                .setIconRes(R.drawable.fenix_settings_screenoff_continue_selector)
                .setShowSwitch(true)
                .setSwitchChecked(ResolutionOptions.getInstance(context).isScreenOffContinue())
                .setTitleText(context.getString(R.string.fenix_not_stop_record_when_screen_off))
                .setCheckListener((button, checked) -> listener.onToggled(R.id.setting_item_srceenoffcontinue, checked))
        );

        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_callerPauseRecording)
                .setIconRes(R.drawable.fenix_settings_caller_pause_selector)
                .setShowSwitch(true)
                .setSwitchChecked(ResolutionOptions.getInstance(context).isCallerPause())
                .setTitleText(context.getString(R.string.fenix_pause_record_when_incoming_call))
                .setNewFlag(true)
                .setCheckListener((button, checked) -> listener.onToggled(R.id.setting_item_callerPauseRecording, checked))
        );

        return output;
    }

    /**
     * Always returns five rows: screenshot, camera, camera frame, GIF, and one of the two
     * show-touch variants chosen by API level.
     */
    private static List<SettingItemBuilder> buildRecordToolsSettings(final Context context,
                                                                     final ValueChangeListener listener) {
        List<SettingItemBuilder> output = new ArrayList<>();
        // setInterceptor passes the requested state to listener.shouldToggle alongside the normal
        // toggle callback, giving the listener a say in the change. The camera, GIF and brush
        // switches are wired the same way.
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_screenshot)
                .setIconRes(R.drawable.fenix_setting_screenshot_selector)
                .setShowSwitch(true)
                .setSwitchChecked(ScreenshotPrefs.getInstance(context).isEnabled())
                .setTitleText(context.getString(R.string.fenix_common_screenshot))
                .setCheckListener((button, checked) -> listener.onToggled(R.id.setting_item_screenshot, checked))
                .setInterceptor(checked -> listener.shouldToggle(R.id.setting_item_screenshot, checked))
        );

        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_camera)
                .setIconRes(R.drawable.fenix_setting_camera_selector)
                .setShowSwitch(true)
                .setSwitchChecked(CameraManager.getInstance(context).isEnabled())
                .setTitleText(context.getString(R.string.fenix_guide_camera))
                .setCheckListener((button, checked) -> listener.onToggled(R.id.setting_item_camera, checked))
                .setInterceptor(checked -> listener.shouldToggle(R.id.setting_item_camera, checked))
        );

        // This row has an arrow and no switch, so it reaches the listener only through onSelected.
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_camera_frame)
                .setIconRes(R.drawable.fenix_settings_camera_frame_selector)
                .setTitleText(context.getString(R.string.fenix_camera_frame_title))
                .setShowArrow(true)
                .setClickListener(v -> listener.onSelected(R.id.setting_item_camera_frame))
        );

        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_gifrec)
                .setIconRes(R.drawable.fenix_setting_gifrecord_selector)
                .setShowSwitch(true)
                .setSwitchChecked(GifPrefs.getInstance(context).isEnabled())
                .setTitleText(context.getString(R.string.fenix_gif_recorder))
                .setCheckListener((button, checked) -> listener.onToggled(R.id.setting_item_gifrec, checked))
                .setInterceptor(checked -> listener.shouldToggle(R.id.setting_item_gifrec, checked))

        );

        // Below API 23 (Marshmallow), show touches is a direct switch bound to isShowTouchEnabled.
        // From API 23 on, it is an arrow row with a separate id that only reports onSelected, and
        // its new flag follows the premium feature gate. Because the ids differ, a listener must
        // handle both to cover every device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            output.add(SettingItemBuilder.newSwitch(R.id.setting_item_showtouch)
                    .setIconRes(R.drawable.fenix_setting_showtouch_selector)
                    .setShowSwitch(true)
                    .setSwitchChecked(SettingsMenuBuilder.isShowTouchEnabled())
                    .setTitleText(context.getString(R.string.fenix_setting_show_touches))
                    .setNewFlag(true)
                    .setCheckListener((button, checked) -> listener.onToggled(R.id.setting_item_showtouch, checked))
            );
        } else {
            output.add(SettingItemBuilder.newSwitch(R.id.setting_item_show_touch_prompt)
                    .setIconRes(R.drawable.fenix_setting_showtouch_selector)
                    .setTitleText(context.getString(R.string.fenix_setting_show_touches))
                    .setShowArrow(true)
                    .setNewFlag(PremiumGate.isPremiumFeatureEnabled())
                    .setClickListener(v -> listener.onSelected(R.id.setting_item_show_touch_prompt))
            );
        }
        return output;
    }

    /**
     * Builds the four brush and watermark rows. All of them share one background color, and only
     * the brush row has a switch, which also uses shouldToggle.
     */
    private static List<SettingItemBuilder> buildWatermarkSettings(final Context context,
                                                                   final ValueChangeListener listener) {
        List<SettingItemBuilder> output = new ArrayList<>();
        // bgColor holds a color resource id: the premium color while the premium feature is
        // enabled, otherwise white. It is passed unchanged to each row's setBackground.
        int bgColor = PremiumGate.isPremiumFeatureEnabled() ? R.color.fenix_premium_bg_color : R.color.fenix_white;

        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_brush)
                .setIconRes(R.drawable.fenix_setting_brush_selector)
                .setBackground(bgColor)
                .setShowSwitch(true)
                .setSwitchChecked(BrushPrefs.getInstance(context).isEnabled())
                .setTitleText(context.getString(R.string.fenix_settings_brush))
                .setSubtitle(context.getString(R.string.fenix_settings_brush_subtitle))
                .setCheckListener((button, checked) -> listener.onToggled(R.id.setting_item_brush, checked))
                .setInterceptor(checked -> listener.shouldToggle(R.id.setting_item_brush, checked))
        );

        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_watermark_record)
                .setIconRes(R.drawable.fenix_settings_per_record_watermark_selector)
                .setBackground(bgColor)
                .setTitleText(context.getString(R.string.fenix_personalized_record_watermark))
                .setShowArrow(true)
                .setClickListener(v -> listener.onSelected(R.id.setting_item_watermark_record))
        );

        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_watermark_live)
                .setIconRes(R.drawable.fenix_settings_per_live_watermark_selector)
                .setBackground(bgColor)
                .setTitleText(context.getString(R.string.fenix_personalized_live_watermark))
                .setShowArrow(true)
                .setClickListener(v -> listener.onSelected(R.id.setting_item_watermark_live))
        );

        // getWatermarkLabel picks the enabled or disabled text from isRecordWatermarkEnabled.
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_watermark)
                .setIconRes(R.drawable.fenix_setting_watermark_selector)
                .setBackground(bgColor)
                .setTitleText(context.getString(R.string.fenix_watermark))
                .setSubtitle(context.getString(R.string.fenix_setting_watermark_msg))
                .setSummary(SettingsMenuBuilder.getWatermarkLabel(context))
                .setNewFlag(true)
                .setClickListener(v -> listener.onSelected(R.id.setting_item_watermark))
        );

        return output;
    }

    /**
     * Returns at least eight rows, with a ninth debug row only when DebugFlags.DEBUG_MODE is set.
     */
    private static List<SettingItemBuilder> buildOtherSettings(final Context context,
                                                               final ValueChangeListener listener) {
        List<SettingItemBuilder> output = new ArrayList<>();

        // The summary is LanguageHelper's current language name, read once when the list is built.
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_language)
                .setIconRes(R.drawable.fenix_setting_item_language_selector)
                .setTitleText(context.getString(R.string.fenix_languages))
                .setSummary(LanguageHelper.getCurrentLanguageName())
                .setClickListener(v -> listener.onSelected(R.id.setting_item_language))
        );

        // The new flag follows ThemePrefs.isRedPointShown, while most other rows pass a fixed true
        // or false.
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_theme)
                .setIconRes(R.drawable.fenix_settings_theme_selector)
                .setTitleText(context.getString(R.string.fenix_common_theme))
                .setShowArrow(true)
                .setNewFlag(ThemePrefs.getInstance(context).isRedPointShown())
                .setClickListener(v -> listener.onSelected(R.id.setting_item_theme))
        );

        // setShowUpdateMark here carries whether an update is available, not an on/off setting.
        output.add(SettingItemBuilder.newVersion(R.id.setting_item_update)
                .setIconRes(R.drawable.fenix_settings_update_selector)
                .setTitleText(context.getString(R.string.fenix_update_version))
                .setVersionCode(PackageUtils.getPackageInfo2(context).versionName)
                .setShowUpdateMark(AppSettings.getInstance(context).hasUpdate())
                .setClickListener(v -> listener.onSelected(R.id.setting_item_update))
        );

        // The VIP feedback title needs both gates: the premium feature enabled and the user
        // premium. If either is false, the plain feedback title is used.
        boolean isVipFeedback = PremiumGate.isPremiumFeatureEnabled() && PremiumGate.isPremium();
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_feedback)
                .setIconRes(R.drawable.fenix_settings_feedback_selector)
                .setTitleText(context.getString(isVipFeedback ? R.string.fenix_feature_vip_feedback : R.string.fenix_feedback))
                .setClickListener(v -> listener.onSelected(R.id.setting_item_feedback))
        );

        // Three cases, traced: with FeatureSwitch off, the subtitle is shown with the rate-guide
        // text. With it on and rate-us done, the rate-us subtitle is shown. With it on and rate-us
        // not done, null is passed as the subtitle.
        boolean showRateUsSubtitle = !FeatureSwitch.isEnabled() || AppSettings.getInstance(context).isRateUsDone();
        String rateUsSubtitle = FeatureSwitch.isEnabled() ? context.getString(R.string.fenix_setting_item_rate_us_subtitle) : context.getString(R.string.fenix_rate_guide);
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_rateus)
                .setIconRes(R.drawable.fenix_settings_rate_us_selector)
                .setTitleText(context.getString(R.string.fenix_setting_item_rate_us))
                .setSubtitle(showRateUsSubtitle ? rateUsSubtitle : null)
                .setClickListener(v -> listener.onSelected(R.id.setting_item_rateus))
        );

        // The share title fills its format argument with the app_name string, resolved through an
        // R class in the crash-report library's package.
        String shareAppTitle = context.getString(R.string.fenix_setting_item_share_app_subtitle, context.getString(com.tencent.bugly.crashreport.R.string.app_name));
        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_share)
                .setIconRes(R.drawable.fenix_setting_share_app_selector)
                .setTitleText(shareAppTitle)
                .setClickListener(v -> listener.onSelected(R.id.setting_item_share))
        );

        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_user_experience)
                .setTitleText(context.getString(R.string.gdpr_user_plan_title))
                .setShowArrow(true)
                .setIconRes(R.drawable.fenix_settings_user_plan_selector)
                .setClickListener(v -> listener.onSelected(R.id.setting_item_user_experience))
        );

        output.add(SettingItemBuilder.newSwitch(R.id.setting_item_about)
                .setIconRes(R.drawable.fenix_settings_about_selector)
                .setTitleText(context.getString(R.string.fenix_menu_about))
                .setShowArrow(true)
                .setNewFlag(true)
                .setClickListener(v -> listener.onSelected(R.id.setting_item_about))
        );

        // The debug entrance row exists only in builds where DEBUG_MODE is true.
        if (DebugFlags.DEBUG_MODE) {
            output.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_entrance)
                    .setIconRes(R.drawable.fenix_settings_debug_selector)
                    .setTitleText(context.getString(R.string.fenix_settings_debug))
                    .setShowArrow(true)
                    .setClickListener(v -> listener.onSelected(R.id.setting_item_debug_entrance))
            );
        }

        return output;
    }

    /**
     * Builds a card whose dot follows the Wpdt preference. A tap clears that preference before
     * calling the listener, so anything the listener rebuilds already sees the dot as off.
     */
    static SettingItemBuilder buildWindowPermissionItem(final Context context,
                                                        final ValueChangeListener listener) {
        return SettingItemBuilder.newCard(R.id.setting_item_window_permission)
                .setTitleText(context.getString(R.string.fenix_setting_card_window_permission_title))
                .setIconRes(R.drawable.fenix_settings_window_permission_icon)
                .setShowDot(SettingPreferences.getInstance(context).isWpdtEnabled())
                .setClickListener(v -> {
                    SettingPreferences.getInstance(context).setWpdtEnabled(false);
                    listener.onSelected(R.id.setting_item_window_permission);
                });
    }

    /**
     * Works the same way as the window-permission card, using the Npdt preference. Its title is
     * formatted with the app_name string.
     */
    static SettingItemBuilder buildNotifyPermissionItem(final Context context,
                                                        final ValueChangeListener listener) {
        return SettingItemBuilder.newCard(R.id.setting_item_notify_permission)
                .setTitleText(context.getString(R.string.fenix_setting_card_notify_permission_title, context.getString(com.tencent.bugly.crashreport.R.string.app_name)))
                .setIconRes(R.drawable.fenix_settings_notify_permission_icon)
                .setShowDot(SettingPreferences.getInstance(context).isNpdtEnabled())
                .setClickListener(v -> {
                    SettingPreferences.getInstance(context).setNpdtEnabled(false);
                    listener.onSelected(R.id.setting_item_notify_permission);
                });
    }

    /**
     * The dot shows while isNotificationReadEnabled is false. A tap changes no preference, so the
     * dot stays until that flag changes elsewhere.
     */
    static SettingItemBuilder buildNotificationReadItem(final Context context,
                                                        final ValueChangeListener listener) {
        return SettingItemBuilder.newCard(R.id.setting_item_notification_read_permission)
                .setTitleText(context.getString(R.string.fenix_setting_item_notification_access_title))
                .setIconRes(R.drawable.fenix_notification_perm_guidance_icon)
                .setShowDot(!AppSettings.getInstance(context).isNotificationReadEnabled())
                .setClickListener(v -> {
                    listener.onSelected(R.id.setting_item_notification_read_permission);
                });
    }

    /**
     * The dot shows while isUsageAccessGranted is false. As with the notification-read card, a tap
     * only notifies the listener.
     */
    static SettingItemBuilder buildUsageItem(final Context context,
                                             final ValueChangeListener listener) {
        return SettingItemBuilder.newCard(R.id.setting_item_usage)
                .setTitleText(context.getString(R.string.fenix_setting_guide_open_permissions))
                .setIconRes(R.drawable.fenix_notification_perm_guidance_icon)
                .setShowDot(!AppSettings.getInstance(context).isUsageAccessGranted())
                .setClickListener(v -> {
                    listener.onSelected(R.id.setting_item_usage);
                });
    }

    /**
     * Public, unlike the other card and row builders. It is a single row whose summary is the
     * stored YouTube account string, and a tap reports setting_item_ytb_logout.
     */
    public static SettingItemBuilder buildYoutubeLogoutItem(final Context context,
                                                            final ValueChangeListener listener) {
        return SettingItemBuilder.newSwitch(R.id.setting_item_ytb_logout)
                .setIconRes(R.drawable.fenix_setting_item_ytb_logout_selector)
                .setTitleText(context.getString(R.string.fenix_log_out_youtube_account))
                .setSummary(AppSettings.getInstance(context).getYoutubeAccount())
                .setClickListener(v -> {
                    listener.onSelected(R.id.setting_item_ytb_logout);
                });
    }

    /**
     * Turns each resolution pair into "<second>p", for example (1280, 720) to "720p". Index i of
     * the result matches index i of getResolutionPairs, which setResolution relies on. Unlike
     * getResolutionLabel, it uses the pair's second value, not the shorter side.
     */
    static String[] getResolutionOptions() {
        List<Pair<Integer, Integer>> options = ResolutionOptions.getResolutionPairs();
        // A generic array cannot be created directly, so a raw Pair array sized to the list is
        // filled in place by toArray.
        Pair<Integer, Integer>[] optionArray = new Pair[options.size()];
        options.toArray(optionArray);

        String[] ret = new String[optionArray.length];
        for (int i = 0; i < optionArray.length; i++) {
            ret[i] = optionArray[i].second + "p";
        }
        return ret;
    }

    /**
     * Falls back to the default resolution when no current one is stored. It returns an empty
     * string if both are null or either side is null. Otherwise it shows the shorter side: (1080,
     * 1920) gives "1080p".
     */
    static String getResolutionLabel() {
        Pair<Integer, Integer> resolution = ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).getResolutionPair();
        if (resolution == null) {
            resolution = ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).getDefaultResolution();
        }

        if (resolution == null || resolution.first == null || resolution.second == null) {
            return "";
        }

        int shortSide = Math.min(resolution.first, resolution.second);
        return shortSide + "p";
    }

    /**
     * i must be a valid index into getResolutionPairs, otherwise List.get throws
     * IndexOutOfBoundsException. The pair is written as both the current and the default
     * resolution, so getResolutionLabel's fallback agrees with the choice.
     */
    static void setResolution(int i) {
        List<Pair<Integer, Integer>> options = ResolutionOptions.getResolutionPairs();
        ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).setResolution(options.get(i));
        ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).setDefaultResolution(options.get(i));
    }

    /**
     * Formats each raw bitrate in list order, so index i here matches the index that setBitrate
     * takes.
     */
    static String[] getBitrateOptions(Context context) {
        List<Integer> rawBitrates = ResolutionOptions.getBitrateOptions();
        String[] bitrates = new String[rawBitrates.size()];

        for (int i = 0; i < bitrates.length; i++) {
            bitrates[i] = formatBitrate(context, rawBitrates.get(i));
        }
        return bitrates;
    }

    /**
     * Same index rule as setResolution: i comes from getBitrateOptions' order, and an out-of-range
     * value throws.
     */
    static void setBitrate(int i) {
        List<Integer> bitrates = ResolutionOptions.getBitrateOptions();
        ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).setBitrate(bitrates.get(i));
    }

    static String getBitrateLabel(Context context) {
        int bitrate = ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).getBitrate();
        return formatBitrate(context, bitrate);
    }

    /**
     * 0 gives the auto-recommend string, 8000000 gives "8 Mbps", and 2500000 falls to the float
     * branch and gives "2.5 Mbps".
     */
    private static String formatBitrate(Context context, int bitrate) {
        if (bitrate == 0) {
            return context.getString(R.string.fenix_auto_recommend);
        } else if (bitrate % 1000000 == 0) {
            return bitrate / 1000000 + " Mbps";
        } else {
            return bitrate / 1000000f + " Mbps";
        }
    }

    /**
     * Builds the framerate labels in ResolutionOptions' order, so a chosen index can be passed
     * straight to setFramerate.
     */
    static String[] getFramerateOptions(Context context) {
        List<Integer> rawFramerates = ResolutionOptions.getFramerateOptions();
        String[] framerates = new String[rawFramerates.size()];

        for (int i = 0; i < framerates.length; i++) {
            framerates[i] = formatFramerate(context, rawFramerates.get(i));
        }

        return framerates;
    }

    static String getFramerateLabel(Context context) {
        int framerate = ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).getFramerate();
        return formatFramerate(context, framerate);
    }

    /**
     * i must index the list returned by getFramerateOptions, otherwise List.get throws.
     */
    static void setFramerate(int i) {
        List<Integer> framerates = ResolutionOptions.getFramerateOptions();
        ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).setFramerate(framerates.get(i));
    }

    /**
     * 0 gives the auto-recommend string, and 30 gives "30 FPS".
     */
    private static String formatFramerate(Context context, int framerate) {
        return (framerate == 0) ? context.getString(R.string.fenix_auto_recommend) : (framerate + " FPS");
    }

    /**
     * Takes the first column of each LanguageHelper.LANGUAGES row, keeping row order so a chosen
     * index maps back to its row.
     */
    static String[] getLanguageOptions() {
        String[] ret = new String[LanguageHelper.LANGUAGES.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = LanguageHelper.LANGUAGES[i][0];
        }
        return ret;
    }

    /**
     * Reverses formatCountdown. Null, or a label containing the first countdown array entry, gives
     * 0. Otherwise every "s" is removed and the rest parsed: "5s" gives 5. Text that does not
     * parse, such as " 5s" with a leading space, also gives 0.
     */
    private static int parseCountdown(Context context, String label) {
        int ret = 0;
        if (label != null && !label.contains(context.getResources().getStringArray(R.array.fenix_countdown)[0])) {
            try {
                // NumberFormatException is swallowed, so ret keeps its initial 0.
                ret = Integer.parseInt(label.replace("s", ""));
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        Logger.d("settingdh", " countdown:" + ret);
        return ret;
    }

    static String getCountdownLabel(Context context) {
        int countdown = ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).getCountdown();
        return formatCountdown(context, countdown);
    }

    /**
     * Stores whatever parseCountdown returns, so unrecognised text is stored as 0, the same as
     * choosing the first countdown entry.
     */
    static void setCountdown(Context context, String text) {
        ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).setCountdown(SettingsMenuBuilder.parseCountdown(context, text));
    }

    /**
     * 0 maps to the first entry of the countdown string array and any other value to "<n>s", for
     * example 3 to "3s". parseCountdown turns both forms back into the number.
     */
    private static String formatCountdown(Context context, int countdown) {
        return countdown == 0 ? context.getResources().getStringArray(R
                .array.fenix_countdown)[0] : countdown + "s";
    }

    /**
     * Writes the audio flag that the record-audio switch row reads through isAudioEnabled.
     */
    static void setAudioEnabled(boolean enabled) {
        ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).setAudioEnabled(enabled);
    }

    static boolean isAudioEnabled() {
        return ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).isAudioEnabled();
    }

    /**
     * Returns the watermark enabled or disabled string from isRecordWatermarkEnabled, and is used
     * as the watermark row's summary.
     */
    static String getWatermarkLabel(Context context) {
        return AppSettings.getInstance(context).isRecordWatermarkEnabled() ? context.getString(R.string.fenix_watermark_enabled) : context.getString(R.string.fenix_watermark_disabled);
    }

    /**
     * The "shake to stop" row's value comes from this method, which reads isShakeEnabled
     * and uses the watermark enabled/disabled strings.
     */
    static String getShakeStopLabel(Context context) {
        return AppSettings.getInstance(context).isShakeEnabled() ? context.getString(R.string.fenix_watermark_enabled) : context.getString(R.string.fenix_watermark_disabled);
    }

    /**
     * Mode 0 and any unknown mode give the standard label, and only mode 2 gives the basic label.
     */
    private static String getRecordModeLabel(Context context) {
        String defaultMode = context.getString(R.string.fenix_setting_record_mode_standard);
        String basicMode = context.getString(R.string.fenix_setting_record_mode_basic);
        int mode = ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).getRecordMode();
        if (mode == 0) {
            return defaultMode;
        } else if (2 == mode) {
            return basicMode;
        }
        return defaultMode;
    }

    /**
     * Stored 102 gives the landscape string, 103 gives portrait, and any other value gives the
     * auto string.
     */
    static String getOrientationLabel(Context context) {
        int mOrientation = ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).getOrientation();
        if (102 == mOrientation) {
            return context.getString(R.string.landscape);
        } else if (103 == mOrientation) {
            return context.getString(R.string.portrait);
        } else {
            return context.getString(R.string.fenix_auto);
        }
    }
}
