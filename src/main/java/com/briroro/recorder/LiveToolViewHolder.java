/*
 * RecyclerView holder base whose subclasses fill their views from a LiveToolItem in bind, casting
 * it to their own item type.
 */
package com.briroro.recorder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class LiveToolViewHolder extends RecyclerView.ViewHolder {
    public LiveToolViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(LiveToolItem item);
}
