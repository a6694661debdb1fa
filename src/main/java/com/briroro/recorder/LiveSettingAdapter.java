/*
 * Binds a list of LiveSettingItem objects to a RecyclerView, picking one of three row layouts from
 * each item's span value and leaving all view filling to the holder's bind method. getItemViewType
 * reads the span, onCreateViewHolder inflates the layout that matches it, and onBindViewHolder
 * hands the item at that position to its holder.
 */
package com.briroro.recorder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.List;

public class LiveSettingAdapter extends RecyclerView.Adapter {

  private List<LiveSettingItem> items;
  private LayoutInflater inflater;
  private Context context;

  public LiveSettingAdapter(Context context, List<LiveSettingItem> items) {
    this.context = context;
    this.items = items;
    // The inflater is created once from the constructor's context and reused for every holder.
    inflater = LayoutInflater.from(context);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    return createSettingViewHolder(viewGroup, viewType);
  }

  public LiveSettingViewHolder createSettingViewHolder(ViewGroup viewGroup, int viewType) {
    LiveSettingViewHolder holder;
    // Span 1 gives a button row, 2 a progress row and 3 a switch row with subtext; any other span
    // throws, so every item must carry one of these three values.
    switch (viewType) {
      case 1: {
        holder = new SettingButtonViewHolder(inflater.inflate(R.layout.fenix_live_ytb_setting_item,viewGroup, false));
      } break;
      case 2: {
        holder = new SettingProgressViewHolder(inflater.inflate(R.layout.fenix_live_ytb_setting_progress_item,viewGroup, false));
      } break;
      case 3: {
        holder = new SettingSwitchViewHolder(inflater.inflate(R.layout.fenix_live_setting_with_subtext_item,viewGroup, false));
      } break;
      default: throw new IllegalArgumentException("View type is unknown!");
    }

    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
    bindItem((LiveSettingViewHolder) viewHolder, i);
  }

  public void bindItem(LiveSettingViewHolder holder, int position) {
    LiveSettingItem item = items.get(position);
    holder.bind(item);
  }

  @Override
  public int getItemCount() {
    // A null list yields zero rows, so neither getItemViewType nor bindItem is reached.
    return items == null ? 0 : items.size();
  }

  @Override
  public int getItemViewType(int position) {
    // The span is used directly as the view type, so its value decides the layout chosen in
    // createSettingViewHolder.
    return items.get(position).span;
  }
}
