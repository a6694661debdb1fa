/*
 * Turns a list of LiveSettingItem objects into RecyclerView rows: getItemViewType reads each
 * item's viewType, createSettingViewHolder inflates one of three layouts for that type, and
 * bindSettingViewHolder hands the item at that position to the holder's bind.
 */
package com.briroro.recorder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.List;

public class LiveSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, held as passed in; a null list yields zero rows, so no position is ever looked
     * up in it.
     */
    private List<LiveSettingItem> items;

    private Context context;

    private LayoutInflater inflater;

    public LiveSettingsAdapter(Context context, List<LiveSettingItem> items) {
        this.context = context;
        this.items = items;
        // One inflater built from the constructor's context serves every row created later.
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createSettingViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because every holder created here is a LiveSettingViewHolder.
        bindSettingViewHolder((LiveSettingViewHolder) viewHolder, position);
    }

    public LiveSettingViewHolder createSettingViewHolder(ViewGroup parent, int viewType) {
        LiveSettingViewHolder viewHolder;

        // Types 1, 2 and 3 each map to a holder class and a layout; an item carrying any other
        // viewType makes row creation throw IllegalArgumentException.
        switch (viewType) {
            case 2:
                viewHolder = new SettingProgressViewHolder(
                        inflater.inflate(R.layout.fenix_live_ytb_setting_progress_item, parent, false));
                break;
            case 1:
                viewHolder = new SettingButtonViewHolder(
                        inflater.inflate(R.layout.fenix_live_ytb_setting_item, parent, false));
                break;
            case 3:
                viewHolder = new SettingSwitchViewHolder(
                        inflater.inflate(R.layout.fenix_live_setting_with_subtext_item, parent, false));
                break;
            default:
                throw new IllegalArgumentException("View type is unknown!");
        }

        return viewHolder;
    }

    public void bindSettingViewHolder(LiveSettingViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }
}
