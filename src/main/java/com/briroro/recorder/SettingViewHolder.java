/*
 * Base holder for settings list rows: finds the title view once and shows the builder's title on
 * bind.
 */
package com.briroro.recorder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class SettingViewHolder extends RecyclerView.ViewHolder {

    protected TextView titleView;

    public SettingViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.setting_item_title);
    }

    /**
     * IconItemViewHolder calls this, while the card, switch and version holders set the title
     * themselves.
     */
    public void bind(SettingItemBuilder builder){
        titleView.setText(builder.title);
    }
}
