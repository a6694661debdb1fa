/*
 * Drives a PictureWallView on which pictures are placed, focused, removed and edited, and converts
 * between the wall's pixel geometry and the fractional geometry kept in PictureInfo. Touches on
 * the wall arrive through the listener built in createWall. They are routed by handle type into
 * removal, a time-edit request, focus changes or an adjust request, each reported through
 * PictureWallCallback. Focus state lives in mode and focusedItem, and an editable flag gates touch
 * actions and focus changes. addPictureInfo scales fractions up by the wall size, and
 * fillPictureInfo divides pixels back down.
 */
package com.briroro.recorder;

import android.content.Context;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.List;

public class PictureWallController {

    private PictureWallView wall;

    // 0: no item focused, 1: an item is focused
    private int mode = 0;

    /**
     * When false, the touch handlers, setFocused and clearFocus all return without acting.
     */
    private boolean editable = true;
    private PictureWallItem focusedItem;
    private FocusModeListener listener;
    private PictureWallCallback callback;

    public PictureWallController(Context context) {
        wall = createWall(context);
    }

    public void setCallback(PictureWallCallback callback) {
        this.callback = callback;
    }

    /**
     * Mode 0 drops focus on both the controller and the wall. Mode 1 expects focusedItem to be set
     * already and only reads its id, reporting -1 if it is null. The focus listener is told only
     * when fromDrop is true.
     */
    private void setMode(int mode, boolean fromDrop) {
        long itemId = -1;
        if (mode == 0) {
            focusedItem = null;
            wall.setFocusedItem(null);
            wall.clearFocus();
        } else if (mode == 1) {
            itemId = (focusedItem == null ? -1 : focusedItem.getItemId());
        }
        this.mode = mode;
        if (listener != null && fromDrop) {
            listener.onModeChanged(mode, itemId);
        }
    }
    /**
     * Builds the wall and installs the listener that turns touches into controller actions, plus
     * the drawables for the close, time-edit and scale handles.
     */
    private PictureWallView createWall(Context context) {
        final PictureWallView wall = new PictureWallView(context);
        wall.setInteractionListener(
                new CaptionWallInteraction.InteractionListener() {
                    @Override
                    public void onItemAdjusting(Object userData,
                                         CaptionWallInteraction.HandleType handleType) {
                        adjustItem((PictureWallItem) userData, handleType);
                    }

                    @Override
                    public void onItemChanged(Object sourceItem, Object targetItem) {
                        onItemDropped((PictureWallItem) sourceItem,
                                (PictureWallItem) targetItem);
                    }

                    @Override
                    public void onItemTouched(Object userData,
                                        CaptionWallInteraction.HandleType handleType) {
                        handleItemClick((PictureWallItem) userData, handleType);
                    }

                    public void onItemDropped(PictureWallItem sourceItem,
                                              PictureWallItem targetItem) {
                        if (!isEditable()) {
                            Logger.debug("PictureWall", "the picture wall is not editable!!");
                        }
                    }

                    public void handleItemClick(PictureWallItem item, CaptionWallInteraction.HandleType handleType)
                    {
                        if (item == null)
                        {
                            Logger.debug("PictureWall", "the item is null");
                            return;
                        }
                        if (!isEditable()) {
                            Logger.debug("PictureWall","the picture wall is not editable!!");
                            return;
                        }
                        Logger.info("PictureWall","clicked " + item.getItemId() + " target = " + handleType);
                        // The top-left handle removes the item, and the top-right handle asks for
                        // a time edit. A touch on the item body toggles focus, and a touch on
                        // empty space (None) drops any focus.
                        switch (handleType)
                        {
                            case LEFT_TOP_HANDLE:
                                removeWallItem(item);
                                break;
                            case RIGHT_TOP_HANDLE:
                                if(callback != null)
                                {
                                    callback.onTimeEditRequested(item.getItemId());
                                }
                                break;
                            case FOCUSED_ITEM:
                                if (mode == 0)
                                {
                                    setFocused(item, true);
                                } else if (mode == 1)
                                {
                                    // Touching the item that already has focus unfocuses it;
                                    // touching another item moves focus there.
                                    if (item != focusedItem)
                                    {
                                        setFocused(item, true);
                                    } else
                                    {
                                        clearFocus(true);
                                    }
                                }
                                // Reported after the focus change, whether that change set focus
                                // or cleared it.
                                if(callback != null)
                                {
                                    callback.onItemFocused(item.getItemId());
                                }
                                break;
                            case None:
                                if (mode == 1)
                                {
                                    clearFocus(true);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    public void adjustItem(PictureWallItem item, CaptionWallInteraction.HandleType handleType)
                    {
                        if (item == null)
                        {
                            Logger.debug("PictureWall","the item is null");
                            return;
                        }
                        if (!isEditable()) {
                            Logger.debug("PictureWall","the picture wall is not editable!!");
                            return;
                        }
                        Logger.info("PictureWall","adjust " + item.getItemId() + " target = " + handleType);
                        // Only signals that an adjustment happened; no geometry is passed along.
                        if(callback != null)
                        {
                            callback.onAdjustRequested();
                        }
                    }
                });
        wall.setCloseHandleDrawables(R.drawable.fenix_focused_decor_handle_close,
                R.drawable.fenix_focused_decor_handle_close_pressed);
        wall.setTimeEditHandleDrawables(R.drawable.fenix_focused_decor_handle_time_edit,
                R.drawable.fenix_focused_decor_handle_time_edit_pressed);
        wall.setScaleHandleDrawables(R.drawable.fenix_focused_decor_handle_scale,
                R.drawable.fenix_focused_decor_handle_scale_pressed);
        return wall;
    }

    public View getView() {
        return wall.getView();
    }

    /**
     * clearFocus returns early once editable is false, so focus must be cleared before the flag is
     * lowered. Both the wall's editable state and its touch interaction are switched.
     */
    public void setEditable(boolean editable) {
        if (!editable) {
            clearFocus(false);
        }
        wall.setEditable(editable);
        this.editable = editable;
        setWallEditable(editable);
    }

    public boolean isEditable() {
        return editable;
    }

    public void addPicture(long itemId, String path) {
        // The item starts centered on the wall, built with the wall's full width and height.
        PictureWallItem item = new PictureWallItem(wall.getWidth() / 2.0f,
                wall.getHeight()/ 2.0f, wall.getWidth() , wall.getHeight());
        item.setItemId(itemId);
        item.setPath(path);
        // The scale keeps the item within 80% of the wall on each axis and never above 0.8. A
        // 2000x600 item on a 1000x600 wall gets min(0.4, 0.8, 0.8) = 0.4.
        item.setScale(Math.min(Math.min(wall.getWidth() * 0.8f / item.getWidth(),
                wall.getHeight() * 0.8f / item.getHeight()), 0.8f));
        wall.addItem(item);
        // The new item is focused on the wall itself, while focusedItem and mode stay as they
        // were.
        wall.setFocusedItem(item);
    }
    public void addPictureInfo(PictureInfo info)
    {
        if(info == null)
        {
            return;
        }
        // Fractions are scaled to pixels by the current wall size. On a 1080x1920 wall, centerX
        // 0.5 gives 540 and width 0.25 gives 270 pixels, which with aspectRatio 1.5 gives a height
        // of 180.
        PictureWallItem item = new PictureWallItem(info.centerX * wall.getWidth(),
                info.centerY * wall.getHeight(), wall.getWidth() , wall.getHeight());
        item.setItemId(info.itemId);
        item.setPath(info.path);
        float pictureCenterX = info.centerX * wall.getWidth();
        float pictureCenterY = info.centerY * wall.getHeight();
        item.setCenterX(pictureCenterX);
        item.setCenterY(pictureCenterY);
        float pictureWidth = info.width * wall.getWidth();
        item.setSize(pictureWidth, pictureWidth / info.aspectRatio);
        item.setRotate(info.rotate);
        wall.addItem(item);
        wall.setFocusedItem(item);
    }
    public void removeItem(long itemId) {
        PictureWallItem item = wall.findItemById(itemId);
        // Focus is cleared first so that focusedItem never points at a removed item. clearFocus
        // does nothing when the wall is not editable.
        if (item == focusedItem) {
            clearFocus(true);
        }
        wall.removeItem(itemId);
        // The callback runs after removal even when no item had this id.
        if (callback != null) {
            callback.onItemRemoved(itemId);
        }
    }
    public void removeWallItem(PictureWallItem item)
    {
        if(item != null)
        {
            removeItem(item.getItemId());
        }
    }
    public void setItemOrder(List<Long> itemIds) {
        // A null list leaves the current order unchanged.
        if (itemIds == null) {
            return;
        }
        wall.setItemOrder(itemIds);
    }

    public boolean focusItem(long itemId, boolean fromDrop) {
        // Returns false when the id is unknown or the wall is not editable.
        return setFocused(wall.findItemById(itemId), fromDrop);
    }

    private boolean setFocused(PictureWallItem item, boolean fromDrop) {
        if (!isEditable() || item == null) {
            return false;
        }
        focusedItem = item;
        wall.setFocusedItem(item);
        setMode(1, fromDrop);
        return true;
    }

    public void clearFocus(boolean fromDrop) {
        if (!isEditable()) {
            return;
        }
        setMode(0, fromDrop);
    }

    public void clearItems() {
        wall.clearItems();
    }
    public void highlightItem(long itemId)
    {
        wall.setItemHighlighted(itemId, true);
    }
    public void unhighlightItem(long itemId)
    {
        wall.setItemHighlighted(itemId, false);
    }

    /**
     * Reverses addPictureInfo by dividing pixel geometry by the wall size, so the wall must have a
     * nonzero size. pictureName, trackIndex and the times are left as the caller set them, and
     * nothing changes if the id is unknown.
     */
    public void fillPictureInfo(long itemId, PictureInfo pictureInfo)
    {
        if (pictureInfo == null)
            return;
        PictureWallItem item = wall.findItemById(itemId);
        if (item == null)
            return;
        pictureInfo.itemId = itemId;
        int wallWidth = wall.getWidth();
        int wallHeight = wall.getHeight();
        pictureInfo.centerX = item.getCenterX() / wallWidth;
        pictureInfo.centerY = item.getCenterY() / wallHeight;
        pictureInfo.width = item.getBaseWidth() / wallWidth;
        // Taken from the item's base width and height rather than from getWidth and getHeight.
        pictureInfo.aspectRatio = item.getBaseWidth() / item.getBaseHeight();
        pictureInfo.rotate = item.getRotate();
        pictureInfo.path = item.getPath();
    }
    public void setWallEditable(boolean editable)
    {
        // Unlike setEditable, this only switches the wall's touch interaction and leaves the
        // editable flag and focus alone.
        wall.setInteractionEnabled(editable);
    }
    /**
     * Notified from setMode with the new mode and the focused id, or -1.
     */
    public interface FocusModeListener {
        void onModeChanged(int mode, long itemId);
    }

    public interface PictureWallCallback {
        void onAdjustRequested();
        void onItemFocused(long itemId);
        void onItemRemoved(long itemId);
        void onTimeEditRequested(long itemId);
    }
}
