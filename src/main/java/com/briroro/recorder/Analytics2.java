package com.briroro.recorder;

import android.os.Bundle;

/** Live-streaming and tool events, each sent through AnalyticsReporter under its snake-case name. */
public final class Analytics2 {
    private Analytics2() {
    }

    public static void logAdsCannotShow(String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        AnalyticsReporter.logEvent("log_ads_cannot_show", params);
    }

    public static void logRcyffDisabled() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("log_rcyff_disabled", params);
    }

    public static void logRewardGuideClick() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("log_reward_guide_click", params);
    }

    public static void logStartFailed() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("log_start_failed", params);
    }

    public static void logToolsClick() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("log_tools_click", params);
    }

    public static void report() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("report", params);
    }

    public static void reportAudioAlertSwitch(String from, boolean value1, boolean value2, boolean value3) {
        Bundle params = new Bundle();
        params.putString("from", from);
        params.putBoolean("value1", value1);
        params.putBoolean("value2", value2);
        params.putBoolean("value3", value3);
        AnalyticsReporter.logEvent("report_audio_alert_switch", params);
    }

    public static void reportConnectFailedRepairClick() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("report_connect_failed_repair_click", params);
    }

    public static void reportCoverChangeClick() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("report_cover_change_click", params);
    }

    public static void reportCoverPreviewShow() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("report_cover_preview_show", params);
    }

    public static void reportDisplayDurationChanged(int value) {
        Bundle params = new Bundle();
        params.putInt("value", value);
        AnalyticsReporter.logEvent("report_display_duration_changed", params);
    }

    public static void reportDonationAudioSelected(String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        AnalyticsReporter.logEvent("report_donation_audio_selected", params);
    }

    public static void reportDonationGoalSet(float value) {
        Bundle params = new Bundle();
        params.putFloat("value", value);
        AnalyticsReporter.logEvent("report_donation_goal_set", params);
    }

    public static void reportDonationGoalSwitch(String from, boolean value1, boolean value2) {
        Bundle params = new Bundle();
        params.putString("from", from);
        params.putBoolean("value1", value1);
        params.putBoolean("value2", value2);
        AnalyticsReporter.logEvent("report_donation_goal_switch", params);
    }

    public static void reportDonationRankSwitch(String from, boolean value1, boolean value2) {
        Bundle params = new Bundle();
        params.putString("from", from);
        params.putBoolean("value1", value1);
        params.putBoolean("value2", value2);
        AnalyticsReporter.logEvent("report_donation_rank_switch", params);
    }

    public static void reportDonationSoundClick() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("report_donation_sound_click", params);
    }

    public static void reportGoSetClick(String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        AnalyticsReporter.logEvent("report_go_set_click", params);
    }

    public static void reportGoSetPaypalClicked(String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        AnalyticsReporter.logEvent("report_go_set_paypal_clicked", params);
    }

    public static void reportGoalStyleSelected(int value) {
        Bundle params = new Bundle();
        params.putInt("value", value);
        AnalyticsReporter.logEvent("report_goal_style_selected", params);
    }

    public static void reportGoalStyleSwiped(int value) {
        Bundle params = new Bundle();
        params.putInt("value", value);
        AnalyticsReporter.logEvent("report_goal_style_swiped", params);
    }

    public static void reportNewInfoSwitch(String from, boolean value1, boolean value2) {
        Bundle params = new Bundle();
        params.putString("from", from);
        params.putBoolean("value1", value1);
        params.putBoolean("value2", value2);
        AnalyticsReporter.logEvent("report_new_info_switch", params);
    }

    public static void reportNewMsgSoundSwitch(String from, boolean value1, boolean value2, boolean value3) {
        Bundle params = new Bundle();
        params.putString("from", from);
        params.putBoolean("value1", value1);
        params.putBoolean("value2", value2);
        params.putBoolean("value3", value3);
        AnalyticsReporter.logEvent("report_new_msg_sound_switch", params);
    }

    public static void reportNewMsgSwitch(String from, boolean value1, boolean value2) {
        Bundle params = new Bundle();
        params.putString("from", from);
        params.putBoolean("value1", value1);
        params.putBoolean("value2", value2);
        AnalyticsReporter.logEvent("report_new_msg_switch", params);
    }

    public static void reportPaypalCheckAvailable() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("report_paypal_check_available", params);
    }

    public static void reportPaypalCheckClick() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("report_paypal_check_click", params);
    }

    public static void reportPaypalCheckFailed() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("report_paypal_check_failed", params);
    }

    public static void reportPaypalCheckLimited() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("report_paypal_check_limited", params);
    }

    public static void reportPaypalSettingsOpened() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("report_paypal_settings_opened", params);
    }

    public static void reportPaypalSubmitClick() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("report_paypal_submit_click", params);
    }

    public static void reportPaypalSubmitFailed(String from, String value1) {
        Bundle params = new Bundle();
        params.putString("from", from);
        params.putString("value1", value1);
        AnalyticsReporter.logEvent("report_paypal_submit_failed", params);
    }

    public static void reportPaypalUnbound() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("report_paypal_unbound", params);
    }

    public static void reportRotateClick(boolean value0, boolean value1) {
        Bundle params = new Bundle();
        params.putBoolean("value0", value0);
        params.putBoolean("value1", value1);
        AnalyticsReporter.logEvent("report_rotate_click", params);
    }

    public static void reportStopConfirm(String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        AnalyticsReporter.logEvent("report_stop_confirm", params);
    }

    public static void reportStopDialogShow() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("report_stop_dialog_show", params);
    }

    public static void reportStopDialogShown() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("report_stop_dialog_shown", params);
    }

    public static void reportStopLiveConfirmed(String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        AnalyticsReporter.logEvent("report_stop_live_confirmed", params);
    }

    public static void reportSubscribeAudioSelected(String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        AnalyticsReporter.logEvent("report_subscribe_audio_selected", params);
    }

    public static void reportSubscriptionGoalSet(long value) {
        Bundle params = new Bundle();
        params.putLong("value", value);
        AnalyticsReporter.logEvent("report_subscription_goal_set", params);
    }

    public static void reportSubscriptionGoalSwitch(String from, boolean value1, boolean value2) {
        Bundle params = new Bundle();
        params.putString("from", from);
        params.putBoolean("value1", value1);
        params.putBoolean("value2", value2);
        AnalyticsReporter.logEvent("report_subscription_goal_switch", params);
    }

    public static void reportSubscriptionSoundClick() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("report_subscription_sound_click", params);
    }

    public static void reportToolsClick(boolean value0, boolean value1) {
        Bundle params = new Bundle();
        params.putBoolean("value0", value0);
        params.putBoolean("value1", value1);
        AnalyticsReporter.logEvent("report_tools_click", params);
    }

    public static void trackAttachToLiveDesc(boolean value) {
        Bundle params = new Bundle();
        params.putBoolean("value", value);
        AnalyticsReporter.logEvent("track_attach_to_live_desc", params);
    }

    public static void trackBroadcasterLocation() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("track_broadcaster_location", params);
    }

    public static void trackCopyLink() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("track_copy_link", params);
    }

    public static void trackCoverFailed(String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        AnalyticsReporter.logEvent("track_cover_failed", params);
    }

    public static void trackCoverPick() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("track_cover_pick", params);
    }

    public static void trackCoverPicked() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("track_cover_picked", params);
    }

    public static void trackCoverSet(boolean value) {
        Bundle params = new Bundle();
        params.putBoolean("value", value);
        AnalyticsReporter.logEvent("track_cover_set", params);
    }

    public static void trackCoverSuccess() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("track_cover_success", params);
    }

    public static void trackCropResult() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("track_crop_result", params);
    }

    public static void trackCropShow() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("track_crop_show", params);
    }

    public static void trackDelayChoice(String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        AnalyticsReporter.logEvent("track_delay_choice", params);
    }

    public static void trackDelayOpen() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("track_delay_open", params);
    }

    public static void trackDonateInfo() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("track_donate_info", params);
    }

    public static void trackDonateRank() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("track_donate_rank", params);
    }

    public static void trackEnableDonation(boolean value) {
        Bundle params = new Bundle();
        params.putBoolean("value", value);
        AnalyticsReporter.logEvent("track_enable_donation", params);
    }

    public static void trackEvent(String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        AnalyticsReporter.logEvent(value, params);
    }

    public static void trackEvent(String from, boolean value1, boolean value2) {
        Bundle params = new Bundle();
        params.putString("from", from);
        params.putBoolean("value1", value1);
        params.putBoolean("value2", value2);
        AnalyticsReporter.logEvent(from, params);
    }

    public static void trackGoal() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("track_goal", params);
    }

    public static void trackMinRewardSaved() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("track_min_reward_saved", params);
    }

    public static void trackNewsNoti() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("track_news_noti", params);
    }

    public static void trackPaypalEdit(boolean value) {
        Bundle params = new Bundle();
        params.putBoolean("value", value);
        AnalyticsReporter.logEvent("track_paypal_edit", params);
    }

    public static void trackPreviewChange() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("track_preview_change", params);
    }

    public static void trackPreviewShow() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("track_preview_show", params);
    }

    public static void trackRankRange(int value) {
        Bundle params = new Bundle();
        params.putInt("value", value);
        AnalyticsReporter.logEvent("track_rank_range", params);
    }

    public static void trackTopMaxDonation(boolean value) {
        Bundle params = new Bundle();
        params.putBoolean("value", value);
        AnalyticsReporter.logEvent("track_top_max_donation", params);
    }

    public static void trackViewersLocation() {
        Bundle params = new Bundle();
        AnalyticsReporter.logEvent("track_viewers_location", params);
    }
}
