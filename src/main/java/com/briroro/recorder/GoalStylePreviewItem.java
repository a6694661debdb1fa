/*
 * Preview card for one goal style: setStyle shows a LiveGoalViewGroup in that style filled with
 * sample values, and tapping the card selects it. A tap only selects: an already selected card
 * shows a toast and stays selected, so only setSelectedState(false) from outside clears it. The
 * listener hears only new selections, with the style stored by setStyle.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.module.live.platforms.youtube.donation.ui.view.LiveGoalViewGroup;

public class GoalStylePreviewItem extends FrameLayout {

    private LiveGoalViewGroup goalGroupView;
    private ImageView selectIcon;
    private TextView checkStateText;

    private int style;
    private OnSelectedListener onSelectedListener;

    public GoalStylePreviewItem(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.fenix_livetools_goal_setting_preview_item_layout, this);

        Resources res = getContext().getResources();
        int padding = res.getDimensionPixelSize(R.dimen.fenix_goal_preview_viewpaper_padding);
        // Horizontal padding only; top and bottom stay 0.
        setPadding(padding, 0, padding, 0);

        goalGroupView = findViewById(R.id.goal_group_view);
        setOnClickListener(GoalStylePreviewItem.this::onItemClicked);
        selectIcon = findViewById(R.id.preview_select_icon);
        checkStateText = findViewById(R.id.preview_check_state_text);
    }

    private void onItemClicked(View v) {
        if (selectIcon.isSelected()) {
            ToastUtils.showLongToast(R.string.fenix_goal_style_selected_count_limit);
        } else {
            // The icon was unselected in this branch, so this always selects it, and the check
            // below always passes when a listener is set.
            setSelectedState(!selectIcon.isSelected());
            if (onSelectedListener != null && selectIcon.isSelected()) {
                onSelectedListener.onSelected(this, style);
            }
        }
    }

    public void setStyle(int style) {
        this.style = style;

        goalGroupView.setStyle(style);
        goalGroupView.setVisibility(VISIBLE);

        // Fixed sample data for both slots, with percentages 30 and 70, so the preview shows
        // partial progress.
        goalGroupView.updateItem(0, "$100", "$30", 30);
        goalGroupView.updateItem(1, "100", "70", 70);
    }

    public boolean matchesStyle(int style) {
        return this.style == style;
    }

    public void setSelectedState(boolean selected) {
        selectIcon.setSelected(selected);

        // Text and colour follow the same flag as the icon, keeping all three in step.
        checkStateText.setText(selected ? R.string.fenix_common_selected : R.string.fenix_common_choose);
        checkStateText.setTextColor(selected ?
                getResources().getColor(R.color.fenix_colorPrimary) :
                getResources().getColor(R.color.fenix_white));
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.onSelectedListener = listener;
    }

    public interface OnSelectedListener {
        public void onSelected(GoalStylePreviewItem item, int style);
    }
}
