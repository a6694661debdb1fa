package com.briroro.recorder.main.picture.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

/**
 * The long-image stitch list: one row per picture, each row the picture's item followed by the
 * cutting area between it and the next picture (the last row has none). Rows are numbered by
 * picture, so a picture's index is its row's position.
 */
public class LongImageRecyclerView extends RecyclerView {

    public LongImageRecyclerView(Context context) {
        this(context, null);
    }

    public LongImageRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Joins the picture items and the cutting areas into one adapter over the given items.
     */
    public WrapperAdapter setAdapters(ItemAdapter itemAdapter, ItemAdapter middleAdapter, List<?> items) {
        WrapperAdapter adapter = new WrapperAdapter(itemAdapter, middleAdapter, items);
        setAdapter(adapter);
        return adapter;
    }

    public abstract static class ItemAdapter {
        public abstract void onBindViewHolder(ItemHolder holder, int position);

        public abstract ItemHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract int getItemCount();
    }

    public static class ItemHolder {
        public final View itemView;
        RowHolder row;

        public ItemHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The index of the picture whose row holds this item, or -1 when it is not shown. */
        public int getItemPosition() {
            return row == null ? RecyclerView.NO_POSITION : row.getAdapterPosition();
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final ItemHolder item;
        final ItemHolder middle;

        RowHolder(LinearLayout row, ItemHolder item, ItemHolder middle) {
            super(row);
            this.item = item;
            this.middle = middle;
            item.row = this;
            middle.row = this;
        }
    }

    public static class WrapperAdapter extends RecyclerView.Adapter<RowHolder> {
        private final ItemAdapter itemAdapter;
        private final ItemAdapter middleAdapter;
        private final List<?> items;

        WrapperAdapter(ItemAdapter itemAdapter, ItemAdapter middleAdapter, List<?> items) {
            this.itemAdapter = itemAdapter;
            this.middleAdapter = middleAdapter;
            this.items = items;
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ItemHolder item = itemAdapter.onCreateViewHolder(row, viewType);
            ItemHolder middle = middleAdapter.onCreateViewHolder(row, viewType);
            row.addView(item.itemView);
            row.addView(middle.itemView);
            return new RowHolder(row, item, middle);
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            itemAdapter.onBindViewHolder(holder.item, position);
            boolean hasNext = position < items.size() - 1;
            holder.middle.itemView.setVisibility(hasNext ? View.VISIBLE : View.GONE);
            if (hasNext) {
                middleAdapter.onBindViewHolder(holder.middle, position);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
