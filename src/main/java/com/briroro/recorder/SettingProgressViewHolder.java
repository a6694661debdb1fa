/*
 * Fills a settings row from a WideListItem in the same way as SettingButtonViewHolder, but with no
 * summary or button, and with a progress bar shown while isHighlighted() is true. Every view is
 * set on each bind, so recycled rows keep nothing from earlier items.
 */
package com.briroro.recorder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class SettingProgressViewHolder extends LiveSettingViewHolder<WideListItem> {

    private ImageView iconView;

    private ProgressBar progressBar;

    private TextView titleView;

    private View lineView;

    private View dotView;

    private View arrowView;

    private View dividerStartView;
    private View dividerEndView;

    public SettingProgressViewHolder(View itemView) {
        super(itemView);
        progressBar = itemView.findViewById(R.id.live_setting_item_pb);
        titleView = itemView.findViewById(R.id.live_setting_item_title);
        iconView = itemView.findViewById(R.id.live_setting_item_icon);
        lineView = itemView.findViewById(R.id.live_setting_item_line);
        dotView = itemView.findViewById(R.id.live_setting_dot);
        arrowView = itemView.findViewById(R.id.live_setting_right_arrow);
        dividerStartView = itemView.findViewById(R.id.live_setting_item_divide_start);
        dividerEndView = itemView.findViewById(R.id.live_setting_item_devide_end);
    }

    @Override
    public void bind(final WideListItem item) {

        // Same mapping as the button row: type as view id, subtitle as the title text, getLevel()
        // as the icon resource.
        itemView.setId(item.type);

        itemView.setOnClickListener(item.getClickListener());

        titleView.setText(item.subtitle);

        dotView.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);

        iconView.setImageResource(item.getLevel());

        // The progress bar collapses with GONE when not highlighted, while the line below keeps
        // its space with INVISIBLE.
        progressBar.setVisibility(item.isHighlighted() ? View.VISIBLE : View.GONE);

        lineView.setVisibility(item.isVisible() ? View.VISIBLE : View.INVISIBLE);

        arrowView.setVisibility(item.isPinned() ? View.VISIBLE: View.GONE);

        dividerStartView.setVisibility(item.isHidden() ? View.VISIBLE : View.GONE);

        dividerEndView.setVisibility(item.isExpanded() ? View.VISIBLE : View.GONE);

    }
}
