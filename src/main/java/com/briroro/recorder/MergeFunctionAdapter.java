/*
 * Feeds a RecyclerView with one of three editing-function lists built by MergeFunctionData. The
 * list is chosen by calling showVideoFunctions, showImageFunctions or showIntroFunctions, and
 * until one of them runs the view has no rows. Each row is bound from a map holding an icon, a
 * title, a premium mark, an enabled flag and an optional new-feature key. A click first clears
 * that feature's red dot, then passes the function id, the position and the row view to the
 * OnFunctionClickListener.
 */
package com.briroro.recorder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.List;
import java.util.Map;

public class MergeFunctionAdapter extends RecyclerView.Adapter {
    /**
     * The three lists are built once, when the adapter is created, so each premium mark reflects
     * PremiumGate at that moment; a later PremiumGate change shows up only in a newly created
     * adapter.
     */
    private final List<Map<String, Object>> videoItems = MergeFunctionData.getVideoFunctions();
    private final List<Map<String, Object>> imageItems = MergeFunctionData.getImageFunctions();
    private final List<Map<String, Object>> introItems = MergeFunctionData.getIntroFunctions();
    /**
     * Selects the list: "video", "image" or "intro". Null, the starting value, or any other string
     * means no list.
     */
    private String currentType;
    private OnFunctionClickListener listener;

    public MergeFunctionAdapter(OnFunctionClickListener listener) {
        this.listener = listener;
    }

    public void showVideoFunctions() {
        currentType = "video";
        // A full notifyDataSetChanged is used because the whole backing list is replaced, not
        // edited item by item.
        notifyDataSetChanged();
    }

    public void showImageFunctions() {
        currentType = "image";
        notifyDataSetChanged();
    }

    public void showIntroFunctions() {
        currentType = "intro";
        notifyDataSetChanged();
    }

    /**
     * Where the function-list guide scrolls to before going back to the start: the last item.
     */
    public int getGuidePosition() {
        return getCurrentItems().size();
    }

    /**
     * Maps currentType to its list. It returns null when no show method has run yet, which
     * getItemCount turns into 0 rows and bindFunctionViewHolder into a no-op.
     */
    private List<Map<String, Object>> getCurrentItems() {
        if ("video".equals(currentType)) {
            return videoItems;
        } else if ("image".equals(currentType)) {
            return imageItems;
        } else if ("intro".equals(currentType)) {
            return introItems;
        } else {
            return null;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // All rows share one layout, so the view type is not used.
        return createFunctionViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindFunctionViewHolder((FunctionViewHolder) viewHolder, i);
    }

    public FunctionViewHolder createFunctionViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fenix_merge_function_item, viewGroup, false);
        return new FunctionViewHolder(v);
    }

    public void bindFunctionViewHolder(FunctionViewHolder holder, int position) {
        List<Map<String, Object>> items = getCurrentItems();
        if (items == null) {
            return;
        }
        Map<String, Object> data = items.get(position);
        holder.bind(data);
    }

    @Override
    public int getItemCount() {
        List<Map<String, Object>> items = getCurrentItems();
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * Holds one row's views and keeps the map last bound to it, so onClick reads that item's id
     * and new-feature key.
     */
    class FunctionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView iconView;
        private TextView nameView;
        private ImageView premiumMarkView;
        private View redDotView;
        private Map<String, Object> functionData;

        FunctionViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.merge_function_icon);
            nameView = itemView.findViewById(R.id.merge_function_name);
            premiumMarkView = itemView.findViewById(R.id.merge_function_premium_mark);
            redDotView = itemView.findViewById(R.id.merge_function_red_dot);
        }

        void bind(Map<String, Object> item) {
            // The map values are unboxed without checks, so each item needs int icon and title
            // resources and boolean mark and new_func_enable values; a missing key throws a
            // NullPointerException here.
            this.functionData = item;
            //noinspection ConstantConditions
            iconView.setImageResource((int) item.get("icon"));
            nameView.setText((int) item.get("title"));
            boolean isRedDotVisible = false;
            // The red dot shows only for items that carry a new_func_id whose feature
            // VideoEditPrefs still reports as pending.
            if (item.containsKey("new_func_id")) {
                MergeFunctionData.NewFeature newType = (MergeFunctionData.NewFeature) item.get("new_func_id");
                VideoEditPrefs editPrefs = VideoEditPrefs.getInstance(FenixRecorderApplication.getAppContext());
                isRedDotVisible = editPrefs.isNewFeaturePending(newType);
            }
            redDotView.setVisibility(isRedDotVisible ? View.VISIBLE : View.GONE);
            //noinspection ConstantConditions
            boolean isPremiumVisible = (boolean) item.get("mark");
            premiumMarkView.setVisibility(isPremiumVisible ? View.VISIBLE : View.GONE);
            itemView.setOnClickListener(this);
            //noinspection ConstantConditions
            boolean enable = (boolean) item.get("new_func_enable");
            itemView.setEnabled(enable);
        }

        @Override
        public void onClick(View v) {
            // Ignores a click that arrives before any data has been bound.
            if (functionData == null) {
                return;
            }
            int position = getAdapterPosition();
            if (functionData.containsKey("new_func_id")) {
                MergeFunctionData.NewFeature newType = (MergeFunctionData.NewFeature) functionData.get("new_func_id");
                VideoEditPrefs editPrefs = VideoEditPrefs.getInstance(FenixRecorderApplication.getAppContext());
                editPrefs.onNewFeatureViewed(newType);
                // Rebinding the row makes bind read isNewFeaturePending again after
                // onNewFeatureViewed, so the red dot can disappear at once.
                notifyItemChanged(position);
            }
            if (listener != null) {
                //noinspection ConstantConditions
                int id = (int) functionData.get("id");
                // Passes the function id from the map (for example 1005 for crop), the row's
                // adapter position and the row view.
                listener.onFunctionClick(id, position, this.itemView);
            }
        }
    }

    public interface OnFunctionClickListener {
        void onFunctionClick(int function, int position, View target);
    }
}
