/*
 * Shows the device's pictures in a three-column grid under a filter header, lets the user pick
 * pictures in order and share, delete or stitch them, and keeps the grid in step with local
 * broadcasts. Loading takes two hops: loadData shows the spinner and queries on a background
 * thread, then the UI thread rebuilds allItems, the per-type counts in filterItems, the filtered
 * and sorted displayedItems, and trims selectedItems. applyFilter puts an empty header entry at
 * index 0 of displayedItems, so adapter positions equal list indexes and pictures start at 1.
 * selectedItems holds picks in tap order, which drives the badge numbers, and picks are matched
 * across reloads through equals rather than identity.
 */
package com.briroro.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.signature.ObjectKey;
import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.PictureItem.PictureType;
import com.briroro.recorder.base.ui.FenixEmptyView;
import com.briroro.recorder.base.ui.NoPermissionView;
import com.briroro.recorder.components.activities.PictureCompositionActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The shown background work is limited to the permission check and the repository queries; list
 * changes made after those queries are handed back through ThreadUtils.runOnUiThread.
 */
public class PictureListFragment extends BaseTrackedFragment implements View.OnClickListener {
    private TextView shareView;
    private TextView deleteView;
    private TextView stitchView;
    private FenixEmptyView emptyView;
    private NoPermissionView noPermissionView;
    private PictureAdapter adapter;
    private View loadingView;
    private RecyclerView recyclerView;
    private LayoutInflater inflater;
    /**
     * Gap in pixels between grid cells and at the outer edges; the thumbnail sizes in
     * initDimensions are derived from it.
     */
    private int itemMargin;
    private int thumbnailWidth;
    private int thumbnailHeight;

    /**
     * Every picture from the last query plus any added by broadcast, unfiltered and in query
     * order.
     */
    private ArrayList<PictureItem> allItems = new ArrayList<>();
    /**
     * Pictures passing currentFilter, newest first, with an empty PictureItem at index 0 standing
     * for the header row.
     */
    private ArrayList<PictureItem> displayedItems = new ArrayList<>();
    /**
     * Picks in tap order; index + 1 is the badge number on each cell. The reference is final, so
     * every synchronized block below locks the same object.
     */
    private final ArrayList<PictureItem> selectedItems = new ArrayList<>();

    /**
     * Rebuilt from allItems by buildFilterItems as ALL, ORIGIN, EDIT, GIF in that order; the popup
     * rows index straight into it.
     */
    private ArrayList<FilterItem> filterItems = new ArrayList<>();
    /**
     * Outlives reloads, so loadImages re-applies the filter the user last chose.
     */
    private PictureType currentFilter = PictureType.ALL;
    /**
     * Inflated once and reused across onCreateView calls, so the lists and selection outlive view
     * recreation.
     */
    private View rootView;

