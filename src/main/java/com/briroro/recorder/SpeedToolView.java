/*
 * Lets the user add, edit, move and delete speed segments of a single media clip on a multitrack
 * bar laid over a strip of frames, while a preview player follows the cursor. bind keeps the
 * passed clip as sourceClip and edits a copy in mediaClip, whose effects list holds one
 * SpeedSegment per track piece, matched through the piece sequence and the segment id. Track-bar
 * times are converted with TimelineMath.mapIndexPosition when stored and converted back with
 * mapPosition when loaded. Add and edit go through SpeedDialog; closing or confirming compares the
 * copy with sourceClip to choose between the save prompt, SpeedToolCallback.onConfirm and
 * onCancel.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.multitrack.MultiTrackBar;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.rangeseekbar.RangeSeekBarContainer;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

import java.util.Collections;
import java.util.List;

public class SpeedToolView extends PictureWallLayout implements View.OnClickListener {

    /**
     * Length of sourceClip from TimelineMath.measureLength, set in bind; it caps seeks and the
     * track bar and serves as the reference for time text.
     */
    private long totalDuration = 0;

    /**
     * sourceClip stays as passed in and is used only for change detection; every edit goes to the
     * mediaClip copy.
     */
    private MediaClip mediaClip, sourceClip;
    private Timeline project;
    /**
     * Sequence of the piece under the cursor, or -1 when none; it decides between add and edit and
     * is what removeSpeedSegment removes.
     */
    private long selectedSpeedId = -1;

    private Context context;
    private View pointerLine;
    private TextView currentTimeText, rightTimeText;
    private ImageView pointerIcon, addOrEditIcon;
    private MultiTrackBar trackBar;
    private SpeedToolCallback callback;
    private MergeMediaPlayer player;
    private long currentPosition;
    /**
     * Mirrors the last state applied by applyLoaderPaused; it starts true so the first call that
     * disables the controls repaints them.
     */
    private boolean enabled = true;
    private MergePreviewLauncher taskManager;

    public SpeedToolView(Context context) {
        this(context, null);
    }

    public SpeedToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setupWall();
    }

    private void setupWall() {
        inflate(context, R.layout.fenix_merge_speed_tool_layout, this);
        ((ImageView) findViewById(R.id.merge_speed_close)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.merge_speed_confirm)).setOnClickListener(this);
        trackBar = findViewById(R.id.merge_speed_multi_track_bar);
        trackBar.addOverlayView(pictureWall, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.fenix_edit_video_snippet_bg_height)));
        // A move reports the cursor position and the pieces under it; onTracksMoved turns that
        // into selection and preview speed.
        trackBar.setMultiTrackMoveListener((position, tracks, selected) -> onTracksMoved(position, tracks, selected));
        trackBar.setDragListener(new PieceSliderDragHelper.PieceChangeListener() {
            @Override
            public void onPieceStartChanged(TimeRange piece, long startTime) {
                // While an edge is dragged, the time text shows that edge; onPieceChanged puts the
                // cursor time back once the drag ends.
                currentTimeText.setText(RangeSeekBarContainer.formatTime(startTime, totalDuration));
            }

            @Override
            public void onPieceEndChanged(TimeRange piece, long endTime) {
                currentTimeText.setText(RangeSeekBarContainer.formatTime(endTime, totalDuration));
            }

            @Override
            public void onPieceChanged(TimeRange piece) {
                currentTimeText.setText(RangeSeekBarContainer.formatTime(currentPosition, totalDuration));
                // Resizing only changes the piece on the bar, so the new bounds must be copied
                // into its segment here or they are lost on confirm.
                syncSpeedEntry(piece);
                MergeEventReporter.reportMultiTrackSliderMoveEvent("function_speed");
            }
        });
        trackBar.setMoveListener(new PieceSliderDragHelper.PieceDragListener() {
            @Override
            public void onPieceDragging() {

            }

            @Override
            public void onPieceDragged(TimeRange piece) {
                syncSpeedEntry(piece);
                MergeEventReporter.reportMultiTrackItemDragEvent("function_speed");
            }
        });
        // The space check drives the add/edit control state through updateConfirmState.
        trackBar.setSpaceCheckListener(hasSpace -> updateConfirmState(hasSpace));
        trackBar.setSelectListener((piece, selected, byScroll) -> onTrackSelected(piece, selected, byScroll));
        pointerIcon = findViewById(R.id.merge_speed_pointer);
        pointerLine = findViewById(R.id.merge_speed_pointer_line);
        currentTimeText = findViewById(R.id.merge_speed_current_time);
        rightTimeText = findViewById(R.id.merge_speed_right_time);
        addOrEditIcon = findViewById(R.id.merge_speed_add_or_edit);
        addOrEditIcon.setOnClickListener(this);

    }

    private void onTracksMoved(long position, List<TimeRange> tracks, boolean selected) {
        // Seeks only for a selected move within the clip length and only once a player is bound.
        if (selected && position <= totalDuration && player != null) {
            player.seekToProgress((int) position);
        }
        if (tracks.size() > 0) {
            addOrEditIcon.setImageResource(R.drawable.fenix_merge_edit_icon);
            // Only the first piece under the cursor becomes the selection; the preview plays at
            // its segment speed, or 1x if no segment has that id.
            TimeRange track = tracks.get(0);
            selectedSpeedId = track.getSequence();
            SpeedSegment speedSegment = findSpeedEntry(selectedSpeedId);
            if (speedSegment != null) {
                setVideoPlayerSpeed(speedSegment.speed);
            } else {
                setVideoPlayerSpeed(1.0f);
            }
        } else {
            addOrEditIcon.setImageResource(R.drawable.fenix_caption_editor_add_icon_bg);
            selectedSpeedId = -1;
            setVideoPlayerSpeed(1.0f);
        }
        currentPosition = position;
        currentTimeText.setText(RangeSeekBarContainer.formatTime(position, totalDuration));
    }

    private void updateConfirmState(boolean hasSpace) {
        // The controls stay enabled with no free space at the cursor while a segment is selected,
        // so editing remains possible where adding is not.
        applyLoaderPaused(hasSpace || selectedSpeedId >= 0);
    }

    private void onTrackSelected(TimeRange piece, boolean selected, boolean byScroll) {
        // Only an event that is neither selected nor caused by scrolling opens the editor for that
        // piece.
        if (!selected && !byScroll) {
            editSpeedSegment(piece.getSequence());
        }
        MergeEventReporter.reportMultiTrackItemClick("function_speed");
    }

    private void setVideoPlayerSpeed(float speed) {
        if (player != null) {
            player.setVideoSpeed(speed);
        }
    }

    private void syncSpeedEntry(TimeRange piece) {

        if (piece == null) {
            return;
        }
        SpeedSegment speedEntry = findSpeedEntry(piece.getSequence());
        if (speedEntry == null) {
            return;
        }
        // Piece times are narrowed to int before conversion, so they must fit in an int.
        speedEntry.startTime = TimelineMath.mapIndexPosition(1, mediaClip, (int) piece.getStartTime());
        speedEntry.endTime = TimelineMath.mapIndexPosition(1, mediaClip, (int) piece.getEndTime());
    }

    private SpeedSegment findSpeedEntry(long id) {
        // Linear search; the first segment whose id matches wins, and null means no match.
        for (SpeedSegment speedSegment : mediaClip.effects) {
            if (speedSegment.id == id) {
                return speedSegment;
            }
        }
        return null;
    }


    private void applyLoaderPaused(boolean enable) {
        // Repaints only when the state flips, so repeated space checks with the same result cost
        // nothing.
        if (this.enabled != enable) {
            pointerLine.setBackgroundColor(enable ? getResources().getColor(R.color.fenix_colorPrimary) : getResources().getColor(R.color.fenix_caption_no_space_to_add_anchor_line_color));
            currentTimeText.setTextColor(enable ? getResources().getColor(R.color.fenix_colorPrimary) : getResources().getColor(R.color.fenix_caption_no_space_to_add_center_time_color));
            pointerIcon.setEnabled(enable);
            addOrEditIcon.setEnabled(enable);
            this.enabled = enable;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.merge_speed_close:
                onCloseClick();
                break;
            case R.id.merge_speed_confirm:
                // The segment count is reported before the change check, so it is sent even when
                // the tool then just closes.
                reportSpeedCount();
                onConfirmClick();
                break;
            case R.id.merge_speed_add_or_edit:
                // A negative id means no segment is under the cursor, so the button adds one;
                // otherwise it edits the selected one.
                if (selectedSpeedId < 0) {
                    addSpeedSegment();
                    MergeEventReporter.reportSpeedAddClick();
                } else {
                    editSpeedSegment(selectedSpeedId);
                    MergeEventReporter.reportSpeedEditClick();
                }
                break;
        }
    }

    private void onCloseClick() {
        // With unsaved edits the user is asked whether to save; with none the tool closes right
        // away through onCancel.
        if (hasChanges()) {
            showSaveDialog();
        } else {
            notifyCancel();
        }
    }


    private void onConfirmClick() {
        if (hasChanges()) {
            // Only a changed clip is passed to PremiumGate.runIfPremium with finishWithResult; an
            // unchanged one just closes.
            PremiumGate.runIfPremium(context, this::finishWithResult, "speed");
        } else {
            notifyCancel();
        }
    }

    private void finishWithResult() {
        if (callback != null) {
            // The caller gets onConfirm with the edited copy first and then onCancel, so both run
            // on a confirm.
            callback.onConfirm(mediaClip);
        }
        notifyCancel();
    }

    @Override
    public void destroyView() {
        // Hands over the edited copy without the change check or the premium gate.
        finishWithResult();
    }

    @Override
    public void prepare() {
        reportSpeedCount();
    }

    private void reportSpeedCount() {
        MergeEventReporter.reportSpeedConfirmClick(mediaClip.effects.size());
    }


    private boolean hasChanges() {
        // True when the copy differs from sourceClip by ListUtils.isSame, which covers any added,
        // moved, retimed or deleted segment.
        return !ListUtils.isSame(sourceClip, mediaClip);
    }

    private void notifyCancel() {
        if (callback != null) {
            callback.onCancel();
        }

    }

    private void showSaveDialog() {
        CustomDialog customDialog = new CustomDialog(context);
        customDialog.setCloseButtonVisible(false);
        customDialog.setTitleVisible(false);
        View view = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ImageView emojiIcon = view.findViewById(R.id.emoji_icon);
        emojiIcon.setImageResource(R.drawable.fenix_share_guide_dialog_img);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView emojiMessage = view.findViewById(R.id.emoji_message);
        emojiMessage.setText(R.string.fenix_cut_save_query);
        customDialog.setView(view);
        // Save dismisses the prompt and reruns onConfirmClick, so the change check and premium
        // gate still apply; touching outside only closes the prompt.
        customDialog.setPositiveButton(R.string.fenix_common_save, (dialog, which) -> onSaveClick(dialog, which));
        customDialog.setNegativeButton(R.string.fenix_cut_save_query_giveup, (dialog, which) -> onDiscardClick(dialog, which));
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.show();
        MergeEventReporter.reportMergeBackDialogShow("function_speed");
    }

    private void onSaveClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        onConfirmClick();
        MergeEventReporter.reportMergeBackDialogConfirmClick("function_speed");
        reportSpeedCount();
    }

    private void onDiscardClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        notifyCancel();
    }


    private void addSpeedSegment() {
        SpeedDialog speedDialog = new SpeedDialog(context);
        Track track = trackBar.getTracks().get(0);
        // The dialog is limited to the bounds returned for the cursor position, starting at the
        // cursor and ending at the upper bound.
        Pair<Long, Long> boundsAt = track.getBoundsAt(currentPosition);
        // The first defaults are kept so the report below can tell whether the user changed the
        // range.
        long originStartTime = currentPosition;
        long originEndTime = boundsAt.second;

        speedDialog.setStartTime(boundsAt.first, boundsAt.second, currentPosition);

        speedDialog.setEndTime(boundsAt.first, boundsAt.second, boundsAt.second);
        speedDialog.setCallback(new SpeedDialog.SpeedDialogCallback() {
            @Override
            public void onSpeedConfirmed(float speed, long startTime, long endTime) {
                // The piece id returned here also becomes the segment id, which links the bar and
                // the effects list from now on.
                long idx = trackBar.createPieceAtCursor(Integer.MAX_VALUE);
                trackBar.resizePieces(idx, startTime, endTime);
                SpeedSegment speedSegment = new SpeedSegment();

                speedSegment.id = idx;
                speedSegment.startTime = TimelineMath.mapIndexPosition(1, mediaClip, (int) startTime);
                speedSegment.endTime = TimelineMath.mapIndexPosition(1, mediaClip, (int) endTime);
                speedSegment.speed = speed;
                mediaClip.effects.add(speedSegment);
                trackBar.setPieceText(idx, String.format("%.2fx", speed));
                addOrEditIcon.setImageResource(R.drawable.fenix_merge_edit_icon);
                selectedSpeedId = idx;
                // The speed is reported as text only when it differs from 1x, otherwise as "null".
                MergeEventReporter.reportAddSpeedConfirmClick(false, originStartTime != startTime || originEndTime != endTime, ListUtils.isDifferent(speed, 1.0f) ? String.valueOf(speed) : "null");
            }

            @Override
            public void onDelete() {
                removeSpeedSegment();
                MergeEventReporter.reportAddSpeedDeleteClick();
            }

            @Override
            public void onCancel() {

            }
        });
        speedDialog.show();
    }

    private void editSpeedSegment(long id) {
        TimeRange piece = trackBar.findPiece(id);
        if (piece == null) {
            return;
        }
        Track track = trackBar.getTracks().get(0);
        // The dialog may move the piece only up to the bounds from getNeighborBounds; when they
        // are missing, nothing opens.
        Pair<Long, Long> boundsAt = track.getNeighborBounds(id);
        if (boundsAt == null) {
            return;
        }
        SpeedDialog speedDialog = new SpeedDialog(context);
        speedDialog.setEditMode(true);
        speedDialog.setStartTime(boundsAt.first, boundsAt.second, piece.getStartTime());
        speedDialog.setEndTime(boundsAt.first, boundsAt.second, piece.getEndTime());
        SpeedSegment target = null;
        for (SpeedSegment speedSegment : mediaClip.effects) {
            if (speedSegment.id == id) {
                target = speedSegment;
                break;
            }
        }

        // With no matching segment the method returns before show(), so the dialog never appears.
        if (target == null) {
            return;
        }
        long originStartTime = piece.getStartTime();
        long originEndTime = piece.getEndTime();
        float originSpeed = target.speed;
        SpeedSegment finalTarget = target;
        // setSpeed throws for a stored speed outside 0.25 to 2.
        speedDialog.setSpeed(target.speed);
        speedDialog.setCallback(new SpeedDialog.SpeedDialogCallback() {
            @Override
            public void onSpeedConfirmed(float speed, long startTime, long endTime) {
                finalTarget.startTime = TimelineMath.mapIndexPosition(1, mediaClip, (int) startTime);
                finalTarget.endTime = TimelineMath.mapIndexPosition(1, mediaClip, (int) endTime);
                finalTarget.speed = speed;
                trackBar.setPieceText(id, String.format("%.2fx", speed));
                // The segment is updated before the piece is resized, scrolled into view and a
                // move is notified.
                trackBar.resizePieces(id, startTime, endTime);
                trackBar.scrollToPiece(id, false);
                trackBar.notifyMove(true);
                MergeEventReporter.reportAddSpeedConfirmClick(true, originStartTime != startTime || originEndTime != endTime, ListUtils.isDifferent(speed, originSpeed) ? String.valueOf(speed) : "null");
            }

            @Override
            public void onDelete() {
                // The edited piece may not be the current selection, and removeSpeedSegment works
                // on selectedSpeedId, so it is set first.
                selectedSpeedId = id;
                removeSpeedSegment();
                MergeEventReporter.reportAddSpeedDeleteClick();
            }

            @Override
            public void onCancel() {

            }
        });
        speedDialog.show();
    }

    private void removeSpeedSegment() {
        trackBar.removePiece(selectedSpeedId);
        SpeedSegment speedEntry = null;
        // The loop does not break, so if several segments share the id, the last one is removed.
        for (SpeedSegment speedSegment : mediaClip.effects) {
            if (speedSegment.id == selectedSpeedId) {
                speedEntry = speedSegment;
            }
        }
        mediaClip.effects.remove(speedEntry);
        // Removal leaves nothing selected, so the button goes back to add.
        addOrEditIcon.setImageResource(R.drawable.fenix_caption_editor_add_icon_bg);
        selectedSpeedId = -1;
    }


    @Override
    protected void onWallScrolled(int dx, int dy) {
        super.onWallScrolled(dx, dy);
        // Scrolling the frame strip also scrolls the tracks, which keeps pieces lined up with the
        // frames.
        trackBar.scrollTracksBy(dx);
    }

    private void initTimeline(Timeline videoProject) {
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.fenix_edit_video_snippet_bg_frame_width);
        // Pixels per time unit, with one frame tile spanning 2000 units: a 100 px tile gives 0.05
        // px per unit.
        double ratio = itemWidth / 2000.0;
        bindTimeline(videoProject, 1, ratio);
        trackBar.setRatio(ratio);
        // Reads totalDuration, so bind must set it before calling this.
        trackBar.setMaxDuration(totalDuration);
        rightTimeText.setText(RangeSeekBarContainer.formatTime(totalDuration, totalDuration));
    }

    private void loadSpeedSegments() {
        for (SpeedSegment speedSegment : mediaClip.effects) {
            // Stored segment times are converted back to track-bar time; the piece label here is
            // the plain speed value, not the "%.2fx" text used after an edit.
            long startTime = TimelineMath.mapPosition(1, mediaClip, speedSegment.startTime);
            long endTime = TimelineMath.mapPosition(1, mediaClip, speedSegment.endTime);
            trackBar.addPiece(0, speedSegment.id, String.valueOf(speedSegment.speed), startTime, endTime);
        }
    }

    public void bind(MergeMediaPlayer media_player, Timeline videoProject, MediaClip mediaClip, MergePreviewLauncher capture_task_manager) {
        // A null clip leaves the view unbound and every field at its default.
        if (mediaClip == null) {
            return;
        }
        this.player = media_player;
        this.project = videoProject.copy();

        this.sourceClip = mediaClip;
        this.mediaClip = mediaClip.copy();
        Timeline timeline = new Timeline();
        timeline.getSelection().copyFrom(project.getSelection());
        // The preview timeline holds only the working copy, with the project's selection copied
        // over.
        timeline.clips = Collections.singletonList(this.mediaClip);
        attachPlayer(media_player, 1, 5, timeline);
        this.taskManager = capture_task_manager;
        // Measured from sourceClip before initTimeline, which reads totalDuration.
        totalDuration = TimelineMath.measureLength(1, sourceClip);
        initTimeline(timeline);
        // Pieces are added after the track bar has its ratio and maximum duration, and a move is
        // then notified once.
        loadSpeedSegments();
        trackBar.notifyMove(true);
    }

    public void setCallback(SpeedToolCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSeekChanged(int time) {
        this.currentPosition = time;
        // Keeps the cursor in step with playback, and currentPosition is where a new segment
        // starts.
        trackBar.scrollToPosition(time, false);
    }

    @Override
    public void start() {
        // Behaves exactly like the close button.
        onCloseClick();
    }

    public interface SpeedToolCallback {
        void onCancel();

        void onConfirm(MediaClip clip);
    }

    @Override
    public void stop() {
        // Writes the edited clip into the project held since bind and starts a preview launch with
        // source "function_speed".
        project.updateClip(mediaClip);
        taskManager.setSource("function_speed");
        taskManager.prepareLaunch(project, 0, 0, this);
        taskManager.runPendingLaunch();
    }

    @Override
    public View getView() {
        return this;
    }
}
