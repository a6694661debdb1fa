/*
 * Pairs one view with a list of theme attributes and applies each attribute to that view in list
 * order.
 */
package com.briroro.recorder;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ThemeAttrHolder {
    public List<ThemeAttr> attrs;
    public View view;

    {
        attrs = new ArrayList<>();
    }

    public void applyAttrs() {
        if (attrs.size() <= 0) {
            return;
        }
        for (ThemeAttr attr : attrs) {
            attr.apply(view);
        }
    }

    @Override
    public String toString() {
        // view must be set before this is called, since its class name is read.
        return "ThemeAttr [view=" + view.getClass().getSimpleName() + ", attrs=" + attrs + "]";
    }
}
