/*
 * Shows a horizontal list of background choices: an add button, a no-background entry, up to ten
 * recent local .jpg pictures, a frame of the current video and ten preset drawables. showVideoItem
 * rebuilds the list in that order, marks the entry that matches the previous selection, then
 * creates or refreshes the adapter. A tap clears every selection flag, marks the tapped item and
 * reports it through OnSelectedListener, while the add entry launches a single-image picker. A
 * picture cropped through openCropper is inserted right after the no-background entry. Once ten or
 * more pictures are counted, the item at index 11 is removed first.
 */
package com.briroro.recorder.main.videos.merge.functions.canvasandbackground.bgpicture.toolview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.MediaPickerBuilder;
import com.briroro.recorder.ObjectCacheKey;
import com.briroro.recorder.SelectPartPictureDialog;
import com.briroro.recorder.StoragePaths;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * @Description: 画布/背景 显示背景选项列表
 */
public class PicturesShowView extends FrameLayout {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private Context context;

    private PictureAdapter adapter;
    private OnSelectedListener listener;

    /**
     * Flat model the adapter reads by position; rebuildItems rebuilds it wholesale, and
     * onPictureCropped edits it in place.
     */
    private ArrayList<PictureItem> items = new ArrayList<>();

    /**
     * Counts local and cropped pictures and can exceed the ten shown: it is set to every .jpg
     * found, and a crop adds one until it reaches ten, after which each crop removes an item first
     * and leaves the count unchanged.
     */
    private int pictureCount;

    public PicturesShowView(Context context) {
        this(context, null);
    }

