/*
 * Base row description for the settings list: holds a title, a layout resource and a view type,
 * and offers a static factory for each row kind. Each subclass passes its own view type (switch 1,
 * version 2, card 3, icon 5), while newBasic uses the private constructor, which fixes it at 4.
 */
package com.briroro.recorder;

public class SettingItemBuilder {

    public final int viewType;
    public String title;
    public final int layoutRes;

    private SettingItemBuilder(int layoutRes) {
        this.layoutRes = layoutRes;
        viewType = 4;
    }

    protected SettingItemBuilder(int layoutRes, int viewType) {
        this.layoutRes = layoutRes;
        this.viewType = viewType;
    }

    public SettingItemBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * This is the only way to get a plain row, since its constructor is private.
     */
    public static SettingItemBuilder newBasic(int layoutRes) {
        return new SettingItemBuilder(layoutRes);
    }

    public static SwitchItemBuilder newSwitch(int layoutRes) {
        return new SwitchItemBuilder(layoutRes);
    }

    public static VersionItemBuilder newVersion(int layoutRes) {
        return new VersionItemBuilder(layoutRes);
    }

    public static SettingCardBuilder newCard(int layoutRes) {
        return new SettingCardBuilder(layoutRes);
    }

    public static IconItemBuilder newIcon(int layoutRes) {
        return new IconItemBuilder(layoutRes);
    }
}
