/*
 * Binds one local video row and drives its share, menu, selection and repair actions. bind reads
 * the PickerItem and loads its thumbnail. It then resumes any repair task, and only after that
 * refreshes the progress bar, the select-mode layout and the repair button. Repair state is stored
 * on the PickerItem as a status (0 normal, 1 repairing, 2 waiting) plus a percentage. The listener
 * created in startRepair finds its item through the static VideoListAdapter.localItems map and
 * asks the adapter to rebind that row by path. So whichever holder shows the video at that moment
 * redraws it, not necessarily this one.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.signature.ObjectKey;
import com.fenix.videoeditor.screenrecorder.R;

import java.io.FileNotFoundException;

public class LocalVideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    /**
     * A static one-shot switch. The first bound video needing repair while it is true clears it
     * and may show the repair guide. It is public and is only cleared here.
     */
    public static boolean showRepairTip;

    private ImageView thumb;
    private TextView duration;
    private TextView name;
    private TextView size;
    private ImageView shareButton;
    private ImageView repairButton;
    private ImageView menuButton;
    private View container;

    private View repairProgressLayout;
    private ProgressBar repairProgress;
    private TextView repairText;
    private ImageView repairClose;
    private Context context;
    private VideoListAdapter adapter;
    private View selectLayout;
    private View buttonContainer;
    /**
     * Set by bind. Most handlers return early while it is null.
     */
    private PickerItem localVideo;
    /**
     * Row callbacks. Taps, long presses, the menu and the guide do nothing while it is null.
     */
    private VideoListAdapter.LocalItemListener listener;

    public LocalVideoViewHolder(View itemView, VideoListAdapter adapter) {
        super(itemView);
        context = itemView.getContext();
        this.adapter = adapter;

        container = itemView.findViewById(R.id.fenix_video_container);
        thumb = itemView.findViewById(R.id.video_thumb_view);
        duration = itemView.findViewById(R.id.video_duration);
        name = itemView.findViewById(R.id.fenix_video_name);
        size = itemView.findViewById(R.id.fenix_video_size);
        shareButton = itemView.findViewById(R.id.fenix_video_share);
        repairButton = itemView.findViewById(R.id.fenix_video_repair);
        menuButton = itemView.findViewById(R.id.fenix_video_menu);
        buttonContainer = itemView.findViewById(R.id.fenix_video_button_container);
        selectLayout = itemView.findViewById(R.id.video_select_layout);

        // One holder serves as the click listener for all its buttons, and onClick tells them
        // apart by identity.
        container.setOnClickListener(this);
        // Returning false leaves the long press unconsumed, so Android still performs the normal
        // click when the finger lifts.
        container.setOnLongClickListener((view) -> {
            onLongClick(view);
            return false;
        });
        shareButton.setOnClickListener(this);
        repairButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        repairProgressLayout = itemView.findViewById(R.id.repair_progress_layout);
        repairProgress = itemView.findViewById(R.id.repair_progress);
        // The bar runs from 0 to 100, so the stored repair progress is drawn as a percentage.
        repairProgress.setMax(100);
        repairText = itemView.findViewById(R.id.repair_text);
        repairClose = itemView.findViewById(R.id.repair_close);
        repairClose.setOnClickListener(this);
    }

    /**
     * The long press goes to the listener only when a video and a listener exist and no repair is
     * waiting or running.
     */
    private boolean onLongClick(View view) {
        if (localVideo==null||listener==null){
            return false;
        }

        if(!isRepairing()) {
            listener.onLocalItemLongPressed(getAdapterPosition(), localVideo);
        }

        return false;
    }

    public void bind(ListItem item, int position) {
        // The holder must be bound to a PickerItem. The ObjectKey signature ties the cached
        // thumbnail to lastModified, so a rewritten file at the same path loads a fresh thumbnail.
        localVideo = (PickerItem) item.getData();
        ImageLoader.requestManager(context).asBitmap()
                .load(localVideo.getPath())
                .signature(new ObjectKey(String.valueOf(localVideo.getLastModified())))
                .placeholder(R.drawable.fenix_local_video_placeholder)
                .error(R.drawable.fenix_local_video_placeholder)
                .into(thumb);
        duration.setText(TimeFormatUtil.formatDuration(localVideo.getDuration()));
        name.setText(localVideo.getName());
        size.setText(context.getString(R.string.fenix_video_size,
                FormatUtils.formatFileSize(localVideo.getSize())));

        // autoRepairIfNeeded can set status 2. That is why it runs before updateRepairProgress and
        // updateSelectState, which both read the status.
        autoRepairIfNeeded();
        updateRepairProgress();
        updateSelectState();
        // The repair button and the guide depend only on needsRepair, not on whether a repair is
        // under way.
        if (localVideo.needsRepair()) {
            repairButton.setVisibility(View.VISIBLE);
            showRepairTipIfNeeded();
        } else {
            repairButton.setVisibility(View.GONE);
        }
    }

    /**
     * The static switch is used up even when the guide setting is off. The setting is turned off
     * before the guide is requested, so the guide is requested at most once while that setting
     * stays off.
     */
    private void showRepairTipIfNeeded() {
        if (!showRepairTip) {
            return;
        }
        showRepairTip = false;
        if (!AppSettings.getInstance(context).isRepairGuideEnabled()) {
            return;
        }
        AppSettings.getInstance(context).setRepairGuideEnabled(false);

        // Waits for the next layout pass so the button has its final position when the guide is
        // anchored to it. The observer then removes itself so it fires only once.
        repairButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                repairButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (listener != null) {
                    listener.onGuideRequested(repairButton);
                }
            }
        });
    }

    private void updateSelectState() {
        // A waiting or repairing row keeps its normal buttons even in select mode. Otherwise the
        // action buttons hide, the menu turns INVISIBLE and keeps its space, and the select layout
        // mirrors the item's selected flag.
        if (adapter.isSelectMode() && !isRepairing()) {
            buttonContainer.setVisibility(View.GONE);
            menuButton.setVisibility(View.INVISIBLE);
            selectLayout.setSelected(localVideo.isSelected());
            selectLayout.setVisibility(View.VISIBLE);
        } else {
            menuButton.setVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.VISIBLE);
            selectLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == container) {
            onItemClick();
        } else if (v == shareButton) {
            onShareClick();
        } else if (v == menuButton) {
            onMenuClick();
        } else if (v == repairButton) {
            onRepairClick();
        } else if (v == repairClose) {
            onRepairCloseClick();
        }
    }

    private void onItemClick() {
        if (localVideo == null || listener == null) {
            return;
        }
        // Taps during a repair do nothing; otherwise the position and item go to the listener.
        if(!isRepairing()) {
            listener.onLocalItemSelected(getAdapterPosition(), localVideo);
        }
    }

    private void onShareClick() {
        if(localVideo==null){
            return;
        }

        // Taps that ClickGuard reports as too fast are ignored.
        if(ClickGuard.isFastClick()){
            return;
        }

        shareVideo();
    }

    private void shareVideo() {
            ShareHelper.shareVideo(context, localVideo, new ShareDialog.ShareListener() {
                @Override
                public void onShared(String from, String shareTo, String extra) {
                    // Runs only after a share completes: it builds attachment info from the file's
                    // MediaFileTable entry, then logs the share under "local_video".
                    ShareIntents.buildAttachmentInfo(MediaFileTable.getFileInfo(localVideo.getPath()));
                    ShareAnalytics.logShareIconClick(1,
                            from, shareTo, "local_video");
                }

                @Override
                public void onCancelled() {

                }
            });
    }

    private void onMenuClick() {
        if (localVideo != null && listener != null) {
            listener.onMenuRequested(menuButton, localVideo);
        }
    }

    private void onRepairClick() {
        // Ignored while a repair is waiting or running. An empty path shows a not-found toast
        // instead of starting a repair.
        if (localVideo == null || isRepairing()) {
            return;
        }

        if (TextUtils.isEmpty(localVideo.getPath())) {
            ToastUtils.showToast(R.string.fenix_video_not_found);
            return;
        }

        startRepair();
        // Called right away so the row shows the waiting state without needing a rebind.
        updateRepairProgress();
    }

    private void autoRepairIfNeeded() {
        // When RepairManager already holds a task for this path but the item is idle, startRepair
        // is called again so the row follows that task.
        if (!localVideo.needsRepair()) {
            return;
        }
        if (isRepairing()) {
            return;
        }
        if (RepairManager.getInstance(context).hasTask(localVideo.getPath())) {
            startRepair();
        }
    }

    private void startRepair() {
        // Status values: 0 normal, 1 repairing, 2 waiting
        RepairManager.RepairListener repairListener = new RepairManager.RepairListener() {
            @Override
            public void onStart() {
                PickerItem video = VideoListAdapter.localItems.get(this);
                if (video != null) {
                    video.setRepairStatus(1);
                    int itemPos = adapter.findPosition(video.getPath());
                    if (itemPos != -1) {
                        adapter.notifyItemChanged(itemPos);
                    }
                }
            }

            @Override
            public void onProgress(int progress) {
                PickerItem video = VideoListAdapter.localItems.get(this);
                if (video != null) {
                    video.setRepairStatus(1);
                    video.setRepairProgress(progress);
                    int itemPos = adapter.findPosition(video.getPath());
                    if (itemPos != -1) {
                        adapter.notifyItemChanged(itemPos);
                    }
                }
            }

            @Override
            public void onStop(String newPath) {
                PickerItem video = VideoListAdapter.localItems.get(this);
                if (video != null) {
                    video.setRepairStatus(0);
                    video.setRepairProgress(0);

                    int itemPos = adapter.findPosition(video.getPath());
                    if (itemPos != -1) {
                        adapter.notifyItemChanged(itemPos);
                    }

                    // On success, the old item is reset and a DELETE_VIDEO broadcast carries its
                    // old path.
                    Intent deleteIntent = new Intent("com.briroro.recorder.action.DELETE_VIDEO");
                    deleteIntent.putExtra("key_video_path", video.getPath());
                    LocalBroadcaster.getInstance(context).sendBroadcast(deleteIntent);
                }

                // Runs even when the map entry is missing, so the repaired file at newPath is
                // registered either way.
                MediaFileUtils.registerVideoAsync(context, newPath, false);
                ToastUtils.showLongToast(context, R.string.fenix_video_repair_success);

                // Removing the entry ends the link. Any later callback from this listener finds
                // null and skips its row update.
                VideoListAdapter.localItems.remove(this);
            }

            @Override
            public void onCancel() {
                PickerItem video = VideoListAdapter.localItems.get(this);
                if (video != null) {
                    video.setRepairStatus(0);
                    video.setRepairProgress(0);
                    int itemPos = adapter.findPosition(video.getPath());
                    if (itemPos != -1) {
                        adapter.notifyItemChanged(itemPos);
                    }
                }

                VideoListAdapter.localItems.remove(this);
            }

            @Override
            public void onError(Exception e) {
                PickerItem video = VideoListAdapter.localItems.get(this);
                if (video != null) {
                    video.setRepairStatus(0);
                    video.setRepairProgress(0);
                    int itemPos = adapter.findPosition(video.getPath());
                    if (itemPos != -1) {
                        adapter.notifyItemChanged(itemPos);
                    }
                }

                // A FileNotFoundException gets the not-found message; any other error gets the
                // generic failure message.
                if (e instanceof FileNotFoundException) {
                    ToastUtils.showLongToast(context, R.string.fenix_video_not_found);
                } else {
                    ToastUtils.showLongToast(context, R.string.fenix_video_repair_failed);
                }
                VideoListAdapter.localItems.remove(this);
            }
        };

        // The entry must be in the map before repair is requested, because every callback finds
        // its item by this listener. Status 2 shows waiting until onStart sets 1.
        VideoListAdapter.localItems.put(repairListener, localVideo);
        localVideo.setRepairStatus(2);
        RepairManager.getInstance(context).repair(localVideo.getPath(), true,
                VideoRepairer.Orientation.NONE, repairListener);
    }

    private boolean isRepairing() {
        // Any nonzero status counts, so waiting (2) blocks taps, repair and the select layout just
        // as running (1) does.
        return localVideo != null && localVideo.getRepairStatus() != 0;
    }

    private void updateRepairProgress() {
        // Status 1 shows the bar at the stored percentage, for example 40 fills 40 of 100 and is
        // formatted into the progress text. Status 2 shows an empty bar with waiting text, and any
        // other value hides the layout.
        if (localVideo.getRepairStatus() == 1) {
            repairProgressLayout.setVisibility(View.VISIBLE);
            repairProgress.setProgress(localVideo.getRepairProgress());
            repairText.setText(context.getString(R.string.fenix_common_progress, localVideo.getRepairProgress()));
        } else if (localVideo.getRepairStatus() == 2) {
            repairProgressLayout.setVisibility(View.VISIBLE);
            repairProgress.setProgress(0);
            repairText.setText(R.string.fenix_common_waiting);
        } else {
            repairProgressLayout.setVisibility(View.GONE);
        }
    }

    private void onRepairCloseClick() {
        if (localVideo != null) {
            // Cancels by path through RepairManager. The row's status changes only through the
            // repair listener's callbacks.
            RepairManager.getInstance(context).cancel(localVideo.getPath());
        }
    }

    /**
     * Must be set for taps, long presses, the menu and the guide to reach anyone.
     */
    public void setItemListener(VideoListAdapter.LocalItemListener listener){
        this.listener = listener;
    }
}
