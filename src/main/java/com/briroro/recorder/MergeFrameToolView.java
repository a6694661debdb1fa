/*
 * Runs the frame-picking panel for one clip and returns the choice through MergeFrameCallback.
 * bind must be called first: it copies the timeline and clip, so edits land on workingClips and
 * selectedClip. It also previews renderClips, a one-clip timeline holding that same selectedClip
 * object. loadFrames fills a three-column grid with a leading "no frame" entry; tapping an entry
 * sets selectedClip.chromaKey, downloading missing files first, and refreshes the player.
 * Confirming leads to applyResult, which reports the single clip, or with select-all every
 * non-intro/outro clip, and then cancels running downloads.
 */
package com.briroro.recorder;

import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.content.DialogInterface;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tool panel for picking a frame for the selected clip.
 */

public class MergeFrameToolView extends ConstraintLayout implements View.OnClickListener, PreviewContract {

    private static final String TAG = "FrameToolView";
    /**
     * Grid contents; after a successful load, index 0 is the cancel item and the loaded frames
     * follow, so adapter positions index this list directly.
     */
    private List<FrameItem> frames = new ArrayList<>();
    private View confirmButton;
    private View closeButton;
    private View retryRefreshButton;
    private CheckBox selectAllCheckBox;
    private RecyclerView frameRecyclerView;
    private LayoutInflater layoutInflater;
    private RecyclerView.Adapter adapter;
    private Context context;

    /**
     * Lifecycle owner that the retry button reuses to reload frames; set through setRequest.
     */
    private LifecycleOwner request;

    private MediaClip selectedClip; //Editing clip and selected frame
    private MediaClip originalSelectedClip; //clip with frame before edit
    private Timeline workingClips; //Copy of the original timeline being edited
    /**
     * One-clip timeline whose only element is selectedClip itself, so changing
     * selectedClip.chromaKey and calling player.setDataSource(renderClips) previews the change.
     */
    private Timeline renderClips;
    private Timeline originalClips; //Original timeline data
    private MergePreviewLauncher exporter;

    private MergeMediaPlayer player;

    private MergeFrameCallback callback;

    /**
     * Every started download task, kept so finishEditing can cancel them all.
     */
    private final List<DownloadMultipleRequest> downloadTasks = new ArrayList<>();
    /**
     * The frame tapped most recently; a finished download selects its item only if the item still
     * equals this, so a later tap or the cancel entry wins over an earlier slow download.
     */
    private FrameItem pendingFrame;

    private View topArea;
    private View loadingAndFailedArea;
    private View checkboxArea;
    private View loadingArea;
    private View retryArea;

    /**
     * Receives the result of the frame tool.
     */
    public interface MergeFrameCallback {
        void onCancel();
        void onSingleApply(MediaClip selectedClip);
        void onListApply(Timeline selectedFrameToolList);
    }

    public MergeFrameToolView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Wires the retry, confirm and close buttons to onClick. The adapter reads frames and
     * selectedClip only when cells are bound, so the grid exists before bind and loadFrames supply
     * data.
     */
    private void init(Context context){
        this.context = context;
        View.inflate(context, R.layout.fenix_merge_frame_tool_layout, this);
        loadingAndFailedArea = findViewById(R.id.merge_frame_area_loading_and_failed);
        topArea = findViewById(R.id.merge_frame_area_top);
        checkboxArea = findViewById(R.id.merge_frame_checkbox_view);
        loadingArea = findViewById(R.id.merge_frame_area_loading);
        retryArea = findViewById(R.id.merge_frame_area_retry_view);
        retryRefreshButton = findViewById(R.id.merge_frame_area_retry_refresh);
        retryRefreshButton.setOnClickListener(this);

        confirmButton = findViewById(R.id.merge_frame_confirm);
        confirmButton.setOnClickListener(this);
        closeButton = findViewById(R.id.merge_frame_close);
        closeButton.setOnClickListener(this);
        selectAllCheckBox = findViewById(R.id.merge_frame_selectall_checkbox);
        frameRecyclerView = findViewById(R.id.merge_frame_recyclerview);

        adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createFrameViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindFrameViewHolder((FrameViewHolder) holder, position);
            }

