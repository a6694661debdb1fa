package com.briroro.recorder;

import android.os.Bundle;

/** Live-streaming and tool events, each sent through AnalyticsReporter under its snake-case name. */
public final class Analytics2 {
    private Analytics2() {
    }

    /** Sends the event with the given key, value pairs (String, boolean, int, long or float values). */
    private static void send(String event, Object... keysAndValues) {
        Bundle params = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) {
                params.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                params.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                params.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                params.putFloat(key, (Float) value);
            } else {
                params.putString(key, (String) value);
            }
        }
        AnalyticsReporter.logEvent(event, params);
    }

    public static void logAdsCannotShow(String value) {
        send("log_ads_cannot_show", "value", value);
    }

    public static void logRcyffDisabled() {
        send("log_rcyff_disabled");
    }

    public static void logRewardGuideClick() {
        send("log_reward_guide_click");
    }

    public static void logStartFailed() {
        send("log_start_failed");
    }

    public static void logToolsClick() {
        send("log_tools_click");
    }

    public static void report() {
        send("report");
    }

    public static void reportAudioAlertSwitch(String from, boolean value1, boolean value2, boolean value3) {
        send("report_audio_alert_switch", "from", from, "value1", value1, "value2", value2, "value3", value3);
    }

    public static void reportConnectFailedRepairClick() {
        send("report_connect_failed_repair_click");
    }

    public static void reportCoverChangeClick() {
        send("report_cover_change_click");
    }

    public static void reportCoverPreviewShow() {
        send("report_cover_preview_show");
    }

    public static void reportDisplayDurationChanged(int value) {
        send("report_display_duration_changed", "value", value);
    }

    public static void reportDonationAudioSelected(String value) {
        send("report_donation_audio_selected", "value", value);
    }

    public static void reportDonationGoalSet(float value) {
        send("report_donation_goal_set", "value", value);
    }

    public static void reportDonationGoalSwitch(String from, boolean value1, boolean value2) {
        send("report_donation_goal_switch", "from", from, "value1", value1, "value2", value2);
    }

    public static void reportDonationRankSwitch(String from, boolean value1, boolean value2) {
        send("report_donation_rank_switch", "from", from, "value1", value1, "value2", value2);
    }

    public static void reportDonationSoundClick() {
        send("report_donation_sound_click");
    }

    public static void reportGoSetClick(String value) {
        send("report_go_set_click", "value", value);
    }

    public static void reportGoSetPaypalClicked(String value) {
        send("report_go_set_paypal_clicked", "value", value);
    }

    public static void reportGoalStyleSelected(int value) {
        send("report_goal_style_selected", "value", value);
    }

    public static void reportGoalStyleSwiped(int value) {
        send("report_goal_style_swiped", "value", value);
    }

    public static void reportNewInfoSwitch(String from, boolean value1, boolean value2) {
        send("report_new_info_switch", "from", from, "value1", value1, "value2", value2);
    }

    public static void reportNewMsgSoundSwitch(String from, boolean value1, boolean value2, boolean value3) {
        send("report_new_msg_sound_switch", "from", from, "value1", value1, "value2", value2, "value3", value3);
    }

    public static void reportNewMsgSwitch(String from, boolean value1, boolean value2) {
        send("report_new_msg_switch", "from", from, "value1", value1, "value2", value2);
    }

    public static void reportPaypalCheckAvailable() {
        send("report_paypal_check_available");
    }

    public static void reportPaypalCheckClick() {
        send("report_paypal_check_click");
    }

    public static void reportPaypalCheckFailed() {
        send("report_paypal_check_failed");
    }

    public static void reportPaypalCheckLimited() {
        send("report_paypal_check_limited");
    }

    public static void reportPaypalSettingsOpened() {
        send("report_paypal_settings_opened");
    }

    public static void reportPaypalSubmitClick() {
        send("report_paypal_submit_click");
    }

    public static void reportPaypalSubmitFailed(String from, String value1) {
        send("report_paypal_submit_failed", "from", from, "value1", value1);
    }

    public static void reportPaypalUnbound() {
        send("report_paypal_unbound");
    }

    public static void reportRotateClick(boolean value0, boolean value1) {
        send("report_rotate_click", "value0", value0, "value1", value1);
    }

    public static void reportStopConfirm(String value) {
        send("report_stop_confirm", "value", value);
    }

    public static void reportStopDialogShow() {
        send("report_stop_dialog_show");
    }

    public static void reportStopDialogShown() {
        send("report_stop_dialog_shown");
    }

    public static void reportStopLiveConfirmed(String value) {
        send("report_stop_live_confirmed", "value", value);
    }

    public static void reportSubscribeAudioSelected(String value) {
        send("report_subscribe_audio_selected", "value", value);
    }

    public static void reportSubscriptionGoalSet(long value) {
        send("report_subscription_goal_set", "value", value);
    }

    public static void reportSubscriptionGoalSwitch(String from, boolean value1, boolean value2) {
        send("report_subscription_goal_switch", "from", from, "value1", value1, "value2", value2);
    }

    public static void reportSubscriptionSoundClick() {
        send("report_subscription_sound_click");
    }

    public static void reportToolsClick(boolean value0, boolean value1) {
        send("report_tools_click", "value0", value0, "value1", value1);
    }

    public static void trackAttachToLiveDesc(boolean value) {
        send("track_attach_to_live_desc", "value", value);
    }

    public static void trackBroadcasterLocation() {
        send("track_broadcaster_location");
    }

    public static void trackCopyLink() {
        send("track_copy_link");
    }

    public static void trackCoverFailed(String value) {
        send("track_cover_failed", "value", value);
    }

    public static void trackCoverPick() {
        send("track_cover_pick");
    }

    public static void trackCoverPicked() {
        send("track_cover_picked");
    }

    public static void trackCoverSet(boolean value) {
        send("track_cover_set", "value", value);
    }

    public static void trackCoverSuccess() {
        send("track_cover_success");
    }

    public static void trackCropResult() {
        send("track_crop_result");
    }

    public static void trackCropShow() {
        send("track_crop_show");
    }

    public static void trackDelayChoice(String value) {
        send("track_delay_choice", "value", value);
    }

    public static void trackDelayOpen() {
        send("track_delay_open");
    }

    public static void trackDonateInfo() {
        send("track_donate_info");
    }

    public static void trackDonateRank() {
        send("track_donate_rank");
    }

    public static void trackEnableDonation(boolean value) {
        send("track_enable_donation", "value", value);
    }

    public static void trackEvent(String value) {
        send(value, "value", value);
    }

    public static void trackEvent(String from, boolean value1, boolean value2) {
        send(from, "from", from, "value1", value1, "value2", value2);
    }

    public static void trackGoal() {
        send("track_goal");
    }

    public static void trackMinRewardSaved() {
        send("track_min_reward_saved");
    }

    public static void trackNewsNoti() {
        send("track_news_noti");
    }

    public static void trackPaypalEdit(boolean value) {
        send("track_paypal_edit", "value", value);
    }

    public static void trackPreviewChange() {
        send("track_preview_change");
    }

    public static void trackPreviewShow() {
        send("track_preview_show");
    }

    public static void trackRankRange(int value) {
        send("track_rank_range", "value", value);
    }

    public static void trackTopMaxDonation(boolean value) {
        send("track_top_max_donation", "value", value);
    }

    public static void trackViewersLocation() {
        send("track_viewers_location");
    }
}
