/*
 * Builder for a settings row that shows an icon, created with view type 5.
 */
package com.briroro.recorder;

public class IconItemBuilder extends SettingItemBuilder {
    
    public int iconRes;

    protected IconItemBuilder(int layoutRes) {
        super(layoutRes, 5);
    }

    public IconItemBuilder setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }
}
