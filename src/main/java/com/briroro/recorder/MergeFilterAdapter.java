/*
 * Shows filter entries in a RecyclerView and tracks one selected FilterType. Position 0 is always
 * drawn as a head row that shows only a selection mark and reports onFilterCleared when tapped.
 * Every other position shows an icon and a name and reports onFilterSelected with its item. A tap
 * stores the row's type as the selection and rebinds all rows, and each row shows its mark when
 * its type equals the selection.
 */
package com.briroro.recorder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;

public class MergeFilterAdapter extends RecyclerView.Adapter {

    private ArrayList<FilterItem> items;
    private MergeFilterAdapter.FilterListener listener;
    private FilterType selectedType;

    public MergeFilterAdapter(ArrayList<FilterItem> items) {
        this.items = items;
    }

    public void setListener(MergeFilterAdapter.FilterListener listener) {
        this.listener = listener;
    }

    public void setSelectedType(FilterType type) {
        this.selectedType = type;
    }

    public FilterType getSelectedType() {
        return this.selectedType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 gets the head layout, and every other type gets the regular row layout.
        if (viewType == 1) {
            return new FilterHeadViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fenix_merge_filter_head_item_layout, parent, false));
        } else {
            return new FilterViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fenix_merge_filter_item_layout, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // This cast matches the holder built in onCreateViewHolder, because both derive the kind
        // of holder from getItemViewType(position).
        if (viewType == 2) {
            ((FilterViewHolder) holder).bind(items.get(position));
        } else {
            ((FilterHeadViewHolder) holder).bind(items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The head is chosen by position alone, so whichever item sits first in the list is drawn
        // and clicked as the clear option.
        return position == 0 ? 1 : 2;
    }

    public interface FilterListener {
        void onFilterCleared();
        void onFilterSelected(FilterItem item);
    }

    class FilterHeadViewHolder extends RecyclerView.ViewHolder {
        private View selectedView;
        private FilterItem item;

        private FilterHeadViewHolder(View view) {
            super(view);
            selectedView = view.findViewById(R.id.merge_filter_selected_view);
            view.setOnClickListener(v -> onItemClick(v));
        }

        private void onItemClick(View view) {
            selectItem();
        }

        private void selectItem() {
            // The head still records its own item's type as the selection, so the mark moves to
            // the head even though the listener is told the filter was cleared.
            MergeFilterAdapter.this.selectedType = item.type;
            // Rebinding every row is what hides the mark on the previously selected row. Notifying
            // only this position would leave two marks showing.
            notifyDataSetChanged();
            if (MergeFilterAdapter.this.listener != null) {
                MergeFilterAdapter.this.listener.onFilterCleared();
            }
        }

        public void bind(FilterItem item) {
            this.item = item;
            // The comparison uses ==, which is identity for enum constants, so only the row whose
            // type is the same constant shows the mark.
            selectedView.setVisibility((item.type == MergeFilterAdapter.this.selectedType) ? View.VISIBLE : View.GONE);
        }
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {


        private ImageView icon;
        private View selectedView;
        private TextView nameView;
        private FilterItem item;

        private FilterViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.merge_filter_item_icon);
            selectedView = view.findViewById(R.id.merge_filter_selected_view);
            nameView = view.findViewById(R.id.merge_filter_name);
            view.setOnClickListener(v -> onItemClick(v));
        }

        private void onItemClick(View view) {
            selectItem();
        }

        private void selectItem() {
            MergeFilterAdapter.this.selectedType = item.type;
            notifyDataSetChanged();
            if (MergeFilterAdapter.this.listener != null) {
                MergeFilterAdapter.this.listener.onFilterSelected(item);
            }
        }

        public void bind(FilterItem item) {
            // Every view is overwritten on each bind because holders are reused for different
            // positions.
            this.item = item;
            icon.setImageResource(item.iconRes);
            nameView.setText(item.nameRes);
            selectedView.setVisibility((item.type == MergeFilterAdapter.this.selectedType) ? View.VISIBLE : View.GONE);
        }
    }
}
