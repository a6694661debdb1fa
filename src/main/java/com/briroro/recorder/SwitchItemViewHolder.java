/*
 * Binds a switch row from a SwitchItemBuilder, setting each visible part on both branches of its
 * check, so a recycled row does not keep another row's text, visibility or row click. When the
 * switch is shown, a tap on the row clicks the switch and then runs the builder's click listener.
 * Otherwise the row gets the click listener directly.
 */
package com.briroro.recorder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FenixSwitchButton;

public class SwitchItemViewHolder extends SettingViewHolder{
    ImageView iconView;
    TextView subtitleView,summaryView;
    FenixSwitchButton switchView;
    View lineView;
    ImageView arrowView;
    View dotView;

    public SwitchItemViewHolder(View itemView) {
        super(itemView);
        subtitleView = itemView.findViewById(R.id.setting_item_subtitle);
        summaryView = itemView.findViewById(R.id.setting_item_summary);
        iconView = itemView.findViewById(R.id.setting_item_icon);
        switchView = itemView.findViewById(R.id.setting_item_switch);
        lineView = itemView.findViewById(R.id.setting_item_line);
        arrowView = itemView.findViewById(R.id.setting_item_right_arrow);
        dotView = itemView.findViewById(R.id.setting_item_dot);
    }

    @Override
    public void bind(SettingItemBuilder builder) {
        final SwitchItemBuilder b = (SwitchItemBuilder) builder;
        itemView.setBackgroundResource(b.background);
        titleView.setText(b.title);
        // Only null hides the subtitle; an empty string keeps it visible with no text. The summary
        // below follows the same rule.
        if(b.subtitle == null)
            subtitleView.setVisibility(View.GONE);
        else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(b.subtitle);
        }

        if(b.summary == null)
            summaryView.setVisibility(View.GONE);
        else {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(b.summary);
        }

        iconView.setImageResource(b.iconRes);

        if(b.showSwitch){
            switchView.setVisibility(View.VISIBLE);
            // The listener is removed while the recycled switch is set to the builder's state, so
            // a callback raised by setChecked reaches no listener, old or new. The builder's
            // listener is attached only after that.
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(b.switchChecked);
            switchView.setOnCheckedChangeListener(b.checkListener);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The switch click runs before the builder's own click listener.
                    switchView.performClick();
                    if(b.clickListener != null)
                        b.clickListener.onClick(v);
                }
            });

            // The interceptor, which may be null, replaces any interceptor left from a previous
            // bind.
            switchView.setClickInterceptor(b.interceptor);
        }
        else{
            switchView.setVisibility(View.GONE);
            // A null listener clears any row click left from a previous bind.
            itemView.setOnClickListener(b.clickListener);
        }

        if(b.showArrow){
            arrowView.setVisibility(View.VISIBLE);
        }
        else{
            arrowView.setVisibility(View.GONE);
        }

        if(b.showDot){
            dotView.setVisibility(View.VISIBLE);
        }
        else{
            dotView.setVisibility(View.GONE);
        }

        // Layouts without a divider line skip this step.
        if (lineView != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lineView.getLayoutParams();
            // The cast requires the line's parent to be a RelativeLayout. Removing ALIGN_LEFT
            // leaves the line to its other rules instead of the title's left edge.
            if (b.detachTitle) {
                layoutParams.removeRule(RelativeLayout.ALIGN_LEFT);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_LEFT,R.id.setting_item_title);
            }
        }

    }
}