    /**
     * Lives from onCreate to onDestroy, across view recreation; each action string maps to one
     * handler below.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while detached are dropped, since every handler touches views
            // or resources.
            if (!isAdded()) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.briroro.recorder.action.CLEAR_BTN_STATE")) {
                clearSelection();
            } else if (TextUtils.equals(action, "com.briroro.recorder.action.ADD_NEW_IMAGE")) {
                // Empty or missing paths are ignored, as addImage builds a File from the path.
                String path = intent.getStringExtra("key_image_path");
                if (!TextUtils.isEmpty(path)) {
                    addImage(path);
                }
            } else if (TextUtils.equals(action, "com.briroro.recorder.action.REMOVE_IMAGE")) {
                String path = intent.getStringExtra("key_image_path");
                // No empty check here: a null path matches only an item whose own path is null,
                // and otherwise nothing is removed.
                removeImage(path);
            } else if (TextUtils.equals(action, "action_storage_permission_granted")) {
                onStoragePermissionGranted();
            }
        }
    };



    public static PictureListFragment newInstance() {
        PictureListFragment pictureListFragment =new PictureListFragment();
        return pictureListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tree is built and loaded only on the first call; later calls return the same tree
        // with its data and selection intact.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.fenix_picture_list,null);
            initViews();
            loadData();
        }
        // A reused root may still hang in the container of an earlier view, and Android rejects
        // adding a view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if (parent != null){
            parent.removeView(rootView);
        }
        return rootView;
    }



    @Override
    protected void onVisible() {
        super.onVisible();
        // Logs a page-show analytics event each time the page becomes visible.
        trackPageShow();
    }
    private void trackPageShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_picture_list");
        AnalyticsReporter.logEvent("show", bundle);
    }

    /**
     * Makes the header at adapter position 0 fill all three columns while each picture takes one;
     * before an adapter exists every row spans the full width.
     */
    class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            if (adapter == null) {
                return 3;
            }
            int itemViewType = adapter.getItemViewType(position);
            if (itemViewType == 0) {
                return 3;
            } else {
                return 1;
            }
        }
    }

    /**
     * Spaces cells so that the two outer edges and each gap between columns all get the same
     * width.
     */
    class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private int columnWidth;
        /**
         * Adapter positions 1 to 3 form the first picture row under the header, so only they get
         * top spacing; lower rows are separated by the bottom spacing of the row above.
         */
        private int topRowLimit = 5 - 1;

        GridSpacingDecoration(int spacing, int spanCount) {
            this.spacing = spacing;
            this.spanCount = spanCount;
            // Portion of the spacing each column gives up; integer division, so with spacing 12
            // and three spans this is 4.
            this.columnWidth = spacing / spanCount;
        }



        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            int adapterPosition = layoutParams.getViewAdapterPosition();
            int spanSize = 1;
            int spanIndex = 0;
            if (layoutParams instanceof GridLayoutManager.LayoutParams) {
                spanSize = ((GridLayoutManager.LayoutParams) layoutParams).getSpanSize();
                spanIndex = ((GridLayoutManager.LayoutParams) layoutParams).getSpanIndex();
            }

            // position 0 is the filter header and gets no spacing
            if (spanSize < 1 || spanIndex < 0 || spanSize > spanCount || adapterPosition == 0) {
                return;
            }
            // With spacing 12 and columnWidth 4: span 0 gets left 12, right 4; span 1 left 8,
            // right 8; span 2 left 4, right 12. Each inner gap is 4 + 8 = 12, matching the outer
            // edges, and each cell gives up 16 pixels, the 4 * 12 / 3 that initDimensions
            // subtracts per thumbnail.
            outRect.left = spacing - columnWidth * spanIndex;
            // Equals (spanIndex + spanSize) * columnWidth, so a cell spanning several columns
            // takes the right offset of its last column.
            outRect.right = (spanIndex + spanSize - 1) * columnWidth + columnWidth;

            if (adapterPosition < topRowLimit) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        }
    }
    /**
     * Needs rootView inflated. initDimensions must run before the decoration is built, because the
     * decoration receives itemMargin by value.
     */
    private void initViews() {
        inflater = LayoutInflater.from(getContext());
        shareView = rootView.findViewById(R.id.fenix_picture_list_share);
        shareView.setOnClickListener(this);

        deleteView = rootView.findViewById(R.id.fenix_picture_list_delete);
        deleteView.setOnClickListener(this);

        stitchView = rootView.findViewById(R.id.fenix_picture_list_stitch);
        stitchView.setOnClickListener(this);

        // Sets the button states and stitch label for the still empty selection.
        updateButtons();

        loadingView = rootView.findViewById(R.id.fenix_loading_vew);


        initDimensions();

        recyclerView = rootView.findViewById(R.id.fenix_picture_list_recycle_view);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setSpanSizeLookup(new HeaderSpanSizeLookup());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        // The three spans must match the layout manager's span count and the divisor in
        // initDimensions.
        recyclerView.addItemDecoration(new GridSpacingDecoration(itemMargin, 3));
    }

    /**
     * Share and delete need at least one pick; stitch needs at least two and no GIF among them.
     */
    @Override
    public void onClick(View v) {
        if (v == shareView) {
            if (selectedItems.size() > 0) {
                shareSelected();
            } else {
                Toast.makeText(getContext(), getString(R.string.fenix_picture_share_enable), Toast.LENGTH_SHORT).show();
            }

        } else if (v == deleteView) {
            if (selectedItems.size() > 0) {
                deleteSelected();
            } else {
                Toast.makeText(getContext(), getString(R.string.fenix_picture_share_enable), Toast.LENGTH_SHORT).show();
            }
        } else if (v == stitchView) {

            if (selectedItems.size() > 1) {
                if (!hasGifSelected()) {
                    stitchSelected();
                } else {
                    ToastUtils.showToast(R.string.fenix_cannot_stitch_gifs);
                }

            } else {
                Toast.makeText(getContext(), getString(R.string.fenix_picture_stitch_enable), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Picks with an empty path are skipped; the loop stops at the first GIF.
     */
    private boolean hasGifSelected() {
        boolean hasGif = false;
        for (PictureItem item : selectedItems) {
            if (!TextUtils.isEmpty(item.getPath())) {
                if (item.getType() == PictureType.GIF) {
                    hasGif = true;
                    break;
                }
            }
        }
        return hasGif;
    }

    /**
     * Only picks whose file still exists are shared. The GIF or image route is chosen from the
     * first pick alone, and only when its file exists and its path holds ".gif" after the first
     * character.
     */
    private void shareSelected() {
        ArrayList<String> paths = new ArrayList<>();
        boolean isGif = false;
        // Locks selectedItems only while copying paths, so the share dialog is opened without
        // holding the lock.
        synchronized (selectedItems) {
            for (int i = 0; i < selectedItems.size(); i++) {
                PictureItem item = selectedItems.get(i);
                String path = item.getPath();
                if (FileUtils.exists(path)) {
                    paths.add(path);
                    if (i == 0) {
                        isGif = path.indexOf(".gif") > 0;
                    }
                }
            }
        }
        if (paths.size() > 0) {
            if (isGif) {
                ShareHelper.shareGifs(getContext(), paths, new ShareDialog.ShareListener() {
                    @Override
                    public void onShared(String type, String fileName, String desc) {
                        clearSelection();
                        // A completed share empties the selection; the analytics call gets 3 on
                        // the GIF route and 2 on the image route.
                        ShareAnalytics.logShareIconClick(3, type, fileName, "picture_list");

                    }

                    @Override
                    public void onCancelled() {

                    }
                });
            } else {
                ShareHelper.shareImages(getContext(), paths, new ShareDialog.ShareListener() {
                    @Override
                    public void onShared(String type, String fileName, String desc) {
                        clearSelection();
                        ShareAnalytics.logShareIconClick(2, type, fileName, "picture_list");

                    }

                    @Override
                    public void onCancelled() {

                    }
                });
            }

        } else {
            // None of the picked files exists any more, so the list is stale; resetData drops
            // everything, the selection included, and queries again.
            Toast.makeText(getContext(), getString(R.string.fenix_picture_not_found), Toast.LENGTH_SHORT).show();
            resetData();
        }
    }

    /**
     * Hands every picked path to ShareHelper without checking the files; the lists here are left
     * unchanged.
     */
    private void deleteSelected() {
        ArrayList<String> paths = new ArrayList<>();
        synchronized (selectedItems) {
            for (PictureItem item : selectedItems) {
                paths.add(item.getPath());
            }
        }
        ShareHelper.deleteImages(getActivity(), paths, null);
    }
    /**
     * Removes the first picture whose path matches exactly from all three lists and recounts
     * filters; buttons and grid are refreshed even when nothing matched.
     */
    private void removeImage(String path) {
        PictureItem needRemove = null;
        for (PictureItem item : allItems) {
            if (TextUtils.equals(path, item.getPath())) {
                needRemove = item;
                break;
            }
        }

        if (needRemove != null) {
            selectedItems.remove(needRemove);
            displayedItems.remove(needRemove);
            allItems.remove(needRemove);

            // Counts changed, so the filter list is rebuilt; refreshAdapter then rebinds the
            // header title.
            buildFilterItems();
        }
        updateButtons();
        refreshAdapter();
    }

    /**
     * Passes at most the first 10 picks, in tap order, to the composition screen; missing files
     * are dropped after the cap, so 12 picks with one missing among the first ten give 9 paths.
     */
    private void stitchSelected() {
        ArrayList<String> paths = new ArrayList<>();
        int maxLimit = 10;
        // Same cap of 10 that updateStitchText shows on the button.
        int allowCount = selectedItems.size() < 10 ? selectedItems.size() : maxLimit;
        synchronized (selectedItems) {
            for (int i = 0; i < allowCount; i++) {
                PictureItem item = selectedItems.get(i);
                if (FileUtils.exists(item.getPath())) {
                    paths.add(item.getPath());
                }
            }
        }

        if (paths.size() > 0) {
            PictureCompositionActivity.start(getContext(), paths, "pictureList");
        } else {
            Toast.makeText(getContext(), getString(R.string.fenix_picture_not_found), Toast.LENGTH_SHORT).show();
            resetData();
        }
    }

    /**
     * Empties every list, the selection included, then reloads from storage; currentFilter is
     * kept.
     */
    private void resetData() {
        allItems.clear();
        displayedItems.clear();
        selectedItems.clear();
        filterItems.clear();
        loadData();
    }
    /**
     * Fits three thumbnails and four margins, two outer and two inner, into the screen width, then
     * scales the height by the ratio of the layout dimensions. With a 1080-pixel screen, a
     * 12-pixel margin and a 100 by 150 design size: width (1080 - 48) / 3 = 344, height 150 * 344
     * / 100 = 516. Multiplying before dividing keeps integer rounding to one step.
     */
    private void initDimensions() {
        int width = DeviceInfo.getScreenWidth(FenixRecorderApplication.getAppContext());
        int itemImageViewWidth = getResources().getDimensionPixelSize(R.dimen.fenix_picture_list_image_width);
        int itemImageViewHeight = getResources().getDimensionPixelSize(R.dimen.fenix_picture_list_image_height);
        itemMargin = getResources().getDimensionPixelSize(R.dimen.fenix_picture_list_image_margin);
        thumbnailWidth = (width - 4 * itemMargin) / 3;
        thumbnailHeight = itemImageViewHeight * thumbnailWidth / itemImageViewWidth;
    }

    /**
     * Shows the spinner first; results arrive through loadImages on a background thread.
     */
    private void loadData() {
        showState(ViewState.LOADING);
        ThreadUtils.runInBackground(() -> loadImages());
    }

    /**
     * Runs on a background thread: the permission check and query happen here, and every list
     * change is posted to the UI thread.
     */
    private void loadImages() {
        if (!PermissionEntry.checkAllGranted(getContext(), Permissions.PermissionGroups.storage)) {
            ThreadUtils.runOnUiThread(() -> showNoPermission());
            return;
        }
        List<MediaFile> mediaFiles = PictureRepository.queryPictures(getContext());
        // Order matters: counts first, then applyFilter, which flags new items equal to a pick
        // kept from before; then syncSelection drops picks that no longer exist; updateButtons
        // last, so the buttons reflect the trimmed selection.
        ThreadUtils.runOnUiThread(() -> {
            allItems.clear();
            for (MediaFile media : mediaFiles) {
                allItems.add(PictureItemFactory.create(media));
            }

            buildFilterItems();
            applyFilter(currentFilter);
            syncSelection();
            updateButtons();
        });
    }

    private void showNoPermission() {
        showState(ViewState.NO_PERMISSION);
    }

    /**
     * Recounts by type; ALL is the sum of ORIGIN, EDIT and GIF, so an item of any other type falls
     * in no count. The four entries are added in a fixed order, which the popup rows and
     * refreshCount depend on.
     */
    private void buildFilterItems() {
        filterItems.clear();
        int originCount = 0;
        int editCount = 0;
        int gifCount = 0;

        for (PictureItem item : allItems) {
            if (item.getType() == PictureType.ORIGIN) {
                originCount++;
            } else if (item.getType() == PictureType.EDIT) {
                editCount++;
            } else if (item.getType() == PictureType.GIF) {
                gifCount++;
            }
        }

        FilterItem allItem = new FilterItem();
        allItem.filter = PictureType.ALL;
        allItem.count = originCount + editCount + gifCount;
        allItem.order = 1;
        filterItems.add(allItem);

        FilterItem item = new FilterItem();
        item.filter = PictureType.ORIGIN;
        item.count = originCount;
        item.order = 2;
        filterItems.add(item);

        item = new FilterItem();
        item.filter = PictureType.EDIT;
        item.count = editCount;
        item.order = 3;
        filterItems.add(item);

        item = new FilterItem();
        item.filter = PictureType.GIF;
        item.count = gifCount;
        item.order = 4;
        filterItems.add(item);
    }

    /**
     * Keeps only picks that equal some item in allItems, in their original order, so badge numbers
     * stay consecutive after pictures vanish. The kept objects are the old instances, which later
     * code matches through equals.
     */
    private void syncSelection() {
        ArrayList<PictureItem> selectedItemsCopy = new ArrayList<>();
        for (PictureItem selectedItem : selectedItems) {
            for (PictureItem pictureItem : allItems) {
                if (selectedItem.equals(pictureItem)){
                    selectedItemsCopy.add(selectedItem);
                    break;
                }
            }
        }

        selectedItems.clear();
        selectedItems.addAll(selectedItemsCopy);
    }

    /**
     * Rebuilds displayedItems for the filter and records it as currentFilter. Items equal to a
     * pick are flagged selected; the flag is only set here, never cleared.
     */
    private void applyFilter(PictureType filter) {
        displayedItems.clear();
        currentFilter = filter;
        for (PictureItem item : allItems) {
            if (filter == PictureType.ALL) {
                for (PictureItem selectedItem : selectedItems) {
                    if (item.equals(selectedItem)) {
                        item.setSelected(true);
                        break;
                    }
                }
                displayedItems.add(item);
            } else if (item.getType() == filter) {
                for (PictureItem selectedItem : selectedItems) {
                    if (item.equals(selectedItem)) {
                        item.setSelected(true);
                        break;
                    }
                }
                displayedItems.add(item);
            }
        }
        // Newest first. The long difference is clamped to -1..1 before the int cast, because
        // casting a large gap directly could overflow and flip the sign. Example: o2 at 5000 and
        // o1 at 1000 give 4000, clamped to 1, so o1 sorts after o2.
        Collections.sort(displayedItems, new Comparator<PictureItem>() {
            @Override
            public int compare(PictureItem o1, PictureItem o2) {
                return (int) Math.max(Math.min(o2.getLastModified() - o1.getLastModified(), 1), -1);
            }
        });
        // placeholder entry at position 0 for the filter header
        displayedItems.add(0, new PictureItem());
        refreshAdapter();

    }

    /**
     * Runs through the UI thread. The adapter is created and attached on the first refresh; later
     * calls redraw everything. A size of one means only the header is left, which gives
     * HALF_EMPTY: the grid stays visible with the header, alongside the empty view.
     */
    private void refreshAdapter() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The posted work may run after the fragment is detached; then views and resources
                // are left alone.
                if (!isAdded()) {
                    return;
                }

                if (adapter == null) {
                    adapter = new PictureAdapter();
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                if (displayedItems.size() == 1) {
                    showState(ViewState.HALF_EMPTY);
                } else {
                    showState(ViewState.NORMAL);
                }
            }
        });
    }

    /**
     * View type 0 is the header at position 0, type 1 each picture; since displayedItems holds the
     * header entry, positions index the list directly.
     */
    class PictureAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                FilterHeadViewHolder holder = new FilterHeadViewHolder(inflater.inflate(R.layout.fenix_list_head_item, parent, false));
                return holder;
            } else {
                PictureViewHolder holder = new PictureViewHolder(inflater.inflate(R.layout.fenix_picture_list_item, parent, false));
                return holder;
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 0) {
                FilterHeadViewHolder headViewHolder = (FilterHeadViewHolder) holder;
                // The title shows the count for currentFilter, so notifyItemChanged(0) or a full
                // redraw updates it.
                headViewHolder.refreshCount();
            } else {
                PictureItem item = displayedItems.get(position);
                PictureViewHolder itemViewHolder = (PictureViewHolder) holder;
                itemViewHolder.bind(item);
            }
        }

        @Override
        public int getItemCount() {
            return displayedItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        /**
         * Header row that shows the current filter title and opens a drop-down list of the four
         * filters.
         */
        class FilterHeadViewHolder extends RecyclerView.ViewHolder {

            View dirView;
            TextView dirNameText;
            View dividerView;
            FolderPopupWindow filterPopup;
            FilterAdapter filterAdapter;

            FilterHeadViewHolder(View itemView) {
                super(itemView);
                dirView = itemView.findViewById(R.id.fenix_list_select_dir);
                dirNameText = itemView.findViewById(R.id.fenix_list_select_dir_name);
                dividerView = itemView.findViewById(R.id.fenix_list_divider);
                // Hidden until the popup opens and hidden again on dismiss; the divider also
                // anchors the popup.
                dividerView.setAlpha(0);

                dirView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Builds the popup on first use or refreshes its rows, then toggles it.
                        showFilterPopup();
                        if (filterPopup.isShowing()) {
                            filterPopup.dismiss();
                        } else {
                            filterPopup.show();
                            dividerView.setAlpha(1);
                        }
                    }
                });

            }

            class FilterAdapter extends BaseAdapter {

                @Override
                public int getCount() {
                    return filterItems.size();
                }

                @Override
                public FilterItem getItem(int i) {
                    return getFilterAt(i);
                }

                public FilterItem getFilterAt(int index) {
                    return filterItems.get(index);
                }

                @Override
                public long getItemId(int i) {
                    // FilterItem does not override hashCode, so ids follow object identity and
                    // change whenever buildFilterItems makes new entries.
                    return getFilterAt(i).hashCode();
                }

                @Override
                public View getView(int i, View convertView, ViewGroup viewGroup) {
                    FilterItemHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.fenix_picture_list_title_list_item, viewGroup, false);
                        holder = new FilterItemHolder(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (FilterItemHolder) convertView.getTag();
                    }

                    holder.bind(filterItems.get(i));
                    return convertView;
                }

                class FilterItemHolder {
                    TextView countText;

                    FilterItemHolder(View view) {
                        countText = view.findViewById(R.id.fenix_head_item_count);
                    }

                    void bind(FilterItem item) {
                        // Uses the same buildTitle as the header, so each row shows its filter's
                        // title with its count.
                        countText.setText(buildTitle(item.filter, item.count));
                    }
                }
            }

            private void showFilterPopup() {
                if (filterPopup == null) {
                    filterAdapter = new FilterAdapter();
                    filterPopup = new FolderPopupWindow(getActivity());
                    filterPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    filterPopup.setAnchorView(dividerView);
                    filterPopup.setAdapter(filterAdapter);
                    filterPopup.setModal(true);
                    filterPopup.setBackgroundDrawable(new BitmapDrawable());
                    filterPopup.setDropDownGravity(Gravity.BOTTOM);
                    filterPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            // Row position matches filterItems, which buildFilterItems fills in a
                            // fixed order.
                            PictureType selectedFilter = filterItems.get(position).filter;
                            // applyFilter refreshes the grid, and the header title follows the new
                            // currentFilter.
                            applyFilter(selectedFilter);
                            filterPopup.dismiss();
                        }
                    });
                    filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            dividerView.setAlpha(0);
                        }
                    });
                } else {
                    // Counts may have changed since the popup was built, so its rows are redrawn.
                    filterAdapter.notifyDataSetChanged();
                }
            }

            /**
             * Looks up the count for currentFilter; with no matching entry, as after resetData
             * empties filterItems, the title shows 0.
             */
            void refreshCount() {
                int displayCount = 0;
                for (FilterItem item : filterItems) {
                    if (item.filter == currentFilter) {
                        displayCount = item.count;
                        break;
                    }
                }
                String dirName = buildTitle(currentFilter, displayCount);
                dirNameText.setText(dirName);
            }

            /**
             * Picks the singular string for counts of 0 or 1 and the plural above, except EDIT,
             * which has a single string; a type outside the four gives an empty title.
             */
            private String buildTitle(PictureType t, int count) {
                String countStr = TimeFormatUtil.formatNumberWithDelimiter(count, R.string.fenix_current_language);
                if (t == PictureType.ALL) {
                    if ( count <= 1) {
                        return getString(R.string.fenix_picture_list_count, countStr);
                    } else {
                        return getString(R.string.fenix_picture_list_counts, countStr);
                    }
                } else if (t == PictureType.ORIGIN) {
                    if ( count <= 1) {
                        return getString(R.string.fenix_picture_list_origin_count, countStr);
                    } else {
                        return getString(R.string.fenix_picture_list_origin_counts, countStr);
                    }
                } else if (t == PictureType.EDIT) {
                    return getString(R.string.fenix_picture_list_edit_counts, countStr);
                } else if (t == PictureType.GIF) {
                    if (count <= 1) {
                        return getString(R.string.fenix_common_gif, countStr);
                    } else {
                        return getString(R.string.fenix_common_gifs, countStr);
                    }
                }
                return "";
            }
        }

        /**
         * One picture cell: thumbnail, pick-order badge, tick and GIF mark.
         */
        class PictureViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView orderText;
            View tickView;
            View gifMarkView;

            PictureViewHolder(View itemView) {
                super(itemView);

                imageView = itemView.findViewById(R.id.fenix_picture_list_image);
                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                // Fixed size from initDimensions, so every cell matches the grid columns.
                lp.width = thumbnailWidth;
                lp.height = thumbnailHeight;
                imageView.setLayoutParams(lp);

                orderText = itemView.findViewById(R.id.fenix_picture_list_order);
                tickView = itemView.findViewById(R.id.fenix_picture_list_tick);
                gifMarkView = itemView.findViewById(R.id.fenix_gif_mark);

                tickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is NO_POSITION while a layout change is pending; then
                        // nothing toggles, but buttons and cells are still redrawn.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            PictureItem item = displayedItems.get(position);
                            if (item.isSelected()) {
                                deselectItem(item);
                            } else {
                                selectItem(item);
                            }
                        }

                        updateButtons();
                        // Redraws every cell, because removing a pick renumbers all later badges:
                        // deselecting pick 1 of three turns 2 and 3 into 1 and 2.
                        PictureAdapter.this.notifyDataSetChanged();
                    }
                });

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // The preview gets the paths of every shown picture; the header entry
                            // is left out when its path is empty.
                            ArrayList<String> paths = new ArrayList<>();
                            for (PictureItem item : displayedItems) {
                                if (item != null && !TextUtils.isEmpty(item.getPath())) {
                                    paths.add(item.getPath());
                                }
                            }

                            if (paths.size() > 0) {
                                // The adapter position counts the header, so it is shifted down by
                                // one to index paths; the two line up only while the header is the
                                // only entry without a path.
                                MediaPreviewBuilder.Builder builder = MediaPreviewBuilder.builder()
                                        .setPathList(paths);
                                // skip the header entry
                                if (position > 0) {
                                    position = position - 1;
                                } else {
                                    position = 0;
                                }
                                builder.setCurrentItem(position)
                                        .start(getActivity());
                            }
                        }
                    }
                });

            }

            /**
             * getContext can return null once the fragment is detached, so the image load is
             * skipped then.
             */
            void bind(PictureItem item) {
                if (isAdded()){
                    // The last-modified time is the cache signature, so a file rewritten at the
                    // same path gets a new cache key instead of a stale bitmap.
                    GlideHelper
                            .requestManager(getContext())
                            .asBitmap()
                            .load(item.getPath())
                            .signature(new ObjectKey(String.valueOf(item.getLastModified())))
                            .centerCrop()
                            .placeholder(R.drawable.fenix_picker_image_placeholder)
                            .error(R.drawable.fenix_picker_image_placeholder)
                            .into(imageView);
                }

                if (item.isSelected()) {
                    // The badge number is the pick's place in tap order, found through equals so
                    // old instances kept across reloads still match. A flagged item with no match
                    // in selectedItems is unflagged here and shows no number.
                    int index = selectedItems.indexOf(item);
                    if (index == -1) {
                        orderText.setSelected(false);
                        orderText.setText("");
                        item.setSelected(false);
                    } else {
                        orderText.setSelected(true);
                        orderText.setText(String.valueOf(index + 1));
                    }
                } else {
                    orderText.setSelected(false);
                    orderText.setText("");
                }

                gifMarkView.setVisibility(item.getType() == PictureType.GIF ? View.VISIBLE : View.GONE);
            }

            /**
             * Appends, so the newest pick gets the highest number.
             */
            private void selectItem(PictureItem item) {
                item.setSelected(true);
                selectedItems.add(item);
            }

            /**
             * Removes the first equal entry rather than this exact object, since the stored pick
             * may be an instance from before a reload.
             */
            private void deselectItem(PictureItem item) {
                item.setSelected(false);

                PictureItem findItem = null;
                for (PictureItem newItem : selectedItems) {
                    if (newItem.equals(item)){
                        findItem = newItem;
                        break;
                    }
                }

                if (findItem != null) {
                    selectedItems.remove(findItem);
                }
            }
        }
    }

    /**
     * LOADING shows only the spinner, NORMAL only the grid, HALF_EMPTY the grid plus the empty
     * view, NO_PERMISSION only the permission view.
     */
    private void showState(ViewState state) {
        loadingView.setVisibility(state == ViewState.LOADING ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(state == ViewState.NORMAL || state == ViewState.HALF_EMPTY ? View.VISIBLE : View.GONE);
        showEmptyView(state == ViewState.HALF_EMPTY);
        showNoPermissionView(state == ViewState.NO_PERMISSION);
    }

    /**
     * A ViewStub inflates once and then leaves the tree, so later calls work on the kept
     * emptyView.
     */
    private void showEmptyView(boolean show) {
        if (show) {
            if (emptyView == null) {
                ViewStub viewStub = rootView.findViewById(R.id.fenix_empty_view);
                emptyView = (FenixEmptyView)viewStub.inflate();
                emptyView.setIcon(R.drawable.fenix_no_screenshots);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            // The message follows the current filter and is set again on every show.
            if (currentFilter == PictureType.EDIT) {
                emptyView.setMessage(R.string.fenix_picture_list_edit_empty);
            } else {
                emptyView.setMessage(R.string.fenix_picture_list_empty);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Inflates the stub on the first call even when hiding, and showState calls this on every
     * state change, so the permission view exists from the first state shown.
     */
    private void showNoPermissionView(boolean show) {
        if (noPermissionView == null) {
            ViewStub viewStub = rootView.findViewById(R.id.fenix_picture_no_permission_view);
            noPermissionView = (NoPermissionView) viewStub.inflate();
            noPermissionView.setButtonClickListener((v) -> onNoPermissionClick(v));
        }

        noPermissionView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * If storage access was granted in the meantime, the grant is reported through
     * PermissionHelper instead of asking again; otherwise the storage group is requested.
     */
    private void onNoPermissionClick(View v) {
        if (PermissionEntry.checkAllGranted(getContext(), Permissions.PermissionGroups.storage)) {
            PermissionHelper.notifyStoragePermissionGranted(getContext());
        } else {
            PermissionHelper.requestPermissions(getContext(), null, "local_picture", Permissions.PermissionGroups.storage);
        }
    }

    private void onStoragePermissionGranted() {
        Logger.log("PictureListFragment", "dypm storagePermissionGranted");
        // The query can succeed now, so everything is reloaded.
        loadData();
    }

    /**
     * Runs through the UI thread and is skipped once detached; stitch is marked selected only from
     * two picks upward.
     */
    private void updateButtons() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                shareView.setSelected(selectedItems.size() > 0);
                deleteView.setSelected(selectedItems.size() > 0);
                stitchView.setSelected(selectedItems.size() > 1);
                updateStitchText();
            }
        });
    }

    /**
     * Passes the pick count capped at the stitch limit: 3 and 10 for three picks, 10 and 10 for
     * fourteen.
     */
    private void updateStitchText() {
        int maxLimit = 10;
        String selectedCount = selectedItems.size() < maxLimit ? String.valueOf(selectedItems.size()) : String.valueOf(maxLimit);
        String limit = String.valueOf(maxLimit);
        stitchView.setText(getString(R.string.fenix_picture_list_stitch, selectedCount, limit));
    }

    /**
     * States applied by showState; HALF_EMPTY means the header is shown without pictures.
     */
    enum ViewState {
        LOADING,
        NORMAL,
        HALF_EMPTY,
        NO_PERMISSION
    }

    /**
     * One row of the filter list: type, number of pictures of that type, and its 1-based place in
     * filterItems.
     */
    class FilterItem {
        public PictureType filter;
        public int count;
        public int order;
    }

    /**
     * Registered before any view exists and unregistered in onDestroy, so the receiver spans view
     * recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.briroro.recorder.action.CLEAR_BTN_STATE");
        intentFilter.addAction("com.briroro.recorder.action.ADD_NEW_IMAGE");
        intentFilter.addAction("com.briroro.recorder.action.REMOVE_IMAGE");
        intentFilter.addAction("action_storage_permission_granted");
        LocalBroadcaster.getInstance(getContext()).registerReceiver(receiver, intentFilter);
    }

    /**
     * Unflags displayed items equal to a pick, then empties the picks. Items hidden by the filter
     * keep their flag, and bind later clears it because they are no longer in selectedItems.
     */
    private void clearSelection() {
        if (displayedItems == null || selectedItems == null) {
            return;
        }

        for (PictureItem item : displayedItems) {
            for (PictureItem selectedItem : selectedItems) {
                if (item.equals(selectedItem)){
                    item.setSelected(false);
                    break;
                }
            }
        }

        selectedItems.clear();
        updateButtons();
        refreshAdapter();
    }

    /**
     * Works only once the first refresh has created the adapter; until then the broadcast is
     * ignored.
     */
    private void addImage(final String path) {
        if (adapter == null || recyclerView == null) {
            return;
        }

        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // For a GIF path, an entry with the same path is removed first, so a re-saved GIF
                // is not listed twice; that removal is posted to the UI thread before the insert
                // below.
                removeImageFromAdapter(path);
                MediaFile newImageMedia = PictureRepository.queryPicture(getContext(), new File(path));
                // A file the repository cannot find is not added.
                if (newImageMedia == null) {
                    return;
                }

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }

                        PictureItem newImagePictureItem = PictureItemFactory.create(newImageMedia);
                        allItems.add(newImagePictureItem);
                        buildFilterItems();
                        // A new item hidden by the filter goes only into allItems and shows up on
                        // the next filter change.
                        if (currentFilter == PictureType.ALL || currentFilter == newImagePictureItem.getType()) {
                            if (displayedItems.size() == 0) {
                                displayedItems.add(0, new PictureItem());
                            }
                            // Index 1 sits right under the header, the top of the newest-first
                            // order; the list is not re-sorted. A header is added first if the
                            // list is empty, as after resetData.
                            displayedItems.add(1, newImagePictureItem);
                            // Rebinds the header so its title picks up the new counts.
                            adapter.notifyItemChanged(0);
                            adapter.notifyItemInserted(1);
                            showState(ViewState.NORMAL);
                            recyclerView.scrollToPosition(0);
                        }
                    }
                });
            }
        });
    }


    /**
     * Handles GIF paths only. Removes the entry from allItems and displayedItems and notifies its
     * row; filter counts are left to the buildFilterItems call in addImage, and selectedItems is
     * not touched.
     */
    private void removeImageFromAdapter(String path) {
        if (!path.endsWith(".gif")) {
            return;
        }
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PictureItem newGifPictureItem = null;
                for (int i = 0; i < allItems.size(); i++) {
                    PictureItem item = allItems.get(i);
                    if (TextUtils.equals(path, item.getPath())) {
                        newGifPictureItem = item;
                        break;
                    }
                }

                if (newGifPictureItem == null) {
                    return;
                }

                int displayedGifIndex = -1;
                // The displayed index is found before the removal, because notifyItemRemoved needs
                // the old position.
                for (int i = 0; i < displayedItems.size(); i++) {
                    PictureItem item = displayedItems.get(i);
                    if (TextUtils.equals(path, item.getPath())) {
                        displayedGifIndex = i;
                        break;
                    }
                }

                allItems.remove(newGifPictureItem);
                displayedItems.remove(newGifPictureItem);
                if (displayedGifIndex != -1) {
                    adapter.notifyItemRemoved(displayedGifIndex);
                }
            }
        });

    }


    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcaster.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public String getPageName() {
        // The tracking page name is the class's full binary name.
        return getClass().getName();
    }
}
