/*
 * Tool-list entry of item type 2 with an icon and two click listeners. The factory uses them to
 * report two different item ids from one button.
 */
package com.briroro.recorder;

import android.view.View;

public class LiveToolButtonItem extends LiveToolItem {
    public View.OnClickListener clickListener;
    public UpdateListener updateListener;
    /**
     * Listener for the item's second click target.
     */
    public View.OnClickListener secondaryClickListener;
    public int iconResId;
    public boolean switchEnabled;

    public LiveToolButtonItem(int itemId) {
        super(itemId, 2);
    }

    public LiveToolButtonItem setClickListener(View.OnClickListener listener) {
        clickListener = listener;
        return this;
    }

    public LiveToolButtonItem setSecondaryClickListener(View.OnClickListener listener) {
        secondaryClickListener = listener;
        return this;
    }

    public LiveToolButtonItem setIconResId(int resId) {
        iconResId = resId;
        return this;
    }

    public interface UpdateListener {
        void onUpdate(LiveToolButtonItem item);
    }
}
