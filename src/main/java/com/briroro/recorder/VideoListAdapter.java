/*
 * RecyclerView adapter for the home list. displayItems supplies both the row count and each row's
 * type, and the type picks one of five holder kinds. Local and repair rows report to inner
 * listeners that share a select mode: a long press enters it, later taps toggle rows, and the
 * selected paths are kept in selectedPaths with the count reported to the VideoListCallback. Local
 * rows also open a popup menu for delete, edit, rename and compress. No row is bound until
 * setListener has supplied a callback whose isReady returns true.
 */
package com.briroro.recorder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoListAdapter extends RecyclerView.Adapter {
    private Context context;
    private RecyclerView mRecyclerView;
    private LayoutInflater inflater;
    private VideoListCallback listener;

    /**
     * Static, so shared by every adapter instance; release() clears both maps.
     */
    public static Map<RepairManager.RepairListener, FileVideoCardLoader.FileCardData> repairItems =
            new HashMap<>();
    public static Map<RepairManager.RepairListener, PickerItem> localItems =
            new HashMap<>();
    private PopupWindow menuPopup;
    private View menuView;
    /**
     * items is walked by clearSelection, displayItems backs the adapter positions, and bannerItems
     * feeds the header row.
     */
    private ArrayList<ListItem> items;
    private GuideBubbleWindow guideController;
    private ArrayList<ListItem> displayItems;
    private ArrayList<PageState> bannerItems;
    private boolean selectMode;
    /**
     * Paths of the selected local and repair rows. The toggles add or remove a path according to
     * each item's selected flag, so a path appears once while that flag stays in sync.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private int lastTabPosition = 0;

    private HeaderListener headerListener = new HeaderListener() {
        @Override
        public void onTabSelected(int position) {
            lastTabPosition = position;
            if (listener != null) {
                listener.onTabChanged(position);
            }
        }
    };

    /**
     * Handles local video rows. The popup menu views are created on the first onMenuRequested and
     * reused afterwards, and currentItem records the row whose menu was opened last, which the
     * menu handlers act on.
     */
    private LocalItemListener localItemListener = new LocalItemListener() {

        private View menuDeleteView;
        private View menuEditView;
        private View menuCompressView;
        private View menuCompressPremiumMark;
        private View menuRenameView;
        private View menuRenameLayout;
        // Called once, when the popup is first built; the compress premium mark is always hidden.
        private void initMenuViews(View menuView) {
            menuDeleteView = menuView.findViewById(R.id.fenix_menu_delete_click_view);
            menuEditView = menuView.findViewById(R.id.fenix_menu_edit_click_view);
            menuRenameView = menuView.findViewById(R.id.fenix_menu_rename_click_view);
            menuRenameLayout = menuView.findViewById(R.id.fenix_menu_rename_layout);
            menuCompressView = menuView.findViewById(R.id.fenix_menu_compress_click_view);
            menuCompressPremiumMark = menuView.findViewById(R.id.fenix_menu_compress_premium_mark);
            menuCompressPremiumMark.setVisibility(View.GONE);

            menuDeleteView.setOnClickListener(v -> onDeleteClick(v));
            menuEditView.setOnClickListener(v -> onEditClick(v));
            menuRenameView.setOnClickListener(v -> onRenameClick(v));
            menuCompressView.setOnClickListener(v -> onCompressClick(v));
        }

        private PickerItem currentItem;
        @Override
        public void onLocalItemSelected(int position, PickerItem item) {
            // A position of -1 is ignored. Outside select mode a tap previews the video; inside
            // it, the tap toggles the row.
            if (position == -1) {
                return;
            }
            if (selectMode) {
                toggleSelection(position, item);
            } else {
                ShareHelper.previewVideo(context, item.getPath(), "localVideo");
            }
        }

        @Override
        public void onLocalItemLongPressed(int position, PickerItem item) {
            if (position == -1) {
                return;
            }
            // A long press only enters select mode and selects the pressed row; while select mode
            // is already on it does nothing. notifyDataSetChanged rebinds every row in the new
            // mode, and onDataLoaded tells the host.
            if (!selectMode) {
                selectMode = true;
                notifyDataSetChanged();
                toggleSelection(position, item);
                if (listener != null) {
                    listener.onDataLoaded();
                }
            }
        }

        @Override
        public void onMenuRequested(View view, PickerItem item) {
            currentItem = item;
            // The popup is built once with focusable true and then reused; only the rename rows
            // and the position change per item.
            if (menuPopup == null) {
                menuView = LayoutInflater.from(context).inflate(R.layout.fenix_local_video_menu_item, null);
                initMenuViews(menuView);
                menuPopup = new PopupWindow(menuView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        true);

                menuPopup.setBackgroundDrawable(context.getDrawable(R.drawable.fenix_local_video_menu_bg));
                int elevation = context.getResources().getDimensionPixelSize(R.dimen.fenix_local_video_popup_window_elevation);
                menuPopup.setElevation(elevation);
            }
            menuRenameView.setVisibility(currentItem.isRenameEnabled() ? View.VISIBLE : View.GONE);
            menuRenameLayout.setVisibility(currentItem.isRenameEnabled() ? View.VISIBLE : View.GONE);
            // The menu is right-aligned to the screen and then shifted left by the x-offset
            // dimension; calculatePopupOffset decides whether it sits above or below the anchor.
            int offsets[] = calculatePopupOffset(view, menuView);
            int offsetX = context.getResources().getDimensionPixelSize(R.dimen.fenix_local_video_popup_window_x_offset);
            offsets[0] = offsets[0] - offsetX;
            menuPopup.showAtLocation(view, Gravity.START|Gravity.TOP, offsets[0], offsets[1]);
        }

        private void onDeleteClick(View view) {
            menuPopup.dismiss();

            if (currentItem == null) {
                return;
            }

            // No delete listener is passed, so the adapter is not notified of the deletion here.
            ShareHelper.deleteVideo(context, currentItem.getPath(), (DeleteVideoDialog.SingleDeleteListener) null);
        }

        private void onEditClick(View view) {
            menuPopup.dismiss();
            if (currentItem == null) {
                return;
            }
            // Editing opens only after storage permission is granted; a denial does nothing.
            PermissionHelper.requestPermissions(context, (result) -> onPermissionResult(result), "local_video", PermissionType.PermissionGroups.storage);
        }

        private void onPermissionResult(boolean result) {
            if (result) {
                ShareHelper.editVideo(context, currentItem.getPath(), "local_video");
            }
        }

        private void onRenameClick(View view) {
            menuPopup.dismiss();

            if (currentItem == null) {
                return;
            }
            // Renaming searches displayItems, so the position returned on success is also the
            // adapter position that gets rebound.
            VideoRenamer.show(context, currentItem, displayItems, (int position) -> onRenameResult(position));
        }

        private void onRenameResult(int position) {
            notifyItemChanged(position);
        }

        private void onCompressClick(View view) {
            menuPopup.dismiss();
            VideoCompressUtils.launchCompress(context, currentItem.getPath());
            CompressAnalytics.logClick("local_video_menu");
        }

        @Override
        public void onGuideRequested(View view) {

            // Any earlier bubble is dismissed first, so at most one guide bubble created here is
            // shown.
            if (guideController != null) {
                guideController.dismiss();
            }
            guideController = new GuideBubbleWindow(context);
            GuideBubbleWindow.GuideItem repairGuide =
                    new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                            .text(context.getResources()
                                    .getString(R.string.fenix_guide_repair_again))
                            .gravity(Gravity.TOP)
                            .view(view)
                            .build();
            guideController.addItem(repairGuide);
            guideController.show();
        }

        // Flips the item's flag, adds or removes its path, rebinds the row and reports the new
        // count. For example, selecting A and then B reports 2, and tapping A again reports 1.
        private void toggleSelection(int position, PickerItem item) {
            if (item.isSelected()) {
                item.setSelected(false);
                selectedPaths.remove(item.getPath());
            } else {
                item.setSelected(true);
                selectedPaths.add(item.getPath());
            }
            notifyItemChanged(position);
            if (listener != null) {
                listener.onSelectionCountChanged(selectedPaths.size());
            }
        }
    };

    private CloudItemListener cloudItemListener = new CloudItemListener() {

        @Override
        public void onItemClicked(int position) {
            if (listener != null) {
                listener.onCloudItemClicked(position);
            }
        }
    };

    /**
     * Same select-mode rules as the local listener, except that a tap outside select mode does
     * nothing.
     */
    private RepairItemListener repairItemListener = new RepairItemListener() {
        @Override
        public void onRepairItemSelected(int position, FileVideoCardLoader.FileCardData data) {
            if (position == -1) {
                return;
            }
            if (selectMode) {
                toggleSelection(position, data);
            }
        }

        @Override
        public void onRepairItemLongPressed(int position, FileVideoCardLoader.FileCardData data) {
            if (position == -1) {
                return;
            }
            if (!selectMode) {
                selectMode = true;
                notifyDataSetChanged();
                toggleSelection(position, data);
                if (listener != null) {
                    listener.onDataLoaded();
                }
            }
        }

        // Uses FileCardData's public selected and path fields in place of PickerItem accessors.
        private void toggleSelection(int position, FileVideoCardLoader.FileCardData data) {
            if (data.selected) {
                data.selected = false;
                selectedPaths.remove(data.path);
            } else {
                data.selected = true;
                selectedPaths.add(data.path);
            }
            notifyItemChanged(position);
            if (listener != null) {
                listener.onSelectionCountChanged(selectedPaths.size());
            }
        }
    };

    public VideoListAdapter(Context context, RecyclerView rv,
                            ArrayList<ListItem> items, ArrayList<ListItem> displayItems,
                            ArrayList<PageState> bannerItems) {
        this.context = context;
        mRecyclerView = rv;
        inflater = LayoutInflater.from(this.context);
        this.items = items;
        this.displayItems = displayItems;
        this.bannerItems = bannerItems;
    }

    /**
     * TYPE_BANNER, TYPE_CLOUD_VIDEO, TYPE_CLOUD_IMAGE and TYPE_REPAIR_VIDEO get their own holders;
     * TYPE_LOCAL_VIDEO and any other value fall through to the local video holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == ListItem.TYPE_BANNER) {
            View itemView = inflater.inflate(R.layout.fenix_list_head_item, parent, false);
            DirPickerHolder headHolder = new DirPickerHolder(itemView, this, bannerItems);
            holder = headHolder;
            headHolder.setDirSelectListener(headerListener);
        } else if (viewType == ListItem.TYPE_CLOUD_VIDEO) {
            View cloudVideoView = inflater.inflate(R.layout.fenix_cloud_video_card_item,parent,false);
            CloudVideoViewHolder cloudVideoViewHolder = new CloudVideoViewHolder(cloudVideoView, this);
            cloudVideoViewHolder.setDeleteListener(cloudItemListener);

            holder = cloudVideoViewHolder;
        } else if (viewType == ListItem.TYPE_CLOUD_IMAGE) {
            View cloudImageView = inflater.inflate(R.layout.fenix_cloud_image_card_item,parent,false);
            ImageCardViewHolder imageCardViewHolder = new ImageCardViewHolder(cloudImageView, this);
            imageCardViewHolder.setDeleteListener(cloudItemListener);

            holder = imageCardViewHolder;
        } else if (viewType == ListItem.TYPE_REPAIR_VIDEO) {

            View repairVideoItem = inflater.inflate(R.layout.fenix_repair_video_item,parent,false);
            RepairViewHolder repairViewHolder = new RepairViewHolder(repairVideoItem, this);
            repairViewHolder.setSelectListener(repairItemListener);

            holder = repairViewHolder;
        } else {
            View itemView = inflater.inflate(R.layout.fenix_local_video_item, parent, false);
            LocalVideoViewHolder videoHolder = new LocalVideoViewHolder(itemView, this);
            videoHolder.setItemListener(localItemListener);

            holder = videoHolder;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // While the callback is missing or not ready, rows are created but left unbound until a
        // later notify call rebinds them.
        if (!isListenerReady()){
            return;
        }
        int viewType = getItemViewType(position);
        if (viewType == ListItem.TYPE_BANNER) {
            DirPickerHolder headHolder = (DirPickerHolder) holder;
            // The header binds the whole banner list; its displayItems entry is still needed,
            // because only that entry yields TYPE_BANNER for this position.
            headHolder.setDirs(bannerItems);
        } else if (viewType == ListItem.TYPE_CLOUD_VIDEO) {
            CloudVideoViewHolder cloudVideoViewHolder = (CloudVideoViewHolder) holder;
            cloudVideoViewHolder.bind(displayItems.get(position), position);
        } else if (viewType == ListItem.TYPE_CLOUD_IMAGE) {
            ImageCardViewHolder imageCardViewHolder = (ImageCardViewHolder) holder;
            imageCardViewHolder.bind(displayItems.get(position), position);
        } else if (viewType == ListItem.TYPE_REPAIR_VIDEO) {
            RepairViewHolder repairViewHolder = (RepairViewHolder) holder;
            repairViewHolder.bind(displayItems.get(position), position);
        } else {
            LocalVideoViewHolder videoHolder = (LocalVideoViewHolder) holder;
            videoHolder.bind(displayItems.get(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row type comes from displayItems, so any change to that list must be matched by a
        // notify call before the next layout.
        return displayItems.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    /**
     * Returns screen coordinates for the popup's top-left corner: x right-aligns the menu to the
     * screen, and y places it under the anchor unless too little room remains below. Example:
     * screen height 1920, anchor top 1700, anchor height 100 and menu height 300 leave
     * 1920-1700-100=120 < 300, so y = 1700-300 = 1400, above the anchor.
     */
    private int[] calculatePopupOffset(View anchor, View content) {
        int offset[] = new int[2];
        int anchorPosition[] = new int[2];
        anchor.getLocationOnScreen(anchorPosition);
        int h = anchor.getHeight();
        int screenHeight = ActivityFinisher.getScreenHeight(anchor.getContext());
        int screenWidth = ActivityFinisher.getScreenWidth(anchor.getContext());
        // Measuring with UNSPECIFIED gives the menu's natural size before the popup has ever been
        // laid out.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int contentHeight = content.getMeasuredHeight();
        int contentWidth = content.getMeasuredWidth();

        if (screenHeight - anchorPosition[1] - h < contentHeight) {
            offset[0] = screenWidth - contentWidth;
            offset[1] = anchorPosition[1] - contentHeight;
        } else {
            offset[0] = screenWidth - contentWidth;
            offset[1] = anchorPosition[1] + h;
        }
        return offset;
    }

    public interface HeaderListener {
        void onTabSelected(int position);
    }
    public interface LocalItemListener {
        void onLocalItemSelected(int position, PickerItem item);
        void onLocalItemLongPressed(int position, PickerItem item);
        void onMenuRequested(View view, PickerItem item);
        void onGuideRequested(View view);
    }

    public interface CloudItemListener {
        void onItemClicked(int position);
    }

    public interface RepairItemListener {
        void onRepairItemSelected(int position, FileVideoCardLoader.FileCardData data);
        void onRepairItemLongPressed(int position, FileVideoCardLoader.FileCardData data);
    }

    /**
     * Returns -1 when no callback has been set.
     */
    public int findPosition(String path) {
        if (listener != null) {
            return listener.findPosition(path);
        }
        return -1;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public interface VideoListCallback {
        void onDataLoaded();
        void onSelectionCountChanged(int count);
        void onTabChanged(int position);
        boolean isReady();
        int findPosition(String path);
        void onCloudItemClicked(int position);
    }

    /**
     * Returns false without a callback, which makes onBindViewHolder skip every row.
     */
    public boolean isListenerReady() {
        if (listener != null) {
            return listener.isReady();
        }
        return false;
    }

    /**
     * Clears the selected flags by matching each selected path against every local and repair item
     * in items, not displayItems. It does not call onSelectionCountChanged, so the host must
     * update its own count.
     */
    public void clearSelection() {
        selectMode = false;

        for (String path : selectedPaths) {
            for (ListItem item : items) {
                if (item.getType() == ListItem.TYPE_LOCAL_VIDEO) {
                    PickerItem video = ((PickerItem)item.getData());
                    if (TextUtils.equals(path, video.getPath())) {
                        video.setSelected(false);
                    }
                } else if (item.getType() == ListItem.TYPE_REPAIR_VIDEO) {
                    FileVideoCardLoader.FileCardData videoCard = (FileVideoCardLoader.FileCardData) item.getData();
                    if (TextUtils.equals(path, videoCard.path)) {
                        videoCard.selected = false;
                    }
                }
            }
        }
        selectedPaths.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list; callers that modify it change the adapter's selection state directly.
     */
    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }
    /**
     * Only the path is dropped and the new count reported; the item's own selected flag is left as
     * it is.
     */
    public void removeSelected(String path) {
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
            if (listener != null) {
                listener.onSelectionCountChanged(selectedPaths.size());
            }
        }
    }

    public int getLastTabPosition() {
        return lastTabPosition;
    }

    public void setListener(VideoListCallback listener) {
        this.listener = listener;
    }

    public void dismissGuide() {
        if (guideController != null) {
            guideController.dismiss();
        }
    }

    public boolean isListScrollable() {
        // True when the total content height exceeds the visible height, meaning the list can
        // actually scroll.
        return mRecyclerView.computeVerticalScrollRange() > mRecyclerView.computeVerticalScrollExtent();
    }

    /**
     * Dismisses the guide and any open menu and empties both static maps, which are shared by
     * every adapter instance.
     */
    public void release() {
        dismissGuide();
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
        }
        repairItems.clear();
        localItems.clear();
    }
}
