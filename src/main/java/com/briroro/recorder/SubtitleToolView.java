/*
 * Provides the subtitle panel of the video editor. A multi-track bar holds one timed piece per
 * caption, and a CaptionWallController holds each caption's text, color and font, both keyed by
 * the same sequence id. initWithPlayer, which needs setCaptionWall first, copies the given
 * Timeline, sizes the bar to the summed clip lengths and rebuilds the pieces from the copy's
 * audioClips. Adding or editing opens a CaptionEditorView whose typing is mirrored into both the
 * wall and the piece. Closing the editor removes a new caption or restores an edited one, while
 * confirming it checks the time range. Closing or confirming the panel first rebuilds the copy's
 * audioClips from the bar and wall, then saves through the callback, asks with a dialog, or just
 * closes, depending on whether they differ from the original.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

public class SubtitleToolView extends PictureWallLayout implements View.OnClickListener {

    private Context context;
    /**
     * True for a caption just created by the add button and false while editing an existing one.
     * It decides whether abandoning the editor removes the caption or restores the saved values,
     * and whether "add" or "edit" is reported.
     */
    private boolean isAdding = true;
    private View confirmBtn;
    private View closeBtn;
    private MultiTrackBar trackBar;
    /**
     * Sequence id shared by the selected track piece and its wall caption. It stays -1 until a
     * caption is added or edited.
     */
    private long selectedId = -1;
    private EditText editText;
    private ImageView pointer;
    private View pointerLine;
    private TextView timeText;
    private TextView rightTimeText;
    private long totalDuration;
    private ImageView addBtn;
    private MergeMediaPlayer player;
    private CaptionWallController captionWall;
    /**
     * Edited copy of the timeline. originalTrack keeps the object that was passed in, and
     * hasChanges compares the two.
     */
    private Timeline workingTrack;
    private Timeline originalTrack;
    private MergePreviewLauncher toolManager;
    private SubtitleToolCallback callback;

    // 是否编辑模式（关闭 add button）
    private boolean editMode;
    /**
     * Last position from onSeekChanged. It is shown again when a piece drag or resize finishes.
     */
    private int currentTime;

    //subtitle save
    private String savedSubtitleText;
    /**
     * Holds the hex string of the last color picked by the user, or "none". It is reported on
     * save.
     */
    private String fontName = "none";
    private String typefaceName = "none";
    /**
     * savedSubtitleText, savedColor and savedTypeface are a snapshot taken when the editor opens,
     * and applyCaption restores them when an edit is abandoned.
     */
    private int savedColor;
    private FontItem savedTypeface;

    /**
     * textChanged and timeChanged record user changes made since resetState, for the save report.
     */
    private boolean textChanged;
    private boolean timeChanged;
    /**
     * The first text change after resetState comes from the editor loading its text, so it is
     * swallowed instead of counting as a user edit.
     */
    private boolean initialTextPending = true;
    /**
     * Same rule for the first color callback after resetState: it is taken as the picker's initial
     * sync, not a pick.
     */
    private boolean initialFontPending = true;
    private CaptionEditorView editorView;

    /**
     * onSave receives workingTrack only when it differs from the original. onEditorAttached hands
     * over the editor view to display, and onClose follows the editor teardown.
     */
    public interface SubtitleToolCallback {
        void onChanged();

        void onEditorAttached(View editor);

        void onSave(Timeline task);

        void onClose();
    }

    public SubtitleToolView(Context context) {
        this(context, null);
    }

    public SubtitleToolView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubtitleToolView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * Inflates the layout into this view and connects the bar and editor listeners. Several of
     * these callbacks use captionWall, so setCaptionWall and initWithPlayer must run before the
     * user can interact.
     */
    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.fenix_merge_subtitle_tool_layout, this);
        closeBtn = findViewById(R.id.merge_subtitle_close);
        closeBtn.setOnClickListener(this);
        confirmBtn = findViewById(R.id.merge_subtitle_confirm);
        confirmBtn.setOnClickListener(this);
        trackBar = findViewById(R.id.merge_subtitle_multi_track_bar);
        // The superclass's pictureWall is overlaid on the bar at the snippet background height,
        // and onWallScrolled keeps the two scrolling together.
        trackBar.addOverlayView(pictureWall, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.fenix_edit_video_snippet_bg_height)));
        // The player only seeks on a move made by the user.
        trackBar.setMultiTrackMoveListener((time, trackPieceViews, fromUser) -> onTrackMoved(time, trackPieceViews, fromUser));
        trackBar.setDragListener(new PieceSliderDragHelper.PieceChangeListener() {
            @Override
            public void onPieceStartChanged(TimeRange pieceView, long startTime) {
                // While an edge is dragged the label shows that edge's time. onPieceChanged
                // switches it back to the cursor time.
                timeText.setText(RangeSeekBarContainer.formatTime(startTime, totalDuration));
            }

            @Override
            public void onPieceEndChanged(TimeRange pieceView, long endTime) {
                timeText.setText(RangeSeekBarContainer.formatTime(endTime, totalDuration));
            }

            @Override
            public void onPieceChanged(TimeRange pieceView) {
                timeText.setText(RangeSeekBarContainer.formatTime(currentTime, totalDuration));
                MergeEventReporter.reportMultiTrackSliderMoveEvent("function_subtitle");
                CaptionEditTracker.logSubtitleAdjust();
            }
        });
        trackBar.setSelectListener((trackPieceView, moved, lastFl) -> onTrackSelected(trackPieceView, moved, lastFl));
        trackBar.setMoveListener(new PieceSliderDragHelper.PieceDragListener() {
            @Override
            public void onPieceDragged(TimeRange pieceView) {
                MergeEventReporter.reportMultiTrackItemDragEvent("function_subtitle");
                CaptionEditTracker.logSubtitleDrag();
            }

            @Override
            public void onPieceDragging() {

            }
        });
        // The bar reports whether there is room for a new piece at the cursor, and the answer
        // enables or disables adding.
        trackBar.setSpaceCheckListener(hasSpace -> {
            refreshAddState(hasSpace);
        });

        pointer = findViewById(R.id.merge_subtitle_pointer);
        pointerLine = findViewById(R.id.merge_subtitle_pointer_line);
        timeText = findViewById(R.id.merge_subtitle_time);
        rightTimeText = findViewById(R.id.merge_subtitle_right_time);
        addBtn = findViewById(R.id.merge_subtitle_add_btn);
        addBtn.setOnClickListener(this);

        editorView = new CaptionEditorView(context);
        editorView.setCallback(new CaptionEditorView.CaptionEditorCallback() {
            @Override
            public void onClose() {
                // Closing the editor discards the edit: the keyboard is hidden, then applyCaption
                // removes a new caption or restores an edited one.
                onToolChanged();
                applyCaption();
                if (callback != null) {
                    callback.onChanged();
                }
            }

            @Override
            public void onConfirm() {
                // An invalid range keeps the editor open. validateTimeRange has already shown the
                // toast explaining why.
                if (!validateTimeRange()) {
                    return;
                }
                onToolChanged();
                // Confirming with only whitespace deletes the caption instead of keeping an empty
                // one, and only non-empty captions are reported.
                if (isTextEmpty()) {
                    captionWall.removeCaptionById(selectedId);
                } else {
                    reportSubtitleEvent();
                }
                captionWall.enterEditMode();
                trackBar.scrollToPiece(selectedId, false);
                trackBar.notifyMove(true);
                if (callback != null) {
                    callback.onChanged();
                }
                // The adjust tip is posted 150 ms later. showAdjustTip checks the first-shown flag
                // again and also needs the piece view to exist.
                if (VideoEditConfigStore.getInstance(context).isCaptionTimeFirstShown()) {
                    getRootView().postDelayed(this::showAdjustTipDelayed, 150);
                }
            }

            private void showAdjustTipDelayed() {
                showAdjustTip();
            }

            @Override
            public void onColorPanelOpened() {
                onToolChanged();
                captionWall.syncStylePicker();
            }

            @Override
            public void onKeyboardSelected() {
                showKeyboard();
            }

            @Override
            public void onToolChanged() {
                hideKeyboard();
            }

            @Override
            public void onStartTimeChanged(long startTime) {
                // Only the flag is set here. The new range reaches the bar at confirm, in
                // validateTimeRange.
                timeChanged = true;
            }

            @Override
            public void onEndTimeChanged(long endTime) {
                timeChanged = true;
            }
        });
        editText = editorView.getSubtitleEditText();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Logger.log("SubtitleToolView", "text changed:" + editable.toString());
                // Every change is written to both the wall caption and the piece label, so the two
                // stay in step while typing, including the text set when the editor loads.
                captionWall.setSelectedText(editable.toString());
                trackBar.setPieceText(selectedId, editable.toString());
                if (initialTextPending) {
                    initialTextPending = false;
                } else {
                    textChanged = true;
                }
            }
        });
    }

    /**
     * Example: with totalDuration 60000, a user move to 61000 does not seek, but the time label
     * still updates. A programmatic move never seeks. The ids of the pieces reported by the bar
     * are then passed together to captionWall.removeCaptions.
     */
    private void onTrackMoved(long currentTime, List<TimeRange> trackPieceViews, boolean fromUser) {
        // Seeks only when the move is made by the user and the time is within the total duration.
        if (fromUser && currentTime <= totalDuration && player != null) {
            player.seekToProgress((int) currentTime);
        }
        this.timeText.setText(RangeSeekBarContainer.formatTime(currentTime, totalDuration));
        final List<Long> toRemove = new ArrayList<>();
        // The captions of the pieces at the cursor come first on the wall.
        for (TimeRange view : trackPieceViews) {
            toRemove.add(view.getSequence());
        }
        captionWall.removeCaptions(toRemove);
    }

    /**
     * trySelectCaption runs for every selection. The full selectCaptionById runs only when the
     * piece was not moved and lastFl is false.
     */
    private void onTrackSelected(TimeRange trackPieceView, boolean moved, boolean lastFl) {
        if (captionWall != null) {
            captionWall.trySelectCaption(trackPieceView.getSequence(), true);
            if (!moved && !lastFl) {
                captionWall.selectCaptionById(trackPieceView.getSequence(), true);
            }
        }
        MergeEventReporter.reportMultiTrackItemClick("function_subtitle");
        CaptionEditTracker.logSubtitleSelect("subtitle_track");
    }

    private void refreshAddState(boolean enabled) {
        // The space listener is registered before addBtn is looked up, so a report arriving before
        // that point is ignored.
        if (addBtn == null) return;
        applyLoaderPaused(enabled);
    }

    /**
     * Clears the change flags and reported names, and re-arms the skipping of the first text and
     * color events. It is run before the editor loads a caption.
     */
    private void resetState() {
        textChanged = false;
        timeChanged = false;
        fontName = "none";
        typefaceName = "none";
        initialFontPending = true;
        initialTextPending = true;
    }

    private void reportSubtitleEvent() {
        CaptionEditTracker.logEditorSave(
                isAdding ? "add" : "edit",
                textChanged,
                fontName,
                typefaceName,
                timeChanged
        );
    }

    /**
     * Needs editorView, created in initViews, because the style picker is attached into its color
     * and typeface container.
     */
    private void bindCaptionWall() {
        captionWall.setEditable(true);
        captionWall.setSelectionListener(new CaptionWallController.CaptionSelectionListener() {
            @Override
            public void onCaptionSelected(long sequence) {

            }

            @Override
            public void onCaptionRemoved(long sequence) {
                // A caption removed on the wall also drops its piece, so the bar and the wall keep
                // the same set of ids.
                trackBar.removePiece(sequence);
                trackBar.notifyMove(true);
                if (callback != null) {
                    callback.onChanged();
                }
                hideKeyboard();
            }
        });
        captionWall.setStateListener((status, sequence) -> onCaptionAction(status, sequence));
        captionWall.setStyleListener(new CaptionStylePicker.StylePickListener() {
            @Override
            public void onColorChanged(int color) {
                if (initialFontPending) {
                    initialFontPending = false;
                } else {
                    // The color is stored as a hex string, and the first callback after resetState
                    // is skipped.
                    fontName = CaptionColorFormatter.toHexString(color);
                }
            }

            @Override
            public void onFontChanged(FontItem font) {
                typefaceName = font.name;
            }
        });
        captionWall.attachStylePicker(editorView.getColorTypefaceContainer());
    }

    private void onCaptionAction(int status, long captionId) {
        // Only status 2 opens the editor for that caption. Every other status is ignored.
        if (status == 2) {
            editSubtitle(captionId);
        }
    }

    /**
     * For a new caption, abandoning the editor removes it from the wall.
     */
    private void applyCaption() {
        if (isAdding) {
            captionWall.removeCaptionById(selectedId);
        } else { // editing,restore caption original values
            captionWall.setSelectedText(savedSubtitleText);
            captionWall.setSelectedTextColor(savedColor);
            captionWall.setSelectedFont(savedTypeface);
            captionWall.trySelectCaption(selectedId, false);
            // The piece label is restored as well, because the text watcher had copied every typed
            // change into it.
            trackBar.setPieceText(selectedId, savedSubtitleText);
        }
    }

    @Override
    protected void onWallScrolled(int dx, int dy) {
        super.onWallScrolled(dx, dy);
        // Only the horizontal scroll is forwarded, so the tracks stay aligned with the wall.
        trackBar.scrollTracksBy(dx);
    }

    @Override
    public void onClick(View view) {
        if (view == closeBtn) {
            onCloseClicked();
        } else if (view == confirmBtn) {
            MergeEventReporter.reportSubtitleConfirmClick();
            onConfirmClicked();
        } else if (view == addBtn) {
            onAddClicked();
        }
    }

    private void onCloseClicked() {
        // Syncing first makes hasChanges compare the current bar and wall state rather than the
        // last synced one.
        syncTracks();
        if (hasChanges()) {
            showSaveDialog();
        } else {
            closeEditor();
        }
    }

    private void onConfirmClicked() {
        syncTracks();
        // Saving needs both a change and a callback. The editor closes in either case.
        if (hasChanges() && callback != null) {
            callback.onSave(workingTrack);
        }
        closeEditor();
    }

    @Override
    public void destroyView() {
        // Tearing the view down saves like confirm instead of discarding.
        onConfirmClicked();
    }

    @Override
    public void prepare() {
        MergeEventReporter.reportSubtitleConfirmClick();
    }

    /**
     * Detaches the style picker, makes the wall read-only and then notifies the callback.
     */
    private void closeEditor() {
        removeColorContainer();
        captionWall.setEditable(false);
        if (callback != null) {
            callback.onClose();
        }
    }

    private void removeColorContainer() {
        captionWall.detachStylePicker(editorView.getColorTypefaceContainer());
    }

    private void showSaveDialog() {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleVisible(false);
        dialog.setMessageVisible(false);
        View contentView = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ImageView emojiIcon = contentView.findViewById(R.id.emoji_icon);
        emojiIcon.setImageResource(R.drawable.fenix_share_guide_dialog_img);
        contentView.findViewById(R.id.emoji_title).setVisibility(GONE);
        TextView msgTv = contentView.findViewById(R.id.emoji_message);
        msgTv.setText(R.string.fenix_cut_save_query);
        dialog.setCustomView(contentView);
        // Save runs the confirm path. Give-up closes without calling onSave, so the working copy's
        // changes go unused.
        dialog.setPositiveButton(R.string.fenix_common_save, (dialogInterface, which) -> onSaveConfirmed(dialogInterface, which));
        dialog.setNegativeButton(R.string.fenix_cut_save_query_giveup, (dialogInterface, which) -> onSaveCancelled(dialogInterface, which));
        // Touching outside dismisses the dialog with neither action, leaving the panel open.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        MergeEventReporter.reportMergeBackDialogShow("function_subtitle");
    }

    private void onSaveConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        onConfirmClicked();
        MergeEventReporter.reportMergeBackDialogConfirmClick("function_subtitle");
        MergeEventReporter.reportSubtitleConfirmClick();
    }

    private void onSaveCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
        closeEditor();
    }

    /**
     * Builds one CaptionInfo per piece. The wall fills in the text and style for that id, and the
     * piece supplies the times and track index. The list is ordered by start time.
     */
    private List<CaptionInfo> getSubtitleInfos() {
        List<CaptionInfo> infos = new ArrayList<>();
        for (TimeRange view : trackBar.getAllPieces()) {
            CaptionInfo info = new CaptionInfo();
            captionWall.fillCaptionInfo(view.getSequence(), info);
            info.startTime = view.getStartTime();
            info.endTime = view.getEndTime();
            info.trackIndex = view.getTrackIndex();
            infos.add(info);
        }
        Collections.sort(infos, (l, r) -> compareByStartTime(l, r));
        return infos;
    }

    private static int compareByStartTime(CaptionInfo l, CaptionInfo r) {
        // The difference is clamped to -1, 0 or 1 before the int cast, so large long differences
        // cannot change sign. Example: starts 5000 and 2000 give 3000, which becomes 1.
        return (int) Math.max(Math.min((l.startTime - r.startTime), 1), -1);
    }

    /**
     * Compares the audioClips of the original and the working copy, so syncTracks must have run
     * first to refresh the copy.
     */
    private boolean hasChanges() {
        return !ListUtils.isEqual(
                originalTrack.audioClips,
                workingTrack.audioClips
        );
    }

    public void setEditToolBarPaddingBottom(int paddingBottom) {
        if (editorView != null) {
            editorView.setEditToolPaddingBottom(paddingBottom);
        }
    }

    public void setupWall() {
        if (editorView != null) {
            editorView.clearSubtitleFocus();
        }
    }

    public void resumeEditor() {
        if (editorView != null) {
            editorView.requestSubtitleFocus();
        }
    }

    private boolean isEditMode() {
        return editMode;
    }

    private boolean isTextEmpty() {
        Editable editable = editText.getText();
        // Text made only of whitespace counts as empty.
        return editable == null || TextUtils.isEmpty(editable.toString().trim());
    }

    /**
     * Example: start 2000 and end 2000 fails the first check. Start 2000 and end 2500 fails the
     * second, which requires at least 1000 between them. Start 2000 and end 4000 passes: the end
     * is snapped with TimeSnap and the piece is resized.
     */
    private boolean validateTimeRange() {
        long startTime = editorView.getStartTime();
        long endTime = editorView.getEndTime();

        if (startTime >= endTime) {
            ToastUtils.showLongToast(R.string.fenix_subtitles_time_warn);
            return false;
        }

        if (startTime + 1000L > endTime) {
            ToastUtils.showLongToast(R.string.fenix_subtitle_duration_limit_prompt);
            return false;
        }

        long endSnapTime = TimeSnap.snapToGrid(endTime, totalDuration);
        trackBar.resizePieces(selectedId, startTime, endSnapTime);
        return true;
    }

    /**
     * The new caption reuses the piece id, so the wall and bar stay keyed alike. isAdding is true,
     * so abandoning this editor removes the caption instead of restoring the snapshot.
     */
    private void startNewSubtitle(long captionId) {
        isAdding = true;
        selectedId = captionId;
        captionWall.setEditable(true);
        // The new caption starts with empty text and uses the new piece's id as its id.
        captionWall.addCaption(captionId, "");
        captionWall.setWallEnabled(true);
        captionWall.selectCaptionQuietly(captionId);
        // This setText passes through the text watcher, which writes the empty text to the wall
        // and piece and uses up the initial-text skip.
        editText.setText("");
        saveSubtitleState();
        if (callback != null) {
            callback.onEditorAttached(editorView);
        }
    }

    /**
     * True sets primary colors and enables the pointer and add button. False shows the no-space
     * colors and disables both.
     */
    private void applyLoaderPaused(boolean isPause) {
        if (isPause) {
            pointerLine.setBackgroundColor(
                    getResources().getColor(R.color.fenix_colorPrimary)
            );
            timeText.setTextColor(
                    getResources().getColor(R.color.fenix_colorPrimary)
            );
            pointer.setEnabled(true);
            addBtn.setEnabled(true);
        } else {
            pointerLine.setBackgroundColor(
                    getResources().getColor(R.color.fenix_caption_no_space_to_add_anchor_line_color)
            );
            timeText.setTextColor(
                    getResources().getColor(R.color.fenix_caption_no_space_to_add_center_time_color)
            );
            pointer.setEnabled(false);
            addBtn.setEnabled(false);
        }
    }

    /**
     * Reads the wall's selected caption, so the selection must already point at selectedId.
     */
    private void saveSubtitleState() {
        savedSubtitleText = captionWall.getSelectedText();
        savedColor = captionWall.getSelectedTextColor();
        savedTypeface = captionWall.getSelectedFont();
    }

    /**
     * Adding is refused in edit mode. Otherwise the player pauses, and a failed piece creation
     * shows the duration prompt. The add event is logged whether or not a piece was created.
     */
    private void onAddClicked() {
        Logger.log("SubtitleToolView", "onAddBtnClick:");
        if (isEditMode()) {
            Logger.log("SubtitleToolView", "your can not add caption on edit mode!!");
            return;
        }

        resetState();

        if (player != null) {
            player.pause();
        }

        // Asks for a piece of length 2000 at the cursor. A return of 0 means none could be
        // created.
        long pieceId = trackBar.createPieceAtCursor(2000);
        if (pieceId == 0) {
            ToastUtils.showLongToast(R.string.fenix_subtitle_duration_limit_prompt);
        } else {
            Pair<Long, Long> range = trackBar.findPieceRange(pieceId);
            TimeRange task = trackBar.findPiece(pieceId);
            // The editor receives the piece together with the range the bar allows for it.
            editorView.setEditorData(task, range);
            startNewSubtitle(pieceId);
            showKeyboard();
        }
        CaptionEditTracker.logAddSubtitle();
    }

    private void editSubtitle(long captionId) {
        if (player != null) {
            player.pause();
        }

        // selectedId is updated even when the id is then rejected.
        selectedId = captionId;

        // An id of 0 or less means there is no caption to edit.
        if (captionId > 0) {
            resetState();
            // Loads the wall's current text, which is the first change swallowed by the
            // initial-text skip, then puts the cursor at the end.
            editText.setText(captionWall.getSelectedText());
            Editable edittext = editText.getText();
            if (edittext != null) {
                editText.setSelection(edittext.length());
            }
            captionWall.setEditable(true);
            captionWall.setWallEnabled(true);
            Pair<Long, Long> range = trackBar.findPieceRange(captionId);
            TimeRange task = trackBar.findPiece(captionId);
            editorView.setEditorData(task, range);
            // isAdding is cleared before the snapshot, so abandoning this edit restores these
            // values.
            isAdding = false;
            saveSubtitleState();
            if (callback != null) {
                callback.onEditorAttached(editorView);
            }

            showKeyboard();
        } else {
            Logger.log("SubtitleToolView", "the caption your edit is not exist!!");
        }
    }

    /**
     * Focus is requested first so that showSoftInput targets the edit text. The show event is
     * logged even when no input method manager is available.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && editText != null) {
            editText.requestFocus();
            imm.showSoftInput(editText, 0);
        }
        CaptionEditTracker.logEditorShow("keyboard");
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && editText != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Adds one piece per saved caption, reusing its id so that pieces and wall captions match.
     */
    private void restoreTracks() {
        for (CaptionInfo info : workingTrack.audioClips) {
            trackBar.addPiece(info.trackIndex, info.id, info.text, info.startTime, info.endTime);
        }
    }

    private void setupTrackBar() {
        // Pixels per time unit: one frame width spans 2000. Example: a 120 px frame gives 0.06, so
        // a length of 60000 spans 3600 px.
        double ratio = getResources().getDimensionPixelSize(R.dimen.fenix_edit_video_snippet_bg_frame_width) / 2000.0;

        bindTimeline(workingTrack, 0, ratio);
        trackBar.setRatio(ratio);
        trackBar.setMaxDuration(totalDuration);
        rightTimeText.setText(RangeSeekBarContainer.formatTime(totalDuration, totalDuration));
    }

    public void setCaptionWall(CaptionWallController captionWall) {
        this.captionWall = captionWall;
    }

    public void initWithPlayer(MergeMediaPlayer player, Timeline task, MediaClip clip, MergePreviewLauncher toolManager) {
        // setCaptionWall must be called first. Otherwise this throws before any state is changed.
        if (captionWall == null) {
            throw new IllegalArgumentException("You need setCaptionWall() first");
        }

        this.player = player;
        originalTrack = task;
        workingTrack = task.copy();

        // The player position is read now but applied in a post to the bar, after it has been laid
        // out.
        long time = this.player.getProgress() + 10;

        attachPlayer(player, 0, 6, workingTrack);
        this.toolManager = toolManager;
        this.toolManager.prepareLaunch(workingTrack, 0, 0, this);

        // Sums the measured length of each clip. It must be done before setupTrackBar, which uses
        // it for the maximum duration and the end label.
        totalDuration = 0;
        for (MediaClip localClip : task.clips) {
            totalDuration += TimelineMath.measureLength(0, localClip);
        }

        setupTrackBar();
        bindCaptionWall();
        restoreTracks();

        trackBar.post(() -> seekToTime(time));

        // The one-shot listener removes itself first, so the add tip is tried only once per init
        // and only after addBtn has a position to anchor the bubble.
        addBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                addBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showAddTip();
            }
        });
    }

    private void seekToTime(long time) {
        trackBar.scrollToPosition(time, false);
        trackBar.notifyMove(true);
    }

    private void showAddTip() {
        if (addBtn == null || !VideoEditConfigStore.getInstance(context).isCaptionFirstShown()) {
            return;
        }
        // The flag is cleared before showing, so the tip is shown only while the store reports it
        // as first shown.
        VideoEditConfigStore.getInstance(context).setCaptionFirstShown(false);

        GuideBubbleWindow bubble = new GuideBubbleWindow(context);

        bubble.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                .text(context.getString(R.string.fenix_tab_to_add_subtitle))
                .gravity(Gravity.TOP)
                .view(addBtn)
                .build()
        );
        bubble.show();
    }

    private void showAdjustTip() {
        if (trackBar == null) {
            return;
        }

        // The tip anchors on the selected piece's view, and no tip is shown without it.
        TrackPieceView pieceView = trackBar.getPieceView(selectedId);
        if (pieceView == null || !VideoEditConfigStore.getInstance(context).isCaptionTimeFirstShown()) {
            return;
        }
        VideoEditConfigStore.getInstance(context).setCaptionTimeFirstShown(false);
        GuideBubbleWindow bubble = new GuideBubbleWindow(context);

        bubble.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                .text(context.getString(R.string.fenix_long_press_to_adjust_position))
                .gravity(Gravity.TOP)
                .view(pieceView)
                .build()
        );
        bubble.show();
    }

    @Override
    public void onSeekChanged(int position) {
        // The position is remembered for the time label, and the bar scrolls to it.
        currentTime = position;
        trackBar.scrollToPosition(position, false);
    }

    @Override
    public void start() {
        // start runs the same path as the close button.
        onCloseClicked();
    }

    @Override
    public void stop() {
        // Syncs the copy before handing it to toolManager, so the launch uses the current
        // captions.
        syncTracks();

        toolManager.setSource("function_subtitle");
        toolManager.prepareLaunch(workingTrack, 0, 0, this);

        toolManager.runPendingLaunch();
    }

    @Override
    public void handleActivityResult(int requestCode, Intent data) {
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onResume() {
        // The callback must already be set here, because it is called without a check. An open
        // editor is abandoned as its close button would; otherwise the panel takes the close path.
        if (editorView.isAttachedToWindow()) {
            applyCaption();
            removeColorContainer();
            callback.onChanged();
        } else {
            onCloseClicked();
        }
    }

    public void setCallback(SubtitleToolCallback callback) {
        this.callback = callback;
    }

    private void syncTracks() {
        // Clearing first means deleted pieces drop out of the saved list.
        workingTrack.audioClips.clear();
        workingTrack.audioClips.addAll(getSubtitleInfos());
    }

}
