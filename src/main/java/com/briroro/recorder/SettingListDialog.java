/*
 * Dialog that shows one inflated row per item in a vertical LinearLayout and reports row taps to a
 * listener. The subclass supplies bindItem to fill each row. Each show rebuilds all rows from the
 * current items, so setters take effect on the next show. A tap is handled 250 ms later, and only
 * if the dialog is still attached to its window, as tracked by the attach and detach callbacks.
 */
package com.briroro.recorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.List;

public abstract class SettingListDialog<T> extends CustomDialog {
    private List<T> items;
    private int layoutRes;
    private OnItemClickListener<T> itemClickListener;
    private boolean autoDismiss = true;
    /**
     * Width MATCH_PARENT, height WRAP_CONTENT.
     */
    private final ViewGroup.LayoutParams itemLayoutParams =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private LinearLayout container;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow, and checked by delayed clicks.
     */
    private boolean attached = false;
    /**
     * Zero or less leaves the container's height unchanged.
     */
    private int maxHeight;

    public SettingListDialog(Context context) {
        super(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        setView(container);
        setCancelEnabled(true);
        setCanceledOnTouchOutside(true);
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public void setOnItemClickListener(OnItemClickListener<T> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /**
     * Null items leave the container empty. Every row gets the one shared layout params object, so
     * all rows span the width and wrap their content.
     */
    private void inflateItems() {
        if (items != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = 0; i < items.size(); i++) {
                View view = inflater.inflate(layoutRes, null);
                // the view id carries the item index for the click handler
                view.setId(i);
                view.setOnClickListener(this::dispatchItemClick);
                container.addView(view, itemLayoutParams);
                bindItem(view, items.get(i));
            }
            // With maxHeight 600, for example, the container is fixed at 600 px high, and left,
            // right and bottom padding come from the dialog padding dimension, with no top
            // padding.
            if (maxHeight > 0) {
                container.getLayoutParams().height = maxHeight;
                int padding = getContext().getResources().getDimensionPixelSize(R.dimen.fenix_dialog_padding);
                setPadding(padding, 0, padding, padding);
            }
        }
    }

    private void dispatchItemClick(View view) {
        // The click is not handled at once; performItemClick is posted through ThreadUtils with a
        // 250 ms delay.
        ThreadUtils.postDelayed( () -> performItemClick(view), 250L);
    }

    private void performItemClick(View view) {
        // A dismiss during the delay detaches the window, so the click is logged and dropped
        // instead of reaching the listener.
        if (!attached) {
            Logger.log("sld", "SettingsListDialog has been detached from window");
            return;
        }
        if (itemClickListener != null) {
            // The index comes from the view id set in inflateItems.
            itemClickListener.onItemClick(view, view.getId(), items.get(view.getId()));
        }
        if (autoDismiss) {
            // Dismissal happens after the listener has run, and only when autoDismiss is set.
            dismiss();
        }
    }

    protected abstract void bindItem(View view, T item);

    @Override
    public void show() {
        // Clearing first keeps repeated show calls from stacking duplicate rows.
        container.removeAllViews();
        inflateItems();
        super.show();
    }

    @Override
    public void onAttachedToWindow() {
        attached = true;
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View itemView, int index, T value);
    }
}
