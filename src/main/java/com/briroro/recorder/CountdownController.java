package com.briroro.recorder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Binds a view attribute ("background", "src" or "textColor") to a resource read through the
 * ThemeManager, and sets every bound attribute again on refresh() after a theme change.
 */
public class CountdownController {
    private static final CountdownController instance = new CountdownController();
    private final List<Binding> bindings = new ArrayList<>();

    private static class Binding {
        final View view;
        final String attribute;
        final int resId;

        Binding(View view, String attribute, int resId) {
            this.view = view;
            this.attribute = attribute;
            this.resId = resId;
        }
    }

    public static CountdownController getInstance() {
        return instance;
    }

    public synchronized void apply(Context context, View view, String attribute, int resId) {
        Binding binding = new Binding(view, attribute, resId);
        bindings.add(binding);
        set(binding);
    }

    /** Forgets the view's bindings; it keeps what was last set on it. */
    public synchronized void reset(View view) {
        Iterator<Binding> it = bindings.iterator();
        while (it.hasNext()) {
            if (it.next().view == view) {
                it.remove();
            }
        }
    }

    public synchronized void refresh() {
        for (Binding binding : bindings) {
            set(binding);
        }
    }

    private void set(Binding binding) {
        ThemeManager theme = ThemeManager.getInstance();
        if ("background".equals(binding.attribute)) {
            binding.view.setBackground(theme.getDrawable(binding.resId));
        } else if ("src".equals(binding.attribute)) {
            ((ImageView) binding.view).setImageDrawable(theme.getDrawable(binding.resId));
        } else if ("textColor".equals(binding.attribute)) {
            ((TextView) binding.view).setTextColor(theme.getColorStateList(binding.resId));
        }
    }
}
