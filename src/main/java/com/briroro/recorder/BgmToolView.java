/*
 * Edits the background-music track of a merged video. Each music piece is a BgmInfo in a working
 * copy of the Timeline and also a piece on a multi-track bar. bindData keeps the original
 * timeline, copies it, adds up the clip lengths and lays out one piece per music item. Adding
 * music goes through the music picker and handleActivityResult; selecting or editing a piece opens
 * a BgmPreviewToolbar through showToolbar. The toolbar's listener writes confirmed changes into
 * both the working copy and the track bar. Closing compares the copy with the original and either
 * commits it through Callback.onTrackChanged, asks whether to save, or discards it.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.MusicPickerActivity;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.multitrack.MultiTrackBar;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.rangeseekbar.RangeSeekBarContainer;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BgmToolView extends PictureWallLayout {
    private Context context;
    private MultiTrackBar trackBar;
    private TextView timeText;
    private TextView rightTimeText;
    private View pointerLine;
    private ImageView pointer;
    private ImageView addButton;
    private MergeMediaPlayer player;
    private int currentPosition;
    private long totalDuration;

    private Timeline timeline;

    private Timeline originTimeline;
    private MergePreviewLauncher launcher;
    private float originVolume;
    private float videoVolume;
    private boolean hasOriginalAudio;

    /**
     * Sequence id of the selected piece, or -1 when none is selected. onAddClick uses it to choose
     * between opening the picker and editing.
     */
    private long selectedId = -1;

    private BgmPreviewToolbar toolbar;
    private Callback callback;

    public BgmToolView(Context context) {
        this(context, null);
    }

    public BgmToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BgmToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        inflate(context, R.layout.fenix_merge_bgm_tool_layout, this);
        findViewById(R.id.merge_bgm_close).setOnClickListener(v -> onCloseClick(v));
        findViewById(R.id.merge_bgm_confirm).setOnClickListener(v -> onConfirmClick(v));
        trackBar = findViewById(R.id.merge_bgm_multi_track_bar);
        trackBar.addOverlayView(pictureWall, new LinearLayout.LayoutParams(-1, getResources().getDimensionPixelSize(R.dimen.fenix_edit_video_snippet_bg_height)));
        trackBar.setMultiTrackMoveListener((current, tracks, down) -> onTracksMoved(current, tracks, down));
        trackBar.setDragListener(new PieceSliderDragHelper.PieceChangeListener() {
            // Edge positions captured during a drag. They are applied to the BgmInfo only when
            // onPieceChanged fires, and -1 means that edge did not move.
            private long pendingStart = -1;
            private long pendingEnd = -1;

            @Override
            public void onPieceStartChanged(TimeRange range, long startTime) {
                timeText.setText(RangeSeekBarContainer.formatTime(startTime, totalDuration));
                pendingStart = startTime;
            }

            @Override
            public void onPieceEndChanged(TimeRange range, long endTime) {
                timeText.setText(RangeSeekBarContainer.formatTime(endTime, totalDuration));
                pendingEnd = endTime;
            }

            @Override
            public void onPieceChanged(TimeRange range) {
                // Once the edge drag ends, the time label returns to the playhead position.
                timeText.setText(RangeSeekBarContainer.formatTime(currentPosition, totalDuration));
                if (range == null) {
                    return;
                }
                BgmInfo info = findMusic(range.getSequence());
                if (info == null) {
                    return;
                }
                if (pendingStart > -1) {
                    info.positionLeft = pendingStart;
                    pendingStart = -1;
                }
                if (pendingEnd > -1) {
                    info.positionRight = pendingEnd;
                    pendingEnd = -1;
                }

                MergeEventReporter.reportMultiTrackSliderMoveEvent("function_bgm");

            }
        });
        trackBar.setMoveListener(new PieceSliderDragHelper.PieceDragListener() {
            @Override public void onPieceDragged(TimeRange range) {
                if (range == null) {
                    return;
                }
                BgmInfo info = findMusic(range.getSequence());
                if (info == null) {
                    return;
                }
                // A whole-piece drag moves both edges, so both positions are copied from the
                // range.
                info.positionLeft = range.getStartTime();
                info.positionRight = range.getEndTime();

                MergeEventReporter.reportMultiTrackItemDragEvent("function_bgm");

            }

            @Override public void onPieceDragging() {
            }
        });
        trackBar.setSpaceCheckListener(hasSpace -> onSpaceChecked(hasSpace));
        trackBar.setSelectListener((range, lastIn, down) -> onPieceSelected(range, lastIn, down));
        timeText = findViewById(R.id.merge_bgm_time);
        rightTimeText = findViewById(R.id.merge_bgm_right_time);
        pointerLine = findViewById(R.id.merge_bgm_pointer_line);
        pointer = findViewById(R.id.merge_bgm_pointer);
        addButton = findViewById(R.id.merge_bgm_add_btn);
        addButton.setOnClickListener(v -> onAddClick(v));
    }

    private void onCloseClick(View v) {
        handleClose();
    }

    private void onConfirmClick(View v) {
        confirmMusicList();
        commitChanges();
    }

    private void onTracksMoved(long current, List<TimeRange> selected, boolean down) {
        // The main player seeks only while the bar is touched and the cursor is within the video
        // length.
        if (down && current <= totalDuration) {
            player.seekToProgress((int) current);
        }

        // Only the first selected range counts. While a piece is selected, the add button turns
        // into an edit button for it.
        if (selected.size() > 0) {
            addButton.setImageResource(R.drawable.fenix_merge_edit_icon);
            selectedId = selected.get(0).getSequence();
        } else {
            addButton.setImageResource(R.drawable.fenix_caption_editor_add_icon_bg);
            selectedId = -1;
        }
        timeText.setText(RangeSeekBarContainer.formatTime(current, totalDuration));
    }

    private void onPieceSelected(TimeRange range, boolean lastIn, boolean down) {
        // The editor opens only when both lastIn and down are false; the click itself is reported
        // in every case.
        if (!lastIn && !down) {
            editMusic(range.getSequence());

            MergeEventReporter.reportAddBgmDialogShow("piece");
        }

        MergeEventReporter.reportMultiTrackItemClick("function_bgm");

    }

    private void onAddClick(View v) {
        if (selectedId < 0) {
            openMusicPicker();
        } else {
            editMusic(selectedId);

            MergeEventReporter.reportBgmEditClick();

            MergeEventReporter.reportAddBgmDialogShow("edit");
        }
    }

    private void onSpaceChecked(boolean hasSpace) {
        // The pointer, time label and add button are shown as enabled when selectedId is greater
        // than 0 or the track bar reports free space at the cursor.
        boolean enable = selectedId > 0 || hasSpace;
        int lineColor = enable ? getResources().getColor(R.color.fenix_colorPrimary)
                : getResources().getColor(R.color.fenix_caption_no_space_to_add_anchor_line_color);
        int textColor = enable ? getResources().getColor(R.color.fenix_colorPrimary)
                : getResources().getColor(R.color.fenix_caption_no_space_to_add_center_time_color);
        pointerLine.setBackgroundColor(lineColor);
        timeText.setTextColor(textColor);
        pointer.setEnabled(enable);
        addButton.setEnabled(enable);
    }

    @Override
    protected void onWallScrolled(int dx, int dy) {
        super.onWallScrolled(dx, dy);
        // Keeps the tracks scrolled together with the picture wall.
        trackBar.scrollTracksBy(dx);
    }

    private void handleClose() {
        // Sorts the working list by start position before hasChanges compares it with the original
        // list.
        if (timeline.titles != null) {
            Collections.sort(timeline.titles, (o1, o2) -> BgmToolView.compareForClose(o1, o2));
        }

        if (hasChanges()) {
            showSaveDialog();
        } else {
            if (callback != null) {
                // With no changes, the host gets the starting volume back, since previews may have
                // changed it through applyVolume.
                callback.onVolumeChanged(originVolume);
            }
            notifyEditDone();
        }
    }

    private static int compareForClose(BgmInfo first, BgmInfo second) {
        // The long difference is clamped to -1..1 before the cast, so large gaps cannot overflow
        // int and flip the sign. For example, 5000 - 200 = 4800 gives 1.
        return (int) Math.max(Math.min(first.positionLeft - second.positionLeft, 1), -1);
    }

    private boolean hasChanges() {
        return !ListUtils.isEqual(originTimeline.titles, timeline.titles);
    }

    private void commitChanges() {
        // onTrackChanged fires only when the working list differs from the original, but
        // onEditDone fires either way.
        if (hasChanges() && callback != null) {
            callback.onTrackChanged(timeline);
        }
        notifyEditDone();
    }

    private void confirmMusicList() {
        if (timeline.titles != null) {
            // Same ordering as handleClose: ascending positionLeft, clamped the same way.
            Collections.sort(timeline.titles, (o1, o2) -> BgmToolView.compareForConfirm(o1, o2));

            MergeEventReporter.reportBgmConfirmClick(timeline.titles.size());

        }
    }

    private static int compareForConfirm(BgmInfo first, BgmInfo second) {
        return (int) Math.max(Math.min(first.positionLeft - second.positionLeft, 1), -1);
    }

    /**
     * Tearing down the view commits any edits rather than asking the user.
     */
    @Override public void destroyView() {
        commitChanges();
    }

    @Override public void prepare() {
        confirmMusicList();
    }

    private void notifyEditDone() {
        if (callback != null) {
            callback.onEditDone();
        }
    }

    private void setupTrackBar() {
        // Pixels per time unit: one frame width spread over 2000 units. For example, a frame 120
        // px wide gives 0.06. The same ratio is used to bind the picture wall and the track bar,
        // so both scroll at the same scale.
        double ratio = getResources().getDimensionPixelSize(R.dimen.fenix_edit_video_snippet_bg_frame_width) / 2000.0;
        bindTimeline(timeline, 0, ratio);
        trackBar.setRatio(ratio);
        trackBar.setMaxDuration(totalDuration);
        rightTimeText.setText(RangeSeekBarContainer.formatTime(totalDuration, totalDuration));
    }

    private void addPieces() {
        // Adds one piece per music item, using its own track index, id and start/end positions.
        for (BgmInfo info : timeline.titles) {
            trackBar.addPiece(info.trackIndex, info.id, info.musicName, info.positionLeft, info.positionRight);
        }
    }

    private void openMusicPicker() {
        Intent intent = new Intent(context, MusicPickerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The context must be an Activity for the cast. Request code 1003 is the one
        // handleActivityResult checks.
        Activity act = (Activity) context;
        act.startActivityForResult(intent, 1003);

        MergeEventReporter.reportBgmAddClick();

    }

    private void editMusic(final long id) {
        // Pauses the main video before the toolbar opens, so only the toolbar preview drives
        // playback.
        if (player != null) {
            player.pause();
        }
        BgmInfo info = findMusic(id);
        showToolbar(info);

        MergeEventReporter.reportBgmEditClick();

    }

    private BgmInfo findMusic(long id) {
        // Linear search by id. Returns null when the list is missing or no item matches.
        if (timeline.titles == null) {
            return null;
        }
        for (BgmInfo info : timeline.titles) {
            if (info.id == id) {
                return info;
            }
        }
        return null;
    }

    private void showSaveDialog() {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleVisible(false);
        dialog.setCloseVisible(false);
        View v = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ImageView icon = v.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.fenix_share_guide_dialog_img);
        v.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView content = v.findViewById(R.id.emoji_message);
        content.setText(R.string.fenix_cut_save_query);
        dialog.setView(v);
        dialog.setPositiveButton(R.string.fenix_common_save, (dialog1, which) -> onSaveClick(dialog1, which));
        dialog.setNegativeButton(R.string.fenix_cut_save_query_giveup, (dialog1, which) -> onGiveUpClick(dialog1, which));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        MergeEventReporter.reportMergeBackDialogShow("function_bgm");

    }

    private void onSaveClick(DialogInterface dialog, int which) {
        // Save commits first and then sorts the working list.
        dialog.dismiss();
        commitChanges();

        MergeEventReporter.reportMergeBackDialogConfirmClick("function_bgm");

        confirmMusicList();
    }

    private void onGiveUpClick(DialogInterface dialog, int which) {
        // Giving up skips onTrackChanged, so the working copy's edits are not passed on.
        dialog.dismiss();
        notifyEditDone();
    }

    public void bindData(MergeMediaPlayer player, Timeline data, MediaClip clip, MergePreviewLauncher launcher) {
        this.player = player;
        // The original timeline is only read for change detection; all edits go into the copy.
        originTimeline = data;
        timeline = data.copy();
        // The scroll target is captured now but applied in the post call below, after the track
        // bar has laid out.
        long originProgress = this.player.getProgress() + 10;

        attachPlayer(player, 0, 1, timeline);

        this.launcher = launcher;
        // The total is the sum of each clip's measured length. The starting volume comes from the
        // speed field, which applyVolume also writes, so the last clip's value wins.
        totalDuration = 0;
        for (MediaClip mediaClip : timeline.clips) {
            totalDuration += TimelineMath.measureLength(0, mediaClip);
            originVolume = mediaClip.speed;
            videoVolume = mediaClip.speed;
            // Becomes true once any clip's isMuted() returns true.
            hasOriginalAudio = hasOriginalAudio || mediaClip.isMuted();
        }
        setupTrackBar();
        addPieces();
        trackBar.post(() -> scrollToProgress(originProgress));
    }

    private void scrollToProgress(long progressiveTime) {
        trackBar.scrollToPosition(progressiveTime, false);
        trackBar.notifyMove(true);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onToolbarClosed();
        void onVolumeChanged(float volume);
        void onToolbarShown(View toolbar);
        void onTrackChanged(Timeline timeline);
        void onEditDone();
    }

    @Override public void onSeekChanged(int currentPosition) {
        this.currentPosition = currentPosition;
        trackBar.scrollToPosition(currentPosition, false);
    }

    @Override public void onItemChanged(MediaClip clip) {
        stopToolbarPreview();
    }

    @Override public void onDestroy() {
        stopToolbarPreview();
    }

    @Override public View getView() {
        return this;
    }

    @Override public void start() {
        // While a toolbar is attached, this stops its preview and reports it closed instead of
        // closing the whole tool.
        if (toolbar != null && toolbar.isAttachedToWindow()) {
            stopToolbarPreview();
            if (callback != null) {
                callback.onToolbarClosed();
            }
        } else {
            handleClose();
        }
    }

    @Override public void stop() {
        // Hands the working timeline, not the original, to the launcher.
        launcher.setSource("function_bgm");
        launcher.prepareLaunch(timeline, 0, 0, this);
        launcher.runPendingLaunch();
    }

    private void stopToolbarPreview() {
        if (toolbar != null) {
            toolbar.stopPreview();
        }
    }

    @Override public void handleActivityResult(int requestCode, Intent data) {
        if (requestCode == 1003) {
            // Only the first selected item is used; an empty or missing list adds nothing.
            ArrayList<Parcelable> result = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (result != null && result.size() > 0) {
                MusicItem musicItem = (MusicItem) result.get(0);
                addMusic(musicItem);
            }
        }
    }

    private void addMusic(MusicItem musicItem) {
        // When hasPieceAtCursor reports false, a toast is shown and no toolbar opens.
        if (trackBar != null && !trackBar.hasPieceAtCursor()) {
            ToastUtils.showLongToast(R.string.fenix_subtitle_duration_limit_prompt);
            return;
        }

        BgmInfo info = new BgmInfo();
        // Id -1 marks the music as new, so onConfirm creates a piece instead of resizing one.
        info.id = -1;
        info.musicName = musicItem.getName();
        info.musicPath = musicItem.getPath();
        info.musicStartTime = 0;
        info.musicEndTime = musicItem.getDuration();
        info.musicVolume = 1.0f;

        long cursorTime = trackBar.getCurTime();
        // Looping starts on when the video left after the cursor is longer than the music. For
        // example, total 60000, cursor 10000 and music 30000 gives 50000 > 30000, so looping is
        // on.
        info.looper = totalDuration - cursorTime > musicItem.getDuration();
        info.positionLeft = cursorTime;
        showToolbar(info);

        MergeEventReporter.reportAddBgmDialogShow("edit");
    }

    private void showToolbar(BgmInfo clip) {
        // Starting values are captured so the confirm report can tell whether the user changed
        // either volume.
        float startingMusicVolume = clip.musicVolume;
        float startingVideoVolume = videoVolume;

        // Each call builds a new toolbar, and callback.onToolbarShown hands it to the host to
        // display. The listener below edits `clip` in place or adds it.
        toolbar = new BgmPreviewToolbar(context);
        toolbar.bind(videoVolume, hasOriginalAudio, clip, new BgmPreviewToolbar.ToolbarListener() {
            @Override
            public void onPreviewVolume(float volume) {
                // The main video plays along with the music preview at the chosen video volume.
                applyVolume(volume);
                player.start();
            }

            @Override
            public void onSeek(long time) {
                player.pause();
                player.seekToProgress((int) time);
            }

            @Override
            public void onVolumePreview(float volume) {
                applyVolume(volume);
            }

            @Override
            public void onConfirm(float videoVolume, float musicVolume, boolean looper, Pair<Integer, Integer> range, long duration) {
                BgmToolView.this.videoVolume = videoVolume;
                applyVolume(BgmToolView.this.videoVolume);

                long id = clip.id;
                final int left = (int) clip.positionLeft;
                // End = start + range length, capped at the next piece or the video end. For
                // example, left 10000, range 2000–8000 and next piece at 14000 give right =
                // min(16000, 14000) = 14000. With looping on, right is always 14000.
                int right = range.second - range.first + left;
                int max = findNextBoundary(left) - left;
                right = looper ? (left + max) : Math.min(right, left + max);
                if (id < 0) {
                    // A negative id means no piece could be created, and nothing is stored.
                    long newId = trackBar.createPieceAtCursor(2000);
                    if (newId < 0) {
                        return;
                    }
                    trackBar.setPieceText(newId, clip.musicName);
                    trackBar.resizePieces(newId, left, right);
                    trackBar.notifyMove(false);
                    // The piece's track index comes from the track bar, because the bar chooses
                    // the track.
                    TimeRange created = trackBar.findPiece(newId);
                    addMusicClip(newId, clip.musicPath, clip.musicName, range.first, range.second, musicVolume, left, right, looper, created.getTrackIndex());
                    selectedId = newId;
                } else {
                    trackBar.resizePieces(id, left, right);
                    trackBar.notifyMove(false);
                    updateMusicClip(id, range.first, range.second, left, right, musicVolume, looper);
                }

                // The music counts as trimmed when the range misses either end of its full
                // duration.
                boolean trimed = (range.first > 0 || range.second < duration);
                boolean existing = (id >= 0);
                boolean defaultMusicVolume = (startingMusicVolume == musicVolume);
                boolean defaultVideoVolume = (startingVideoVolume == videoVolume);
                MergeEventReporter.reportAddBgmConfirmClick(looper, trimed, existing, defaultMusicVolume, defaultVideoVolume);
            }

            @Override
            public void onDelete() {
                removeMusic(clip.id);
                MergeEventReporter.reportAddBgmDeleteClick();
                trackBar.notifyMove(true);
            }

            @Override
            public void onDismissed() {
                // Clearing toolbar makes start() fall back to handleClose on the next call.
                callback.onToolbarClosed();
                toolbar = null;
            }

            @Override
            public void onPreviewError() {
                // Drops whichever music is currently selected and shows an error toast.
                removeMusic(selectedId);
                ToastUtils.showToast(R.string.fenix_play_audio_error);
            }
        });
        callback.onToolbarShown(toolbar);
    }

    private void applyVolume(float volume) {
        // Writes the volume into every clip's speed field and forwards it to the host.
        for (MediaClip mediaClip : timeline.clips) {
            mediaClip.speed = volume;
        }
        if (callback != null) {
            callback.onVolumeChanged(volume);
        }
    }

    private void addMusicClip(long id, String mPath, String mName, int startTime, int endTime, float mVolume, int left, int right, boolean isLooper, int trackIndex) {
        BgmInfo mi = new BgmInfo();
        mi.id = id;
        mi.musicName = mName;
        mi.musicPath = mPath;
        mi.musicStartTime = startTime;
        mi.musicEndTime = endTime;
        mi.musicVolume = mVolume;
        mi.looper = isLooper;
        mi.positionLeft = left;
        mi.positionRight = right;
        mi.trackIndex = trackIndex;

        if (timeline.titles == null) {
            timeline.titles = new ArrayList<>();
        }
        // A matching id is overwritten with copyFrom, so the list never gets a duplicate id.
        BgmInfo item = findMusic(id);
        if (item == null) {
            timeline.titles.add(mi);
        } else {
            item.copyFrom(mi);
        }

        Logger.d("BGMToolView", "addMusicToList:" + mi.toString());
    }

    private void updateMusicClip(long id, int startTime, int endTime, int left, int right, float volume, boolean looper) {
        // An unknown id leaves the list unchanged.
        BgmInfo mi = findMusic(id);
        if (mi != null) {
            mi.musicStartTime = startTime;
            mi.musicEndTime = endTime;
            mi.musicVolume = volume;
            mi.looper = looper;
            mi.positionLeft = left;
            mi.positionRight = right;
            Logger.d("BGMToolView", "updateMusic" + mi.toString());
        }
    }

    private void removeMusic(long id) {
        // Removes the item from both the list and the track bar, then resets the selection and add
        // icon to the empty state.
        removeClip(id);
        trackBar.removePiece(id);
        selectedId = -1;
        addButton.setImageResource(R.drawable.fenix_caption_editor_add_icon_bg);
    }

    // Start of the nearest music piece after base, or the total duration if there is none.
    private int findNextBoundary(int base) {
        // Only starts strictly after base count. For example, base 10000 with pieces starting at
        // 5000, 10000 and 14000 gives 14000.
        long maxVal = totalDuration;
        if (timeline.titles == null) {
            return (int) maxVal;
        }
        for (BgmInfo info : timeline.titles) {
            int left = (int) info.positionLeft;
            if (left > base) {
                maxVal = Math.min(maxVal, left);
            }
        }
        return (int) maxVal;
    }

    private void removeClip(long id) {
        BgmInfo clip = findMusic(id);
        if (clip != null) {
            timeline.titles.remove(clip);
        }
    }

    @Override public void onPause() {
        super.onPause();
        // Pausing the host stops a running toolbar preview.
        stopToolbarPreview();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopToolbarPreview();
    }
}
