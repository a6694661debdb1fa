/*
 * Binds an icon row: the base class sets the title, then the icon resource from an IconItemBuilder
 * is shown.
 */
package com.briroro.recorder;

import android.view.View;
import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;

public class IconItemViewHolder extends SettingViewHolder {

    protected ImageView iconView;

    public IconItemViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.setting_item_icon);
    }

    @Override
    public void bind(SettingItemBuilder builder) {
        super.bind(builder);
        // The cast throws ClassCastException if a builder of any other type reaches this holder.
        IconItemBuilder iconBuilder = (IconItemBuilder) builder;
        iconView.setImageResource(iconBuilder.iconRes);
    }
}
