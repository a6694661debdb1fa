/*
 * Hooks that a drag helper calls to check, apply and finish row moves; MergeMediaAdapter
 * implements them.
 */
package com.briroro.recorder;

public interface MergeItemTouchListener {
    boolean onItemMove(int fromPosition, int toPosition);

    boolean canDragItem(int position);

    void onDragEnd(int position);

    void onItemSelected(int position);
}
