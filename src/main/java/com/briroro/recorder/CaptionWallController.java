/*
 * Coordinates the caption overlay: a CaptionWallView that draws caption items with handles, a
 * CaptionStylePicker, and outside listeners. It keeps the selected item and a state of 0, 1 or 2;
 * wall touches and outside calls move between these through setState, which also toggles handles
 * and tells the state listener. Style picks apply to the selected item and redraw the wall. It
 * also converts between wall items in pixels and CaptionInfo records that hold centre and text
 * size as fractions of the wall width or height.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.List;

public class CaptionWallController {
    private final CaptionWallView wallView;
    private CaptionStylePicker stylePicker;
    /**
     * Item that style and text setters act on; null in state 0. addCaption and addCaptionFromInfo
     * also set it directly without changing state.
     */
    private CaptionItem selectedItem;
    private CaptionSelectionListener selectionListener;
    private CaptionStylePicker.StylePickListener styleListener;
    private StateChangeListener stateListener;
    private int state = 0;
    /**
     * When false, wall touches are only logged and never change selection or remove items.
     */
    private boolean editable = true;

    public CaptionWallController(Context context) {
        this.wallView = this.createWallView(context);
        this.stylePicker = new CaptionStylePicker(context);
        this.stylePicker.setStyleListener(new CaptionStylePicker.StylePickListener() {
            @Override
            public void onColorChanged(int newColor) {
                // Picker changes reach the item only when one is selected; the outside style
                // listener hears of them after the wall has redrawn.
                if (CaptionWallController.this.selectedItem != null) {
                    CaptionWallController.this.selectedItem.setColor(newColor);
                    CaptionWallController.this.wallView.refresh();
                    if (CaptionWallController.this.styleListener != null) {
                        CaptionWallController.this.styleListener.onColorChanged(newColor);
                    }
                }
            }

            @Override
            public void onFontChanged(FontItem info) {
                if (CaptionWallController.this.selectedItem != null) {
                    CaptionWallController.this.selectedItem.setFont(info);
                    CaptionWallController.this.wallView.refresh();
                    if (CaptionWallController.this.styleListener != null) {
                        CaptionWallController.this.styleListener.onFontChanged(info);
                    }
                }

            }
        });
    }

    public void setSelectionListener(CaptionSelectionListener listener) {
        this.selectionListener = listener;
    }

    public void enterEditMode() {
        // Moves to state 1 without notifying, and only if an item is selected and the state is not
        // already 1; from state 2 this shows the handles again.
        if (this.state != 1 && this.selectedItem != null) {
            this.setState(1, false);
        }

    }

    // States: 0 = nothing selected, 1 = item selected with handles, 2 = item being edited.
    private void setState(int state, boolean notify) {
        // Stays -1 in state 0 and when no item is selected, so the listener then gets -1 as the
        // item id.
        long selectedId = -1L;
        // State 0 drops the selection and focus; 1 shows handles and 2 hides them, both keeping
        // the selected item. Any other value only updates the field.
        if (state == 0) {
            this.selectedItem = null;
            this.wallView.setFocusedItem(null);
            this.wallView.refresh();
        } else if (state == 1) {
            if (this.selectedItem != null) {
                selectedId = this.selectedItem.getId();
            }

            this.wallView.setHandlesVisible(true);
        } else if (state == 2) {
            if (this.selectedItem != null) {
                selectedId = this.selectedItem.getId();
            }

            this.wallView.setHandlesVisible(false);
        }

        // The field is written either way; notification needs both a listener and notify set to
        // true.
        this.state = state;
        if (this.stateListener != null && notify) {
            this.stateListener.onStateChanged(state, selectedId);
        }

    }

    private CaptionWallView createWallView(Context context) {
        CaptionWallView view = new CaptionWallView(context);
        // Wall callbacks pass untyped items, which are cast to CaptionItem here.
        view.setInteractionListener(new CaptionWallInteraction.InteractionListener() {
            @Override
            public void onItemAdjusting(Object item, CaptionWallInteraction.HandleType target) {
                this.handleItemAdjusting((CaptionItem) item, target);
            }

            @Override
            public void onItemTouched(Object item, CaptionWallInteraction.HandleType target) {
                this.handleItemTouched((CaptionItem) item, target);
            }

            @Override
            public void onItemChanged(Object oldItem, Object newItem) {
                this.handleItemChanged((CaptionItem) oldItem, (CaptionItem) newItem);
            }

            public void handleItemChanged(CaptionItem oldItem, CaptionItem newItem) {
                // Changed items are not acted on; only the non-editable case is logged.
                if (!CaptionWallController.this.isEditable()) {
                    Logger.warning("CaptionWall", "the caption wall is not editable!!");
                }
            }

            public void handleItemTouched(CaptionItem item, CaptionWallInteraction.HandleType target) {
                if (!CaptionWallController.this.isEditable()) {
                    Logger.warning("CaptionWall", "the caption wall is not editable!!");
                } else {
                    // LEFT_TOP_HANDLE deletes the item, RIGHT_TOP_HANDLE enters state 2 for
                    // editing, FOCUSED_ITEM selects or toggles, and None clears a selection; each
                    // action is logged to analytics.
                    switch (target) {
                        case LEFT_TOP_HANDLE:
                            CaptionWallController.this.removeCaption(item);
                            CaptionEditTracker.logSubtitleDelete();
                            break;
                        case RIGHT_TOP_HANDLE:
                            CaptionWallController.this.activateItem(item, true);
                            CaptionEditTracker.logSubtitleEdit();
                            break;
                        case FOCUSED_ITEM:
                            // In state 0 a tap selects; in state 1 tapping another item switches
                            // the selection and tapping the selected one clears it; in state 2 the
                            // state is left alone.
                            if (CaptionWallController.this.state == 0) {
                                CaptionWallController.this.selectItem(item, true);
                                CaptionEditTracker.logSubtitleSelect("video_area");
                            } else if (CaptionWallController.this.state == 1) {
                                if (item != CaptionWallController.this.selectedItem) {
                                    CaptionWallController.this.selectItem(item, true);
                                    CaptionEditTracker.logSubtitleSelect("video_area");
                                } else {
                                    CaptionWallController.this.clearSelection(true);
                                }
                            }

                            // The selection listener gets the tapped id in every case above,
                            // including when the tap cleared the selection.
                            if (CaptionWallController.this.selectionListener != null) {
                                CaptionWallController.this.selectionListener.onCaptionSelected(item.getId());
                            }
                            break;
                        case None:
                            // Tapping empty space clears only from state 1, so an item in state 2
                            // stays active.
                            if (CaptionWallController.this.state == 1) {
                                CaptionWallController.this.clearSelection(true);
                            }
                            break;
                        default:
                            break;
                    }
                }

            }

            public void handleItemAdjusting(CaptionItem item, CaptionWallInteraction.HandleType target) {
                if (item == null) {
                    Logger.warning("CaptionWall", "the item is null");
                } else if (!CaptionWallController.this.isEditable()) {
                    Logger.warning("CaptionWall", "the caption wall is not editable!!");
                } else {
                    Logger.info("CaptionWall", "adjust " + item.getId() + " target = " + target);
                    // Only scaling is reported to analytics; other handles are just logged.
                    switch (target) {
                        case SCALE_HANDLE:
                            CaptionEditTracker.logSubtitleZoom();
                            break;
                        default:
                            break;
                    }

                }

            }
        });
        // Each handle takes a normal and a pressed drawable.
        view.setCloseIcon(R.drawable.fenix_focused_decor_handle_close,
                R.drawable.fenix_focused_decor_handle_close_pressed);
        view.setEditIcon(R.drawable.fenix_caption_edit_icon_normal,
                R.drawable.fenix_caption_edit_icon_clicked);
        view.setScaleIcon(R.drawable.fenix_focused_decor_handle_scale,
                R.drawable.fenix_focused_decor_handle_scale_pressed);
        return view;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        // Disabling clears the selection without notifying, before the wall itself is disabled.
        if (!editable) {
            this.clearSelection(false);
        }

        this.wallView.setEditable(editable);
    }

    public boolean isEditable() {
        return this.editable;
    }

    public void syncStylePicker() {
        // The font name is read directly, so the selected item must have a non-null font; with no
        // selection the picker is left as it is.
        if (this.selectedItem != null) {
            this.stylePicker.showWithStyle(this.selectedItem.getColor(),
                    this.selectedItem.getFont().name);
        }

    }

    public View getView() {
        return this.wallView.getView();
    }

    public void attachStylePicker(ViewGroup parent) {
        this.stylePicker.attachTo(parent);
    }

    public void detachStylePicker(ViewGroup parent) {
        this.stylePicker.detachFrom(parent);
    }

    /**
     * With no focused item, the new caption sits at the wall centre with colour -1 (white as an
     * ARGB int), the default font and a 20 sp text. Otherwise it copies the focused item's style.
     * Either way it becomes focused and selected, but state is not changed.
     */
    public void addCaption(long captionId, String text) {
        CaptionItem focusedItem = this.wallView.getFocusedItem();
        CaptionItem newItem;
        if (focusedItem == null) {
            // The halving is integer division, so a wall 1081 px wide puts the new centre at x
            // 540.
            newItem = new CaptionItem(this.wallView.getWallWidth() / 2,
                    this.wallView.getWallHeight() / 2);
            newItem.setId(captionId);
            newItem.setTextSize(ScreenUtils.spToPx(this.wallView.getContext(), 20.0f), false);
            newItem.setText(text);
            newItem.setColor(Color.WHITE);
            newItem.setFont(this.stylePicker.getDefaultFont());
        } else {
            newItem = new CaptionItem(focusedItem);
            newItem.setId(captionId);
            newItem.setText(text);
            newItem.setKeepStyle(true);
            // Points the picker's font list at the copied font so it matches the new caption's
            // style.
            if (focusedItem.getFont() != null) {
                this.stylePicker.setTypefaceName(focusedItem.getFont().name);
            }
        }

        this.wallView.addItem(newItem);
        this.wallView.setFocusedItem(newItem);
        this.selectedItem = newItem;
    }

    public void addCaptionFromInfo(CaptionInfo info) {
        if (info == null) {
            return;
        }

        // Fractions are scaled back to pixels: centerX 0.5 on a 1080 px wide wall gives 540, and
        // textSize 0.05 gives 54 px. The constructor takes truncated ints; setCenterX and
        // setCenterY then apply the exact float values.
        CaptionItem newItem = new CaptionItem((int) (info.centerX * (float) this.wallView
                .getWallWidth()), (int) (info.centerY * (float) this.wallView.getWallHeight()));
        // Only the visual fields are applied; startTime, endTime and trackIndex stay in the
        // CaptionInfo. The new item ends up focused and selected, so after a batch the last one
        // added holds the selection.
        newItem.setId(info.id);
        newItem.setText(info.text);
        newItem.setColor(info.textColor);
        newItem.setFont(info.typeface);
        newItem.setTextSize(info.textSize * (float) this.wallView.getWallWidth(), false);
        newItem.setCenterX(info.centerX * (float) this.wallView.getWallWidth());
        newItem.setCenterY(info.centerY * (float) this.wallView.getWallHeight());
        newItem.setRotate(info.rotate);
        this.wallView.addItem(newItem);
        this.wallView.setFocusedItem(newItem);
        this.selectedItem = newItem;
    }

    public void refreshWall() {
        // CaptionWallSyncer calls this before it reloads captions from a timeline.
        this.wallView.commitChanges();
    }

    public void removeCaptionById(long captionId) {
        CaptionItem target = this.wallView.getItemById(captionId);
        // If the target is the selected item, the selection is cleared with notification before
        // removal. An unknown id while nothing is selected also matches, since both sides are
        // null.
        if (target == this.selectedItem) {
            this.clearSelection(true);
        }

        this.wallView.removeItemById(captionId);
        // The removal listener gets the id whether or not the wall held such an item.
        if (this.selectionListener != null) {
            this.selectionListener.onCaptionRemoved(captionId);
        }

    }

    public void removeCaption(CaptionItem item) {
        if (item != null) {
            this.removeCaptionById(item.getId());
        }
    }

    public void removeCaptions(List<Long> captionIds) {
        if (captionIds == null) {
            return;
        }
        // Bulk removal goes straight to the wall: the selection is not cleared and no listener is
        // called.
        this.wallView.removeItems(captionIds);
    }

    public void selectCaption(long captionId) {
        // selectCaption passes true and focusCaption passes false to the same wall call;
        // CaptionWallSyncer uses the first for captions whose time span contains the playback
        // position and the second for the rest.
        this.wallView.setItemSelected(captionId, true);
    }

    public void focusCaption(long captionId) {
        this.wallView.setItemSelected(captionId, false);
    }

    public void selectCaptionQuietly(long captionId) {
        // Goes through activateItem, so the item lands in state 2 with handles hidden, and no
        // listener is told.
        this.selectCaptionById(captionId, false);
    }

    public void fillCaptionInfo(long captionId, CaptionInfo info) {
        if (info == null) {
            return;
        }

        // An unknown id or null info leaves info unchanged; otherwise only id and visual fields
        // are written, and times and track index keep whatever info already held.
        CaptionItem target = this.wallView.getItemById(captionId);
        if (target == null) {
            return;
        }

        info.id = captionId;
        float wallWidth = (float) this.wallView.getWallWidth();
        float wallHeight = (float) this.wallView.getWallHeight();
        // Pixels become fractions of the wall: a centre at x 270 on a 1080 px wall gives 0.25.
        // Text size is divided by the width, matching addCaptionFromInfo.
        info.centerX = target.getCenterX() / wallWidth;
        info.centerY = target.getCenterY() / wallHeight;
        info.rotate = target.getRotate();
        info.textSize = target.getTextSize() / wallWidth;
        info.text = target.getText();
        info.textColor = target.getColor();
        info.typeface = target.getFont();
    }

    public boolean trySelectCaption(long captionId, boolean notify) {
        // Returns false and changes nothing when no item has this id.
        return this.selectItem(this.wallView.getItemById(captionId), notify);
    }

    private boolean selectItem(CaptionItem item, boolean notify) {
        // Focuses the item and enters state 1 with handles shown.
        if (item != null) {
            this.selectedItem = item;
            this.wallView.setFocusedItem(item);
            this.setState(1, notify);
            return true;
        } else {
            return false;
        }
    }

    public void clearSelection(boolean notify) {
        this.setState(0, notify);
    }

    public void selectCaptionById(long captionId, boolean notify) {
        // An unknown id gives null, which activateItem ignores.
        CaptionItem ci = this.wallView.getItemById(captionId);
        this.activateItem(ci, notify);
    }

    public void activateItem(CaptionItem item, boolean notify) {
        // Enters state 2, which hides the handles while the item is edited; null is ignored.
        if (item != null) {
            this.selectedItem = item;
            this.wallView.setFocusedItem(item);
            this.setState(2, notify);
        }

    }

    public void setSelectedText(String newText) {
        // A null text is ignored rather than clearing the caption.
        if (this.selectedItem != null && newText != null) {
            this.selectedItem.setText(newText);
            this.wallView.refresh();
        }

    }

    public String getSelectedText() {
        return this.selectedItem != null ? this.selectedItem.getText() : null;
    }

    public void setSelectedTextColor(int color) {
        if (this.selectedItem != null) {
            this.selectedItem.setColor(color);
            this.wallView.refresh();
        }

    }

    public int getSelectedTextColor() {
        // -1 is returned when nothing is selected; it is the same int as white, so callers cannot
        // tell it from a white caption.
        return this.selectedItem != null ? this.selectedItem.getColor() : -1;
    }

    public void setSelectedFont(FontItem fontItem) {
        if (this.selectedItem != null) {
            this.selectedItem.setFont(fontItem);
        }

        // The wall is redrawn even when nothing was selected.
        this.wallView.refresh();
    }

    public FontItem getSelectedFont() {
        return this.selectedItem != null ? this.selectedItem.getFont() : null;
    }

    public void setWallEnabled(boolean enabled) {
        this.wallView.setEnabled(enabled);
    }

    public void setStateListener(StateChangeListener listener) {
        this.stateListener = listener;
    }

    public void setStyleListener(CaptionStylePicker.StylePickListener listener) {
        this.styleListener = listener;
    }

    public interface StateChangeListener {
        /**
         * state is 0, 1 or 2 as set by setState; itemId is -1 in state 0 or when no item is
         * selected.
         */
        void onStateChanged(int state, long itemId);
    }

    public interface CaptionSelectionListener {
        void onCaptionSelected(long captionId);

        void onCaptionRemoved(long captionId);
    }
}
