/*
 * Fills a settings row from a LiveSettingItem: text, icon, markers and an optional text button,
 * with visibility driven by the item's flags. bind sets every view on each call, so a recycled row
 * keeps nothing from its previous item except the button's text when the new item is not
 * checkable, and the button is then hidden.
 */
package com.briroro.recorder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class SettingButtonViewHolder extends LiveSettingViewHolder<LiveSettingItem> {

    private ImageView iconView;

    private TextView summaryView;

    private TextView titleView;

    private View lineView;

    private View dotView;

    private TextView buttonView;

    private View arrowView;

    private View dividerStartView;
    private View dividerEndView;

    public SettingButtonViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.live_setting_item_title);
        iconView = itemView.findViewById(R.id.live_setting_item_icon);
        lineView = itemView.findViewById(R.id.live_setting_item_line);
        summaryView = itemView.findViewById(R.id.live_setting_item_summary);
        dotView = itemView.findViewById(R.id.live_setting_dot);
        buttonView = itemView.findViewById(R.id.live_setting_btn);
        arrowView = itemView.findViewById(R.id.live_setting_right_arrow);
        dividerStartView = itemView.findViewById(R.id.live_setting_item_divide_start);
        dividerEndView = itemView.findViewById(R.id.live_setting_item_devide_end);
    }

    @Override
    public void bind(final LiveSettingItem item) {
        // The item's type becomes the row's view id, so a shared click listener can tell rows
        // apart by getId().
        itemView.setId(item.type);

        itemView.setOnClickListener(item.getClickListener());

        // The subtitle field fills titleView while getTitle() fills summaryView.
        titleView.setText(item.subtitle);

        dotView.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);

        // getLevel() is used as a drawable resource id.
        iconView.setImageResource(item.getLevel());


        summaryView.setText(item.getTitle());

        // A hidden line stays INVISIBLE and keeps its space, while the other optional views use
        // GONE and collapse.
        lineView.setVisibility(item.isVisible() ? View.VISIBLE : View.INVISIBLE);

        arrowView.setVisibility(item.isPinned() ? View.VISIBLE: View.GONE);

        buttonView.setVisibility(item.isCheckable() ? View.VISIBLE : View.GONE);
        if (item.isCheckable()) {
            buttonView.setText(item.getDescription());
        }

        dividerStartView.setVisibility(item.isHidden() ? View.VISIBLE : View.GONE);

        dividerEndView.setVisibility(item.isExpanded() ? View.VISIBLE : View.GONE);
    }
}
