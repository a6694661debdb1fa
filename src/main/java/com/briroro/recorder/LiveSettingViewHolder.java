/*
 * Base row holder for live settings lists; each subclass fills its views from one item type in
 * bind.
 */
package com.briroro.recorder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class LiveSettingViewHolder<T extends LiveSettingItem> extends RecyclerView.ViewHolder {

    public LiveSettingViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T item);
}
