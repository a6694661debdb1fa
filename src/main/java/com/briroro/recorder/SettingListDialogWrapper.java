/*
 * Builds a single-choice list dialog from plain strings and wraps it in a few delegating methods.
 * SettingListDialogBuilder collects titles, optional subheads, disabled titles and one selected
 * title. It turns them into ListItem objects in buildItemList, then creates an anonymous
 * SettingListDialog whose bindItem writes each ListItem into its row. The wrapper only forwards
 * show, the dismiss listener and the width to the dialog it holds.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class SettingListDialogWrapper {
    private SettingListDialog dialog;

    /**
     * Rejects a null dialog, so the forwarding methods never run on null.
     */
    public SettingListDialogWrapper(SettingListDialog dialog) {
        if (null == dialog) {
            throw new IllegalArgumentException("SettingListDialog is null!");
        }

        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void setDialogWidth(int width) {
        dialog.setWidth(width);
    }

    /**
     * One row's data: a title, up to three subheads and a state.
     */
    public static class ListItem {
        public String title;
        public String subhead1;
        public String subhead2;
        public String subhead3;
        public ItemState state;

        /**
         * Both helpers return false for a null state.
         */
        public static boolean isSelected(ItemState state) {
            return state == ItemState.STATE_SELECTED;
        }

        public static boolean isDisabled(ItemState state) {
            return state == ItemState.STATE_DISABLED;
        }

        public static enum ItemState {
            STATE_SELECTED,
            STATE_UNSELECTED,
            STATE_DISABLED
        }
    }

    /**
     * Every setter returns the builder for chaining. autoDismiss starts true, so unless it is
     * changed, a built dialog closes after a tap.
     */
    public static class SettingListDialogBuilder {

        String title;
        int layoutRes;
        List<String> items;
        int maxHeight;
        String selectedItem;
        List<String> disabledItems;
        List<String[]> subheads;
        SettingListDialog.OnItemClickListener<ListItem> clickListener;
        boolean autoDismiss = true;

        public SettingListDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public SettingListDialogBuilder setOnItemClickListener(SettingListDialog.OnItemClickListener<ListItem> clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        public SettingListDialogBuilder setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
            return this;
        }

        public SettingListDialogBuilder setItems(List<String> items) {
            this.items = items;
            return this;
        }

        public SettingListDialogBuilder setSubheads(List<String[]> subheads) {
            this.subheads = subheads;
            return this;
        }

        public SettingListDialogBuilder setDisabledItems(List<String> disabledItems) {
            this.disabledItems = disabledItems;
            return this;
        }

        public SettingListDialogBuilder setSelectedItem(String selectedItem) {
            this.selectedItem = selectedItem;
            return this;
        }

        public SettingListDialogWrapper build(Context context) {
            // buildItemList returns an empty list when items is null or empty, which gives a
            // dialog with no rows.
            List<ListItem> itemTextList = buildItemList(items, subheads, disabledItems, selectedItem);
            if (itemTextList == null) {
                throw new IllegalArgumentException("ItemTextList is null!");
            }

            SettingListDialog<ListItem> listDialog = new SettingListDialog<ListItem>(context) {
                @Override
                protected void bindItem(View view, ListItem value) {
                    TextView nameView = view.findViewById(R.id.item_name);
                    TextView subhead1 = view.findViewById(R.id.item_subhead_one);
                    TextView subhead2 = view.findViewById(R.id.item_subhead_two);
                    TextView subhead3 = view.findViewById(R.id.item_subhead_three);
                    nameView.setText(value.title);
                    if (!TextUtils.isEmpty(value.subhead1)) {
                        subhead1.setVisibility(View.VISIBLE);
                        subhead1.setText(value.subhead1);
                    }
                    if (!TextUtils.isEmpty(value.subhead2)) {
                        subhead2.setVisibility(View.VISIBLE);
                        subhead2.setText(value.subhead2);
                    }
                    if (!TextUtils.isEmpty(value.subhead3)) {
                        subhead3.setVisibility(View.VISIBLE);
                        subhead3.setText(value.subhead3);
                    }
                    // A disabled row is disabled down its whole view tree and shows its
                    // illustration view. The selected flag is set only on rows that are not
                    // disabled.
                    if (ListItem.isDisabled(value.state)) {
                        setEnabledRecursive(view, false);
                        View illustrate = view.findViewById(R.id.item_illustrate);
                        illustrate.setVisibility(View.VISIBLE);
                    } else {
                        view.setSelected(ListItem.isSelected(value.state));
                    }
                }

                // Walks the tree depth first: a ViewGroup is set and then each of its children in
                // order, a leaf is set directly, and null is ignored.
                private void setEnabledRecursive(View v, boolean isEnabled) {
                    if (null == v) {
                        return;
                    }
                    if (v instanceof ViewGroup) {
                        ViewGroup vg = (ViewGroup) v;
                        vg.setEnabled(isEnabled);
                        for (int i = 0; i < vg.getChildCount(); i++) {
                            View childView = vg.getChildAt(i);
                            setEnabledRecursive(childView, isEnabled);
                        }
                    } else {
                        v.setEnabled(isEnabled);
                    }
                }
            };

            listDialog.setAutoDismiss(autoDismiss);
            listDialog.setOnItemClickListener(clickListener);
            // With no layout set, a non-empty subhead list picks the subhead layout and anything
            // else picks the plain one. The choice is written into the builder's field, so a later
            // build on the same builder reuses it even if the subheads have changed.
            if (0 == layoutRes) {
                layoutRes = null != subheads && subheads.size() > 0 ?
                        R.layout.fenix_settings_subhead_radiobtn :
                        R.layout.fenix_settings_radiobtn;
            }
            listDialog.setLayoutRes(layoutRes);
            // Values of zero or less leave the dialog without a height limit.
            if (maxHeight > 0) {
                listDialog.setMaxHeight(maxHeight);
            }
            listDialog.setItems(itemTextList);
            listDialog.setTitle(title);

            return new SettingListDialogWrapper(listDialog);
        }

        /**
         * Creates one ListItem per title, in order, and matches subheads to titles by the same
         * index.
         */
        private List<ListItem> buildItemList(List<String> items, List<String[]> subheads,
                                             List<String> disabledItems, String selectedItem) {
            List<ListItem> data = new ArrayList<>();
            if (null != items && items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    ListItem item = new ListItem();
                    item.title = items.get(i);
                    // TextUtils.equals treats two nulls as equal and compares other values by
                    // content. The selected check runs first, so a title that is both selected and
                    // in disabledItems ends up selected.
                    if (TextUtils.equals(items.get(i), selectedItem)) {
                        item.state = ListItem.ItemState.STATE_SELECTED;
                    } else if (null != disabledItems && disabledItems.size() > 0) {
                        // Membership uses List.contains, so it matches by String.equals.
                        if(disabledItems.contains(items.get(i))) {
                            item.state = ListItem.ItemState.STATE_DISABLED;
                        }
                    } else {
                        // When there is no disabled list, every title that is not selected is
                        // marked unselected.
                        item.state = ListItem.ItemState.STATE_UNSELECTED;
                    }

                    // Titles past the end of subheads, or with a null array, get no subheads.
                    if (null != subheads && i < subheads.size()) {
                        String[] head = subheads.get(i);
                        if (null != head) {
                            // Arrays of length 1 to 3 fill that many subheads; for example, {"a",
                            // "b"} sets subhead1 to "a" and subhead2 to "b". Any other length,
                            // including 0 or 4, sets none.
                            if (1 == head.length) {
                                item.subhead1 = head[0];
                            } else if (2 == head.length) {
                                item.subhead1 = head[0];
                                item.subhead2 = head[1];
                            } else if (3 == head.length) {
                                item.subhead1 = head[0];
                                item.subhead2 = head[1];
                                item.subhead3 = head[2];
                            }
                        }
                    }

                    data.add(item);
                }
            }

            return data;
        }
    }
}
