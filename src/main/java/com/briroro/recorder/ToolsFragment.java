/*
 * Tools tab that shows six tool tiles in a two-column grid. Tapping a tile asks for storage
 * permission, then opens a media picker or an activity. Pickers started with startForResult report
 * back through onActivityResult, keyed by request code; the other pickers deliver results to
 * lambdas in this class. Tile badges come from the flag columns of toolItems, which
 * refreshToolFlags rewrites before the adapter rebinds: on creation, on resume and after a tile
 * clears its mark. Page views and tool clicks are sent as analytics events.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.MergeVideoAndImageActivity;
import com.briroro.recorder.components.activities.PictureCompositionActivity;
import com.briroro.recorder.components.activities.WiFiTransActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ToolsFragment extends BaseTrackedFragment  {
    /**
     * Request codes for the startForResult pickers; each value must differ, because
     * onActivityResult chooses the follow-up action by code alone.
     */
    private static final int REQUEST_CODE_PICK_PICTURE = 1;
    private static final int REQUEST_CODE_PICTURE_COMPOSITION = 2;
    private static final int REQUEST_CODE_VIDEO_TO_GIF = 5;

    /**
     * Inflated once and kept, so the grid and its adapter survive when the fragment's view is
     * recreated.
     */
    private View rootView;
    /**
     * Set in onAttach and used for preferences, resources and starting follow-up screens, so it is
     * null before the fragment is attached.
     */
    private Context context;
    private RecyclerView recyclerView;
    private ToolsAdapter adapter;
    // Each row: index, icon, name, "new" mark flag, premium mark flag.
    private final int[][] toolItems = new int[][]{
            {0, R.drawable.fenix_tools_edit_video_icon, R.string.fenix_video_edit, 0, 0},
            {1, R.drawable.fenix_tools_compress_video_icon, R.string.fenix_video_compress_title, 0, 0},
            {2, R.drawable.fenix_tools_video_to_gif_icon, R.string.fenix_video_to_gif, 0, 0},
            {3, R.drawable.fenix_tools_wifi_transfer_icon, R.string.fenix_wifi_transfer, 0, 0},
            {4, R.drawable.fenix_tools_edit_picture_icon, R.string.fenix_edit_image, 0, 0},
            {5, R.drawable.fenix_tools_stitch_picture_icon, R.string.fenix_picture_tools_stitch, 0, 0}
    };

    /**
     * Creates a new instance of this fragment.
     */
    public static ToolsFragment newInstance() {
        return new ToolsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and builds the views; later calls reuse the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fenix_tools_layout, null);
            initViews();
        }

        // A reused view can still be attached to an earlier container, and adding a view that
        // already has a parent to the new container would fail.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    /**
     * Logs a "show" event for the home_tools page every time the base class signals that the
     * fragment became visible.
     */
    @Override
    protected void onVisible() {
        super.onVisible();
        reportPageShown();
    }

    private void reportPageShown() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_tools");
        AnalyticsReporter.logEvent("show", bundle);
    }

    /**
     * Flags are refreshed before the adapter exists, so the first bind already shows the right
     * marks; the decoration only adds vertical space at the first and last rows.
     */
    private void initViews() {
        refreshToolFlags();
        recyclerView = rootView.findViewById(R.id.tools_recycle_view);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        int itemMargin = context.getResources().getDimensionPixelSize(R.dimen.fenix_tools_item_margin);
        recyclerView.addItemDecoration(new ToolsItemDecoration(itemMargin));
        adapter = new ToolsAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Column 3 is the "new" mark and column 4 the premium mark. Only rows 0 and 1 are rewritten
     * here, so the other rows keep the zeros they were declared with.
     */
    private void refreshToolFlags() {
        toolItems[0][3] = ToolsNewMarkPrefs.getInstance(context).hasEditVideoNew() ? 1 : 0;
        toolItems[1][3] = ToolsNewMarkPrefs.getInstance(context).hasPictureToolNew() ? 1 : 0;
        toolItems[1][4] = PremiumGate.isPremiumFeatureEnabled() ?  1 : 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAdapter();
    }

    /**
     * adapter is null until initViews has run, so a refresh before the view exists only updates
     * the flags.
     */
    private void refreshAdapter() {
        refreshToolFlags();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Single-select picker whose result goes straight to onVideoCompressPicked, not through
     * onActivityResult; returns without action when the fragment has no activity.
     */
    private void pickVideoForCompress() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ToolsFragment ths = this;

        new MediaPicker.MediaPickerBuilder(getContext())
                .setMediaType(0)
                .setPickMode(3)
                .setMaxCount(1)
                .setMultiSelect(false)
                .setOnResultListener(selected -> ths.onVideoCompressPicked(selected))
                .start();
    }

    /**
     * Only the first selected item is compressed; a null result does nothing.
     */
    private void onVideoCompressPicked(ArrayList<MediaItem> items) {
        if (items != null) {
            VideoCompressUtils.launchCompress(getActivity(), items.get(0).getPath());
            CompressAnalytics.logClick("tools_compress_tab");
        }
    }

    /**
     * Picks up to 10 pictures, without GIFs or camera. Each tap goes through
     * checkPictureSelectionLimit, and the final list arrives in onActivityResult under
     * REQUEST_CODE_PICTURE_COMPOSITION.
     */
    private void pickPicturesForComposition() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ToolsFragment ths = this;
        MediaPickerBuilder.builder()
                .setPreviewEnabled(true)
                .setMaxCount(10)
                .setDataType(2)
                .setShowGif(false)
                .setShowCamera(false)
                .setCallback((path, selected, items) -> ths.checkPictureSelectionLimit(path, selected, items))
                .startForResult(getActivity(), REQUEST_CODE_PICTURE_COMPOSITION);
    }

    /**
     * Projects the list size after the tap: an item passed as selected counts -1, any other counts
     * +1. With 10 items, an unselected tap gives 11 > 10, so a toast naming the limit is shown and
     * true is returned; a selected tap gives 9 and returns false.
     */
    private boolean checkPictureSelectionLimit(String path, boolean selected, List<MediaInfo> items) {
        int st = selected ? -1 : 1;
        int maxCount = 10;
        if ((items.size() + st) > maxCount) {
            ToastUtils.showLongToast(getContext().getResources().getString(
                                                    R.string.__picker_over_max_count_tips, maxCount));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Single video pick; the result is handled in onActivityResult under
     * REQUEST_CODE_VIDEO_TO_GIF.
     */
    private void pickVideoToGif() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        MediaPickerBuilder.builder()
                .setPreviewEnabled(false)
                .setMaxCount(1)
                .setDataType(0)
                .setShowCamera(false)
                .startForResult(getActivity(), REQUEST_CODE_VIDEO_TO_GIF);
    }

    /**
     * Single picture pick without GIFs; the result is handled in onActivityResult under
     * REQUEST_CODE_PICK_PICTURE.
     */
    private void pickPictureForEdit() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        MediaPickerBuilder.builder()
                .setPreviewEnabled(false)
                .setMaxCount(1)
                .setDataType(2)
                .setShowGif(false)
                .setShowCamera(false)
                .startForResult(getActivity(), REQUEST_CODE_PICK_PICTURE);
    }

    /**
     * Multi-select picker that needs at least one item. checkMergeSpace can veto a tap, and the
     * final selection opens the merge screen directly.
     */
    private void pickVideosForMerge() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ToolsFragment ths = this;

        new MediaPicker.MediaPickerBuilder(getContext())
                .setMediaType(2)
                .setPickMode(2)
                .setMultiSelect(true)
                .setSelectInterceptor((selected, licked, floatingClicked) -> ths.checkMergeSpace(selected, licked, floatingClicked))
                .setMinCount(1)
                .setOnResultListener(selected -> ths.onMergeVideosSelected(selected))
                .start();
    }

    private void onMergeVideosSelected(ArrayList<MediaItem> items) {
        if (items != null) {
            MergeVideoAndImageActivity.start(getContext(), items, "tools_video_edit");
        }
    }

    /**
     * Checks only taps flagged floatingClicked with a non-null selection; otherwise it returns
     * false. Returns true, after a toast, when the estimated output is too large or free storage
     * cannot hold it.
     */
    private boolean checkMergeSpace(List<MediaItem> selected, MediaItem licked, boolean floatingClicked) {
        if (!floatingClicked) {
            return false;
        }

        if (selected == null) {
            return false;
        }
        // Sums the tapped item and every selected item; File.length gives 0 for a missing file, so
        // such a file adds nothing.
        long selectedSize = new File(licked.getPath()).length();
        for (MediaItem ii : selected) {
            selectedSize += new File(ii.getPath()).length();
        }
        // Reserve an extra 20 MB on top of the selected files.
        selectedSize += 20L * 1024 * 1024;
        Logger.info("ToolsFragment", "select merge video and size (KB):" + (selectedSize / 1024L));
        // Example: two 2 GiB files plus the 20 MiB reserve exceed 4294967295 bytes (4 GiB minus
        // one byte), so the size toast is shown.
        if (selectedSize > 4294967295L) {
            ToastUtils.showLongToast(R.string.fenix_cut_video_max_file_size_tip);
            return true;
        }
        long capacity = StoragePaths.getTotalStorage();
        long spaceAvailable = StoragePaths.getAvailableStorage();

        // A total capacity of 0 is treated like too little space and also blocks the merge.
        if (capacity == 0 || spaceAvailable < selectedSize) {
            ToastUtils.showLongToast(R.string.fenix_cut_video_no_space);
            return true;
        }
        return false;
    }

    private void openWifiTransfer() {
        Intent intent = new Intent();
        intent.setClass(getContext(), WiFiTransActivity.class);
        startActivity(intent);
    }

    /**
     * Each branch reads the "SELECTED_MEDIAS" list and acts only when the list is present and
     * non-empty. The GIF and picture-edit branches use the first item only, while the composition
     * branch passes every path. Returns early if the fragment has no activity, is not added or has
     * no context.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getActivity() == null || !isAdded() | context == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_VIDEO_TO_GIF:
                if (data == null) {
                    break;
                }
                ArrayList<VideoItem> videoList = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (videoList == null || videoList.size() <= 0) {
                    break;
                }
                ShareHelper.startVideoToGif(context, videoList.get(0).getFilePath());
                break;
            case REQUEST_CODE_PICK_PICTURE:
                if (data == null) {
                    break;
                }
                ArrayList<ImageItem> imageList = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (imageList == null || imageList.size() <= 0) {
                    break;
                }
                ShareHelper.startPictureEdit(context, imageList.get(0).getFilePath(), 0);
                break;
            case REQUEST_CODE_PICTURE_COMPOSITION:
                if (data == null) {
                    break;
                }
                ArrayList<MediaInfo> list = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (list == null || list.size() <= 0) {
                    break;
                }
                // Collects file paths in list order for the composition screen.
                ArrayList<String> bitmapList = new ArrayList<>();
                for (MediaInfo ii : list) {
                    bitmapList.add(ii.getFilePath());
                }
                PictureCompositionActivity.start(context, bitmapList, null);
            default:
                break;
        }
    }

    /**
     * Each of these static helpers logs a "click" event on the home_tools page, differing only in
     * the "btn" value; in this class each runs only after the matching permission is granted.
     */
    public static void reportEditVideoClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_tools");
        bundle.putString("btn", "edit_video");
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void reportVideoToGifClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_tools");
        bundle.putString("btn", "video_to_gif");
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void reportWifiTransferClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_tools");
        bundle.putString("btn", "wifi_transfer");
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void reportEditPictureClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_tools");
        bundle.putString("btn", "edit_picture");
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void reportStitchPictureClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_tools");
        bundle.putString("btn", "stitch_picture");
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void reportVideoCompressClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_tools");
        bundle.putString("btn", "video_compress");
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * Binds toolItems rows by index, with the row count as the item count, so a new tool needs
     * both a new row and a new branch in onToolClicked.
     */
    class ToolsAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ToolViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.fenix_tools_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ToolViewHolder viewHolder = (ToolViewHolder) holder;
            viewHolder.bind(position);
        }

        @Override
        public int getItemCount() {
            return toolItems.length;
        }

        /**
         * Stores the bound position so the click handler can tell which tool was tapped.
         */
        class ToolViewHolder extends RecyclerView.ViewHolder {
            private int position;
            private ImageView iconView;
            private TextView nameView;
            private View newMarkView;
            private View premiumMarkView;

            private ToolViewHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.tools_icon);
                nameView = itemView.findViewById(R.id.tools_name);
                newMarkView = itemView.findViewById(R.id.tools_new_mark);
                premiumMarkView = itemView.findViewById(R.id.tools_premium_mark);
                itemView.setOnClickListener(view -> this.onItemClicked(view));
            }

            private void onItemClicked(View view) {
                onToolClicked();
            }

            /**
             * A flag shows its mark only when it equals 1; any other value hides it.
             */
            private void bind(int position) {
                this.position = position;
                iconView.setImageResource(toolItems[position][1]);
                nameView.setText(toolItems[position][2]);
                newMarkView.setVisibility((toolItems[position][3] == 1) ? View.VISIBLE : View.GONE);
                premiumMarkView.setVisibility((toolItems[position][4] == 1) ? View.VISIBLE : View.GONE);
            }

            /**
             * Positions match the index column of toolItems, which equals the row order; a
             * position outside 0 to 5 does nothing.
             */
            private void onToolClicked() {
                if (position == 0) {
                    // Edit video
                    openVideoEdit();
                } else if (position == 1) {
                    // Compress video
                    compressVideo();
                } else if (position == 2) {
                    // Convert to gif
                    convertVideoToGif();
                } else if (position == 3) {
                    // WIFI transfer
                    openWifiTransferTool();
                } else if (position == 4) {
                    // Edit picture
                    editPicture();
                } else if (position == 5) {
                    // Stitch picture
                    stitchPicture();
                }
            }

            private void openVideoEdit() {
                PermissionHelper.requestPermissions(ToolsFragment.this.getContext(),
                        result -> afterVideoEditPermission(result),
                        "tools_video_edit",
                        PermissionType.PermissionGroups.storage);
                // The mark is cleared and the grid refreshed right after the request is made,
                // without waiting for the permission result; compressVideo does the same.
                ToolsNewMarkPrefs.getInstance(context).clearVideoEditMark();
                refreshAdapter();
            }

            /**
             * The picker and analytics run only when permission was granted; each after-permission
             * callback below works the same way.
             */
            private void afterVideoEditPermission(boolean result) {
                if (result) {
                    pickVideosForMerge();
                    reportEditVideoClick();
                }
            }

            private void compressVideo() {
                PermissionHelper.requestPermissions(ToolsFragment.this.getContext(),
                        result -> afterCompressPermission(result),
                        "tools_video_compress",
                        PermissionType.PermissionGroups.storage);
                ToolsNewMarkPrefs.getInstance(context).clearCompressMark();
                refreshAdapter();
            }

            private void afterCompressPermission(boolean result) {
                if (result) {
                    pickVideoForCompress();
                    reportVideoCompressClick();
                }
            }

            /**
             * Unlike video edit and compress, this tool and the ones below do not clear a "new"
             * mark.
             */
            private void convertVideoToGif() {
                PermissionHelper.requestPermissions(ToolsFragment.this.getContext(),
                        result -> afterGifPermission(result),
                        "tools_video_to_gif",
                        PermissionType.PermissionGroups.storage);
            }

            private void afterGifPermission(boolean result) {
                if (result) {
                    pickVideoToGif();
                    reportVideoToGifClick();
                }
            }

            private void openWifiTransferTool() {
                PermissionHelper.requestPermissions(ToolsFragment.this.getContext(),
                        result -> afterWifiPermission(result),
                        "tools_wifi_tran",
                        PermissionType.PermissionGroups.storage);
            }

            private void afterWifiPermission(boolean result) {
                if (result) {
                    openWifiTransfer();
                    reportWifiTransferClick();
                }
            }

            private void editPicture() {
                PermissionHelper.requestPermissions(ToolsFragment.this.getContext(),
                        result -> afterPicturePermission(result),
                        "tools_picture_edit",
                        PermissionType.PermissionGroups.storage);
            }

            private void afterPicturePermission(boolean result) {
                if (result) {
                    pickPictureForEdit();
                    reportEditPictureClick();
                }
            }

            private void stitchPicture() {
                PermissionHelper.requestPermissions(context,
                        result -> afterStitchPermission(result),
                        "tools_picture_stitch",
                        PermissionType.PermissionGroups.storage);
            }

            private void afterStitchPermission(boolean result) {
                if (result) {
                    pickPicturesForComposition();
                    reportStitchPictureClick();
                }
            }
        }
    }

    /**
     * Adds half the spacing above the first grid row and below the last row, leaving inner rows
     * without extra offset.
     */
    class ToolsItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public ToolsItemDecoration(int itemSpacing) {
            spacing = itemSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            // A view with no adapter position reports RecyclerView.NO_POSITION (-1), which matches
            // none of the branches below, so it gets no offset.
            int position = params.getViewAdapterPosition();
            boolean isLastOdd = (toolItems.length % 2 == 0);
            if (toolItems.length <= 2) {
                outRect.top = spacing / 2;
                outRect.bottom = spacing / 2;
            } else if (position == 0 || position == 1) {
                outRect.top = spacing / 2;
            } else if ((position == toolItems.length - 2) && isLastOdd
                    || position == toolItems.length - 1) {
                outRect.bottom = spacing / 2;
            }
        }
    }

    /**
     * Reports the fully qualified class name as the page name.
     */
    @Override
    public String getPageName() {
        return getClass().getName();
    }
}
