package com.briroro.recorder;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * A list adapter over folders of items that shows one folder (groupIndex) at a time.
 */
public abstract class GroupedAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected List<MediaFolder> folders;
    protected int groupIndex;

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    /**
     * position is the row in folder 0, subPosition the row in the item's own folder; the one
     * for the folder shown is redrawn.
     */
    public void refreshItem(int position, int subPosition) {
        notifyItemChanged(groupIndex == 0 ? position : subPosition);
    }
}
