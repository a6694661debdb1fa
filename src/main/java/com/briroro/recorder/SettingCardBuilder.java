/*
 * Describes a card row with view type 3: title, icon, dot, summary, operation text and click
 * listener. SettingCardViewHolder reads these public fields each time it binds the row.
 */
package com.briroro.recorder;

import android.view.View;

public class SettingCardBuilder extends SettingItemBuilder {

    public int iconRes;
    public boolean showDot;
    /**
     * Called at the start of each bind, before any field is read, so it can fill or change
     * summary, operation and the other fields.
     */
    public OnCardBindListener binder;
    public View.OnClickListener clickListener;
    public String summary;
    public String operation;

    @Override
    public SettingItemBuilder setTitle(String title) {
        return setTitleText(title);
    }

    SettingCardBuilder(int layoutRes) {
        super(layoutRes, 3);
    }

    public interface OnCardBindListener{
        void bind(SettingCardBuilder cardBuilder);
    }

    public SettingCardBuilder setTitleText(String title) {
        this.title = title;
        return this;
    }

    public SettingCardBuilder setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public SettingCardBuilder setShowDot(boolean showDot) {
        this.showDot = showDot;
        return this;
    }

    public SettingCardBuilder setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

}