            // The inflater is created on first use and reused for every later cell.
            public FrameViewHolder createFrameViewHolder(ViewGroup parent, int viewType) {
                if (layoutInflater == null) {
                    layoutInflater = LayoutInflater.from(context);
                }
                View view = layoutInflater.inflate(R.layout.fenix_merge_frame_item, parent, false);
                return new FrameViewHolder(view);
            }

            public void bindFrameViewHolder(FrameViewHolder holder, int position) {
                FrameItem item = frames.get(position);
                // With no frame chosen, only the cancel item is highlighted; otherwise the cell
                // whose id matches the chosen frame is. The !isCancelItem check keeps the cancel
                // item, whose id is 0, from lighting up when a real frame also has id 0.
                boolean selected =
                        selectedClip.chromaKey == null ?
                                item.isCancelItem :
                                !item.isCancelItem && item.id == selectedClip.chromaKey.id;
                holder.bind(holder, item, selected);
            }

            @Override
            public int getItemCount() {
                return frames.size();
            }
        };

        frameRecyclerView.setAdapter(adapter);

        // Three cells per row.
        final GridLayoutManager manager = new GridLayoutManager(context, 3);
        frameRecyclerView.setLayoutManager(manager);
    }

    public void setRequest(LifecycleOwner request) {
        this.request = request;
    }

    /**
     * Returns without touching any field when selectedClip is null. Otherwise the original
     * timeline and clip are kept for change detection while copies are edited. The preview
     * timeline takes its canvas selection from the working copy and contains the copied clip.
     */
    public void bind(MergeMediaPlayer portraitPlayer, Timeline original, MediaClip selectedClip, MergePreviewLauncher exporter) {
        if (selectedClip == null) {
            return;
        }
        this.player = portraitPlayer;
        this.originalClips = original;
        this.originalSelectedClip = selectedClip;
        this.workingClips = this.originalClips.copy();
        this.selectedClip = this.originalSelectedClip.copy();
        this.renderClips = new Timeline();
        this.renderClips.clips = Collections.singletonList(this.selectedClip);
        this.renderClips.getSelection().copyFrom(workingClips.getSelection());
        attachPlayer(portraitPlayer, 0, 9, renderClips);
        this.exporter = exporter;
    }

    public void loadFrames(LifecycleOwner request) {
        // Subscribes onFramesLoaded to the frame source with the given lifecycle owner; each
        // emitted result updates the panel.
        FrameRepository.getFrames().observe(request,
                this::onFramesLoaded
        );
    }

    private void onFramesLoaded(FrameLoadResult result) {
        // A null result is treated as a cancelled load and leaves the panel as it is.
        if (result == null) {
            Logger.log(TAG, "load cancelled");
            return;
        }
        int status = result.status;
        // Status 2 shows only the loading area, and 3 shows only the retry area. Any other value
        // is taken as success and shows the grid, top bar and checkbox.
        if (status == 2) {
            //case loading
            loadingAndFailedArea.setVisibility(VISIBLE);
            topArea.setVisibility(GONE);
            checkboxArea.setVisibility(GONE);
            frameRecyclerView.setVisibility(GONE);
            loadingArea.setVisibility(VISIBLE);
            retryArea.setVisibility(GONE);

        } else if (status == 3) {
            //case failed, offer retry
            loadingAndFailedArea.setVisibility(VISIBLE);
            topArea.setVisibility(GONE);
            checkboxArea.setVisibility(GONE);
            frameRecyclerView.setVisibility(GONE);
            loadingArea.setVisibility(GONE);
            retryArea.setVisibility(VISIBLE);

        } else {
            //case success
            frameRecyclerView.setVisibility(VISIBLE);
            loadingAndFailedArea.setVisibility(GONE);
            topArea.setVisibility(VISIBLE);
            checkboxArea.setVisibility(VISIBLE);
            // The success branch reads items directly, so a success result must carry a non-null
            // list.
            List<FrameItem> items = result.items;
            Logger.log(TAG, "loadRes success:" + items.size());

            // The list is rebuilt each time, with a fresh cancel item at index 0. Example: 8
            // loaded frames give 9 cells, and position 0 is "no frame".
            frames.clear();
            FrameItem itemFirst = new FrameItem();
            itemFirst.isCancelItem = true;
            frames.add(itemFirst);
            frames.addAll(items);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setCallback(MergeFrameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start() {
        // Starting this contract runs the same close flow as the close button: a save prompt if
        // anything changed, otherwise an immediate finish.
        requestClose();
    }

    private void requestClose() {
        if (hasChanges()) {
            showSaveDialog();
        } else {
            finishEditing();
        }
    }

    private boolean hasChanges() {
        // A change means either the edited clip copy no longer equals the original clip or the
        // working timeline no longer equals the original, by ListUtils.objectEquals.
        return !ListUtils.objectEquals(selectedClip, originalSelectedClip)
                || !ListUtils.objectEquals(workingClips, originalClips);
    }

    private void showSaveDialog() {
        final CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleVisible(false);
        dialog.setCloseButtonVisible(false);
        View contentView = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ((ImageView) contentView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.fenix_share_guide_dialog_img);
        contentView.findViewById(R.id.emoji_title).setVisibility(GONE);
        ((TextView) contentView.findViewById(R.id.emoji_message)).setText(R.string.fenix_cut_save_query);
        dialog.setView(contentView);
        // Save goes through the normal confirm path, including the premium check, while Give up
        // finishes without applying.
        dialog.setPositiveButton(R.string.fenix_common_save, this::onSaveConfirmed);
        dialog.setNegativeButton(R.string.fenix_cut_save_query_giveup, this::onSaveDismissed);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Reported each time the dialog is shown, under the "function_frame" source.
        MergeEventReporter.reportMergeBackDialogShow("function_frame");
    }

    private void onSaveConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        onConfirmClicked();
        MergeEventReporter.reportMergeBackDialogConfirmClick("function_frame");
    }

    private void onSaveDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finishEditing();
    }

    private void onConfirmClicked() {
        Logger.log(TAG, "onConfirmClicked");
        // Only the frame chosen for this clip is checked for premium.
        boolean containsPremium = selectedClip.chromaKey != null && selectedClip.chromaKey.premium;
        // Reporting comes before the premium gate, so the confirm click is counted whether or not
        // the gate goes on to run applyResult.
        reportExport(containsPremium);
        Logger.log(TAG, "contains premium:" + containsPremium);
        if (containsPremium) {
            // applyResult is handed to PremiumGate.runIfPremium instead of being run here, so it
            // runs only if that gate calls it.
            PremiumGate.runIfPremium(context, this::applyResult, "frame");
        } else {
            applyResult();
        }
    }

    /**
     * Builds analytics labels: the canvas type id becomes a ratio label or "current", and the
     * frame type becomes "16_9" for 1, "9_16" for -1 and "1_1" otherwise.
     */
    private void reportExport(boolean contains) {
        CanvasSelection selection = workingClips.getSelection();
        // canvas type ids: -11 is 1:1, -169 is 16:9, -916 is 9:16
        String canvasRatioStat;
        if (selection.getCanvasType() == -11L) {
            canvasRatioStat = "1_1";
        } else if (selection.getCanvasType() == -169L) {
            canvasRatioStat = "16_9";
        } else if (selection.getCanvasType() == -916L) {
            canvasRatioStat = "9_16";
        } else {
            canvasRatioStat = "current";
        }

        int frameType = ProjectUtils.getFrameType(workingClips);
        final boolean canvasNotDifferent;
        String frameRatio;
        if (frameType == 1) {
            frameRatio = "16_9";
        } else if (frameType == -1) {
            frameRatio = "9_16";
        } else {
            frameRatio = "1_1";
        }
        // canvasNotDifferent is false when the canvas type already matches the frame ratio;
        // otherwise the background clip's own aspect ratio decides.
        if ((selection.getCanvasType() == -11L && frameType == 0)
                || (selection.getCanvasType() == -169L && frameType == 1)
                || (selection.getCanvasType() == -916L && frameType == -1)) {
            canvasNotDifferent = false;
        } else {
            MediaClip backgroundMeta = selection.getBackground();
            // A missing background, or one with zero width or height, gives true and also avoids
            // dividing by zero.
            if (backgroundMeta == null
                    || backgroundMeta.width == 0
                    || backgroundMeta.height == 0) {
                canvasNotDifferent = true;
            } else {
                // Each window is the target ratio plus or minus 5 percent: 0.95 to 1.05 around
                // 1:1, 0.534375 to 0.590625 around 9/16 = 0.5625, and about 1.6889 to 1.8667
                // around 16/9 ≈ 1.7778. Example: a 1920x1080 background gives 1.7778, which with
                // frame type 1 yields false.
                double ratio = backgroundMeta.width * 1.0 / backgroundMeta.height;
                if ((ratio > 0.95D && ratio < 1.05D && frameType == 0) ||
                        (ratio > 0.5343749999999999D && ratio < 0.5906250000000001D && frameType == -1) ||
                        (ratio > 1.6888888888888889D && ratio < 1.8666666666666667D && frameType == 1)) {
                    canvasNotDifferent = false;
                } else {
                    canvasNotDifferent = true;
                }
            }
        }
        MergeEventReporter.reportFrameConfirmClick(
                selectedClip.chromaKey == null ? "null" : String.valueOf(selectedClip.chromaKey.id),
                PremiumGate.isPremium(),
                contains,
                selectAllCheckBox.isChecked(),
                canvasRatioStat,
                frameRatio,
                canvasNotDifferent
        );
    }

    private void applyResult() {
        // With no callback set, nothing is reported, but finishEditing still runs.
        if (callback != null) {
            if (selectAllCheckBox.isChecked()) {
                // Every working clip except intros and outros gets the same FrameItem object; a
                // null chromaKey from the cancel entry clears the frame from all of them.
                for (MediaClip clip : workingClips.clips) {
                    if (clip.isIntroOrOutro()) continue;
                    clip.chromaKey = selectedClip.chromaKey;
                }
                callback.onListApply(workingClips);
            } else {
                // Without select-all, only the edited clip copy is returned, and the working
                // timeline is untouched.
                callback.onSingleApply(selectedClip);
            }
        }
        // Runs after the apply callback, so the owner receives onListApply or onSingleApply
        // followed by onCancel.
        finishEditing();
    }

    private void finishEditing() {
        // Notifies onCancel, then cancels every tracked download and empties the list so a later
        // finish does not cancel the same tasks again.
        if (callback != null) {
            callback.onCancel();
        }
        synchronized (downloadTasks) {
            for (DownloadMultipleRequest task : downloadTasks) {
                task.cancel();
            }
            downloadTasks.clear();
        }
    }

    /**
     * Builds a preview copy of the working timeline with the chosen frame applied, either to every
     * non-intro/outro clip with select-all or to the clip whose id matches the edited clip. The
     * copy goes to the exporter, and workingClips itself is left unchanged. Nothing happens when
     * no exporter was bound.
     */
    @Override
    public void stop() {
        if (exporter != null) {
            final Timeline renderData = workingClips.copy();
            if (selectAllCheckBox.isChecked()) {
                for (MediaClip clip : renderData.clips) {
                    if (clip.isIntroOrOutro()) continue;
                    clip.chromaKey = selectedClip.chromaKey;
                }
            } else {
                for (MediaClip clip : renderData.clips) {
                    if (clip.clipId == selectedClip.getClipId()) {
                        clip.chromaKey = selectedClip.chromaKey;
                    }
                }
            }
            exporter.setSource("function_frame");
            exporter.prepareLaunch(renderData, 0, 0,  this);
            exporter.runPendingLaunch();
        }
    }

    /**
     * Commits by calling applyResult directly rather than through onConfirmClicked, so no confirm
     * click is reported.
     */
    @Override
    public void destroyView() {
        applyResult();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Logger.log(TAG,"onClick");
        switch (id) {
            // Retry reloads with the owner stored by setRequest, close may prompt to save, and
            // confirm applies through the premium check.
            case R.id.merge_frame_area_retry_refresh:
                loadFrames(request);
                break;
            case R.id.merge_frame_close:
                requestClose();
                break;
            case R.id.merge_frame_confirm:
                onConfirmClicked();
                break;
        }
    }

    @Override
    public void prepare() {
        //do nothing
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * One grid cell; the mask view over the image takes the click and shows the selection
     * highlight.
     */
    class FrameViewHolder extends RecyclerView.ViewHolder {
        View maskView;
        ImageView imageView;
        ProgressBar progressBar;
        View premiumIcon;

        private FrameViewHolder(View view){
            super(view);
            maskView = view.findViewById(R.id.merge_frame_item_maskview);
            imageView = view.findViewById(R.id.merge_frame_item_imageview);
            progressBar = view.findViewById(R.id.merge_frame_item_progressbar);
            premiumIcon = view.findViewById(R.id.merge_frame_item_premium_icon);
        }

        /**
         * Highlight, click listener and progress bar are set on every bind because holders are
         * reused, and each listener captures the item shown at that bind.
         */
        public void bind(FrameViewHolder holder, FrameItem item, boolean selected) {
            if (item.isCancelItem) {
                imageView.setImageResource(0);
                imageView.setBackgroundResource(R.drawable.fenix_merge_bg_unselect_icon);
                maskView.setOnClickListener((view) -> onCancelClicked(view));
            } else {
                if (item.premium) {
                    premiumIcon.setVisibility(VISIBLE);
                } else {
                    premiumIcon.setVisibility(GONE);
                }
                // Real frames show their remote thumbnail over a frame-style background, while the
                // cancel cell shows no image, only the unselected-icon background.
                ImageLoader.requestManager(getContext()).load(item.thumbPicUrl).into(imageView);
                imageView.setBackgroundResource(R.drawable.fenix_merge_frame_item_frame);
                maskView.setOnClickListener((view) -> onFrameClicked(holder, item, view));
            }

            if (selected) {
                maskView.setBackgroundResource(R.drawable.fenix_merge_frame_item_mask);
            } else {
                maskView.setBackgroundResource(0);
            }

            if (item.downloading) {
                progressBar.setVisibility(VISIBLE);
            } else {
                progressBar.setVisibility(GONE);
            }
        }

        // trigger cancel button
        private void onCancelClicked(View view) {
            // Clearing chromaKey and redrawing moves the highlight to the cancel cell.
            selectedClip.chromaKey = null;
            adapter.notifyDataSetChanged();
            cancelRender();
        }

        private void onFrameClicked(FrameViewHolder holder, FrameItem item, View view) {
            checkAndApply(holder, item);
        }

        //Applies the frame if the files for all three ratios exist, otherwise downloads them
        private void checkAndApply(FrameViewHolder holder, FrameItem item) {
            Logger.log(TAG, "checkAndApplyFrame");
            // The adapter position is read at tap time and later used by the download callbacks to
            // find the cell. The frame is applied only when all three ratio files exist, since the
            // renderer may pick any of them by frame type.
            int position = holder.getAdapterPosition();
            Context context = FenixRecorderApplication.getAppContext();
                boolean res1 = FrameFileHelper.frameExists(context, item.squareFilePath);
                boolean res2 = FrameFileHelper.frameExists(context, item.portraitFilePath);
                boolean res3 = FrameFileHelper.frameExists(context, item.landscapeFilePath);
                if (res1 && res2 && res3) {
                    applyFrame(item);
                } else {
                    // Only taps that need a download are reported; with no network, a toast is
                    // shown and nothing is downloaded or selected.
                    MergeEventReporter.reportFrameItemClick(item.id);
                    if (!NetworkUtils.isNetworkAvailable(FenixRecorderApplication.getAppContext())) {
                        ToastUtils.showLongToast(R.string.fenix_network_error);
                    } else {
                        downloadFrame(item, position);
                    }
                }
        }

        private void downloadFrame(FrameItem item, int position) {
            Logger.log(TAG, "executeDownload");
            // pendingFrame is set before the position check, so a tap with an invalid position
            // still replaces the earlier pending choice although no download starts.
            pendingFrame = item;
            if (position == RecyclerView.NO_POSITION) {
                Logger.log(TAG, "executeDownload fail due to position invalid");
                return;
            }
            // Callbacks look the cell up in frames by the captured position and flag it while the
            // task runs. onSuccess selects the item only if it is still the pending one, but
            // always refreshes the player and grid. Failure shows a toast; both failure and cancel
            // clear the flag and report a fail event, cancel with the reason "cancel".
            DownloadMultipleRequest request = FrameFileHelper.createFrameTask(item, new DownloadCallback() {
                @Override
                public void onStart() {
                    Logger.log(TAG, "onDownloadStart");
                    frames.get(position).downloading = true;
                    adapter.notifyItemChanged(position);
                }

                @Override
                public void onProgress(int progress) {
                    Logger.log(TAG, "onProgressUpdate:" + progress);
                }

                @Override
                public void onSuccess(String path) {
                    Logger.log(TAG, "onDownloadSuccess");
                    frames.get(position).downloading = false;
                    if (ListUtils.objectEquals(item, pendingFrame)) {
                        Logger.log(TAG, "objectEquals:" + pendingFrame);
                        selectedClip.chromaKey = item;
                    }
                    player.setDataSource(renderClips);
                    adapter.notifyDataSetChanged();
                    MergeEventReporter.reportFrameDownloadSuccessEvent();
                }

                @Override
                public void onFail(String error) {
                    Logger.log(TAG, "onDownloadFailed:" + error);
                    frames.get(position).downloading = false;
                    ToastUtils.showLongToast(R.string.fenix_common_download_fail);

                    adapter.notifyDataSetChanged();
                    MergeEventReporter.reportFrameDownloadFailEvent(error);
                }

                @Override
                public void onCancel() {
                    Logger.log(TAG, "onCancel");
                    frames.get(position).downloading = false;

                    adapter.notifyDataSetChanged();
                    MergeEventReporter.reportFrameDownloadFailEvent("cancel");
                }
            });
            // Tracked so finishEditing can cancel the task if the panel closes mid-download.
            downloadTasks.add(request);
            request.start();
        }

        private void applyFrame(FrameItem item) {
            Logger.log(TAG, "executeApply");
            // With the files present, the pending frame and the clip's frame are set at once, then
            // the grid highlight and the preview are redrawn.
            pendingFrame = item;
            selectedClip.chromaKey = item;
            adapter.notifyDataSetChanged();
            player.setDataSource(renderClips);
        }

        private void cancelRender() {
            Logger.log(TAG, "cancelFrameRender");
            // Clearing pendingFrame stops a download that finishes later from selecting its frame;
            // resetting the data source redraws the preview without the cleared frame.
            pendingFrame = null;
            player.setDataSource(renderClips);
        }
    }
}
