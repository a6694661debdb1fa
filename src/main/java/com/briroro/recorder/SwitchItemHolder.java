/*
 * Binds a LiveSwitchItem into a settings row with a title, optional subtitle and summary, icon,
 * switch, arrow and dot. The item's update listener runs first so it can refresh the item. The
 * checked flag then chooses between two kinds of row. In a switch row, a tap anywhere toggles the
 * switch. In a plain row, clicks only go to the item's clickListener.
 */
package com.briroro.recorder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FenixSwitchButton;

public class SwitchItemHolder extends LiveToolViewHolder {

    private TextView titleView;
    private TextView subtitleView;
    private TextView summaryView;
    private ImageView iconView;
    private FenixSwitchButton switchButton;
    private ImageView arrowView;
    private View dotView;

    public SwitchItemHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.setting_item_title);
        subtitleView = itemView.findViewById(R.id.setting_item_subtitle);
        summaryView = itemView.findViewById(R.id.setting_item_summary);
        iconView = itemView.findViewById(R.id.setting_item_icon);
        switchButton = itemView.findViewById(R.id.setting_item_switch);
        arrowView = itemView.findViewById(R.id.setting_item_right_arrow);
        // iconView and dotView may be absent from a layout and are null-checked in bind; the other
        // views are expected to exist.
        dotView = itemView.findViewById(R.id.setting_item_dot);
    }

    @Override
    public void bind(LiveToolItem item) {
        // Items of another type fail here with ClassCastException.
        final LiveSwitchItem switchItem = (LiveSwitchItem) item;
        if (switchItem.updateListener != null) {
            switchItem.updateListener.update(switchItem);
        }
        titleView.setText(switchItem.title);

        // Only null hides the line; an empty string keeps it visible and blank.
        if (switchItem.hintText == null) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(switchItem.hintText);
        }

        if (switchItem.watermarkText == null) {
            summaryView.setVisibility(View.GONE);
        } else {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(switchItem.watermarkText);
        }

        // Without a positive iconResId the drawable is cleared, so a reused holder doesn't keep
        // the previous item's icon.
        if (iconView != null && switchItem.iconResId > 0) {
            iconView.setImageResource(switchItem.iconResId);
        } else if (iconView != null) {
            iconView.setImageDrawable(null);
        }

        if (switchItem.checked) {
            switchButton.setVisibility(View.VISIBLE);
            switchButton.setChecked(switchItem.disabled);
            // Both switch listeners are set on each bind, replacing those left by the holder's
            // previous item.
            switchButton.setOnCheckedChangeListener(switchItem.switchListener);
            switchButton.setClickInterceptor(switchItem.switchChangeListener);
            itemView.setOnClickListener(v -> onRowClick(switchItem, v));
        } else {
            switchButton.setVisibility(View.GONE);
            // With no clickListener the row is made non-clickable instead of receiving a listener.
            if (switchItem.clickListener == null) {
                itemView.setClickable(false);
            } else {
                itemView.setOnClickListener(switchItem.clickListener);
            }
        }

        // clickable controls only the arrow, not whether the row takes clicks.
        if (switchItem.clickable) {
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.GONE);
        }

        if (dotView != null) {
            // The dot is shown exactly when showDivider is true.
            if (switchItem.showDivider) {
                dotView.setVisibility(View.VISIBLE);
            } else {
                dotView.setVisibility(View.GONE);
            }
        }
    }

    private void onRowClick(LiveSwitchItem switchItem, View v) {
        // performClick acts as a tap on the switch, so tapping the row gives the same result as
        // tapping the switch before the item's own clickListener runs.
        switchButton.performClick();
        if (switchItem.clickListener != null) {
            switchItem.clickListener.onClick(v);
        }
    }
}
