/*
 * Binds a LiveToolButtonItem into a row with an icon, two click targets and an optional dot. The
 * item's updateListener runs first so it can refresh the item before its fields are read. The
 * broadcaster and viewers views then forward clicks to the item's clickListener and
 * secondaryClickListener, each skipped when null.
 */
package com.briroro.recorder;

import android.view.View;
import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;

public class IconItemHolder extends LiveToolViewHolder {

    private ImageView iconView;
    private View broadcasterView;
    private View viewersView;
    private View dotView;

    public IconItemHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.setting_item_icon);
        broadcasterView = itemView.findViewById(R.id.screen_position_broadcaster);
        viewersView = itemView.findViewById(R.id.screen_position_viewers);
        // dotView may be missing from a layout, which bind allows for with a null check.
        dotView = itemView.findViewById(R.id.setting_item_dot);

    }

    @Override
    public void bind(LiveToolItem item) {
        // Items of another type fail here with ClassCastException.
        final LiveToolButtonItem buttonItem = (LiveToolButtonItem) item;
        if (buttonItem.updateListener != null) {
            buttonItem.updateListener.onUpdate(buttonItem);
        }
        // Listeners are set on every bind because holders are reused for other items.
        broadcasterView.setOnClickListener((v -> onBroadcasterClick(buttonItem, v)));
        viewersView.setOnClickListener((v -> onViewersClick(buttonItem, v)));

        // An iconResId of 0 leaves whatever image the view already shows.
        if (buttonItem.iconResId != 0) {
            iconView.setImageResource(buttonItem.iconResId);
        }

        if (dotView != null) {
            // The dot is shown exactly when switchEnabled is true.
            if (buttonItem.switchEnabled) {
                dotView.setVisibility(View.VISIBLE);
            } else {
                dotView.setVisibility(View.GONE);
            }
        }
    }

    private static void onBroadcasterClick(LiveToolButtonItem buttonItem, View v) {
        if (buttonItem.clickListener != null) {
            buttonItem.clickListener.onClick(v);
        }
    }

    private static void onViewersClick(LiveToolButtonItem buttonItem, View v) {
        if(buttonItem.secondaryClickListener != null) {
            buttonItem.secondaryClickListener.onClick(v);
        }
    }
}
