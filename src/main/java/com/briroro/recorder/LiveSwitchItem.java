/*
 * Tool-list entry of item type 1 describing a toggle row: its icon, title, hint, optional
 * watermark text and listeners. Setters return the item so calls can be chained, as
 * LiveToolItemFactory does.
 */
package com.briroro.recorder;

import android.view.View;

import com.briroro.recorder.base.ui.FenixSwitchButton;

public class LiveSwitchItem extends LiveToolItem {
    public boolean checked;
    public boolean disabled;
    public boolean clickable;
    public boolean showDivider;
    public int iconResId;
    public String hintText;
    /**
     * Called with the item so it can refresh its own fields; the factory uses it to recompute the
     * watermark text.
     */
    public ItemUpdater updateListener;
    public View.OnClickListener clickListener;
    public FenixSwitchButton.OnCheckedChangeListener switchListener;
    public FenixSwitchButton.ClickInterceptor switchChangeListener;
    /**
     * Null when no watermark label should show; otherwise it holds the disabled-state string the
     * factory sets.
     */
    public String watermarkText;

    LiveSwitchItem(int itemId) {
        super(itemId, 1);
    }

    public LiveSwitchItem setClickable(boolean enabled) {
        clickable = enabled;
        return this;
    }

    public LiveSwitchItem setIconResId(int resId) {
        iconResId = resId;
        return this;
    }

    public LiveSwitchItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public LiveSwitchItem setHintText(String text) {
        this.hintText = text;
        return this;
    }

    public LiveSwitchItem setWatermarkText(String text) {
        this.watermarkText = text;
        return this;
    }

    public LiveSwitchItem setClickListener(View.OnClickListener listener) {
        clickListener = listener;
        return this;
    }

    public LiveSwitchItem setUpdateListener(ItemUpdater listener) {
        updateListener = listener;
        return this;
    }

    /**
     * Callback that receives the item to refresh in place.
     */
    public interface ItemUpdater {
        void update(LiveSwitchItem item);
    }
}
