/*
 * Editing panel for time-ranged mosaics on a video. Each piece on the multi-track bar has a
 * sequence id that also keys a mosaic on the player's MosaicWall, and the MosaicEditorView edits
 * one piece's time range and shape at a time. bindPlayer has to run first, because it sets the
 * player, wall, working copy of the mosaic clip, host and total duration that the other methods
 * use. Cursor moves put the piece under the cursor into selectedId (-1 for none), which turns the
 * add button into a delete button. Close and confirm rebuild the working copy's keyframes from the
 * pieces and compare them with the original clip. Confirm hands the copy to the callback, while
 * giving up removes the mosaics added in this session.
 */
package com.briroro.recorder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The mosaic adding tool
 */
public class MosaicToolView extends PictureWallLayout implements View.OnClickListener {
    // Multi-track view
    private MultiTrackBar trackBar;
    // Mosaic timeline editor
    private MosaicEditorView timeEditor;
    // Add/delete button
    private ImageView addButton;
    private ImageView pointerIcon;
    private View pointerLine;
    private TextView timeText;
    private TextView rightTimeText;

    /**
     * True while the piece in the editor was created by addMosaic. Cancelling then deletes it, and
     * confirming drops it if nothing was drawn on it.
     */
    private boolean isNewPiece;

    private Context context;

    // Current player
    private MergeMediaPlayer player;
    // The mosaic on the screen
    private MosaicWall mosaicWall;

    // Total duration
    private long totalDuration = 0;

    // Piece ID currently being edited
    private long selectedId = -1;
    /**
     * Latest cursor time from the track bar or the player; the time label returns to it after a
     * piece drag finishes.
     */
    private long playTime;
    // Mosaic IDs added in this session
    private List<Long> addedIds = new ArrayList<>();
    /**
     * Pieces deleted in this session. Their wall mosaics are removed only in applyAndFinish, so
     * giving up leaves them on the wall.
     */
    private List<Long> removedIds = new ArrayList<>();

    /**
     * Mirrors the current enabled state of the pointer and the add button, so applyLoaderPaused
     * can skip updates that change nothing.
     */
    private boolean buttonsEnabled = true;
    private boolean isTimeChanged;
    private boolean isStyleChanged;
    /**
     * Shape an existing piece had when it was opened; revertEdit restores it.
     */
    private FocusShape currentStyle;
    /**
     * True between enterEditMode and exitEditMode; reportScaleTouch uses it to tell whether a zoom
     * gesture happened in the editor or the toolbar.
     */
    private boolean isEditing;

    // Source information
    private Timeline editInfo;
    /**
     * Clip passed to bindPlayer, never changed here and used as the baseline for hasChanges. All
     * edits go to mosaicInfo, a copy of it.
     */
    private MediaClip originalInfo;
    // Current mosaic information
    private MediaClip mosaicInfo;

    // Listener for edit state changes
    private Callback callback;

    // Controller
    private MergePreviewLauncher toolHost;

    //Slide and zoom bubble tips
    private MosaicPromptView zoomTipView;
    private MosaicPromptView slideTipView;

    //ValueAnimator Assists with the main interface zoom animation
    private ValueAnimator animator;

    /**
     * context is assigned before setupWall, which inflates the layout with it.
     */
    public MosaicToolView(Context context, final AttributeSet attrs,
                          final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setupWall();
    }

    public MosaicToolView(final Context context) {
        this(context, null);
    }

