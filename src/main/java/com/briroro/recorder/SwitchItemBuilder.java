/*
 * Describes a switch row with view type 1: title, subtitle, summary, icon, background, an optional
 * switch, arrow and dot, and a click handler. SwitchItemViewHolder reads these from the public
 * fields, and each setter chains by returning this builder.
 */
package com.briroro.recorder;

import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FenixSwitchButton;

public class SwitchItemBuilder extends SettingItemBuilder {
    public FenixSwitchButton.OnCheckedChangeListener checkListener;
    /**
     * A resource id passed to setBackgroundResource on bind; it defaults to the white color
     * resource.
     */
    public int background = R.color.fenix_white;
    public boolean showSwitch, switchChecked;
    public int iconRes;
    public View.OnClickListener clickListener;
    public boolean showArrow;
    public boolean showDot;
    public String subtitle, summary;

    public FenixSwitchButton.ClickInterceptor interceptor;
    /**
     * When true, the divider line is no longer aligned to the title's left edge.
     */
    public boolean detachTitle;

    @Override
    public SettingItemBuilder setTitle(String title) {
        return setTitleText(title);
    }

    SwitchItemBuilder(int layoutRes) {
        super(layoutRes, 1);
    }

    public SwitchItemBuilder setShowSwitch(boolean showSwitch) {
        this.showSwitch = showSwitch;
        return this;
    }

    public SwitchItemBuilder setSwitchChecked(boolean switchChecked) {
        this.switchChecked = switchChecked;
        return this;
    }

    public SwitchItemBuilder setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
        return this;
    }

    public SwitchItemBuilder setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public SwitchItemBuilder setBackground(int background) {
        this.background = background;
        return this;
    }

    public SwitchItemBuilder setTitleText(String title) {
        this.title = title;
        return this;
    }

    public SwitchItemBuilder setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public SwitchItemBuilder setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public SwitchItemBuilder setDetachTitle(boolean detachTitle) {
        this.detachTitle = detachTitle;
        return this;
    }

    public SwitchItemBuilder setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public SwitchItemBuilder setCheckListener(FenixSwitchButton.OnCheckedChangeListener checkListener) {
        // The given listener is wrapped rather than stored. The wrapper forwards the event, then
        // records isChecked in switchChecked, so when the row is rebound after recycling, the
        // switch shows the user's last choice. A null listener still installs the wrapper, which
        // then only records the state.
        this.checkListener = new FenixSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onChecked(FenixSwitchButton view, boolean isChecked) {
                if(checkListener != null)
                    checkListener.onChecked(view,isChecked);
                switchChecked = isChecked;
            }
        };
        return this;
    }

    /**
     * Shows the row's "new" dot.
     */
    public SwitchItemBuilder setNewFlag(boolean showDot) {
        this.showDot = showDot;
        return this;
    }

    /**
     * Passed to the switch on bind, but only when showSwitch is true.
     */
    public SwitchItemBuilder setInterceptor(FenixSwitchButton.ClickInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }
}
