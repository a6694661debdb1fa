/*
 * Binds a FileCardData item to a row that shows a title built from the file's modified time, its
 * size, repair and delete buttons, a selection overlay and a progress strip. Repair state lives on
 * the data item: status is 0 when idle, 1 while repairing, 2 while waiting and 3 once repaired,
 * and flags holds the progress value. startRepair stores a RepairManager listener in the static
 * VideoListAdapter.repairItems map. Each callback looks up its item there, updates it, and asks
 * the adapter to rebind the row found by path, so progress survives view recycling. bind first
 * re-attaches a pending manager task, then redraws progress and button visibility from that state.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.VideoRepairer.Orientation;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;

/**
 * <p> This class is a ViewHolder for a corrupted video that can be repaired.
 */
public class RepairViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    private Context context;
    private SimpleDateFormat dateFormat;

    private View container;
    private TextView nameView;
    private TextView sizeView;

    private TextView repairButton;
    private TextView deleteButton;
    private View selectLayout;

    private View progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private ImageView closeButton;

    /**
     * The item currently bound. Its status and flags fields drive every visibility decision in
     * this holder.
     */
    private FileVideoCardLoader.FileCardData video;
    private VideoListAdapter adapter;
    private VideoListAdapter.RepairItemListener selectListener;

    public RepairViewHolder(View itemView, VideoListAdapter adapter) {
        super(itemView);
        context = itemView.getContext();
        this.adapter = adapter;

        container = itemView.findViewById(R.id.fenix_video_container);
        nameView = itemView.findViewById(R.id.repair_video_name);
        sizeView = itemView.findViewById(R.id.repair_video_size);

        repairButton = itemView.findViewById(R.id.repair_video_btn);
        deleteButton = itemView.findViewById(R.id.delete_repair_video_btn);
        repairButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        container.setOnClickListener(this);
        container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press is ignored while a repair is attached. Returning false leaves the
                // event not consumed.
                if (video != null && selectListener != null && !isBusy()) {
                    selectListener.onRepairItemLongPressed(getAdapterPosition(), video);
                }
                return false;
            }
        });
        selectLayout = itemView.findViewById(R.id.video_select_layout);

        progressLayout = itemView.findViewById(R.id.repair_progress_layout);
        progressBar = itemView.findViewById(R.id.repair_progress);
        // The bar takes video.flags directly, so progress is measured on a scale of 100.
        progressBar.setMax(100);
        progressText = itemView.findViewById(R.id.repair_text);
        closeButton = itemView.findViewById(R.id.repair_close);
        closeButton.setOnClickListener(this);

        // Produces a title of the form Corrupted_ followed by the modified time as yyyyMMdd_HHmmss
        // digits.
        dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    }

    public void bind(ListItem item, int position) {
        // The cast assumes that every item routed to this holder carries FileCardData.
        video = (FileVideoCardLoader.FileCardData) item.getData();

        String title = "Corrupted_" + dateFormat.format(video.lastModified);
        nameView.setText(title);

        String size = context.getString(R.string.fenix_video_size,
                FormatUtils.formatFileSize(video.size));
        sizeView.setText(size);

        // Order matters: checkRepair may set status to 2 through startRepair before updateProgress
        // and updateActionState read it.
        checkRepair();
        updateProgress();
        updateActionState();
    }

    private void updateActionState() {
        // The selection overlay replaces the buttons only for idle items in select mode. A busy
        // item keeps its buttons even in select mode.
        if (!isBusy() && adapter.isSelectMode()) {

            repairButton.setVisibility(View.GONE);
            // The delete button stays INVISIBLE and keeps its layout space, while the repair
            // button is removed with GONE.
            deleteButton.setVisibility(View.INVISIBLE);
            selectLayout.setSelected(video.selected);
            selectLayout.setVisibility(View.VISIBLE);
        } else {
            repairButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            selectLayout.setVisibility(View.GONE);
        }
    }

    private void checkRepair() {
        if (!isBusy()) {
            RepairManager manager = RepairManager.getInstance(context);
            // When the manager already holds a task for this path but the item is idle, for
            // example after the data was reloaded, startRepair(null) maps a fresh listener to this
            // item.
            if (manager.hasTask(video.path)) {
                startRepair(null);
            }
        }
    }

    private void updateProgress() {
        // status 1: repairing, 2: waiting
        if (video.status == 1) {
            progressLayout.setVisibility(View.VISIBLE);
            progressBar.setProgress(video.flags);
            progressText.setText(context.getString(R.string.fenix_common_progress, video.flags));
        } else if (video.status == 2) {
            progressLayout.setVisibility(View.VISIBLE);
            progressText.setText(R.string.fenix_common_waiting);
            progressBar.setProgress(0);
        } else {
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == container) {
            onContainerClick();
        } else if (v == repairButton) {
            onRepairClick();
        } else if (v == deleteButton) {
            openVideo();
        } else if (v == closeButton) {
            cancelRepair();
        }
    }

    private void onContainerClick() {
        if (selectListener != null
                && video != null
                && adapter != null
                && adapter.isSelectMode()
                && !isBusy()) {
            // Selection is reported only in select mode and only for an idle item, matching when
            // updateActionState shows the overlay.
            selectListener.onRepairItemSelected(getAdapterPosition(), video);
        }
    }

    private void onRepairClick() {
        // status 3: already repaired
        if (video == null || video.status == 3) {
            return;
        }
        if (TextUtils.isEmpty(video.path)) {
            ToastUtils.showToast(R.string.fenix_video_not_found);
            return;
        }

        // Files with the marker are repaired without an orientation. The others ask the user for
        // vertical or horizontal first.
        if (video.hasViMarker) {
            startRepair(null);
        } else {
            showResolutionDialog();
        }
    }

    /**
     * null maps to Orientation.NONE, true to Vertical and false to Horizontal. Setting status to 2
     * first lets the updateProgress call at the end show the waiting state.
     */
    private void startRepair(final Boolean vertical) {
        video.status = 2;
        final Orientation orientation;
        if (vertical == null) {
            orientation = Orientation.NONE;
        } else if (vertical) {
            orientation = Orientation.Vertical;
        } else {
            orientation = Orientation.Horizontal;
        }

        // The callbacks find their item through the map by listener identity and find the row by
        // path each time, because this holder may have been rebound and the row may have moved.
        RepairManager.RepairListener listener = new RepairManager.RepairListener() {
            @Override
            public void onStart() {
                FileVideoCardLoader.FileCardData data = VideoListAdapter.repairItems.get(this);
                if (data == null) {
                    return;
                }
                data.status = 1;
                int position = adapter.findPosition(data.path);
                if (position != -1) {
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onProgress(int progress) {
                FileVideoCardLoader.FileCardData data = VideoListAdapter.repairItems.get(this);
                if (data == null) {
                    return;
                }
                data.status = 1;
                data.flags = progress;
                int position = adapter.findPosition(data.path);
                if (position != -1) {
                    // While adapter.isListScrollable() returns true the row refresh is skipped,
                    // but flags is still stored, so the next bind shows the latest value.
                    if (!adapter.isListScrollable()) {
                        adapter.notifyItemChanged(position);
                    }
                }
            }

            @Override
            public void onStop(String outPath) {
                FileVideoCardLoader.FileCardData data = VideoListAdapter.repairItems.get(this);
                if (data != null) {
                    data.status = 3;
                    data.flags = 0;
                    int position = adapter.findPosition(data.path);
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }

                    // After a successful repair, a delete broadcast carries the corrupted file's
                    // path, the output file is registered asynchronously, and a success toast is
                    // shown.
                    Intent intent = new Intent("com.briroro.recorder.action.DELETE_VIDEO");
                    intent.putExtra("key_video_path", data.path);
                    LocalBroadcaster.getInstance(context).sendBroadcast(intent);
                }
                LocalVideoViewHolder.showRepairTip = true;
                MediaFileUtils.registerVideoAsync(context, outPath, false);
                ToastUtils.showLongToast(context, R.string.fenix_video_repair_success);
                // Removing the mapping ends this listener's life. Any later callback finds no item
                // and leaves the data untouched.
                VideoListAdapter.repairItems.remove(this);
            }

            @Override
            public void onCancel() {
                FileVideoCardLoader.FileCardData data = VideoListAdapter.repairItems.get(this);
                if (data != null) {
                    // Cancel and error both reset the item to idle, which re-enables selection and
                    // hides the progress strip on the next bind.
                    data.status = 0;
                    data.flags = 0;
                    int position = adapter.findPosition(data.path);
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }
                }
                VideoListAdapter.repairItems.remove(this);
            }

            @Override
            public void onError(Exception e) {
                FileVideoCardLoader.FileCardData data = VideoListAdapter.repairItems.get(this);
                if (data != null) {
                    data.status = 0;
                    data.flags = 0;
                    int position = adapter.findPosition(data.path);
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }
                }

                // A FileNotFoundException gets the not-found toast. Any other error gets the
                // generic repair-failed toast.
                if (e != null && e instanceof FileNotFoundException) {
                    ToastUtils.showLongToast(context, R.string.fenix_video_not_found);
                } else {
                    ToastUtils.showLongToast(context, R.string.fenix_video_repair_failed);
                }
                VideoListAdapter.repairItems.remove(this);
            }
        };

        // The item is mapped before repair is requested, so callbacks find it even if they fire
        // right away.
        VideoListAdapter.repairItems.put(listener, video);
        RepairManager.getInstance(context).repair(video.path, false, orientation, listener);

        updateProgress();
    }

    private void showResolutionDialog() {
        final CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleVisible(false);
        dialog.setDimEnabled(false);
        View view = LayoutInflater.from(context).inflate(R.layout.fenix_select_resolution_dialog_layout, null);
        view.findViewById(R.id.vertical_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each choice starts the repair with its orientation before closing the dialog.
                // Touching outside the dialog closes it without repairing.
                startRepair(true);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.horizontal_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startRepair(false);
                dialog.dismiss();
            }
        });
        dialog.setCustomView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void openVideo() {
        if (video == null) {
            return;
        }
        // Hands the file path to ShareHelper.shareVideo. The button stored in deleteButton reaches
        // this method.
        ShareHelper.shareVideo(context, video.path, null);
    }

    private void cancelRepair() {
        if (video == null) {
            return;
        }
        RepairManager manager = RepairManager.getInstance(context);
        // This only asks RepairManager to cancel by path. The status reset happens when the
        // listener's onCancel runs.
        manager.cancel(video.path);
    }

    // status 0: no repair task attached
    private boolean isBusy() {
        // Any non-zero status counts as busy, including 3, so a repaired item can no longer be
        // selected or long-pressed.
        return video != null && video.status != 0;
    }

    public void setSelectListener(VideoListAdapter.RepairItemListener listener) {
        this.selectListener = listener;
    }
}
