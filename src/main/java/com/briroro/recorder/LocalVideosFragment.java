/*
 * Shows the user's local videos in a list with a banner row at the top, a tab filter, a
 * storage-space line and a batch-delete toolbar. On creation the fragment loads every item once
 * into allVideos. It derives per-category counts into headerItems and a tab-filtered copy into
 * visibleItems, and those three lists feed one VideoListAdapter. Broadcasts registered in onCreate
 * later add, remove or redraw single videos in place, keeping allVideos, visibleItems and the
 * header counts in step. Entering or leaving batch mode swaps the toolbar views and broadcasts the
 * new mode to the rest of the app.
 */
package com.briroro.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FenixEmptyView;
import com.briroro.recorder.base.ui.NoPermissionView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class LocalVideosFragment extends BaseTrackedFragment implements View.OnClickListener {
    private static final String TAG = "LocalVideosFragment";

    private View rootView;
    private View loadingView;
    private RecyclerView recyclerView;
    private TextView spaceText;
    private TextView selectCountText;
    private ImageView batchSelectIcon;
    private ImageView batchRevokeIcon;
    private VideoListAdapter adapter;
    private FenixEmptyView emptyView;
    private NoPermissionView noPermissionView;

    /**
     * Master list of every loaded item; tab filtering always starts from here.
     */
    private ArrayList<ListItem> allVideos = new ArrayList<>();
    /**
     * Filtered copy of allVideos with a banner item at index 0, so an index here is the adapter
     * position.
     */
    private ArrayList<ListItem> visibleItems = new ArrayList<>();
    /**
     * Always three entries rebuilt by refreshHeaderItems: the total, category 1 and category 2.
     */
    private ArrayList<PageState> headerItems = new ArrayList<>();

    private VideoListAdapter.VideoListCallback adapterListener = new VideoListAdapter.VideoListCallback() {
        @Override
        public void onDataLoaded() {
            // The adapter's data-loaded signal switches the toolbar into batch mode.
            enterBatchMode();
        }

        @Override
        public void onSelectionCountChanged(int count) {
            selectCountText.setText(getString(R.string.fenix_selected_count, String.valueOf(count)));
        }

        @Override
        public boolean isReady() {
            return isAdded();
        }

        @Override
        public void onCloudItemClicked(int position) {
            // The item is looked up in visibleItems before it is removed there, so the same object
            // can be dropped from allVideos; the banner at position 0 is then redrawn with the new
            // counts.
            allVideos.remove(visibleItems.get(position));
            visibleItems.remove(position);
            adapter.notifyItemRemoved(position);
            refreshHeaderItems();
            adapter.notifyItemChanged(0);
        }

        @Override
        public void onTabChanged(int type) {
            filterByType(type);
        }

        @Override
        public int findPosition(String filePath) {
            return findVideoIndex(filePath);
        }
    };

    /**
     * Set once the loader answers with data or a permission refusal; videoReceiver ignores every
     * broadcast until then.
     */
    private boolean ready;

    public static LocalVideosFragment newInstance() {
        return new LocalVideosFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view re-creation, so views and data load only once. It
        // is detached from its old parent first, because Android refuses to add a view that still
        // has a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fenix_local_video_fragment, null);
            initViews();
            loadVideos();
        }
        ViewGroup viewGroup = (ViewGroup) rootView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(rootView);
        }
        return rootView;
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        logPageShow();
    }

    private void logPageShow() {
        Bundle param = new Bundle();
        param.putString("page", "home_local_video");
        AnalyticsReporter.logEvent("show", param);
    }

    private void initViews() {
        loadingView = rootView.findViewById(R.id.fenix_local_video_loading_view);
        recyclerView = rootView.findViewById(R.id.fenix_local_video_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no change animation, the frequent notifyItemChanged(0) calls for the banner redraw
        // it at once instead of cross-fading.
        recyclerView.getItemAnimator().setChangeDuration(0L);
        spaceText = rootView.findViewById(R.id.fenix_local_space);
        selectCountText = rootView.findViewById(R.id.fenix_local_batch_select_count);
        batchSelectIcon = rootView.findViewById(R.id.fenix_local_batch_select_icon);
        batchSelectIcon.setOnClickListener(this);
        batchRevokeIcon = rootView.findViewById(R.id.fenix_local_batch_revoke_icon);
        batchRevokeIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The select icon deletes the checked files, while the revoke icon only leaves batch mode;
        // with nothing checked, the select icon does nothing.
        if (v == batchSelectIcon) {
            // 批处理删除
            if (adapter == null) {
                return;
            }
            ArrayList<String> checkedFiles = adapter.getSelectedPaths();
            if (checkedFiles.size() > 0) {
                ShareHelper.deleteVideos(getContext(), checkedFiles, new DeleteVideoDialog.BatchDeleteListener() {
                    @Override
                    public void onStart() {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.VISIBLE);
                        }
                        // Disabling the icon while the delete runs keeps a second tap from
                        // starting another delete.
                        batchSelectIcon.setEnabled(false);
                    }

                    @Override
                    public void onFinished(boolean successful) {
                        // Batch mode is left whatever the value of successful; the rows themselves
                        // are removed through the DELETE_VIDEO broadcasts handled below.
                        exitBatchMode();
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        batchSelectIcon.setEnabled(true);
                    }
                });
            }
        } else if (v == batchRevokeIcon) {
            exitBatchMode();
        }
    }

    /**
     * The loader's result is appended to allVideos, then the counts and the "all" tab (type 0) are
     * built. The storage line is filled right away rather than waiting for the loader.
     */
    private void loadVideos() {
        showState(VideoListState.LOADING);
        CardInfoLoader.load(getContext(), new CardInfoLoader.CardLoadCallback() {
            @Override
            public void onLoaded(ArrayList<ListItem> dataList) {
                allVideos.addAll(dataList);

                refreshHeaderItems();
                filterByType(0);
                ready = true;
            }

            @Override
            public void onNoPermission() {
                showState(VideoListState.NO_PERMISSION);
                showNoPermissionView(true);
                ready = true;
            }
        });
        updateStorageSpace();
    }

    /**
     * Counts only local-video items: category 1 goes to recCount and category 2 to conCount, and
     * other categories or item types are in neither, nor in the total. For example, 3 category-1
     * and 2 category-2 videos give (index, start, end) entries of (0,5,1), (1,3,2) and (2,2,3).
     */
    private void refreshHeaderItems() {
        headerItems.clear();
        int recCount = 0;
        int conCount = 0;
        if (allVideos != null) {
            for (ListItem item : allVideos) {
                if (item.getType() == ListItem.TYPE_LOCAL_VIDEO) {
                    PickerItem info = (PickerItem) item.getData();
                    if (info.getCategory() == 1) {
                        recCount++;
                    } else if (info.getCategory() == 2) {
                        conCount++;
                    }
                }
            }
        }

        PageState state = new PageState();
        state.index = 0;
        state.start = recCount + conCount;
        state.end = 1;
        headerItems.add(state);

        state = new PageState();
        state.index = 1;
        state.start = recCount;
        state.end = 2;
        headerItems.add(state);

        state = new PageState();
        state.index = 2;
        state.start = conCount;
        state.end = 3;
        headerItems.add(state);
    }

    /**
     * Type 0 keeps every item of every type, while any other type keeps only local videos whose
     * category equals it. The banner is inserted last, at index 0, so it is present even when
     * nothing matches.
     */
    private void filterByType(int type) {
        visibleItems.clear();
        for (ListItem item : allVideos) {
            if (type == 0) {
                visibleItems.add(item);
            } else if (item.getType() == ListItem.TYPE_LOCAL_VIDEO && ((PickerItem) item.getData()).getCategory() == type) {
                visibleItems.add(item);
            }
        }
        ListItem headerItem = new ListItem();
        headerItem.setType(ListItem.TYPE_BANNER);
        visibleItems.add(0, headerItem);

        refreshAdapter();
    }

    enum VideoListState {
        LOADING, NORMAL, HALF_EMPTY, NO_PERMISSION;
    }

    /**
     * The list stays visible in HALF_EMPTY too, so the banner and tabs remain above the empty
     * view.
     */
    private void showState(VideoListState state) {
        loadingView.setVisibility(state == VideoListState.LOADING ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(state == VideoListState.NORMAL || state == VideoListState.HALF_EMPTY ? View.VISIBLE : View.GONE);
        showEmptyView(state == VideoListState.HALF_EMPTY);
        showNoPermissionView(state == VideoListState.NO_PERMISSION);
    }

    /**
     * The ViewStub can be inflated only once; inflating also makes it visible, so later calls just
     * toggle the cached view.
     */
    private void showEmptyView(boolean show) {
        if (show) {
            if (emptyView == null) {
                emptyView = (FenixEmptyView) ((ViewStub) rootView.findViewById(R.id.fenix_local_video_empty_view)).inflate();
                emptyView.setIcon(R.drawable.fenix_no_video_icon);
                emptyView.setMessage(R.string.fenix_local_video_empty_prompt);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posted to the UI thread so it works from any caller, and dropped if the fragment is no
     * longer attached.
     */
    private void refreshAdapter() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                // The adapter and the spacing decoration are created only on the first refresh, so
                // decorations never stack; later refreshes just rebind all rows.
                if (adapter == null) {
                    Context context = getContext();
                    int margin = getResources().getDimensionPixelSize(R.dimen.fenix_local_video_item_margin);
                    recyclerView.addItemDecoration(new SpacingItemDecoration(margin));
                    adapter = new VideoListAdapter(context, recyclerView, allVideos, visibleItems, headerItems);
                    adapter.setListener(adapterListener);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                // Only local videos count, so a tab holding just the banner or repair items shows
                // the empty view.
                if (hasNoVideos(visibleItems)) {
                    // 当前列表没有视频时显示空页面
                    showState(VideoListState.HALF_EMPTY);
                } else {
                    showState(VideoListState.NORMAL);
                }
            }
        });
    }

    /**
     * The stub is inflated even when hiding, since showState calls this with false on every state
     * change.
     */
    private void showNoPermissionView(boolean visibility) {
        if (noPermissionView == null) {
            noPermissionView = (NoPermissionView) ((ViewStub) rootView.findViewById(R.id.fenix_local_video_no_permission_view)).inflate();
            noPermissionView.setButtonClickListener(v ->  {onNoPermissionClick(v);});
        }
        noPermissionView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private void onNoPermissionClick(View v) {
        // If storage access was granted elsewhere, that grant is announced; otherwise the storage
        // permission group is requested.
        if (PermissionEntry.checkAllGranted(getContext(), PermissionType.PermissionGroups.storage)) {
            PermissionHelper.notifyStoragePermissionGranted(getContext());
        } else {
            PermissionHelper.requestPermissions(getContext(), null, "local_video", PermissionType.PermissionGroups.storage);
        }
    }

    private void onStoragePermissionGranted() {
        Logger.log(TAG, "dypm storagePermissionGranted");
        // Reloading calls the loader again, which appends to the current allVideos.
        loadVideos();
    }

    private boolean hasNoVideos(ArrayList<ListItem> visibleItems) {
        int count = 0;
        for (ListItem item : visibleItems) {
            if (item.getType() == ListItem.TYPE_LOCAL_VIDEO) {
                count++;
            }
        }
        return count == 0;
    }

    /**
     * Needs an attached fragment for getString. Byte counts are divided by 1024 three times and
     * shown with two decimals, for example 16106127360 free bytes becomes "15.00". A null storage
     * path shows "0" for both values.
     */
    private void updateStorageSpace() {
        if (!isAdded()) {
            return;
        }
        String filePath = StoragePaths.VideoStorage.getPath(); // 视频存储路径
        if (filePath == null) {
            spaceText.setText(getString(R.string.fenix_store_space, "0", "0"));
            return;
        }
        File path = new File(filePath);
        double space = StorageStateHelper.getFreeSpace(path);
        double totalSpace = StorageStateHelper.getTotalSpace(path);
        double gbSpace = space / 1024 / 1024 / 1024;
        double gbTotalSpace = totalSpace / 1024 / 1024 / 1024;
        Logger.log(TAG, "free space:" + gbSpace + "," + "total space:" + gbTotalSpace);
        DecimalFormat df = new DecimalFormat("0.00");
        spaceText.setText(getString(R.string.fenix_store_space, df.format(gbSpace), df.format(gbTotalSpace)));
    }

    public boolean isBatchMode() {
        // False until the adapter exists.
        return adapter != null && adapter.isSelectMode();
    }

    /**
     * Swaps the storage line for the selection count and the two batch icons, then broadcasts that
     * batch mode is on and that the record control should be hidden.
     */
    private void enterBatchMode() {
        spaceText.setVisibility(View.GONE);
        selectCountText.setVisibility(View.VISIBLE);
        batchSelectIcon.setVisibility(View.VISIBLE);
        batchRevokeIcon.setVisibility(View.VISIBLE);

        Intent intent = new Intent("com.briroro.rec.batch.delete.mode");
        intent.putExtra("batchDeleteMode", true);
        BroadcastHelper.getInstance(getContext()).sendBroadcast(intent);

        Intent intent2 = new Intent("com.briroro.rec.homepage.rec");
        intent2.putExtra("rec_visible", false);
        BroadcastHelper.getInstance(getContext()).sendBroadcast(intent2);
    }

    /**
     * Reverses enterBatchMode, clears the adapter's selection and broadcasts the opposite values
     * of both extras.
     */
    public void exitBatchMode() {
        // 防止异步场景下View找不到而崩溃
        if (spaceText != null && selectCountText != null && batchSelectIcon != null && batchRevokeIcon != null) {
            spaceText.setVisibility(View.VISIBLE);
            selectCountText.setVisibility(View.GONE);
            batchSelectIcon.setVisibility(View.GONE);
            batchRevokeIcon.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.clearSelection();
        }

        Intent intent = new Intent("com.briroro.rec.batch.delete.mode");
        intent.putExtra("batchDeleteMode", false);
        BroadcastHelper.getInstance(getContext()).sendBroadcast(intent);

        Intent intent2 = new Intent("com.briroro.rec.homepage.rec");
        intent2.putExtra("rec_visible", true);
        BroadcastHelper.getInstance(getContext()).sendBroadcast(intent2);
    }

    /**
     * Does nothing before the views and adapter exist. Duplicates are checked against allVideos,
     * so an existing local video with the same path is not added twice.
     */
    private void addVideo(final String videoPath) {
        if (adapter == null || recyclerView == null || loadingView == null || spaceText == null) {
            return;
        }
        if (containsVideo(videoPath)) {
            // 此视频已存在
            Logger.log(TAG, "已存在此地址视频:" + videoPath);
            return;
        }

        // The media lookup and metadata read run in the background; an unreadable file or missing
        // metadata silently drops the add.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                MediaFile mediaFile = PictureRepository.getMediaFile(getContext(), new File(videoPath));
                if (mediaFile == null) {
                    return;
                }
                final PickerItem videoInfo = MetadataReader.readVideoInfo(mediaFile);
                if(videoInfo == null){
                    return;
                }
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        ListItem item = new ListItem();
                        item.setType(ListItem.TYPE_LOCAL_VIDEO);
                        item.setData(videoInfo);
                        // findInsertIndex puts the new item ahead of the first existing local
                        // video, so the newest video comes first.
                        int insertPos = findInsertIndex(allVideos);
                        allVideos.add(insertPos, item);
                        refreshHeaderItems();
                        adapter.notifyItemChanged(0);

                        // 刷新visible布局
                        int pickType = adapter.getLastTabPosition();
                        // The same item object goes into visibleItems only if the current tab
                        // shows its category; its row is inserted at the exact position, the empty
                        // view is hidden and the list scrolls to it.
                        if (pickType == 0 || pickType == videoInfo.getCategory()) {
                            insertPos = findInsertIndex(visibleItems);
                            visibleItems.add(insertPos, item);
                            // 更新准确位置
                            adapter.notifyItemInserted(insertPos);
                            showState(VideoListState.NORMAL);
                            recyclerView.scrollToPosition(insertPos);
                        }

                        updateStorageSpace();
                    }
                });
            }
        });
    }

    /**
     * Drops the first item in allVideos whose path matches, whether a local video or a repair
     * item. It then separately removes the matching row from visibleItems, since the current tab
     * may not show it.
     */
    private synchronized void removeVideo(String videoPath) {
        if (!isAdded() || adapter == null || recyclerView == null || loadingView == null || spaceText == null) {
            return;
        }

        ListItem removeItem = null;
        for (ListItem file : allVideos) {
            if (file.getType() == ListItem.TYPE_LOCAL_VIDEO && TextUtils.equals(videoPath, ((PickerItem) file.getData()).getPath())) {
                removeItem = file;
                break;
            } else if (file.getType() == ListItem.TYPE_REPAIR_VIDEO && TextUtils.equals(videoPath, ((FileVideoCardLoader.FileCardData) file.getData()).path)) {
                removeItem = file;
                break;
            }
        }
        if (removeItem != null) {
            allVideos.remove(removeItem);
            refreshHeaderItems();
            adapter.notifyItemChanged(0);
        }

        int index = findVideoIndex(videoPath);
        if (index != -1) {
            visibleItems.remove(index);
            adapter.notifyItemRemoved(index);
            refreshHeaderItems();
            adapter.notifyItemChanged(0);

            // Keeps the selection in step, so a later batch delete doesn't get a path that is
            // already gone.
            if (adapter.isSelectMode()) {
                adapter.removeSelected(videoPath);
            }
        }

        // Removing the last video of the tab switches to the empty view.
        if (hasNoVideos(visibleItems)) {
            showState(VideoListState.HALF_EMPTY);
        }
        updateStorageSpace();
    }

    /**
     * Re-reads the file in the background; only if its metadata can still be read is the row
     * redrawn.
     */
    private synchronized void updateVideo(final String videoPath) {
        if (adapter == null || recyclerView == null) {
            return;
        }

        ThreadUtils.runInBackground(() -> {
            validateVideo(videoPath);
        });
    }

    private void validateVideo(final String videoPath) {
        MediaFile mediaFile = PictureRepository.getMediaFile(getContext(), new File(videoPath));
        if (mediaFile == null) {
            return;
        }
        final PickerItem videoInfo = MetadataReader.readVideoInfo(mediaFile);
        if (videoInfo == null) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> {
            highlightVideo(videoPath);
        });
    }

    /**
     * Only local-video rows are matched here, not repair items; an unmatched path changes nothing.
     */
    private void highlightVideo(String videoPath) {
        if (!isAdded()) {
            return;
        }

        int index = -1;
        for (int i = 0; i < visibleItems.size(); i++) {
            ListItem file = visibleItems.get(i);
            if (file.getType() == ListItem.TYPE_LOCAL_VIDEO && TextUtils.equals(videoPath, ((PickerItem) file.getData()).getPath())) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            adapter.notifyItemChanged(index);
        }
    }

    /**
     *
     * @param filePath 视频地址
     * @return 返回相应视频index
     */
    private int findVideoIndex(String filePath) {
        // 从visibleItems中返回，而不是从allVideos
        for (int i = 0; i < visibleItems.size(); i++) {
            ListItem file = visibleItems.get(i);
            if (file.getType() == ListItem.TYPE_LOCAL_VIDEO && TextUtils.equals(filePath, ((PickerItem) file.getData()).getPath())) {
                return i;
            } else if (file.getType() == ListItem.TYPE_REPAIR_VIDEO && TextUtils.equals(filePath, ((FileVideoCardLoader.FileCardData) file.getData()).path)) {
                return i;
            }
        }
        return -1;
    }

    /**
     *
     * @param list 当前视频链表
     * @return 返回插入视频的index
     */
    private int findInsertIndex(ArrayList<ListItem> list) {
        // Returns the index of the first local video, or the list size if there is none. For
        // example, [banner, v1, v2] gives 1, [banner] gives 1 and an empty allVideos gives 0.
        int index = list.size();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getType() == ListItem.TYPE_LOCAL_VIDEO) {
                // 有视频
                index = Math.min(index, i);
            }
        }
        return index;
    }

    /**
     * 判断视频路径是否有存在的
     * @param videoPath 视频路径
     * @return 真假
     */
    private boolean containsVideo(String videoPath) {
        // Only local videos are compared, so a repair item with the same path doesn't block an
        // add.
        for (int i = 0; i < allVideos.size(); i++) {
            ListItem file = allVideos.get(i);
            if (file.getType() == ListItem.TYPE_LOCAL_VIDEO && TextUtils.equals(videoPath, ((PickerItem) file.getData()).getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delete and update requests also need a non-empty visibleItems; after a successful load it
     * holds at least the banner.
     */
    private BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ready) {
                return;
            }
            String action = intent.getAction();
            if ("com.briroro.recorder.action.VIDEO_CREATED".equals(action)) {
                String videoPath = intent.getStringExtra("key_video_path");
                Logger.log(TAG, "onReceive action=" + action + " videoPath=" + videoPath);
                if (!TextUtils.isEmpty(videoPath)) {
                    addVideo(videoPath);
                }
            } else if ("com.briroro.recorder.action.DELETE_VIDEO".equals(action)) {
                String videoPath = intent.getStringExtra("key_video_path");
                Logger.log(TAG, "onReceive action=" + action + " videoPath=" + videoPath);
                if (!TextUtils.isEmpty(videoPath) && visibleItems != null && visibleItems.size() > 0) {
                    removeVideo(videoPath);
                }
            } else if ("com.briroro.recorder.action.ACTION_UPDATE_VIDEO".equals(action)) {
                String videoPath = intent.getStringExtra("key_video_path");
                if (!TextUtils.isEmpty(videoPath) && visibleItems != null && visibleItems.size() > 0) {
                    updateVideo(videoPath);
                }
            } else if ("com.briroro.recorder.action.SAVE_LOCATION_CHANGED".equals(action)) {
                updateStorageSpace();
            } else if (TextUtils.equals("action_storage_permission_granted", action)) {
                onStoragePermissionGranted();
            }
        }
    };

    /**
     * Spacing for the video rows. For example, a margin of 16 gives the first row top 16 and
     * bottom 8, middle rows 8 and 8, and the last row 8 and 16, so neighbouring rows end up 16
     * apart. With a single video the first-row rule wins, since it is checked first.
     */
    class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int margin;

        SpacingItemDecoration(int margin) {
            this.margin = margin;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);

            // The banner at position 0, and views not bound to an adapter position, get no
            // offsets.
            if ((position == 0) || (position == RecyclerView.NO_POSITION)) {
                // 不设置Decoration
                return;
            }

            int size = parent.getAdapter().getItemCount();
            if (position == 1) {
                // 第一项
                outRect.top = margin;
                outRect.bottom = outRect.top / 2;
            } else if (position == size - 1) {
                // 最后一项
                outRect.top = margin / 2;
                outRect.bottom = margin;
            } else {
                // 中间
                outRect.top = margin / 2;
                outRect.bottom = margin / 2;
            }
            outRect.left = margin;
            outRect.right = margin;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate, before the view or data exist, which is why videoReceiver waits
        // for ready; onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.briroro.recorder.action.VIDEO_CREATED");
        intentFilter.addAction("com.briroro.recorder.action.DELETE_VIDEO");
        intentFilter.addAction("com.briroro.recorder.action.ACTION_UPDATE_VIDEO");
        intentFilter.addAction("com.briroro.recorder.action.SAVE_LOCATION_CHANGED");
        intentFilter.addAction("action_storage_permission_granted");
        BroadcastHelper.getInstance(getContext()).registerReceiver(videoReceiver, intentFilter);
    }

    @Override
    protected void onHidden() {
        // Any guide the adapter is showing is closed when the page is hidden or paused.
        if (adapter != null) {
            adapter.dismissGuide();
        }
        super.onHidden();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.dismissGuide();
        }
    }

    @Override
    public void onDestroy() {
        BroadcastHelper.getInstance(getContext()).unregisterReceiver(videoReceiver);
        if (adapter != null) {
            // The adapter is released here, after the receiver is unregistered, so no broadcast
            // reaches it afterwards.
            adapter.release();
        }
        super.onDestroy();
    }

    @Override
    public String getPageName() {
        return this.getClass().getName();
    }
}
