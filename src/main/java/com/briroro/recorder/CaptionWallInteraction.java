package com.briroro.recorder;

/**
 * What a touch on a decoration wall hit, and the listener the walls report touches to.
 */
public class CaptionWallInteraction {
    public enum HandleType {
        None, FOCUSED_ITEM, LEFT_TOP_HANDLE, RIGHT_TOP_HANDLE, SCALE_HANDLE
    }

    public interface InteractionListener {
        /** The scale handle of item is being dragged. */
        void onItemAdjusting(Object item, HandleType target);

        /** A tap on item's body or one of its handles; None with the focused item for empty space. */
        void onItemTouched(Object item, HandleType target);

        /** item was moved or resized and the finger lifted. */
        void onItemChanged(Object oldItem, Object newItem);
    }
}
