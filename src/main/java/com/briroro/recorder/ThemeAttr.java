/*
 * Base for one themed view attribute: the factory fills the fields, and apply logs the attribute
 * name before the subclass updates the view.
 */
package com.briroro.recorder;

import android.view.View;

public abstract class ThemeAttr {
    protected String attrName;
    /**
     * Resource id looked up through ThemeManager; resType decides which branch a subclass takes.
     */
    protected int resId;
    protected String resName;
    protected String resType;

    public void apply(View view) {
        Logger.log("Theme", "BaseAttr Apply: " + attrName);
        applyToView(view);
    }

    protected boolean isDrawableRes() {
        return "drawable".equals(resType) || "mipmap".equals(resType);
    }

    protected boolean isColorRes() {
        return "color".equals(resType);
    }

    protected abstract void applyToView(View view);
}
