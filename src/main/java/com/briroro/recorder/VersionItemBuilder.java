/*
 * Describes a version row with view type 2: icon, title, version string, update mark and click
 * listener. VersionItemViewHolder reads these from the public fields.
 */
package com.briroro.recorder;

import android.view.View;

public class VersionItemBuilder extends SettingItemBuilder {
    public View.OnClickListener clickListener;
    public int iconRes;
    /**
     * Shown as text; null hides the version view.
     */
    public String versionCode;
    public boolean showUpdateMark;

    @Override
    public SettingItemBuilder setTitle(String title) {
        return setTitleText(title);
    }

    protected VersionItemBuilder(int layoutRes) {
        super(layoutRes, 2);
    }

    public VersionItemBuilder setTitleText(String title) {
        this.title = title;
        return this;
    }

    public VersionItemBuilder setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public VersionItemBuilder setVersionCode(String versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    public VersionItemBuilder setShowUpdateMark(boolean showUpdateMark) {
        this.showUpdateMark = showUpdateMark;
        return this;
    }

    public VersionItemBuilder setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }
}
