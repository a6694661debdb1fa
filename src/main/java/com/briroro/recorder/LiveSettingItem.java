/*
 * Describes one row of the live settings lists: a type and column span fixed at construction, plus
 * mutable display state and a click listener that adapters read back. Every setter returns this,
 * so a row can be built in one chain, for example new
 * LiveSettingItem(t).setTitle(s).setEnabled(false). Subclasses choose other spans through the
 * two-argument constructor and add their own state.
 */
package com.briroro.recorder;

import android.view.View;

public class LiveSettingItem {

    private int level;
    private String title;
    /**
     * Rows start visible and enabled; every other flag starts false and the numeric fields start
     * at 0.
     */
    private boolean visible = true;
    private boolean selected = false;
    private boolean enabled = true;
    private boolean checkable = false;
    private View.OnClickListener clickListener;
    /**
     * Public and without a getter, so adapters read the field directly; setSubtitle is the
     * chainable way to set it.
     */
    public String subtitle;
    private String description;
    private boolean hidden = false;
    private boolean expanded = false;
    private int weight;
    private boolean pinned;
    /**
     * type and span are final, so changing either means building a new item.
     */
    public final int type;
    public final int span;
    /** The row's layout for the live settings adapters: its span. */
    public final int viewType;

    /**
     * Uses a span of 1, so viewType is also 1.
     */
    public LiveSettingItem(int _type) {
        type = _type;
        span = 1;
        viewType = span;
    }

    /**
     * viewType copies the span, so two items with span 2 share viewType 2 even when their type
     * values differ.
     */
    public LiveSettingItem(int _type, int _span) {
        type = _type;
        span = _span;
        viewType = span;
    }

    public LiveSettingItem setLevel(int _level) {
        level = _level;

        return  this;
    }

    public int getLevel() {
        return level;
    }

    public LiveSettingItem setTitle(String _title) {
        title = _title;

        return this;
    }

    public String getTitle() {
        return title;
    }

    public LiveSettingItem setClickListener(View.OnClickListener listener) {
        clickListener = listener;

        return this;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public boolean isVisible() {
        return visible;
    }

    public LiveSettingItem setVisible(boolean visible) {
        this.visible = visible;

        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public LiveSettingItem setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public LiveSettingItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public LiveSettingItem setCheckable(boolean able) {
        checkable = able;
        return this;
    }

    public LiveSettingItem setSubtitle(String _subtitle) {
        subtitle = _subtitle;
        return this;
    }

    public LiveSettingItem setDescription(String desc) {
        description = desc;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public LiveSettingItem setExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }

    /**
     * Subclasses may override this pair with separate storage, so read the flag through isPinned,
     * not the field.
     */
    public LiveSettingItem setPinned(boolean pinned) {
        this.pinned = pinned;
        return this;
    }

    public boolean isPinned() {
        return pinned;
    }

    public LiveSettingItem setWeight(int weight) {
        this.weight = weight;
        return this;
    }

    public int getWeight() {
        return weight;
    }

}
