/*
 * Adds long-press drag reordering to a RecyclerView through ItemTouchHelper. The adapter decides
 * which items can be dragged and performs each move; items only swap with items of the same view
 * type. Holders that implement DragStateListener are told when a drag starts and ends, and the
 * adapter is given the start position and the last target position.
 */
package com.briroro.recorder;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ReorderTouchCallback
extends ItemTouchHelper.Callback {
    private MergeItemTouchListener adapter;
    /**
     * fromPosition and toPosition hold the positions of the current drag; toPosition is set only
     * in onMove, so a drag with no move reports the value from an earlier drag, or 0 the first
     * time.
     */
    private int fromPosition;
    private int toPosition;

    public ReorderTouchCallback(MergeItemTouchListener mergeItemTouchListener) {
        this.adapter = mergeItemTouchListener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Returning 0 flags makes the item fixed.
        if (!this.adapter.canDragItem(viewHolder.getAdapterPosition())) {
            return 0;
        }
        // Dragging is left or right and swipe flags are 0, so swiping never starts and onSwiped stays empty.
        return ReorderTouchCallback.makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Items of different view types never swap places.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        this.fromPosition = viewHolder.getAdapterPosition();
        this.toPosition = target.getAdapterPosition();
        // The adapter's answer tells ItemTouchHelper whether the move actually happened.
        return this.adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // State 2 is ItemTouchHelper.ACTION_STATE_DRAG and 0 is ACTION_STATE_IDLE; in the idle
        // state the holder is null, so only the stored toPosition is used.
        if (actionState == 2) {
            if (viewHolder instanceof DragStateListener) {
                ((DragStateListener)viewHolder).onDragStarted();
            }
            this.fromPosition = viewHolder.getAdapterPosition();
            this.adapter.onDragEnd(this.fromPosition);
        } else if (actionState == 0) {
            this.adapter.onItemSelected(this.toPosition);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof DragStateListener) {
            ((DragStateListener)viewHolder).onDragEnded();
        }
    }
}
