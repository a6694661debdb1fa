/*
 * Turns a list of LiveSettingItem rows into RecyclerView rows by using three layouts and view
 * holders, picked by view type. onCreateViewHolder and onBindViewHolder only forward to
 * createHolder and bindHolder. Binding hands the item at each position to the holder's own bind
 * method. A null list shows as an empty list.
 */
package com.briroro.recorder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.List;

/**
 * Shows LiveSettingItem rows. Each row's view type is its span field.
 */
public class LiveSettingsAdapter2 extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    private List<LiveSettingItem> items;

    public LiveSettingsAdapter2(Context context, List<LiveSettingItem> list) {
        this.context = context;
        this.items = list;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * View types 1, 2 and 3 map to the button, progress and switch holders, each inflated without
     * being attached to the parent. Any other span value throws IllegalArgumentException, so every
     * item's span must be one of these three.
     */
    public LiveSettingViewHolder createHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new SettingButtonViewHolder(this.inflater.inflate(R.layout.fenix_live_ytb_setting_item, parent, false));
        } else if (viewType == 2) {
            return new SettingProgressViewHolder(this.inflater.inflate(R.layout.fenix_live_ytb_setting_progress_item, parent, false));
        }else if (viewType == 3) {
            return new SettingSwitchViewHolder(this.inflater.inflate(R.layout.fenix_live_setting_with_subtext_item, parent, false));
        } else {
            throw new IllegalArgumentException("View type is unknown!");
        }
    }

    public void bindHolder(LiveSettingViewHolder settingViewHolder, int i) {
        settingViewHolder.bind(this.items.get(i));
    }

    @Override
    public int getItemCount() {
        List<LiveSettingItem> list = this.items;
        return list == null ? 0 : list.size();
    }

    @Override
    public int getItemViewType(int longValue) {
        return this.items.get(longValue).span;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because createHolder only returns LiveSettingViewHolder subclasses.
        bindHolder((LiveSettingViewHolder) viewHolder, i);
    }
}
