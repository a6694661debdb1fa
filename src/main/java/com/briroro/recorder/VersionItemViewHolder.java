/*
 * Binds a version row from a VersionItemBuilder. The title and version views are hidden when their
 * strings are null, and the update mark shows only when flagged.
 */
package com.briroro.recorder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class VersionItemViewHolder extends SettingViewHolder {

    ImageView iconView;
    TextView versionView, titleView2;
    View updateMarkView;

    public VersionItemViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.setting_item_icon);
        // Looks up the same id as the base titleView, so both fields refer to one view. bind uses
        // this one and does not call the base bind.
        titleView2 = itemView.findViewById(R.id.setting_item_title);
        versionView = itemView.findViewById(R.id.setting_item_version_code);
        updateMarkView = itemView.findViewById(R.id.setting_item_update_mark);
    }

    @Override
    public void bind(SettingItemBuilder builder) {
        VersionItemBuilder b = (VersionItemBuilder) builder;
        iconView.setImageResource(b.iconRes);
        if (b.title == null) {
            titleView2.setVisibility(View.GONE);
        } else {
            titleView2.setVisibility(View.VISIBLE);
            titleView2.setText(b.title);
        }

        if (b.versionCode == null) {
            versionView.setVisibility(View.GONE);
        } else {
            versionView.setVisibility(View.VISIBLE);
            versionView.setText(b.versionCode);
        }
        updateMarkView.setVisibility(b.showUpdateMark ? View.VISIBLE : View.GONE);
        // A null listener clears any listener left from a previous bind.
        itemView.setOnClickListener(b.clickListener);
    }

}
