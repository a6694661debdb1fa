/*
 * Fills a tool list with four switch items and one button item in display order, then indexes them
 * by itemId in a SparseArray. Each click handler forwards a fixed resource id to one shared
 * ItemClickListener. Each switch's update listener recomputes its watermark from settings: null
 * when the feature check passes, the disabled label otherwise. The first three switches also get
 * that watermark at creation; the goal item gets it only when its updater runs.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.List;

public class LiveToolItemFactory {
    public static void populateLiveToolItems(Context context, List<LiveToolItem> itemList, SparseArray<LiveToolItem> itemMap, ItemClickListener clickListener) {
        // Strings, settings lookups and the stored lambdas all use the application context rather
        // than the one passed in.
        Context appContext = context.getApplicationContext();

        // This watermark depends on isUserNameSet rather than on a feature flag.
        itemList.add(LiveToolItem.newSwitchItem(R.id.live_tool_item_donate_info)
                .setIconResId(R.drawable.fenix_livetool_donation_selector)
                .setTitle(appContext.getString(R.string.donation_info_setting))
                .setHintText(appContext.getString(R.string.fenix_donation_info_setting_hint))
                .setWatermarkText(isUserNameSet(appContext) ? null : appContext.getString(R.string.fenix_watermark_disabled))
                .setClickable(true)
                .setClickListener(view -> onDonateInfoClick(clickListener, view))
                .setUpdateListener(item -> updateDonateInfoWatermark(appContext, item)));

        // This item's watermark follows isDonationInfoEnabled.
        itemList.add(LiveToolItem.newSwitchItem(R.id.live_tool_item_news_noti)
                .setIconResId(R.drawable.fenix_livetool_noti_selector)
                .setTitle(appContext.getString(R.string.new_info_notification))
                .setHintText(appContext.getString(R.string.new_info_notification_hint))
                .setWatermarkText(MultiPlatformLiveSettings.getInstance(appContext).isDonationInfoEnabled() ? null : appContext.getString(R.string.fenix_watermark_disabled))
                .setClickable(true)
                .setClickListener(view -> onNewsNotiClick(clickListener, view))
                .setUpdateListener(item -> updateNewsNotiWatermark(appContext, item)));

        itemList.add(LiveToolItem.newSwitchItem(R.id.live_tool_item_donate_rank)
                .setIconResId(R.drawable.fenix_livetool_rank_selector)
                .setTitle(appContext.getString(R.string.fenix_donation_leader_board))
                .setHintText(appContext.getString(R.string.fenix_donation_leader_board_hint))
                .setWatermarkText(MultiPlatformLiveSettings.getInstance(appContext).isDonationRankEnabled() ? null : appContext.getString(R.string.fenix_watermark_disabled))
                .setClickable(true)
                .setClickListener(view -> onDonateRankClick(clickListener, view))
                .setUpdateListener(item -> updateDonateRankWatermark(appContext, item)));

        // No watermark is set at creation, so it stays null until updateGoalWatermark runs.
        itemList.add(LiveToolItem.newSwitchItem(R.id.live_tool_item_goal)
                .setIconResId(R.drawable.fenix_livetool_goal_selector)
                .setTitle(appContext.getString(R.string.fenix_live_goals))
                .setHintText(appContext.getString(R.string.fenix_live_goals_hint))
                .setClickable(true)
                .setClickListener(view -> onGoalClick(clickListener, view))
                .setUpdateListener(item -> updateGoalWatermark(appContext, item)));

        // The button has no title. Its two listeners report the broadcaster and viewers location
        // ids, not the item's own id.
        itemList.add(LiveToolItem.newButtonItem(R.id.live_tool_item_location)
                .setIconResId(R.drawable.fenix_livetool_layout_selector)
                .setClickListener(view -> onLocationBroadcasterClick(clickListener, view))
                .setSecondaryClickListener(view -> onLocationViewersClick(clickListener, view)));

        // Keyed by itemId, so a later item with the same id would replace an earlier one.
        for (LiveToolItem item : itemList) {
            itemMap.put(item.itemId, item);
        }
    }

    private static void onDonateInfoClick(ItemClickListener clickListener, View view) {
        clickListener.onItemClick(R.id.live_tool_item_donate_info);
    }

    /**
     * Applies the same rule used at creation, so the row shows current settings after an update.
     */
    private static void updateDonateInfoWatermark(Context context, LiveSwitchItem item) {
        item.setWatermarkText(isUserNameSet(context) ? null : context.getString(R.string.fenix_watermark_disabled));
    }

    private static void onNewsNotiClick(ItemClickListener clickListener, View view) {
        clickListener.onItemClick(R.id.live_tool_item_news_noti);
    }

    private static void updateNewsNotiWatermark(Context context, LiveSwitchItem item) {
        item.setWatermarkText(MultiPlatformLiveSettings.getInstance(context).isDonationInfoEnabled() ? null : context.getString(R.string.fenix_watermark_disabled));
    }

    private static void onDonateRankClick(ItemClickListener clickListener, View view) {
        clickListener.onItemClick(R.id.live_tool_item_donate_rank);
    }

    private static void updateDonateRankWatermark(Context context, LiveSwitchItem item) {
        boolean isEnabled = MultiPlatformLiveSettings.getInstance(context).isDonationRankEnabled();
        item.setWatermarkText(isEnabled ? null : context.getString(R.string.fenix_watermark_disabled));
    }

    private static void onGoalClick(ItemClickListener clickListener, View view) {
        clickListener.onItemClick(R.id.live_tool_item_goal);
    }

    private static void updateGoalWatermark(Context context, LiveSwitchItem item) {
        // Unlike the other switches, this one's watermark follows isSubscriptionGoalEnabled.
        item.setWatermarkText(MultiPlatformLiveSettings.getInstance(context).isSubscriptionGoalEnabled() ? null : context.getString(R.string.fenix_watermark_disabled));
    }

    private static void onLocationBroadcasterClick(ItemClickListener clickListener, View view) {
        clickListener.onItemClick(R.id.live_tool_item_location_broadcaster);
    }

    private static void onLocationViewersClick(ItemClickListener clickListener, View view) {
        // Reports the viewers id for the secondary click target of the location button.
        clickListener.onItemClick(R.id.live_tool_item_location_viewers);
    }

    /**
     * True when getPea returns a non-empty string; TextUtils.isEmpty treats null as empty.
     */
    private static boolean isUserNameSet(Context context) {
        return !TextUtils.isEmpty(LiveToolsSettings.getInstance(context).getPea());
    }

    /**
     * Receives the resource id reported by the tapped item, which for the location button is the
     * broadcaster or viewers id.
     */
    public interface ItemClickListener {
        void onItemClick(int itemId);
    }

    public enum ToolItemKind {
        ;
    }
}
