/*
 * Builds the fixed rows of the live settings list and keeps an id lookup for them. buildItems
 * creates three items in display order (resolution, pause image, RTMP server manager), fills
 * titles from the RtmpServerController and other text from resources, and wires each click to the
 * ItemClickListener with the clicked view's id. getItem then finds an item by id in the map that
 * buildItems filled.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class LiveSettingsProvider {


    /**
     * Each of the three click helpers forwards only the clicked view's id, so the listener tells
     * rows apart by view id.
     */
    private static void onResolutionClicked(ItemClickListener listener, View v) {
        listener.onItemClick(v.getId());
    }

    private static void onPauseClicked(ItemClickListener listener, View v) {
        listener.onItemClick(v.getId());
    }

    private static void onServerManagerClicked(ItemClickListener listener, View v) {
        listener.onItemClick(v.getId());
    }

    private RtmpServerController settingsSource;

    /**
     * Created anew on each buildItems call; getItem needs buildItems to have run first, since this
     * field is null until then.
     */
    private SparseArray<LiveSettingItem> itemsById;

    public LiveSettingsProvider(RtmpServerController settingsSource) {
        this.settingsSource = settingsSource;
    }

    public List<LiveSettingItem> buildItems(Context context, ItemClickListener listener) {
        Resources res = context.getResources();

        List<LiveSettingItem> settingsItems = new ArrayList<>();
        itemsById = new SparseArray<>();

        LiveSettingItem liveResolutionItem = new LiveSettingItem(R.id.live_setting_item_video_resolution);
        // The title is read from the controller once, here, so the row shows the server name as it
        // was when the list was built.
        liveResolutionItem.setTitle(settingsSource.getCurrentServerName())
                .setLevel(R.drawable.fenix_settings_resolution_selector)
                .setClickListener(v -> onResolutionClicked(listener, v))
                .setSubtitle(res.getString(R.string.fenix_live_resolution));
        settingsItems.add(liveResolutionItem);
        itemsById.put(R.id.live_setting_item_video_resolution, liveResolutionItem);

        SwitchListItem coverItem = new SwitchListItem(R.id.live_setting_set_pause);
        coverItem.setPinned(true)
                .setTitle(res.getString(R.string.fenix_set_live_pause_image_tips))
                .setLevel(R.drawable.fenix_live_settings_pause_selector)
                .setExpanded(true)
                .setClickListener(v -> onPauseClicked(listener, v))
                .setSubtitle(res.getString(R.string.fenix_set_live_pause_image));
        // The premium mark is set only when PremiumGate reports the feature enabled at build time.
        boolean shouldListShowPremiumMark = PremiumGate.isPremiumFeatureEnabled();
        if (shouldListShowPremiumMark) {
            coverItem.setWeight(R.drawable.fenix_premium_features_mark);
        }
        settingsItems.add(coverItem);
        // Stored under live_setting_set_cover and its own id, so getItem finds this item by either id.
        itemsById.put(R.id.live_setting_set_cover, coverItem);
        itemsById.put(R.id.live_setting_set_pause, coverItem);

        SwitchListItem mgrItem = new SwitchListItem(R.id.live_setting_item_rtmp_server_manager, 1);
        mgrItem.setPinned(true)
                .setLevel(R.drawable.fenix_live_settings_rtmp_server_mgr_selector)
                .setTitle(settingsSource.getServerUrl())
                .setClickListener(v -> onServerManagerClicked(listener, v))
                .setSubtitle(res.getString(R.string.fenix_rtmp_server_manager));
        settingsItems.add(mgrItem);
        itemsById.put(R.id.live_setting_item_rtmp_server_manager, mgrItem);

        return settingsItems;
    }

    public LiveSettingItem getItem(int settingsId) {
        // Returns null for an id that no item was stored under, as SparseArray.get does.
        return itemsById.get(settingsId);
    }

    public interface ItemClickListener {
        void onItemClick(int itemId);
    }
}