    public MosaicToolView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void setupWall() {
        inflate(context, R.layout.fenix_merge_mosaic_tool_layout, this);

        findViewById(R.id.merge_mosaic_close).setOnClickListener(this);
        findViewById(R.id.merge_mosaic_confirm).setOnClickListener(this);
        trackBar = findViewById(R.id.merge_mosaic_multi_track_bar);
        // Places the superclass's pictureWall inside the track bar, at the height of one frame
        // strip.
        trackBar.addOverlayView(pictureWall, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.fenix_edit_video_snippet_bg_height)
        ));
        // On each cursor move, the player seeks only for main-track moves within the total
        // duration. The first piece under the cursor, if any, becomes selected, and the button
        // switches between add and delete to match.
        trackBar.setMultiTrackMoveListener((time, pieces, mainTrack) -> {
            if (mainTrack && time <= totalDuration) {
                if (player != null) {
                    player.seekToProgress((int) time);
                }
            }
            if (pieces.size() > 0) {
                addButton.setImageResource(R.drawable.fenix_merge_delete_icon);
                selectedId = pieces.get(0).getSequence();
                mosaicWall.select(selectedId);
            } else {
                // No piece under the cursor
                addButton.setImageResource(R.drawable.fenix_caption_editor_add_icon_bg);
                selectedId = -1;
                mosaicWall.clearSelection();
            }
            playTime = time;
            timeText.setText(RangeSeekBarContainer.formatTime(time, totalDuration));
        });
        // While a piece edge is dragged, the time label follows that edge. When the change is
        // finished, the label goes back to the cursor time.
        trackBar.setDragListener(new PieceSliderDragHelper.PieceChangeListener() {
            @Override
            public void onPieceStartChanged(final TimeRange piece, final long position) {
                timeText.setText(RangeSeekBarContainer.formatTime(position, totalDuration));
            }

            @Override
            public void onPieceEndChanged(final TimeRange piece, final long position) {
                timeText.setText(RangeSeekBarContainer.formatTime(position, totalDuration));
            }

            @Override
            public void onPieceChanged(final TimeRange piece) {
                timeText.setText(RangeSeekBarContainer.formatTime(playTime, totalDuration));
            }
        });
        trackBar.setMoveListener(new PieceSliderDragHelper.PieceDragListener() {
            @Override
            public void onPieceDragging() {
            }

            @Override
            public void onPieceDragged(TimeRange piece) {
            }
        });
        // The flag says whether there is room at the cursor to add a piece.
        trackBar.setSpaceCheckListener(isIdle -> refreshAddState(isIdle));
        // The editor opens only when both flags are false; every other call is ignored.
        trackBar.setSelectListener((piece, selected, moved) -> {
            if (selected || moved) {
                return;
            }
            showPiece(piece.getSequence());
        });
        pointerIcon = findViewById(R.id.merge_mosaic_pointer);
        pointerLine = findViewById(R.id.merge_mosaic_pointer_line);
        timeText = findViewById(R.id.merge_mosaic_time);
        rightTimeText = findViewById(R.id.merge_mosaic_right_time);
        addButton = findViewById(R.id.merge_mosaic_add_btn);
        addButton.setOnClickListener(this);
        timeEditor = new MosaicEditorView(context);
        timeEditor.setCallback(new MosaicEditorView.MosaicEditorListener() {
            // Cancel undoes this piece's changes: a new piece is removed and an existing one gets
            // its saved shape back. Time edits need no undo, because they reach the piece only
            // through validateTimeRange on confirm.
            @Override
            public void onCloseClicked() {
                // Click to cancel
                revertEdit();
                // Exit the editor
                exitEditMode();

                MergeEventReporter.reportMosaicToolbarCloseClick();
            }

            @Override
            public void onConfirmClicked() {
                // Click to confirm
                // Verify Start Time End Time (The result of time modification applied to piece is in the verification process)
                if (!validateTimeRange()) {
                    // An invalid range keeps the editor open so the times can be corrected.
                    return;
                }

                // Report
                MosaicItem mosaicItem = mosaicWall.getMosaic(selectedId);
                // Reporting, discarding and scrolling run only if the wall still has a mosaic for
                // the selected id.
                if (mosaicItem != null) {
                    MergeEventReporter.reportMosaicToolbarConfirmClick(!isNewPiece, mosaicWall.getMosaicCount() > 0, isTimeChanged, isStyleChanged, mosaicItem.shape.name());

                    // A new piece with nothing drawn is removed before scrolling, so scrollToPiece
                    // only sees pieces that stay.
                    discardNewPiece();
                    // Position the selected piece just in the middle of the pane
                    trackBar.scrollToPiece(selectedId, false);
                    trackBar.notifyMove(true);
                }

                // Exit the editor
                exitEditMode();

                // The change flags feed only the confirm report, and they are reset after each
                // confirmed edit.
                isTimeChanged = false;
                isStyleChanged = false;
            }

            @Override
            public void onStartTimeChanged(final long startTime) {
                isTimeChanged = true;
            }

            @Override
            public void onEndTimeChanged(final long endTime) {
                isTimeChanged = true;
            }

            // The new shape goes to the wall at once; a later cancel restores currentStyle.
            @Override
            public void onTextureChanged(final FocusShape type) {
                // Apply the new shape to the selected mosaic
                mosaicWall.setShape(selectedId, type);
                // Show the shape icon on the piece
                trackBar.setPieceText(selectedId, createStyledText(type));

                isStyleChanged = true;
            }
        });
    }


    /**
     * Refresh the add/delete button states
     *
     * @param available whether there is room to add a piece at the cursor
     */
    private void refreshAddState(final boolean available) {
        // The buttons stay enabled while a piece is selected even without free room, because the
        // button then deletes instead of adding.
        applyLoaderPaused(available || selectedId >= 0);
    }

    /**
     * Removes a just-added piece with nothing drawn from both the track bar and the wall. Existing
     * pieces, and new pieces that were drawn on, are kept.
     */
    private void discardNewPiece() {
        final MosaicItem mosaicItem = mosaicWall.getMosaic(selectedId);
        if (mosaicItem == null) {
            return;
        }

        if (isNewPiece && !mosaicItem.drawn) {
            trackBar.removePiece(selectedId);
            mosaicWall.remove(selectedId);
        }
    }

    /**
     * Set if the button's status is available
     *
     * @param available whether the buttons are enabled
     */
    private void applyLoaderPaused(final boolean available) {
        // buttonsEnabled starts as true, so a first call with true changes nothing.
        if (buttonsEnabled == available) {
            return;
        }

        // Grey out the pointer when there is no room to add
        pointerLine.setBackgroundColor(available ? getResources().getColor(R.color.fenix_colorPrimary) : getResources().getColor(R.color.fenix_caption_no_space_to_add_anchor_line_color));
        timeText.setTextColor(available ? getResources().getColor(R.color.fenix_colorPrimary) : getResources().getColor(R.color.fenix_caption_no_space_to_add_center_time_color));
        pointerIcon.setEnabled(available);
        addButton.setEnabled(available);

        buttonsEnabled = available;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.merge_mosaic_add_btn:
                // The same button adds when nothing is selected (selectedId -1) and deletes the
                // selected piece otherwise.
                if (selectedId < 0) {
                    addMosaic();

                    MergeEventReporter.reportMosaicAddClick();
                } else {
                    deleteSelectedPiece();

                    MergeEventReporter.reportMosaicDeleteClick();
                }
                break;
            case R.id.merge_mosaic_close:
                onClose();

                MergeEventReporter.reportMosaicCloseClick();
                break;
            case R.id.merge_mosaic_confirm:
                onConfirm();

                MergeEventReporter.reportMosaicConfirmClick();
                break;
            default:
                break;
        }
    }


    /**
     * Sync the currently saved mosaic information
     */
    private void syncMosaicInfo() {
        // Keyframes are rebuilt from the track bar's pieces each time, so the comparison and the
        // callback see the current state.
        mosaicInfo.getKeyframes().clear();
        mosaicInfo.getKeyframes().addAll(getMosaicInfo());
    }


    /**
     * Exit
     */
    private void onClose() {
        // Synced before the comparison; otherwise hasChanges would compare stale keyframes.
        syncMosaicInfo();

        if (hasChanges()) {
            showGiveUpDialog();
        } else {
            exitTool();
        }
    }

    /**
     * Apply
     */
    private void onConfirm() {
        syncMosaicInfo();

        if (hasChanges()) {
            // The apply step goes through PremiumGate.runIfPremium with the key "mosaic". With no
            // changes the tool simply exits.
            PremiumGate.runIfPremium(context, this::applyAndFinish, "mosaic");
        } else {
            exitTool();
        }
    }

    /**
     * Apply the changes and leave the tool
     */
    private void applyAndFinish() {
        // Deleted pieces' mosaics leave the wall only here, once the changes are being kept.
        removeMosaics(removedIds);
        if (callback != null) {
            callback.onMosaicInfoChanged(mosaicInfo);
        }
        exitTool();
    }

    /**
     * Remove the given mosaics from the wall
     */
    private void removeMosaics(final List<Long> ids) {
        // Nothing to do when there are no ids or no wall has been bound yet.
        if (ids == null || ids.isEmpty() || mosaicWall == null) {
            return;
        }

        for (Long id : ids) {
            mosaicWall.remove(id);
        }
    }

    @Override
    public void destroyView() {
        // Tearing down the view applies the pending changes directly, with no change check and no
        // PremiumGate.
        applyAndFinish();
    }

    @Override
    public void prepare() {
        MergeEventReporter.reportMosaicConfirmClick();
    }


    // Builds the "style" label with the shape icon shown on a piece
    private SpannableStringBuilder createStyledText(final FocusShape type) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        if (type == null) {
            return stringBuilder;
        }

        String text = "style";
        stringBuilder.append(text);

        // The icon is sized to the height of the word "style" at 12 dp, so it matches the label's
        // text height.
        Paint paint = new Paint();
        paint.setTextSize(ScreenUtils.dpToPx(getContext(), 12.0F));
        Rect outline = new Rect();
        paint.getTextBounds(text, 0, text.length(), outline);

        Bitmap textureBitmap;
        // RECT and HEXAGON have their own textures; any other shape, BLUR included, uses the blur
        // texture.
        if (type == FocusShape.RECT) {
            textureBitmap = BitmapUtils.decodeScaled(getContext(), R.drawable.fenix_mosaic_texture_square_pressed, outline.height(), outline.height());
        } else if (type == FocusShape.HEXAGON) {
            textureBitmap = BitmapUtils.decodeScaled(getContext(), R.drawable.fenix_mosaic_texture_hexagon_pressed, outline.height(), outline.height());
        } else {
            textureBitmap = BitmapUtils.decodeScaled(getContext(), R.drawable.fenix_mosaic_texture_blur_pressed, outline.height(), outline.height());
        }
        // The image span covers the whole word, so the icon is drawn in place of the text.
        MosaicImageSpan textureSpan = new MosaicImageSpan(getContext(), textureBitmap);
        stringBuilder.setSpan(textureSpan, 0, text.length(), 1);

        return stringBuilder;
    }


    /**
     * Add mosaic
     */
    private void addMosaic() {
        if (player != null) {
            // Pause playback while editing
            player.pause();
        }

        // createPieceAtCursor returns 0 when the piece cannot be created. The toast then shows the
        // duration-limit message and nothing else changes.
        long id = trackBar.createPieceAtCursor(2000);

        if (id == 0) {
            ToastUtils.showLongToast(R.string.fenix_subtitle_duration_limit_prompt);
            return;
        }

        // Get the time setting range of the current ID
        Pair<Long, Long> pair = trackBar.findPieceRange(id);
        // The editor gets the piece and the range its times may be set within.
        TimeRange piece = trackBar.findPiece(id);
        timeEditor.setEditData(piece, pair);
        selectedId = id;
        isNewPiece = true;

        // Edit mode starts before the wall mosaic exists, and the mosaic's shape is then read back
        // from the wall for the editor and the label.
        enterEditMode();
        // Create the mosaic on the wall
        mosaicWall.add(id);
        timeEditor.setTextureType(mosaicWall.getShape(id));
        trackBar.setPieceText(id, createStyledText(mosaicWall.getShape(id)));

        // Recorded so that giving up in the dialog can remove this mosaic again.
        addedIds.add(id);
    }

    /**
     * Display mosaic
     *
     * @param id Sequence
     */
    private void showPiece(final long id) {
        if (player != null) {
            // Pause playback while editing
            player.pause();
        }
        // selectedId is updated even for an id that the check below then rejects.
        selectedId = id;

        // Only positive ids open the editor; any other id is logged and the editor stays closed.
        if (id > 0) {
            // Get the time setting range of the current ID
            Pair<Long, Long> pair = trackBar.findPieceRange(id);
            TimeRange piece = trackBar.findPiece(id);

            timeEditor.setEditData(piece, pair);

            isNewPiece = false;

            // Select the corresponding mosaic
            mosaicWall.select(piece.getSequence());

            // Saved so that a cancel can restore this shape.
            currentStyle = mosaicWall.getShape(piece.getSequence());
            timeEditor.setTextureType(currentStyle);
            trackBar.setPieceText(id, createStyledText(currentStyle));

            enterEditMode();
        } else {
            Logger.debug("MosaicToolView", "the caption your edit is not exist!!");
        }
    }

    /**
     * Cancel editing
     * <p>
     * A new piece is deleted together with its mosaic; an existing one gets its previous shape back
     */
    private void revertEdit() {
        // For a new piece currentStyle is not needed, because the piece and its mosaic are
        // deleted.
        if (isNewPiece) {
            trackBar.removePiece(selectedId);
            mosaicWall.remove(selectedId);
        } else {
            // Restore the previous shape
            mosaicWall.setShape(selectedId, currentStyle);
            trackBar.setPieceText(selectedId, createStyledText(currentStyle));
        }
    }

    /**
     * Enter the edit state and show the editor
     */
    private void enterEditMode() {
        isEditing = true;

        if (callback != null) {
            // The host receives the editor view to display it.
            callback.onViewAttached(timeEditor);
        }

        // Replace the zoom tip with the slide tip
        hideZoomTip();
        // initSlideTip may run a short zoom animation before the slide tip appears.
        initSlideTip();
    }

    /**
     * Exit the edit state and hide the editor
     */
    private void exitEditMode() {
        isEditing = false;

        hideSlideTip();

        if (callback != null) {
            // The host is notified through onEditEnter when editing ends.
            callback.onEditEnter();
        }
    }

    /**
     * Delete selected mosaic piece
     */
    private void deleteCurrent() {
        // The wall mosaic stays until applyAndFinish; only the selection is cleared here.
        trackBar.removePiece(selectedId);
        mosaicWall.clearSelection();

        removedIds.add(selectedId);

        addButton.setImageResource(R.drawable.fenix_caption_editor_add_icon_bg);
        selectedId = -1;
    }

    /**
     * Give Up Dialog box
     */
    private void showGiveUpDialog() {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setShowTitle(false);
        dialog.setShowClose(false);
        View dialogContent = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ImageView dialogIcon = dialogContent.findViewById(R.id.emoji_icon);
        dialogIcon.setImageResource(R.drawable.fenix_share_guide_dialog_img);
        dialogContent.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView dialogMessage = dialogContent.findViewById(R.id.emoji_message);
        dialogMessage.setText(R.string.fenix_cut_save_query);
        dialog.setCustomView(dialogContent);
        // Save goes through the normal confirm path, PremiumGate included. Give up discards this
        // session's additions. Tapping outside closes the dialog without running either handler,
        // and the tool stays open.
        dialog.setPositiveButton(R.string.fenix_common_save, (d, w) -> onSaveDialogConfirm(d, w));
        dialog.setNegativeButton(R.string.fenix_cut_save_query_giveup, (d, w) -> onSaveDialogCancel(d, w));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        MergeEventReporter.reportMergeBackDialogShow("function_mosaic");
    }

    private void onSaveDialogConfirm(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        // onConfirm reports nothing itself, so the confirm click is reported here.
        onConfirm();

        MergeEventReporter.reportMergeBackDialogConfirmClick("function_mosaic");
        MergeEventReporter.reportMosaicConfirmClick();
    }

    private void onSaveDialogCancel(final DialogInterface dialog, final int which) {
        // Only additions are undone; the mosaics of deleted pieces were never taken off the wall.
        removeMosaics(addedIds);
        dialog.dismiss();
        exitTool();
    }

    /**
     * Exit the mosaic tool
     */
    private void exitTool() {
        // player is used without a null check, so bindPlayer must have bound one.
        player.setEnableScaleAndMove(false);
        player.resetTransform();

        mosaicWall.setEditMode(false);

        hideZoomTip();
        hideSlideTip();

        if (callback != null) {
            callback.onEditExit();
        }

        // Listeners are removed before cancelling because ValueAnimator.cancel on a running
        // animation also triggers onAnimationEnd. That listener would re-enable scaling and show
        // the slide tip after the tool has closed.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    /**
     * Whether the mosaics differ from the original
     *
     * @return true if anything was modified
     */
    private boolean hasChanges() {
        // Compares the original clip with the working copy, which callers sync first.
        return !ListUtils.isEqual(originalInfo, mosaicInfo);
    }

    private void deleteSelectedPiece() {
        deleteCurrent();
    }

    @Override
    protected void onWallScrolled(int dx, int dy) {
        super.onWallScrolled(dx, dy);
        // Keeps the track bar scrolled in step with the picture wall by the same horizontal
        // distance.
        trackBar.scrollTracksBy(dx);
    }

    public void bindPlayer(final MergeMediaPlayer mergeMediaPlayer, final Timeline source, final MediaClip mosaic, MergePreviewLauncher launcher) {
        // Without a mosaic clip nothing is bound, and the fields other methods rely on keep their
        // earlier values.
        if (mosaic == null) {
            return;
        }

        // The session lists are cleared so that ids from an earlier binding are not removed on
        // apply or give-up.
        addedIds.clear();
        removedIds.clear();
        player = mergeMediaPlayer;
        // Copy of the source; stop writes the edited clip into it before handing it to the host.
        editInfo = source.copy();

        originalInfo = mosaic;

        mosaicInfo = mosaic.copy();
        // A timeline holding only the working mosaic clip, with the source's selection, is what
        // the picture wall is attached to.
        Timeline timeline = new Timeline();
        timeline.getSelection().copyFrom(editInfo.getSelection());
        timeline.clips = Collections.singletonList(mosaicInfo);
        player.setEnableScaleAndMove(true);
        mosaicWall = player.getMosaicWall();
        // The wall is reset and put into edit mode before the pieces are restored.
        mosaicWall.reset();
        mosaicWall.setEditMode(true);
        attachPlayer(mergeMediaPlayer, 0, 8, timeline);

        toolHost = launcher;
        // Must be set before setupSeekBar, which passes it to the track bar and the right-hand
        // time label.
        totalDuration = TimelineMath.measureLength(0, originalInfo);
        setupSeekBar(timeline);
        restoreMosaics();
        trackBar.notifyMove(true);

        initZoomTip();

        player.setOnScaleAndMoveListener(() -> reportScaleTouch());
    }

    private void reportScaleTouch() {
        String operationsPosition = isEditing ? "toolview" : "toolbar";
        MergeEventReporter.reportMosaicZoomInEvent(operationsPosition);
    }

    private void initZoomTip() {
        // The flag is checked here so that no view is created when showZoomTip would not show it.
        if (player == null) {
            return;
        }
        //Read preference
        if (!VideoEditConfigStore.getInstance(getContext()).isMusicZoomBubbleShown()) {
            return;
        }
        zoomTipView = new MosaicPromptView(context);
        // false means no timer, so the tip stays until it is touched or hidden.
        zoomTipView.showZoomTip(player, false);
    }

    private void initSlideTip() {
        if (player == null) {
            return;
        }
        //Read preference
        if (!VideoEditConfigStore.getInstance(getContext()).isMusicSlideBubbleShown()) {
            return;
        }

        // Scaling and moving are off during the 500 ms zoom from 1.0 to 1.1. They are turned back
        // on when the zoom ends, just before the slide tip is shown.
        player.setEnableScaleAndMove(false);
        animator = ValueAnimator.ofFloat(1.0f, 1.1f)
                .setDuration(500);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                player.setEnableScaleAndMove(true);
                slideTipView = new MosaicPromptView(context);
                slideTipView.showSlideTip(player, false);
            }
        });
        animator.addUpdateListener(animation -> applyAnimatedZoom(animation));
        animator.start();
    }

    private void applyAnimatedZoom(final ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        player.setScale(value);
    }

    /**
     * Does nothing when no tip was created; dismiss itself ignores a tip that is not showing.
     */
    private void hideZoomTip() {
        if (zoomTipView != null) {
            zoomTipView.dismiss();
        }
    }

    private void hideSlideTip() {
        if (slideTipView != null) {
            slideTipView.dismiss();
        }
    }

    private void restoreMosaics() {
        for (MosaicSegment info : mosaicInfo.getKeyframes()) {
            // A segment without a mosaic item gets the BLUR label.
            FocusShape type = FocusShape.BLUR;
            if (info.mosaicItem != null) {
                type = info.mosaicItem.shape;
            }

            trackBar.addPiece(info.trackId, info.segmentId, createStyledText(type), info.startTime, info.endTime);
        }
    }

    private List<MosaicSegment> getMosaicInfo() {
        List<MosaicSegment> infos = new ArrayList<>();
        List<TimeRange> pieces = trackBar.getAllPieces();
        // Pieces deleted in this session, and pieces with no mosaic on the wall, are left out of
        // the saved keyframes.
        for (TimeRange piece : pieces) {
            // Deleted
            if (removedIds.contains(piece.getSequence())) {
                continue;
            }

            MosaicItem mosaicItem = mosaicWall.getMosaic(piece.getSequence());
            if (mosaicItem == null) {
                continue;
            }

            MosaicSegment info = new MosaicSegment();
            info.segmentId = piece.getSequence();
            info.trackId = piece.getTrackIndex();
            info.startTime = piece.getStartTime();
            info.endTime = piece.getEndTime();
            info.mosaicItem = mosaicItem;

            infos.add(info);
        }

        return infos;
    }

    /**
     * Initialize Multi-track View
     *
     * @param timeline Video source file processing information
     */
    private void setupSeekBar(final Timeline timeline) {
        // Pixels per time unit, with one frame width spanning 2000 units. A 120-pixel frame gives
        // a ratio of 0.06.
        double ratio = (double) getResources().getDimensionPixelSize(R.dimen.fenix_edit_video_snippet_bg_frame_width) / 2000;

        bindTimeline(timeline, 0, ratio);

        trackBar.setRatio(ratio);
        trackBar.setMaxDuration(totalDuration);

        rightTimeText.setText(RangeSeekBarContainer.formatTime(totalDuration, totalDuration));
    }

    @Override
    public void start() {
        // An attached editor means a piece is being edited, so this cancels that edit; otherwise
        // it acts as the panel's close.
        if (timeEditor.isAttachedToWindow()) {
            // Editing status
            revertEdit();
            exitEditMode();
        } else {
            onClose();
        }
    }

    @Override
    public void stop() {
        // Saves the current pieces into the source copy and hands that copy to the host to launch.
        syncMosaicInfo();

        editInfo.updateClip(mosaicInfo);

        toolHost.setSource("function_mosaic");
        toolHost.prepareLaunch(editInfo, 0, 0, this);
        toolHost.runPendingLaunch();
    }

    @Override
    public void onSeekChanged(final int time) {
        // Follows playback by scrolling the track bar to the player's time.
        playTime = time;
        trackBar.scrollToPosition(playTime, false);
    }

    /**
     * Verify Start Time End Time
     *
     * @return true if the range is valid and was applied to the piece
     */
    private boolean validateTimeRange() {
        long startTime = timeEditor.getStartTime();
        long endTime = timeEditor.getEndTime();

        // Start must come before end
        if (startTime >= endTime) {
            ToastUtils.showLongToast(R.string.fenix_subtitles_time_warn);
            return false;
        }

        // Ranges shorter than 1000 are rejected: start 5000 with end 5800 fails because 6000 >
        // 5800.
        if (startTime + 1000L > endTime) {
            ToastUtils.showLongToast(R.string.fenix_subtitle_duration_limit_prompt);
            return false;
        }

        // Snap the end time to the timeline
        long adjustedEndTime = TimeSnap.snapToGrid(endTime, totalDuration);
        // Only the end time is snapped, and the resized piece is what confirm keeps.
        trackBar.resizePieces(selectedId, startTime, adjustedEndTime);

        return true;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Host hooks. onViewAttached gets the editor on entering edit mode, onEditEnter is called when
     * edit mode ends, onMosaicInfoChanged gets the working clip on apply, and onEditExit is called
     * when the tool closes.
     */
    public interface Callback {

        void onViewAttached(View v);

        void onEditEnter();

        void onMosaicInfoChanged(MediaClip info);

        void onEditExit();
    }
}
