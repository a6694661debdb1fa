/*
 * Feeds a RecyclerView from a list of SettingItemBuilder rows, picking a layout and view holder
 * from each row's viewType and leaving binding to the holder. The list and a SparseArray from id
 * to row are shared with the caller and must stay in step. The id-based setters find a row in the
 * map, change it and refresh it at its list index; setItemShown inserts or removes a row right
 * after an anchor row. ItemSpacingDecoration reads the same adapter to put margins around card
 * rows only.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter {
    private List<SettingItemBuilder> items;
    private SparseArray<SettingItemBuilder> itemsById;
    private LayoutInflater inflater;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSettingViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((SettingViewHolder) holder, position);
    }

    /**
     * Keeps the caller's list and map themselves, so edits made on either side are seen by both.
     */
    SettingsAdapter(Context context, List<SettingItemBuilder> items,
                    SparseArray<SettingItemBuilder> itemsById) {
        this.items = items;
        this.itemsById = itemsById;

        this.inflater = LayoutInflater.from(context);
    }

    // view types: 1 switch item, 2 version item, 3 card, 4 title, 5 premium title
    public SettingViewHolder createSettingViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View layout = inflater.inflate(R.layout.fenix_setting_item_layout, parent, false);
            return new SwitchItemViewHolder(layout);
        }
        else if (viewType == 2) {
            View layout = inflater.inflate(R.layout.fenix_setting_item_version_layout, parent, false);
            return new VersionItemViewHolder(layout);
        }
        else if (viewType == 3) {
            View layout = inflater.inflate(R.layout.fenix_setting_card_layout, parent, false);
            return new SettingCardViewHolder(layout);
        }
        else if (viewType == 4) {
            View layout = inflater.inflate(R.layout.fenix_setting_title_layout, parent, false);
            return new SettingViewHolder(layout);
        }
        else if (viewType == 5) {
            View layout = inflater.inflate(R.layout.fenix_setting_premium_title_layout, parent, false);
            return new IconItemViewHolder(layout);
        }
        throw new IllegalArgumentException("Unknown type: " + viewType);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    public void bindViewHolder(SettingViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Walks the whole list on every call, and the decoration calls it for each row it lays out.
     */
    public int countCards() {
        int count = 0;
        for (SettingItemBuilder item : items) {
            if (item.viewType == 3) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Unknown ids are ignored; otherwise the row is refreshed at its current list index.
     */
    public void refreshItem(int id) {
        SettingItemBuilder item = itemsById.get(id);
        if (item == null) {
            return;
        }
        notifyItemChanged(items.indexOf(item));
    }

    /**
     * Writes the row's summary field. Like the setters below, it ignores unknown ids and needs the
     * id to map to a SwitchItemBuilder, or the cast throws.
     */
    public void setItemSubtitle(int id, String subtitle) {
        SettingItemBuilder item = itemsById.get(id);
        if (item == null) {
            return;
        }
        ((SwitchItemBuilder) item).summary = subtitle;
        notifyItemChanged(items.indexOf(item));
    }

    /**
     * Sets the row's showDot field, not its switch state.
     */
    public void setItemChecked(int id, boolean checked) {
        SettingItemBuilder item = itemsById.get(id);
        if (item == null) {
            return;
        }
        ((SwitchItemBuilder) item).showDot = checked;
        notifyItemChanged(items.indexOf(item));
    }

    /**
     * Writes the row's subtitle field.
     */
    public void setItemHint(int id, String hint) {
        SettingItemBuilder item = itemsById.get(id);
        if (item == null) {
            return;
        }
        ((SwitchItemBuilder) item).subtitle = hint;
        notifyItemChanged(items.indexOf(item));
    }

    public void setItemTitle(int id, String title) {
        SettingItemBuilder item = itemsById.get(id);
        if (item == null) {
            return;
        }
        ((SwitchItemBuilder) item).title = title;
        notifyItemChanged(items.indexOf(item));
    }

    /**
     * Sets the row's switchChecked field.
     */
    public void setItemEnabled(int id, boolean enabled) {
        SettingItemBuilder item = itemsById.get(id);
        if (item == null) {
            return;
        }
        ((SwitchItemBuilder) item).switchChecked = enabled;
        notifyItemChanged(items.indexOf(item));
    }

    /**
     * The caller has already removed the item at index from the list.
     */
    public void removeItem(int index) {
        notifyItemRemoved(index);
    }

    /**
     * The caller has already cleared the card's dot; this redraws the row.
     */
    public void clearBadge(int index) {
        notifyItemChanged(index);
    }

    //afterId用于指定在什么元素后面进行显示／隐藏操作
    public void setItemShown(SettingItemBuilder item, int id, int afterId, boolean shown) {
        SettingItemBuilder baseItem = itemsById.get(afterId);
        // Checks item rather than the anchor, so a null item ends the call even when hiding.
        if (item == null) {
            return;
        }
        int baseItemIndex = items.indexOf(baseItem);
        SettingItemBuilder finding = itemsById.get(id);
        if (shown) {
            if (finding == null) {
                itemsById.put(id, item);
                items.add(baseItemIndex + 1, item);
                notifyItemInserted(baseItemIndex + 1);
            }
        } else {
            if (finding != null) {
                itemsById.remove(id);
                items.remove(baseItemIndex + 1);
                notifyItemRemoved(baseItemIndex + 1);
            }
        }
    }


    static class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        ItemSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Skips views that have no adapter position.
            if (position == -1) {
                return;
            }
            int viewType = parent.getAdapter().getItemViewType(position);
            int cards = ((SettingsAdapter) parent.getAdapter()).countCards();
            // spacing applies to cards only
            if (viewType == 3) {
                // Only card rows get offsets. With spacing 16 and three cards at positions 0, 1
                // and 2, top and bottom come out 16/8, 8/8 and 8/16, with 16 on the left and
                // right. The last-card case compares the position with the card count, so it fits
                // only when cards fill the leading positions.
                if (position == 0) {
                    outRect.top = spacing;
                    outRect.bottom = spacing / 2;
                }
                else if (position == (cards - 1)) {
                    outRect.top = spacing / 2;
                    outRect.bottom = spacing;
                }
                else {
                    outRect.top = spacing / 2;
                    outRect.bottom = spacing / 2;
                }
                outRect.left = outRect.right = spacing;
            }
        }
    }
}
