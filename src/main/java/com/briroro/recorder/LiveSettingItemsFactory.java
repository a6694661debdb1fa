/*
 * Builds the fixed list of live-settings rows in display order (resolution, pause, share, account,
 * logout) and records each one by its resource id so callers can look it up later. Titles come
 * from the StreamServerSettings given at construction and subtitles from string resources. Every
 * row's click goes through a static helper that reports the clicked view's id to the supplied
 * listener. getItem works only after createItems has run, because the lookup map is created there.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class LiveSettingItemsFactory {
  /**
   * Handles the items click
   */
  public interface OnSettingItemClickListener {
    /**
     * @param id the item id of clicked {@link LiveSettingItem}
     */
    void onItemClick(int id);
  }

  /**
   * Supplies the current server and region strings that are shown as row titles.
   */
  private StreamServerSettings settingsProvider;
  /**
   * Null until the first createItems call and replaced on each later one, so lookups reflect only
   * the latest built list.
   */
  private SparseArray<LiveSettingItem> viewsById;

  public LiveSettingItemsFactory(StreamServerSettings settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  public List<LiveSettingItem> createItems(final Context context,
                                    final OnSettingItemClickListener clickListener) {

    final Resources resources = context.getResources();

    final List<LiveSettingItem> result = new ArrayList<>();
    // Recreated here so that ids from an earlier build do not linger.
    viewsById = new SparseArray<>();


    final LiveSettingItem videoResolutionItem = new LiveSettingItem(R.id.live_setting_item_video_resolution);
    videoResolutionItem
        .setTitle(settingsProvider.getSelectedServer())
        .setLevel(R.drawable.fenix_settings_resolution_selector)
        .setClickListener(view -> onResolutionClick(clickListener, view))
        .setSubtitle(resources.getString(R.string.fenix_live_resolution));
    result.add(videoResolutionItem);
    viewsById.put(R.id.live_setting_item_video_resolution,videoResolutionItem);

    final SwitchListItem setPauseItem = new SwitchListItem(R.id.live_setting_set_pause);
    setPauseItem
            .setPinned(true)
            .setTitle(context.getString(R.string.fenix_set_live_pause_image_tips))
            .setLevel(R.drawable.fenix_live_settings_pause_selector)
            .setClickListener(view -> onPauseClick(clickListener, view))
            .setSubtitle(resources.getString(R.string.fenix_set_live_pause_image));
    // The premium mark is attached only if the premium gate is open when the list is built; a
    // later change needs a rebuild to show.
    if (PremiumGate.isPremiumFeatureEnabled()) {
      setPauseItem.setWeight(R.drawable.fenix_premium_features_mark);
    }
    result.add(setPauseItem);
    viewsById.put(R.id.live_setting_set_pause,setPauseItem);

    // The share row is marked visible and expanded explicitly, which the other rows are not.
    final WideListItem shareVideoItem = new WideListItem(R.id.live_setting_item_share_video);
    shareVideoItem
        .setLevel(R.drawable.fenix_tools_share_app_selector)
        .setVisible(true)
        .setExpanded(true)
        .setClickListener(view -> onShareClick(clickListener, view))
        .setSubtitle(resources.getString(R.string.fenix_share_live_stream));
    result.add(shareVideoItem);
    viewsById.put(R.id.live_setting_item_share_video, shareVideoItem);

    // The account row shows the region string as its title.
    final LiveSettingItem userInfoItem = new LiveSettingItem(R.id.live_setting_item_user_info);
    userInfoItem
        .setTitle(settingsProvider.getRegion())
        .setLevel(R.drawable.fenix_live_settings_user_info_selector)
        .setClickListener(view -> onUserInfoClick(clickListener, view))
        .setSubtitle(resources.getString(R.string.fenix_common_account));
    result.add(userInfoItem);
    viewsById.put(R.id.live_setting_item_user_info, userInfoItem);

    final WideListItem logoutItem = new WideListItem(R.id.live_setting_item_logout);
    logoutItem
        .setLevel(R.drawable.fenix_live_settings_logout_selector)
        .setClickListener(view -> onLogoutClick(clickListener, view))
        .setSubtitle(resources.getString(R.string.fenix_log_out));
    result.add(logoutItem);
    viewsById.put(R.id.live_setting_item_logout, logoutItem);

    // The returned list and viewsById hold the same item objects, so an item fetched through
    // getItem is the one in this list.
    return result;
  }

  /**
   * Forwards the id of the clicked View rather than the LiveSettingItem id, so the listener receives
   * whatever id that view carries.
   */
  private static void onResolutionClick(OnSettingItemClickListener clickListener, View v) {
    clickListener.onItemClick(v.getId());
  }

  /**
   * Each handler below forwards the clicked view's id the same way onResolutionClick does; the
   * listener passed to createItems must be non-null, or the click throws.
   */
  private static void onPauseClick(OnSettingItemClickListener clickListener, View v) {
    clickListener.onItemClick(v.getId());
  }

  private static void onShareClick(OnSettingItemClickListener clickListener, View v) {
    clickListener.onItemClick(v.getId());
  }

  private static void onUserInfoClick(OnSettingItemClickListener clickListener, View v) {
    clickListener.onItemClick(v.getId());
  }

  private static void onLogoutClick(OnSettingItemClickListener clickListener, View v) {
    clickListener.onItemClick(v.getId());
  }

  /**
   * Returns null for an id that was not added in the last createItems call, and throws if
   * createItems has never run.
   */
  public LiveSettingItem getItem(int id) {
    return viewsById.get(id);
  }
}
