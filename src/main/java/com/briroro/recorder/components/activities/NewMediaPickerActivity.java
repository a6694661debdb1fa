/*
 * Lets the user pick videos, images or both from device media, shown in a three-column grid with a
 * drop-down folder filter. onCreate reads the data type and selection mode from intent extras,
 * then MediaLoader delivers the items to onMediaLoaded, which fills allMedia and builds the folder
 * entries. filterByFolder refills displayedMedia, the list the grid adapter shows, from allMedia.
 * Checks made in the grid go from the adapter's listener to the single- or multi-select handler,
 * which may defer to a static callback, and finishWithResult passes the chosen items to
 * resultCallback. onDestroy clears all three static callbacks, so callers must set them again
 * before each launch.
 */
package com.briroro.recorder.components.activities;

import android.content.Intent;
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
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.DeviceInfo;
import com.briroro.recorder.Dimension;
import com.briroro.recorder.FolderPopupWindow;
import com.briroro.recorder.GlideHelper;
import com.briroro.recorder.MediaGridAdapter;
import com.briroro.recorder.MediaItem;
import com.briroro.recorder.MediaLoader;
import com.briroro.recorder.MediaPicker;
import com.briroro.recorder.base.ui.FenixEmptyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewMediaPickerActivity extends BaseTrackedActivity implements View.OnClickListener {

    /**
     * dataType 0 selects videos, 1 images and 2 both, as used by getTitleText and loadMedia.
     * function 2 picks a counted done label. Both are -1 when their extras are missing.
     */
    private int dataType, function;
    /**
     * Both default to -1 when absent. minCount gates the done button, and maxCount goes to the
     * adapter and into the done label.
     */
    private int maxCount, minCount;
    /**
     * singleSelect is checked first in handleItemSelected. With neither flag set, checks are
     * accepted with no extra handling.
     */
    private boolean singleSelect, multiSelect;
    private View backButton;
    private TextView titleView;
    private View coverView;
    private TextView doneButton;
    private RecyclerView recyclerView;
    private FenixEmptyView emptyView;
    private MediaGridAdapter adapter;
    /**
     * allMedia keeps the full loaded list. displayedMedia is the list handed to the adapter and is
     * cleared and refilled in place before each adapter notify.
     */
    private ArrayList<MediaItem> allMedia = new ArrayList<>();
    private ArrayList<MediaItem> displayedMedia = new ArrayList<>();
    /**
     * Folder entries are MediaItems built here: path is a cover image, bucket is the folder name,
     * and the orientation field holds the item count. Position 0 is all media, and for data types
     * 0 and 2 position 1 is all videos.
     */
    private ArrayList<MediaItem> folders = new ArrayList<>();
    private View filterLayout;
    private TextView filterText;
    private FolderPopupWindow folderPopup;
    /**
     * Pixel height of one popup row, used by onShow to size the popup.
     */
    private int folderHeight;

    private static MediaPicker.SingleSelectCallback singleSelectCallback;
    private static MediaPicker.MediaPickerCallback multiSelectCallback;
    private static MediaPicker.ResultCallback resultCallback;

    /**
     * Stored in a static field, so it outlives this instance until onDestroy clears it.
     */
    public static void setSingleSelectCallback(MediaPicker.SingleSelectCallback callback) {
        singleSelectCallback = callback;
    }

    public static void setMultiSelectCallback(MediaPicker.MediaPickerCallback callback) {
        multiSelectCallback = callback;
    }

    public static void setResultCallback(MediaPicker.ResultCallback callback) {
        resultCallback = callback;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // parseIntent reads the extras. Without both data_type and function there is nothing to
        // load, so the activity closes before any layout is set.
        if (!parseIntent()) {
            finish();
            return;
        }
        setContentView(R.layout.fenix_new_media_picker_layout);
        initViews();
        loadMedia();
    }

    /**
     * Returns false when there is no intent or when data_type or function is absent (-1). The
     * other extras fall back to -1 or false.
     */
    private boolean parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        dataType = intent.getIntExtra("data_type", -1);
        function = intent.getIntExtra("function", -1);
        if (dataType == -1 || function == -1) {
            return false;
        }
        maxCount = intent.getIntExtra("max_count", -1);
        minCount = intent.getIntExtra("min_count", -1);
        singleSelect = intent.getBooleanExtra("single_select", false);
        multiSelect = intent.getBooleanExtra("multi_select", false);
        return true;
    }

    private void initViews() {
        backButton = findViewById(R.id.new_picker_toolbar_back);
        backButton.setOnClickListener(this);
        titleView = findViewById(R.id.new_picker_toolbar_title);
        titleView.setText(getTitleText());
        coverView = findViewById(R.id.new_media_picker_cover);
        doneButton = findViewById(R.id.new_picker_toolbar_done_btn);
        // The done button appears only in multi-select mode. It starts enabled only when minCount
        // is at most 0, so a missing minCount of -1 enables it at once.
        if (multiSelect) {
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setOnClickListener(this);
            doneButton.setEnabled(0 >= minCount);
            updateDoneCount(0);
        }
        recyclerView = findViewById(R.id.new_media_picker_content);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
                int margin = getResources().getDimensionPixelSize(R.dimen.fenix_picture_list_image_margin);
                outRect.set(margin, margin, margin, margin);
            }
        });
        initFilterViews();
    }

    /**
     * Unknown types give an empty string, which also becomes the filter text and the name of the
     * all-media folder.
     */
    private String getTitleText() {
        switch (dataType) {
            case 0:
                return getString(R.string.fenix_all_videos);

            case 1:
                return getString(R.string.fenix_all_images);

            case 2:
                return getString(R.string.fenix_videos_and_images);

            default:
                return "";
        }
    }

    private String getFilterText() {
        return getTitleText();
    }

    /**
     * Returns -1 when the done button is hidden, 0 when no counted label applies, otherwise a
     * string resource that takes count and maxCount. updateDoneCount only applies positive values.
     * With function 2, type 1 uses a different label from types 0 and 2.
     */
    private int getDoneCountTitleRes() {
        if (doneButton.getVisibility() == View.GONE) {
            return -1;
        }
        switch (dataType) {
            case 0:
                if (function == 2) {
                    return R.string.fenix_merge_media_done_count_title;
                } else {
                    return 0;
                }

            case 1:
                if (function == 2) {
                    return R.string.fenix_media_picker_done_with_count;
                } else {
                    return 0;
                }

            case 2:
                if (function == 2) {
                    return R.string.fenix_merge_media_done_count_title;
                } else {
                    return 0;
                }

            default:
                return 0;
        }
    }
    private void initFilterViews() {
        filterLayout = findViewById(R.id.new_media_picker_filter_layout);
        filterText = findViewById(R.id.new_media_picker_filter_text);
        filterText.setText(getFilterText());
        filterLayout.setOnClickListener(this);
        folderHeight = getResources().getDimensionPixelOffset(R.dimen.fenix_picker_item_folder_height);
    }
    /**
     * Only data types 0 to 2 start a load. Any other non-negative value accepted by parseIntent
     * loads nothing, so onMediaLoaded never runs and the grid stays empty.
     */
    private void loadMedia() {
        switch (dataType) {
            case 0:
                MediaLoader.loadVideos(this, this::onMediaLoaded);
                break;
            case 1:
                MediaLoader.loadImages(this, this::onMediaLoaded);
                break;
            case 2:
                MediaLoader.loadAll(this, this::onMediaLoaded);
                break;
        }
    }

    /**
     * A null or empty result only shows the empty view and leaves the lists untouched. This also
     * keeps buildFolders from reading allMedia.get(0) on an empty list.
     */
    private void onMediaLoaded(ArrayList<MediaItem> mediaItems) {
        if (mediaItems == null || mediaItems.isEmpty()) {
            showEmptyView();
            return;
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        allMedia.clear();
        allMedia.addAll(mediaItems);
        displayedMedia.clear();
        displayedMedia.addAll(mediaItems);
        buildFolders();
        // setupAdapter creates the adapter only on the first load. Later loads reuse it and rely
        // on the notify below.
        setupAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * The stub is inflated on first use only, and later calls just show it. The icon and message
     * are the video ones whatever the data type.
     */
    private void showEmptyView() {
        if (emptyView == null) {
            ViewStub viewStub = findViewById(R.id.fenix_empty_view);
            emptyView = (FenixEmptyView) viewStub.inflate();
            emptyView.setIcon(R.drawable.fenix_no_video_icon);
            emptyView.setMessage(R.string.fenix_no_available_video);
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Groups allMedia by bucket with a linear search of folders. The first item seen in each
     * bucket supplies the cover path. Example: buckets A, B, A give A with count 2 and the first
     * A's path, then B with count 1.
     */
    private void buildFolders() {
        folders.clear();
        for (MediaItem item : allMedia) {
            boolean exists = false;
            for (MediaItem mediaItem : folders) {
                if (TextUtils.equals(mediaItem.getBucket(), item.getBucket())) {
                    mediaItem.setOrientation(mediaItem.getOrientation() + 1);
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                MediaItem mediaItem = new MediaItem();
                mediaItem.setPath(item.getPath());
                mediaItem.setBucket(item.getBucket());
                mediaItem.setOrientation(1);
                folders.add(mediaItem);
            }
        }
        // Collections.sort is stable, so folders with equal source type keep first-seen order. The
        // two synthetic entries are inserted after sorting, so they stay at positions 0 and 1.
        Collections.sort(folders, (item1, item2) -> compareMediaOrder(item1, item2));
        // Order matters here: addAllFolder must insert at 0 before addAllVideosFolder inserts at
        // 1.
        addAllFolder();
        addAllVideosFolder();
    }

    private static int compareMediaOrder(MediaItem item1, MediaItem item2) {
        return Integer.compare(item1.getSourceType(), item2.getSourceType());
    }

    /**
     * Uses the first item as cover, the total item count as count, and the title text as name.
     */
    private void addAllFolder() {
        MediaItem mediaItem = new MediaItem();
        mediaItem.setPath(allMedia.get(0).getPath());
        mediaItem.setBucket(getFilterText());
        mediaItem.setOrientation(allMedia.size());
        folders.add(0, mediaItem);
    }

    /**
     * For data type 1 nothing is added, so position 1 stays an ordinary bucket. Example: 10 items,
     * of which 4 satisfy isVideo, give an all-videos entry with count 4 at position 1.
     */
    private void addAllVideosFolder() {
        if (dataType == 0 || dataType == 2) {
            int count = 0;
            for (MediaItem item : allMedia) {
                if (item.isVideo()) {
                    count++;
                }
            }
            MediaItem mediaItem = new MediaItem();
            mediaItem.setPath(allMedia.get(0).getPath());
            mediaItem.setBucket(getString(R.string.fenix_all_videos));
            mediaItem.setOrientation(count);
            folders.add(1, mediaItem);
        }
    }

    /**
     * getItemSize is computed once, when the adapter is created.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new MediaGridAdapter(this, displayedMedia, getItemSize(), singleSelect, maxCount);
            adapter.setOnItemCheckListener((mediaItems, item, select) -> handleItemSelected(mediaItems, item, select));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * The boolean goes back to the adapter's check listener. It is false when a static callback
     * claimed the event.
     */
    private boolean handleItemSelected(ArrayList<MediaItem> selectedItems, MediaItem currentItem, boolean isChecked) {
        if (singleSelect) {
            return handleSingleSelect(selectedItems, currentItem, isChecked);
        } else if (multiSelect) {
            return handleMultiSelect(selectedItems, currentItem, isChecked);
        }
        return true;
    }

    /**
     * If the callback returns true, the activity stays open and false is returned. Otherwise the
     * current item is added to the selected list and the activity finishes with it, whatever
     * isChecked is.
     */
    private boolean handleSingleSelect(ArrayList<MediaItem> selectedItems, MediaItem currentItem, boolean isChecked) {
        if (singleSelectCallback != null && singleSelectCallback.onItemSelected(selectedItems, currentItem, isChecked)) {
            return false;
        }
        selectedItems.add(currentItem);
        finishWithResult(selectedItems);
        return true;
    }

    /**
     * The new count is derived from the list before this change: checking adds one and unchecking
     * removes one. Example: minCount 2 with one item selected, checking another gives 2, which
     * enables done.
     */
    private boolean handleMultiSelect(ArrayList<MediaItem> selectedItems, MediaItem currentItem, boolean isChecked) {
        if (multiSelectCallback != null && multiSelectCallback.onItemClick(selectedItems, currentItem, isChecked)) {
            return false;
        }
        int newCount = isChecked ? selectedItems.size() + 1 : selectedItems.size() - 1;
        doneButton.setEnabled(newCount >= minCount);
        updateDoneCount(newCount);
        return true;
    }

    /**
     * Only positive resource ids are applied, formatted with count and maxCount.
     */
    private void updateDoneCount(int count) {
        int res = getDoneCountTitleRes();
        if (res > 0) {
            doneButton.setText(getString(res, count, maxCount));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            onBackPressed();
        } else if (v == doneButton) {
            finishWithResult(null);
        } else if (v == filterLayout) {
            toggleFolderPopup();
        }
    }

    /**
     * A null argument comes from the done button, so the selection is read from the adapter
     * through onHide. It stays null if no adapter was ever created. resultCallback runs before
     * finish.
     */
    private void finishWithResult(ArrayList<MediaItem> result) {
        if (result == null) {
            result = onHide();
        }
        if (resultCallback != null) {
            resultCallback.onResult(result);
        }
        finish();
    }

    /**
     * The popup is built lazily, and its height is recomputed on every show from the current
     * folder count. The cover shown here is hidden again by the dismiss listener.
     */
    private void toggleFolderPopup() {
        ensureFolderPopup();
        if (folderPopup.isShowing()) {
            folderPopup.dismiss();
        } else {
            onShow();
            coverView.setVisibility(View.VISIBLE);
            folderPopup.show();
        }
    }

    /**
     * Caps the popup at 5 rows. For example, 8 folders give 5 * folderHeight, and 3 folders give 3
     * * folderHeight.
     */
    public void onShow() {
        int count = folders.size();
        int maxRows = 5;
        count = count >= maxRows ? maxRows : count;
        folderPopup.setHeight(count * folderHeight);
    }

    /**
     * FolderAdapter stores this same folders list, which buildFolders clears and refills in place.
     */
    private void ensureFolderPopup() {
        if (folderPopup == null) {
            folderPopup = new FolderPopupWindow(this);
            folderPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            folderPopup.setAnchorView(filterLayout);
            folderPopup.setAdapter(new FolderAdapter(folders));
            folderPopup.setModal(true);
            folderPopup.setBackgroundDrawable(new BitmapDrawable());
            folderPopup.setDropDownGravity(Gravity.BOTTOM);
            folderPopup.setOnItemClickListener((parent, view, position, id) -> onFolderSelected(parent, view, position, id));
            folderPopup.setOnDismissListener(this::hideCover);
        }
    }

    /**
     * position indexes folders directly, matching FolderAdapter's order.
     */
    private void onFolderSelected(AdapterView<?> parent, View view, int position, long id) {
        filterByFolder(position, folders.get(position).getBucket());
        folderPopup.dismiss();
    }

    private void hideCover() {
        this.coverView.setVisibility(View.GONE);
    }

    // Position 0 holds all media; for video data types position 1 holds all videos.
    private void filterByFolder(int position, String folderName) {
        displayedMedia.clear();
        if (position == 0) {
            displayedMedia.addAll(allMedia);
        } else if (position == 1 && (dataType == 0 || dataType == 2)) {
            for (MediaItem item : allMedia) {
                if (item.isVideo()) {
                    displayedMedia.add(item);
                }
            }
        } else {
            for (MediaItem item : allMedia) {
                if (TextUtils.equals(item.getBucket(), folderName)) {
                    displayedMedia.add(item);
                }
            }
        }
        this.adapter.notifyDataSetChanged();
        // The chosen folder name replaces both the toolbar title and the filter label.
        titleView.setText(folderName);
        filterText.setText(folderName);
    }

    // Three items per row, keeping the aspect ratio of the item dimensions.
    private Dimension getItemSize() {
        int screenWidth = DeviceInfo.getScreenWidth(this);
        int width = getResources().getDimensionPixelSize(R.dimen.fenix_picker_video_item_width);
        int height = dataType == 0 ? getResources().getDimensionPixelSize(R.dimen.fenix_picker_video_item_height) : width;
        int margin = getResources().getDimensionPixelSize(R.dimen.fenix_picture_list_image_margin);
        // Integer math that truncates. Example: screen 1080, margin 6 gives (1080 - 24) / 3 = 352.
        // A 160x90 video item then gives 90 * 352 / 160 = 198. Multiplying before dividing keeps
        // precision.
        int itemWidth = (screenWidth - 4 * margin) / 3;
        int itemHeight = height * itemWidth / width;
        return new Dimension(itemWidth, itemHeight);
    }

    /**
     * Returns null until the adapter exists, that is before media loads or when none was found.
     */
    public ArrayList<MediaItem> onHide() {
        return this.adapter != null ? this.adapter.getSelectedItems() : null;
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    /**
     * After the default back handling, the callback gets null only when nothing was selected. With
     * a selection, back delivers no result.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ArrayList<MediaItem> result = onHide();
        if (result == null || result.isEmpty()) {
            if (resultCallback != null) {
                resultCallback.onResult(null);
            }
        }
    }

    /**
     * Clearing the statics means a later launch cannot reuse callbacks from this one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        singleSelectCallback = null;
        multiSelectCallback = null;
        resultCallback = null;
    }

    /**
     * Inner class backing the folder popup; it uses the enclosing activity for image loading in
     * its holders.
     */
    class FolderAdapter extends BaseAdapter {

        private List<MediaItem> folders;

        FolderAdapter(List<MediaItem> folders) {
            this.folders = folders;
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return getFolder(position);
        }

        @Override
        public long getItemId(int position) {
            return folders.get(position).getId();
        }

        public MediaItem getFolder(int position) {
            return folders.get(position);
        }

        /**
         * Reuses convertView: on inflation the holder is stored as the view's tag, and on reuse it
         * is read back.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FolderViewHolder holder;
            View itemView;
            if (convertView == null) {
                itemView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.fenix_picker_item_directory, parent, false);
                holder = new FolderViewHolder(itemView);
                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (FolderViewHolder) convertView.getTag();
            }
            holder.bind(folders.get(position));
            return itemView;
        }

        class FolderViewHolder {

            private ImageView coverView;
            private TextView nameView;
            private TextView countView;

            public FolderViewHolder(View itemView) {
                coverView = itemView.findViewById(R.id.iv_dir_cover);
                nameView = itemView.findViewById(R.id.tv_dir_name);
                countView = itemView.findViewById(R.id.tv_dir_count);
            }

            /**
             * Glide first shows a 0.1-size thumbnail with a placeholder until the cover loads. The
             * count shown comes from the orientation field.
             */
            public void bind(MediaItem item) {
                GlideHelper.requestManager(NewMediaPickerActivity.this)
                        .load(item.getPath())
                        .placeholder(R.drawable.fenix_local_video_placeholder)
                        .thumbnail(0.1f)
                        .into(coverView);
                nameView.setText(item.getBucket());
                countView.setText(String.valueOf(item.getOrientation()));
            }
        }

    }
}
