package com.briroro.recorder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;

/**
 * The picker's grid of videos and pictures. A tap asks the check listener first; when it accepts,
 * the item's selection flips. Single selection hides the order badges; multiple selection stops at
 * maxCount.
 */
public class MediaGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface SelectionListener {
        /** The item's place in the selection, or -1. */
        int getSelectedIndex(MediaItem item);

        void onItemClick(MediaItem item);
    }

    public interface OnItemCheckListener {
        /** Return true to let the tap change the selection. */
        boolean onItemCheck(ArrayList<MediaItem> selectedItems, MediaItem item, boolean select);
    }

    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_VIDEO = 1;

    private final Context context;
    private final ArrayList<MediaItem> items;
    private final ArrayList<MediaItem> selectedItems = new ArrayList<>();
    private final Dimension itemSize;
    private final boolean singleSelect;
    private final int maxCount;
    private OnItemCheckListener checkListener;

    private final SelectionListener selectionListener = new SelectionListener() {
        @Override
        public int getSelectedIndex(MediaItem item) {
            return selectedItems.indexOf(item);
        }

        @Override
        public void onItemClick(MediaItem item) {
            boolean select = !selectedItems.contains(item);
            if (select && !singleSelect && maxCount > 0 && selectedItems.size() >= maxCount) {
                ToastUtils.showLongToast(context.getString(R.string.__picker_over_max_count_tips, maxCount));
                return;
            }
            if (checkListener != null && !checkListener.onItemCheck(selectedItems, item, select)) {
                return;
            }
            if (singleSelect) {
                return;
            }
            if (select) {
                selectedItems.add(item);
            } else {
                selectedItems.remove(item);
            }
            notifyDataSetChanged();
        }
    };

    public MediaGridAdapter(Context context, ArrayList<MediaItem> items, Dimension itemSize,
                            boolean singleSelect, int maxCount) {
        this.context = context;
        this.items = items;
        this.itemSize = itemSize;
        this.singleSelect = singleSelect;
        this.maxCount = maxCount;
    }

    public void setOnItemCheckListener(OnItemCheckListener listener) {
        checkListener = listener;
    }

    public ArrayList<MediaItem> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isVideo() ? TYPE_VIDEO : TYPE_IMAGE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.library_picker_media_item, parent, false);
        if (viewType == TYPE_VIDEO) {
            return new VideoPickerViewHolder(view, itemSize, selectionListener);
        }
        return new ImagePickerViewHolder(view, itemSize, selectionListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaItem item = items.get(position);
        if (holder instanceof VideoPickerViewHolder) {
            ((VideoPickerViewHolder) holder).bind(item, singleSelect);
        } else {
            ((ImagePickerViewHolder) holder).bind(item, singleSelect);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
