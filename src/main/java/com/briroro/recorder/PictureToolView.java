/*
 * Edits the picture overlays of a timeline, working on a copy and keeping the source as the
 * baseline. Each overlay is a piece on a multi-track bar and an item in a picture wall controller;
 * moves on the bar reorder the wall, and deletions on the wall remove bar pieces. On close or
 * confirm, the overlay list is rebuilt from the bar and compared with the source to see whether
 * anything changed. setPictureWall must be called before loadData, which builds the timeline,
 * binds the wall, restores pieces and then seeks.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.multitrack.MultiTrackBar;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.rangeseekbar.RangeSeekBarContainer;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PictureToolView extends PictureWallLayout implements View.OnClickListener {
    private Context context;
    private MultiTrackBar trackBar;
    private TextView timeText;
    private ImageView addButton;
    private ImageView pointer;
    private View pointerLine;
    private TextView rightTimeText;
    private View closeButton;
    private View confirmButton;

    private MergeMediaPlayer player;
    /**
     * Untouched input timeline, used only as the baseline for hasChanges.
     */
    private Timeline sourceClip;
    /**
     * Working copy whose overlays are rewritten from the track bar and handed to the callback or
     * the preview launcher.
     */
    private Timeline pictureClip;
    private MergePreviewLauncher editor;

    /**
     * Last player position from onSeekChanged, shown by onPieceChanged once a drag ends.
     */
    private int currentTime;
    /**
     * Total length of all source clips, summed in loadData, which caps seeking and the duration
     * dialog.
     */
    private long duration;
    private PictureWallController pictureWall2;

    private PictureToolListener callback;

    public PictureToolView(Context context) {
        this(context, null);
    }

    public PictureToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PictureToolView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setupWall();
    }

    private void setupWall() {
        View.inflate(context, R.layout.fenix_merge_picture_tool_layout, this);

        trackBar = findViewById(R.id.merge_picture_multi_track_bar);
        
        // The picture wall view sits as an overlay above the tracks, one snippet-background tall.
        trackBar.addOverlayView(pictureWall, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 
            getResources().getDimensionPixelSize(R.dimen.fenix_edit_video_snippet_bg_height)));
            
        trackBar.setMultiTrackMoveListener((time, pieces, isSeek) -> onMultiTrackMoved(time, pieces, isSeek));
        trackBar.setDragListener(new PieceSliderDragHelper.PieceChangeListener() {
            @Override
            public void onPieceStartChanged(TimeRange piece, long time) {
                timeText.setText(RangeSeekBarContainer.formatTime(time, duration));
            }
            @Override
            public void onPieceEndChanged(TimeRange piece, long time) {
                timeText.setText(RangeSeekBarContainer.formatTime(time, duration));
            }
            @Override
            public void onPieceChanged(TimeRange piece) {
                timeText.setText(RangeSeekBarContainer.formatTime(currentTime, duration));
            }
        });
        
        trackBar.setSpaceCheckListener(hasSpace -> updateAddButtonState(hasSpace));
        trackBar.setSelectListener((piece, free, isDragging) -> onTrackSelected(piece, free, isDragging));
        
        timeText = findViewById(R.id.merge_picture_time);
        rightTimeText = findViewById(R.id.merge_picture_right_time);
        pointer = findViewById(R.id.merge_picture_pointer);
        pointerLine = findViewById(R.id.merge_picture_pointer_line);
        
        addButton = findViewById(R.id.merge_picture_add_btn);
        addButton.setOnClickListener(this);

        closeButton = findViewById(R.id.merge_picture_close);
        closeButton.setOnClickListener(this);
        
        confirmButton = findViewById(R.id.merge_picture_confirm);
        confirmButton.setOnClickListener(this);
    }

    private void onMultiTrackMoved(long time, List<TimeRange> pieces, boolean isSeek) {
        // Only user seeks within the total duration move the player, and only once a player has
        // been attached by loadData.
        if (isSeek && time <= duration && player != null) {
            player.seekToProgress((int) time);
        }

        List<Long> ids = new ArrayList<>();
        for (TimeRange piece : pieces) {
            ids.add(piece.getSequence());
        }
        // The wall's item order follows the bar's piece order, keyed by piece sequence ids.
        pictureWall2.setItemOrder(ids);
        
        timeText.setText(RangeSeekBarContainer.formatTime(time, duration));
    }

    private void updateAddButtonState(boolean hasSpace) {
        if (addButton != null) {
            applySpaceState(hasSpace);
        }
    }

    /**
     * Selecting a piece always focuses its wall item; the duration editor opens only when isEmpty
     * and isScrolling are both false.
     */
    private void onTrackSelected(TimeRange selectedPiece, boolean isEmpty, boolean isScrolling) {
        if (pictureWall2 != null) {
            pictureWall2.focusItem(selectedPiece.getSequence(), true);
            if (!isEmpty && !isScrolling) {
                showPictureEditor(selectedPiece.getSequence());
            }
        }
    }

    // Highlights the pointer and enables adding only while there is room for a new picture.
    private void applySpaceState(boolean hasSpace) {
        // With no room for a new piece, the pointer line and centre time switch to the no-space
        // colours, and the pointer and add button are disabled.
        pointerLine.setBackgroundColor(hasSpace ? getResources().getColor(R.color.fenix_colorPrimary)
                : getResources().getColor(R.color.fenix_caption_no_space_to_add_anchor_line_color));
        timeText.setTextColor(hasSpace ? getResources().getColor(R.color.fenix_colorPrimary)
                : getResources().getColor(R.color.fenix_caption_no_space_to_add_center_time_color));
        pointer.setEnabled(hasSpace);
        addButton.setEnabled(hasSpace);
    }

    private void bindPictureWall() {
        // Editing stays enabled until finishEditing turns it off.
        pictureWall2.setEditable(true);
        pictureWall2.setCallback(new PictureWallController.PictureWallCallback() {
            @Override
            public void onItemRemoved(long itemId) {
                // Removing the piece and then calling notifyMove(true) makes onMultiTrackMoved
                // resend the wall order and the time text.
                trackBar.removePiece(itemId);
                trackBar.notifyMove(true);
                MergeEventReporter.reportPictureDeleteClick();
            }

            @Override
            public void onTimeEditRequested(long itemId) {
                showPictureEditor(itemId);
                MergeEventReporter.reportPictureEditClick();
            }

            @Override
            public void onAdjustRequested() {
                MergeEventReporter.reportPictureAdjustSizeClick();
            }

            @Override
            public void onItemFocused(long itemId) {
            }
        });
    }

    private void onSaveDiscarded(DialogInterface dialog, int which) {
        dialog.dismiss();
        finishEditing();
    }

    private void onSaveConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Saving from the back dialog goes through the same commit path as the confirm button.
        onConfirmClicked();
        MergeEventReporter.reportMergeBackDialogConfirmClick("function_picture");
        MergeEventReporter.reportPictureConfirmClick();
    }
    @Override
    protected void onWallScrolled(int dx, int dy) {
        super.onWallScrolled(dx, dy);
        // Only horizontal wall scrolling is passed on to the track bar; dy is ignored.
        trackBar.scrollTracksBy(dx);
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            onCloseClicked();
        } else if (v == confirmButton) {
            MergeEventReporter.reportPictureConfirmClick();
            onConfirmClicked();
        } else if (v == addButton) {
            openPictureChooser();
        }
    }

    private void onCloseClicked() {
        // The overlays must be synced before hasChanges, or the comparison would use stale data.
        syncPictureInfos();
        if (hasChanges()) {
            showSaveConfirmDialog();
        } else {
            finishEditing();
        }
    }

    private void onConfirmClicked() {
        syncPictureInfos();
        // Callback.onConfirmed fires only when the overlays differ from the source. finishEditing
        // then runs either way, so onCancelled follows even after a confirm.
        if (hasChanges() && callback != null) {
            callback.onConfirmed(pictureClip);
        }
        finishEditing();
    }

    @Override
    public void destroyView() {
        // Tearing the view down commits pending changes just as the confirm button does.
        onConfirmClicked();
    }

    @Override
    public void prepare() {
        MergeEventReporter.reportPictureConfirmClick();
    }

    private void showSaveConfirmDialog() {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setShowTitle(false);
        dialog.setShowClose(false);
        
        View customView = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ((ImageView) customView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.fenix_share_guide_dialog_img);
        customView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) customView.findViewById(R.id.emoji_message)).setText(R.string.fenix_cut_save_query);
        dialog.setCustomView(customView);
        
        dialog.setPositiveButton(R.string.fenix_common_save, (d, w) -> onSaveConfirmed(d, w));
        dialog.setNegativeButton(R.string.fenix_cut_save_query_giveup, (d, w) -> onSaveDiscarded(d, w));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        MergeEventReporter.reportMergeBackDialogShow("function_picture");
    }

    private void finishEditing() {
        pictureWall2.setEditable(false);
        if (callback != null) {
            callback.onCancelled();
        }
    }

    private boolean hasChanges() {
        // Compares the source overlays with the working copy; it is meaningful only after
        // syncPictureInfos has run.
        return !ListUtils.isSameList(sourceClip.overlays, pictureClip.overlays);
    }

    private void openPictureChooser() {
        // Requests one still image with no GIFs and no camera. Request code 1004 is the one
        // handleActivityResult accepts.
        MediaPickerBuilder.builder()
            .setPreviewEnabled(false)
            .setDataType(2)
            .setMaxCount(1)
            .setShowGif(false)
            .setShowCamera(false)
            .startForResult((Activity) context, 1004);
            
        MergeEventReporter.reportPictureAddClick();
    }

    private void addPicture(String pictureName) {
        // A new piece spans 2000 time units at the cursor; an id of 0 means no piece could be
        // created, so nothing is added.
        long pieceId = trackBar.createPieceAtCursor(2000);
        if (pieceId == 0) return;

        // The bar shows only the file name, while the wall gets the full path.
        trackBar.setPieceText(pieceId, extractFileName(pictureName));
        pictureWall2.addPicture(pieceId, pictureName);
        pictureWall2.highlightItem(pieceId);
        pictureWall2.focusItem(pieceId, true);
        trackBar.notifyMove(true);
    }

    public void showPictureEditor(final long itemId) {
        final PictureDurationDialog dialog = new PictureDurationDialog(context);
        TimeRange piece = trackBar.findPiece(itemId);
        if (piece == null) return;
        
        // Both ends are rounded down to a multiple of 100 before the dialog is filled; for
        // example, 1234 becomes 1200.
        long startTime = piece.getStartTime() / 100 * 100;
        long endTime = piece.getEndTime() / 100 * 100;
        // Start and end may each be chosen anywhere from 0 to the total duration.
        dialog.setStartRange(0, duration, startTime);
        dialog.setEndRange(0, duration, endTime);
        
        dialog.setListener(new PictureDurationDialog.DurationCallback() {
            @Override
            public void onConfirmed(long newStartTime, long newEndTime) {
                // After a resize, the bar scrolls to the piece and notifyMove refreshes the wall
                // order and the time text.
                trackBar.resizePieces(itemId, newStartTime, newEndTime);
                trackBar.scrollToPiece(itemId, false);
                trackBar.notifyMove(true);
                MergeEventReporter.reportEditPictureConfirmClick();
            }

            @Override
            public void onCancelled() {
            }
        });
        dialog.show();
    }

    /**
     * Builds one PictureInfo per bar piece. The wall fills in its own fields first, then times,
     * track index and label from the bar override them. The list is sorted by start time.
     */
    private List<PictureInfo> getPictureInfos() {
        List<PictureInfo> pictures = new ArrayList<>();
        List<TimeRange> pieces = trackBar.getAllPieces();
        
        for (TimeRange piece : pieces) {
            PictureInfo info = new PictureInfo();
            pictureWall2.fillPictureInfo(piece.getSequence(), info);
            info.endTime = piece.getEndTime();
            info.startTime = piece.getStartTime();
            info.trackIndex = piece.getTrackIndex();
            
            if (piece.getLabel() != null) {
                info.pictureName = piece.getLabel().toString();
            } else {
                // A piece with no label gets an empty name rather than null.
                info.pictureName = "";
            }
            pictures.add(info);
        }

        Collections.sort(pictures, (p1, p2) -> compareByTime(p1, p2));
        return pictures;
    }

    private static int compareByTime(PictureInfo p1, PictureInfo p2) {
        // The long difference is clamped to -1, 0 or 1 before the int cast, so a large gap cannot
        // overflow into the wrong sign. For example, 5000 gives 1 and -3 gives -1.
        return (int) Math.max(Math.min(p1.startTime - p2.startTime, 1), -1);
    }

    /**
     * Returns the part after the last slash, e.g. "dir/a.png" gives "a.png". An empty path, a path
     * with no slash, or one ending in a slash gives "".
     */
    private String extractFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash >= 0 && lastSlash < path.length() - 1) {
            return path.substring(lastSlash + 1);
        }
        return "";
    }

    private void restorePictures() {
        // Each saved overlay becomes a piece again, keeping its track index, item id, name and
        // times.
        for (PictureInfo info : pictureClip.overlays) {
            trackBar.addPiece(info.trackIndex, info.itemId, info.pictureName, info.startTime, info.endTime);
        }
    }
    
    private void initTimeline() {
        // The ratio is pixels per time unit, so a 2000-unit piece is exactly one frame wide; with
        // a 60 px frame, the ratio is 0.03.
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.fenix_edit_video_snippet_bg_frame_width);
        double ratio = itemWidth / 2000d;
        bindTimeline(pictureClip, 0, ratio);
        
        trackBar.setRatio(ratio);
        trackBar.setMaxDuration(duration);
        rightTimeText.setText(RangeSeekBarContainer.formatTime(duration, duration));
    }

    public void setPictureWall(PictureWallController wall) {
        pictureWall2 = wall;
    }

    public void loadData(MergeMediaPlayer mediaPlayer, Timeline sourceClip, MediaClip unused, MergePreviewLauncher launcher) {
        // The wall controller is needed by initTimeline, bindPictureWall and restorePictures
        // below.
        if (pictureWall2 == null) {
            throw new IllegalArgumentException("You need setPictureWall() first");
        }
        player = mediaPlayer;
        this.sourceClip = sourceClip;
        // Edits go to the copy, so sourceClip stays the baseline for hasChanges.
        pictureClip = sourceClip.copy();
        
        // The position is read before attachPlayer rebinds the player to the working copy.
        final long currentPosition = player.getProgress() + 10;
        attachPlayer(mediaPlayer, 0, 7, pictureClip);
        
        editor = launcher;
        duration = 0;
        for (MediaClip clip : sourceClip.clips) {
            duration += TimelineMath.measureLength(0, clip);
        }
        
        initTimeline();
        bindPictureWall();
        restorePictures();
        // Posting the seek defers it until after pending layout of the freshly filled track bar.
        trackBar.post(() -> seekTo(currentPosition));
    }

    /**
     * Scrolls the bar without animation, then notifyMove(true) updates the wall order and the time
     * text.
     */
    private void seekTo(long progress) {
        trackBar.scrollToPosition(progress, false);
        trackBar.notifyMove(true);
    }

    public void setCallback(PictureToolListener listener) {
        callback = listener;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onSeekChanged(int progress) {
        // Records the time for onPieceChanged and keeps the bar's cursor in step with playback.
        currentTime = progress;
        trackBar.scrollToPosition(progress, false);
    }

    @Override
    public void start() {
        // Starting routes into the close flow, which may show the save dialog.
        onCloseClicked();
    }

    private void syncPictureInfos() {
        pictureClip.overlays.clear();
        pictureClip.overlays.addAll(getPictureInfos());
    }

    @Override
    public void stop() {
        // Syncs the overlays, then hands the working copy and this view to the launcher and runs
        // the pending launch.
        syncPictureInfos();
        editor.setSource("function_picture");
        editor.prepareLaunch(pictureClip, 0, 0, this);
        editor.runPendingLaunch();
    }

    @Override
    public void handleActivityResult(int requestCode, Intent data) {
        // Only the first selected item is used, and only if its path is not empty.
        if (requestCode == 1004) {
            ArrayList<ImageItem> medias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (medias != null && medias.size() > 0) {
                ImageItem media = medias.get(0);
                String path = media.getPath();
                if (!TextUtils.isEmpty(path)) {
                    addPicture(path);
                    MergeEventReporter.reportPictureAddSuccess();
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * onConfirmed receives the edited working copy; onCancelled is sent on every exit from
     * editing.
     */
    public interface PictureToolListener {
        void onConfirmed(Timeline timeline);
        void onCancelled();
    }
}