    public PicturesShowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PicturesShowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }


    private void init() {
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        // -1 for both sizes is MATCH_PARENT, so the list fills the view, and the 20dp spinner
        // added after it sits centered on top.
        addView(recyclerView, -1, -1);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(20), dpToPx(20));
        lp.gravity = Gravity.CENTER;

        addView(progressBar, lp);
    }

    private int dpToPx(int dp) {
        // Converts dp to pixels with the display density and rounds; e.g. 20dp at density 2.0
        // gives 40px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics()));
    }

    private void updateAdapter() {
        // The first call creates and attaches the adapter, which reads items directly; later calls
        // only notify a full data change.
        if (adapter == null) {
            adapter = new PictureAdapter();
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 展示视频帧
     *
     * @param path     视频地址
     * @param duration 预览帧时间
     */
    public void showVideoItem(String path, long duration, PictureItem selectedItem) {
        progressBar.setVisibility(VISIBLE);
        // The items are rebuilt on the UI thread, and the adapter is told right afterwards, when
        // the spinner is hidden.
        ThreadUtils.runInBackground(() -> refreshWithVideo(path, duration, selectedItem));
    }

    private void refreshWithVideo(String path, long duration, PictureItem selectedItem) {
        ThreadUtils.runOnUiThread(() -> {
            rebuildItems(path, duration, selectedItem);
            hideProgressAndRefresh();
        });
    }

    private void hideProgressAndRefresh() {
        progressBar.setVisibility(GONE);
        updateAdapter();
    }

    private void rebuildItems(String path, long duration, PictureItem selectedItem) {
        // This order fixes positions the rest of the class relies on: add at 0, none at 1, and
        // local pictures from 2, where onPictureCropped inserts crops.
        items.clear();
        addAddButton();
        addNoneItem(selectedItem);//加个空，不用背景可以选择
        addLocalPictures(selectedItem);
        addVideoItem(path, duration, selectedItem);
        addPresetPictures(selectedItem);
    }

    private void addVideoItem(String path, long duration, PictureItem selectedItem) {
        PictureItem videoItem = new PictureItem();

        videoItem.type = PictureItem.TYPE_VIDEO;
        videoItem.path = path;
        videoItem.duration = duration;
        // Only the type is compared, so any previously selected video item selects this one
        // whatever its path.
        if (selectedItem != null && selectedItem.type == PictureItem.TYPE_VIDEO) {
            videoItem.selected = true;
        }
        items.add(videoItem);
    }

    private void addAddButton() {
        PictureItem item = new PictureItem();

        item.type = PictureItem.TYPE_ADD;
        items.add(item);
    }

    private void addNoneItem(PictureItem item) {
        PictureItem noneItem = new PictureItem();

        noneItem.type = PictureItem.TYPE_NONE;
        // With no selection at all the none entry is selected; a selection that matches nothing in
        // the new list, such as an earlier crop, leaves every entry unselected.
        noneItem.selected = item == null;
        items.add(noneItem);
    }

    private void addPresetPictures(PictureItem selectedItem) {
        // A preset selection is matched to a preset entry by drawable resource id.
        for (int id : presetPictures) {
            PictureItem pictureItem = new PictureItem();

            pictureItem.type = PictureItem.TYPE_PRESET;
            pictureItem.resId = id;
            if (selectedItem != null && selectedItem.type == PictureItem.TYPE_PRESET && selectedItem.resId == id) {
                pictureItem.selected = true;
            }
            items.add(pictureItem);
        }
    }

    private int[] presetPictures = new int[]{
            R.drawable.fenix_background_picture_1,
            R.drawable.fenix_background_picture_2,
            R.drawable.fenix_background_picture_3,
            R.drawable.fenix_background_picture_4,
            R.drawable.fenix_background_picture_5,
            R.drawable.fenix_background_picture_6,
            R.drawable.fenix_background_picture_7,
            R.drawable.fenix_background_picture_8,
            R.drawable.fenix_background_picture_9,
            R.drawable.fenix_background_picture_10,
    };

    private void addLocalPictures(PictureItem selectedItem) {
        ArrayList<PictureItem> localItems        = new ArrayList<>();
        // Each configured source folder is scanned without recursion; empty paths and folders that
        // list as null or empty are skipped.
        Iterable<String>       cameraLocationSet = StoragePaths.sourceFolders.getPaths();
        for (String path : cameraLocationSet) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            File folder = new File(path);
            File[] files = folder.listFiles();
            if (files == null || files.length <= 0) {
                continue;
            }
            for (File file : files) {
                String filePath = file.getAbsolutePath();
                // Only regular files whose absolute path ends in lowercase .jpg are taken, so .JPG
                // or .jpeg files are left out.
                if (!file.isFile() || !filePath.endsWith(".jpg")) {
                    continue;
                }
                PictureItem item = new PictureItem();
                item.type = PictureItem.TYPE_LOCAL;
                item.path = filePath;
                item.modifiedTime = new File(filePath).lastModified();
                if (selectedItem != null && selectedItem.type == PictureItem.TYPE_LOCAL && TextUtils.equals(selectedItem.path, filePath)) {
                    item.selected = true;
                }
                localItems.add(item);
            }
        }
        // Sorted newest first; at most the first ten go into items, while pictureCount records how
        // many were found in total.
        Collections.sort(localItems, (o1, o2) -> compareModifiedTime(o1, o2));
        int i = 0;
        while (i < localItems.size() && i < 10) {
            PictureItem localItem = localItems.get(i);
            items.add(localItem);
            i++;
        }
        pictureCount = localItems.size();
        localItems.clear();
    }

    private static int compareModifiedTime(PictureItem o1, PictureItem o2) {
        // Clamps the long difference to -1, 0 or 1 before the int cast, so a large gap cannot wrap
        // to the wrong sign; e.g. o2 newer by 5000 gives 1, placing o2 before o1.
        return (int) Math.max(Math.min(o2.modifiedTime - o1.modifiedTime, 1L), -1L);
    }

    public void openCropper(String picturePath) {
        // The cropped result comes back through onPictureCropped.
        SelectPartPictureDialog cropDialog = new SelectPartPictureDialog(context);
        cropDialog.loadSourcePath(picturePath);
        cropDialog.setSelectListener((bitmap) -> onPictureCropped(bitmap));
        cropDialog.show();
    }

    private void onPictureCropped(Bitmap bitmap) {
        // A null bitmap means the crop failed, so a toast is shown and the list stays unchanged.
        if (bitmap == null) {
            ToastUtils.showToast(R.string.fenix_fail_add_background_image);
            return;
        }
        // All flags are cleared with a full refresh before the new crop is marked as the only
        // selected item.
        clearSelection(true);
        PictureItem item = new PictureItem();

        item.type = PictureItem.TYPE_CROP;
        item.selected = true;
        item.bitmap = bitmap;
        if (pictureCount >= 10) {
            // E.g. right after a rebuild with ten local pictures at positions 2 to 11, this
            // removes position 11, the oldest one shown, so the list keeps its length once the
            // crop goes in at 2; the min keeps the index inside shorter lists.
            int removeIndex = Math.min(11, items.size() - 1);
            items.remove(removeIndex);
            pictureCount--;
        }
        items.add(2, item);
        pictureCount++;
        if (adapter != null) {
            // Everything from position 2 to the end has shifted, so the whole tail is rebound.
            adapter.notifyItemRangeChanged(2, items.size() - 2);
        }
        if (listener != null) {
            listener.onItemSelected(this, item);
            listener.onListUpdated();
        }
    }

    public void clearSelection(boolean refresh) {
        // Before the adapter exists nothing is cleared, even when refresh is false.
        if (items == null || adapter == null) {
            return;
        }
        for (PictureItem item : items) {
            item.selected = false;
        }
        if (refresh) {
            adapter.notifyDataSetChanged();
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView pictureView;
        private View      maskView;
        private ImageView dynamicIcon;

        private View        container;
        /**
         * The item last bound, used by the click handler; the adapter position only guards against
         * a holder with no valid position.
         */
        private PictureItem item;

        ItemViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.fenix_bg_picture_show_item_container);
            pictureView = itemView.findViewById(R.id.fenix_bg_picture_show_item_picture);
            maskView = itemView.findViewById(R.id.fenix_bg_picture_show_item_mask);
            dynamicIcon = itemView.findViewById(R.id.fenix_bg_picture_show_item_dynamic_icon);

            container.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION means the holder is being removed or its data is pending layout, so the
            // tap is ignored.
            if (position == RecyclerView.NO_POSITION || item == null) {
                return;
            }
            handleSelect(item, position);
        }

        private void handleSelect(PictureItem item, int position) {
            // The add entry is never marked selected: it opens the picker and tells the listener,
            // and the current selection stays in place.
            if (item.type == PictureItem.TYPE_ADD) {
                openPictureChooser();
                if (listener != null) {
                    listener.onAddPicture();
                }
                return;
            }
            if (item.selected) {//已经选中，无须再重复响应点击事件
                return;
            }
            clearSelection(false);//清除所有item选中状态
            item.selected = true;
            if (item.type == PictureItem.TYPE_NONE) {
                if (listener != null) {
                    listener.onSelectNone(PicturesShowView.this);
                }
            } else {
                if (listener != null) {
                    listener.onItemSelected(PicturesShowView.this, item);
                }
            }
            // A full refresh redraws every mask, since the previous selection could be anywhere;
            // then the tapped position is scrolled into view.
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(position);
        }

        void bind(PictureItem item) {
            this.item = item;

            // Reset first because holders are recycled; only video items show the dynamic icon.
            dynamicIcon.setVisibility(GONE);
            if (item.type == PictureItem.TYPE_VIDEO) {
                loadVideoThumbnail(item.path, item.duration);
                dynamicIcon.setVisibility(VISIBLE);
            } else if (item.type == PictureItem.TYPE_PRESET) {
                Glide.with(getContext()).load(item.resId).into(pictureView);
            } else if (item.type == PictureItem.TYPE_LOCAL) {
                Glide.with(getContext()).load(item.path).into(pictureView);
            } else if (item.type == PictureItem.TYPE_CROP) {
                pictureView.setImageBitmap(item.bitmap);
            } else if (item.type == PictureItem.TYPE_ADD) {
                pictureView.setImageResource(R.drawable.fenix_merge_bg_add_icon);
            } else if (item.type == PictureItem.TYPE_NONE) {
                pictureView.setImageResource(R.drawable.fenix_merge_bg_unselect_icon);
            }
            // Set on every bind, so a recycled holder never keeps an earlier item's mask.
            maskView.setVisibility(item.selected ? VISIBLE : GONE);
        }

        private void loadVideoThumbnail(String path, long time) {
            // The cache signature combines path and frame time, so frames of the same file at
            // different times are cached separately.
            RequestOptions requestOptions = RequestOptions
                    .frameOf(time)
                    .centerCrop()
                    .signature(new ObjectCacheKey(path + time));
            Glide.with(context).load(path).apply(requestOptions).into(pictureView);
        }

        private void openPictureChooser() {
            // The context is cast to Activity for startForResult, so the view must be created with
            // an Activity context or the cast throws; 1000 is the request code the result is
            // delivered with.
            MediaPickerBuilder.builder()
                    .setPreviewEnabled(false)//禁止预览
                    .setDataType(2)//不能选择视频
                    .setShowGif(false)//不显示gif图片
                    .setShowCamera(false)
                    .setMaxCount(1)//最多只能选择一张
                    .startForResult((Activity) getContext(), 1000);
        }
    }

    class PictureAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fenix_video_edit_bg_recycler_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ItemViewHolder) holder).bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * onSelectNone is sent for the no-background entry in place of onItemSelected, and
     * onListUpdated follows only crop insertions.
     */
    public interface OnSelectedListener {
        void onAddPicture();

        void onSelectNone(PicturesShowView view);

        void onItemSelected(PicturesShowView view, PictureItem item);

        void onListUpdated();
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * One record for every entry type, where type decides which fields matter: path for video and
     * local, duration for video, resId for presets, bitmap for crops, and modifiedTime only for
     * sorting locals.
     */
    public static class PictureItem {
        public static final int TYPE_ADD    = 0;
        public static final int TYPE_VIDEO  = 1;
        public static final int TYPE_PRESET = 2;
        public static final int TYPE_LOCAL  = 3;
        public static final int TYPE_CROP   = 4;
        public static final int TYPE_NONE   = 5;

        public int  type;
        public int  resId;
        public long duration;

        public long modifiedTime;

        public String path;

        public boolean selected = false;

        public Bitmap bitmap;
    }
}
