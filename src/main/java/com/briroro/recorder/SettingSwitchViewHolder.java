/*
 * Fills a settings row that can carry an on/off switch, a mark image and a progress bar. bind
 * casts the item to SwitchListItem, so only such items may be bound here. When isLoading() is true
 * the switch is shown and the whole row acts on it through onItemClick; otherwise the row uses the
 * item's own click listener and the switch is hidden.
 */
package com.briroro.recorder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FenixSwitchButton;

public class SettingSwitchViewHolder extends LiveSettingViewHolder<LiveSettingItem> {

    private ImageView iconView;

    private TextView summaryView;

    private TextView titleView;

    private View lineView;

    private View dotView;

    private ProgressBar progressBar;

    private View arrowView;

    private FenixSwitchButton switchButton;

    private View dividerStartView;

    private View dividerEndView;

    private ImageView markView;

    public SettingSwitchViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.live_setting_item_title);
        iconView = itemView.findViewById(R.id.live_setting_item_icon);
        lineView = itemView.findViewById(R.id.live_setting_item_line);
        summaryView = itemView.findViewById(R.id.live_setting_item_summary);
        dotView = itemView.findViewById(R.id.live_setting_dot);
        progressBar = itemView.findViewById(R.id.live_setting_item_share_video_pb);
        arrowView = itemView.findViewById(R.id.live_setting_right_arrow);
        switchButton = itemView.findViewById(R.id.setting_item_switch);
        dividerStartView = itemView.findViewById(R.id.live_setting_item_divide_start);
        dividerEndView = itemView.findViewById(R.id.live_setting_item_devide_end);
        markView = itemView.findViewById(R.id.live_setting_mark);
    }

    @Override
    public void bind(final LiveSettingItem item) {
        itemView.setId(item.type);
        titleView.setText(item.subtitle);

        dotView.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);

        iconView.setImageResource(item.getLevel());
        // getWeight() is a drawable resource id for the mark; 0 hides the mark.
        if (item.getWeight() != 0) {
            markView.setImageResource(item.getWeight());
            markView.setVisibility(View.VISIBLE);
        } else {
            markView.setVisibility(View.GONE);
        }

        summaryView.setText(item.getTitle());

        lineView.setVisibility(item.isVisible() ? View.VISIBLE : View.INVISIBLE);

        // Throws ClassCastException for any LiveSettingItem that is not a SwitchListItem.
        SwitchListItem i = (SwitchListItem) item;
        progressBar.setVisibility(i.isChecked() ? View.VISIBLE : View.GONE);


        arrowView.setVisibility(item.isPinned() ? View.VISIBLE: View.GONE);

        if (i.isLoading()) {
            // Row taps go through onItemClick, so they click the switch as well as run the item's
            // listener.
            itemView.setOnClickListener(view -> onItemClick(item, view));
            switchButton.setVisibility(View.VISIBLE);
            // The switch's checked state comes from isLocked(), and its change listener from the
            // item.
            switchButton.setChecked(i.isLocked());
            switchButton.setOnCheckedChangeListener(i.getSwitchListener());
        } else {
            itemView.setOnClickListener(item.getClickListener());
            switchButton.setVisibility(View.GONE);
        }
        // Must follow setOnClickListener, which makes a view clickable; otherwise a disabled item
        // would still take taps.
        itemView.setClickable(item.isEnabled());

        dividerStartView.setVisibility(item.isHidden() ? View.VISIBLE : View.GONE);

        dividerEndView.setVisibility(item.isExpanded() ? View.VISIBLE : View.GONE);

    }

    /**
     * Clicks the switch before calling the item's click listener, which may be null.
     */
    private void onItemClick(LiveSettingItem item, View view) {
        switchButton.performClick();
        if (item.getClickListener() != null) {
            item.getClickListener().onClick(view);
        }
    }
}
