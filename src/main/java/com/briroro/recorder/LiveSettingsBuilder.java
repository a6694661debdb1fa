/*
 * Builds the ordered list of live-stream setting rows and keeps an id-to-item lookup for the rows
 * it built. Titles such as the saved resolution, latency label, price and account come from the
 * LiveOptionsProvider. Each row's click is routed to one SettingClickListener. build must run
 * before getItem, because the lookup is only created there. Each later call replaces both the list
 * and the lookup.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class LiveSettingsBuilder {
    private LiveOptionsProvider settingsSource;
    /**
     * Keyed by each row's resource id. It is filled in step with the returned list, so getItem
     * finds the same objects the adapter shows.
     */
    private SparseArray<LiveSettingItem> viewsById;

    public LiveSettingsBuilder(LiveOptionsProvider liveOptionsProvider) {
        this.settingsSource = liveOptionsProvider;
    }

    /**
     * The order rows are added is the order they appear: resolution, delay, cover, pause, the
     * optional gift row, user info, channel, share and logout. That gives nine rows when a price
     * is present and eight when it is not. The listener is captured in each row's click lambda.
     */
    public List<LiveSettingItem> build(Context context, SettingClickListener settingClickListener) {
        Resources resources  = context.getResources();
        List<LiveSettingItem> list = new ArrayList();
        // A fresh map on every build, so ids from a previous build do not survive into the new
        // one.
        this.viewsById = new SparseArray();

        LiveSettingItem resolutionItem = new LiveSettingItem(R.id.live_setting_item_video_resolution);
        resolutionItem.setTitle(this.settingsSource.getSavedResolution())
                .setLevel(R.drawable.fenix_settings_resolution_selector)
                .setClickListener(view -> onResolutionClick(settingClickListener, view))
                .setSubtitle(resources.getString(R.string.fenix_live_resolution));
        list.add(resolutionItem);
        this.viewsById.put(R.id.live_setting_item_video_resolution, resolutionItem);

        LiveSettingItem delayItem = new LiveSettingItem(R.id.live_setting_item_delay_time);
        delayItem.setTitle(this.settingsSource.getSelectedLatencyLabel())
                .setLevel(R.drawable.fenix_live_settings_delay_time_selector)
                .setClickListener(view -> onDelayClick(settingClickListener, view))
                .setSubtitle(resources.getString(R.string.fenix_live_latency));
        list.add(delayItem);
        this.viewsById.put(R.id.live_setting_item_delay_time, delayItem);

        WideListItem coverItem = new WideListItem(R.id.live_setting_set_cover);
        coverItem.setPinned(true)
                .setLevel(R.drawable.fenix_live_settings_cover_selector)
                .setClickListener(view -> onCoverClick(settingClickListener, view))
                .setSubtitle(resources.getString(R.string.fenix_set_cover));
        list.add(coverItem);
        this.viewsById.put(R.id.live_setting_set_cover, coverItem);

        SwitchListItem pauseItem = new SwitchListItem(R.id.live_setting_set_pause);
        pauseItem.setPinned(true)
                .setExpanded(true)
                .setTitle(context.getString(R.string.fenix_set_live_pause_image_tips))
                .setLevel(R.drawable.fenix_live_settings_pause_selector)
                .setClickListener(view -> onPauseClick(settingClickListener, view))
                .setSubtitle(resources.getString(R.string.fenix_set_live_pause_image));
        // The premium mark is set through setWeight only while the premium gate is on. Otherwise
        // the pause row keeps no weight.
        if(PremiumGate.isPremiumFeatureEnabled()){
            pauseItem.setWeight(R.drawable.fenix_premium_features_mark);
        }
        list.add(pauseItem);

        this.viewsById.put(R.id.live_setting_set_pause, pauseItem);

        // The gift row exists only when the provider returns a non-null formatted price. In that
        // case getItem returns null for its id. Its checked state comes from isPremium, and the
        // price text is used as its title.
        if (this.settingsSource.getFormattedPrice() != null) {
            LiveSettingItem giftItem = new LiveSettingItem(R.id.live_setting_item_receive_gift);
            giftItem.setSelected(this.settingsSource.isPremium())
                    .setCheckable(true)
                    .setDescription(resources.getString(R.string.fenix_common_withdraw))
                    .setExpanded(true)
                    .setTitle(this.settingsSource.getFormattedPrice())
                    .setLevel(R.drawable.fenix_live_setting_gift_selector)
                    .setClickListener(view -> onGiftClick(settingClickListener, view))
                    .setSubtitle(resources.getString(R.string.fenix_live_setting_receive_gift));
            list.add(giftItem);
            this.viewsById.put(R.id.live_setting_item_receive_gift, giftItem);
        }
        LiveSettingItem userInfoItem = new LiveSettingItem(R.id.live_setting_item_user_info);
        userInfoItem.setTitle(this.settingsSource.getSavedAccount())
                .setLevel(R.drawable.fenix_live_settings_user_info_selector)
                .setClickListener(view -> onUserInfoClick(settingClickListener, view))
                .setSubtitle(resources.getString(R.string.fenix_common_account));
        list.add(userInfoItem);
        this.viewsById.put(R.id.live_setting_item_user_info, userInfoItem);

        LiveSettingItem channelItem = new LiveSettingItem(R.id.live_setting_item_choose_channel_info);
        // The title uses the same saved-account value as the user-info row above. Only the
        // subtitle and icon differ.
        channelItem.setTitle(this.settingsSource.getSavedAccount())
                .setLevel(R.drawable.fenix_live_settings_choose_channel_selector)
                .setClickListener(view -> onChannelClick(settingClickListener, view))
                .setSubtitle(resources.getString(R.string.fenix_change_account));
        list.add(channelItem);
        this.viewsById.put(R.id.live_setting_item_choose_channel_info, channelItem);

        WideListItem shareItem = new WideListItem(R.id.live_setting_item_share_video);
        shareItem.setLevel(R.drawable.fenix_setting_share_app_selector)
                .setClickListener(view -> onShareClick(settingClickListener, view))
                .setSubtitle(resources.getString(R.string.fenix_share_live_stream));
        list.add(shareItem);
        this.viewsById.put(R.id.live_setting_item_share_video, shareItem);

        WideListItem logoutItem = new WideListItem(R.id.live_setting_item_logout);
        logoutItem.setLevel(R.drawable.fenix_live_settings_logout_selector)
                .setClickListener(view -> onLogoutClick(settingClickListener, view))
                .setSubtitle(resources.getString(R.string.fenix_log_out));
        list.add(logoutItem);
        this.viewsById.put(R.id.live_setting_item_logout, logoutItem);
        return list;
    }

    /**
     * Every click helper below forwards the id of the clicked View, not the row's own id. The
     * listener therefore sees whatever id the holder's view carries.
     */
    private static void onResolutionClick(SettingClickListener settingClickListener, View view) {
        settingClickListener.onItemClick(view.getId());
    }

    private static void onDelayClick(SettingClickListener settingClickListener, View view) {
        settingClickListener.onItemClick(view.getId());
    }

    private static void onCoverClick(SettingClickListener settingClickListener, View view) {
        settingClickListener.onItemClick(view.getId());
    }

    private static void onPauseClick(SettingClickListener settingClickListener, View view) {
        settingClickListener.onItemClick(view.getId());
    }

    private static void onGiftClick(SettingClickListener settingClickListener, View view) {
        settingClickListener.onItemClick(view.getId());
    }

    private static void onUserInfoClick(SettingClickListener settingClickListener, View view) {
        settingClickListener.onItemClick(view.getId());
    }

    private static void onChannelClick(SettingClickListener settingClickListener, View view) {
        settingClickListener.onItemClick(view.getId());
    }

    private static void onShareClick(SettingClickListener settingClickListener, View view) {
        settingClickListener.onItemClick(view.getId());
    }

    private static void onLogoutClick(SettingClickListener settingClickListener, View view) {
        settingClickListener.onItemClick(view.getId());
    }

    /**
     * Returns null for an id that was never put in the map, including the gift id when that row
     * was skipped.
     */
    public LiveSettingItem getItem(int i) {
        return this.viewsById.get(i);
    }

    /**
     * Receives the clicked view's id from every row of a built list.
     */
    public interface SettingClickListener {
        void onItemClick(int i);
    }
}
