/*
 * Splits one clip of a timeline in two at the track bar's cursor. bind works on copies of the
 * timeline and the clip, shows only that clip on the player and the track bar, and sets duration,
 * clipIndex and the preview. As the cursor moves, onTrackMoved updates the time text and whether a
 * split is allowed. onConfirm cuts the clip at the cursor, shares its mosaic segments between the
 * two halves, inserts the second half after the first, and calls the Callback. bind must run and
 * pass its checks before onConfirm or stop, because both use the fields it sets.
 */
package com.briroro.recorder;

import android.content.Context;
import android.util.AttributeSet;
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

public class MergeSplitView
extends PictureWallLayout
implements View.OnClickListener {
    private Context context;
    /**
     * Length of the selected clip, from TimelineMath.measureLength in bind; it stays 0 until bind
     * gets that far, so no split is possible before then.
     */
    private long duration = 0L;
    /**
     * Position of the selected clip in the timeline copy; the second half is inserted at clipIndex
     * + 1.
     */
    private int clipIndex;
    /**
     * Last cursor time, set by onTrackMoved and onSeekChanged; the time text falls back to it when
     * a piece drag ends.
     */
    private long currentTime;
    private MergeMediaPlayer player;
    /**
     * The object returned by timeline.copy() in bind; the split edits this one and hands it to
     * onSplit.
     */
    private Timeline timeline;
    /**
     * From mediaClip.copy(); bind finds it in the timeline copy with indexOf, so the lookup
     * depends on MediaClip.equals.
     */
    private MediaClip selectedClip;
    private View closeButton;
    private View confirmButton;
    private MultiTrackBar multiTrackBar;
    private ImageView pointerImage;
    private View pointerLine;
    private ImageView addButton;
    private TextView currentTimeText;
    private TextView rightTimeText;
    private MergePreviewLauncher editController;
    private Callback callback;

    public MergeSplitView(Context context) {
        this(context, null);
    }

    public MergeSplitView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public MergeSplitView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        this.setupWall();
    }

    private void setupWall() {
        View.inflate(this.context, R.layout.fenix_merge_split_tool_layout, this);
        this.closeButton = this.findViewById(R.id.merge_split_close);
        this.closeButton.setOnClickListener((View.OnClickListener)this);
        this.confirmButton = this.findViewById(R.id.merge_split_confirm);
        this.confirmButton.setOnClickListener((View.OnClickListener)this);
        this.multiTrackBar = this.findViewById(R.id.merge_split_multi_track_bar);
        // The picture wall is laid over the track bar at full width (-1 is MATCH_PARENT), with its
        // height taken from the snippet background dimension.
        this.multiTrackBar.addOverlayView(this.pictureWall, new LinearLayout.LayoutParams(-1, this.getResources().getDimensionPixelSize(R.dimen.fenix_edit_video_snippet_bg_height)));
        this.multiTrackBar.setMultiTrackMoveListener((time, pieces, fromUser) -> this.onTrackMoved(time, pieces, fromUser));
        // While a piece edge is dragged, the time text follows that edge; when the change ends it
        // shows currentTime again.
        this.multiTrackBar.setDragListener(new PieceSliderDragHelper.PieceChangeListener(){

            @Override
            public void onPieceStartChanged(TimeRange timeRange, long startTime) {
                MergeSplitView.this.currentTimeText.setText((CharSequence)RangeSeekBarContainer.formatTime(startTime, MergeSplitView.this.duration));
            }

            @Override
            public void onPieceEndChanged(TimeRange timeRange, long endTime) {
                MergeSplitView.this.currentTimeText.setText((CharSequence)RangeSeekBarContainer.formatTime(endTime, MergeSplitView.this.duration));
            }

            @Override
            public void onPieceChanged(TimeRange timeRange) {
                MergeSplitView.this.currentTimeText.setText((CharSequence)RangeSeekBarContainer.formatTime(MergeSplitView.this.currentTime, MergeSplitView.this.duration));
            }
        });
        this.pointerImage = this.findViewById(R.id.merge_split_pointer);
        this.pointerLine = this.findViewById(R.id.merge_split_pointer_line);
        this.addButton = this.findViewById(R.id.merge_split_add);
        this.currentTimeText = this.findViewById(R.id.merge_split_current_time);
        this.rightTimeText = this.findViewById(R.id.merge_split_right_time);
    }

    private void onTrackMoved(long time, List pieces, boolean fromUser) {
        // Only user-driven moves (fromUser) seek the player, and only while the position lies within the
        // clip's duration.
        if (fromUser && time <= this.duration && this.player != null) {
            this.player.seekToProgress((int)time);
        }
        this.currentTime = time;
        this.currentTimeText.setText((CharSequence)RangeSeekBarContainer.formatTime(time, this.duration));
        // a split needs at least one second on each side
        boolean canSplit = time >= 1000L && this.duration - time >= 1000L;
        // With duration 5000, time 800 gives false and time 2500 gives true.
        this.applyLoaderPaused(canSplit);
    }

    /**
     * Uses the primary colour for the pointer line and time text when a split is allowed, and the
     * "no space" colours when it is not; the pointer image and add button are enabled to match.
     */
    private void applyLoaderPaused(boolean enabled) {
        this.pointerLine.setBackgroundColor(enabled ? this.getResources().getColor(R.color.fenix_colorPrimary) : this.getResources().getColor(R.color.fenix_caption_no_space_to_add_anchor_line_color));
        this.currentTimeText.setTextColor(enabled ? this.getResources().getColor(R.color.fenix_colorPrimary) : this.getResources().getColor(R.color.fenix_caption_no_space_to_add_center_time_color));
        this.pointerImage.setEnabled(enabled);
        this.addButton.setEnabled(enabled);
    }

    /**
     * The bubble appears only while the stored flag is unset; showBubbleTip sets the flag, so the
     * guide is shown once.
     */
    private void scheduleGuide() {
        if (VideoEditConfigStore.getInstance(this.context).isSplitBubbleShown()) {
            return;
        }
        // The 200 ms delay is posted on confirmButton, and the bubble is anchored to that button.
        this.confirmButton.postDelayed(() -> this.showBubbleTip(), 200L);
    }

    private void showBubbleTip() {
        // The delayed call can run after the view has left the window; in that case nothing is
        // shown and the flag stays unset, so the guide can appear on a later bind.
        if (!this.isAttachedToWindow()) {
            return;
        }
        if (this.confirmButton == null) {
            return;
        }
        GuideBubbleWindow guideBubbleWindow = new GuideBubbleWindow(this.context);
        // Gravity 80 is Gravity.BOTTOM.
        guideBubbleWindow.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder().text(this.getContext().getString(R.string.fenix_merge_split_bubble_text)).gravity(80).view(this.confirmButton).build());
        guideBubbleWindow.show();
        VideoEditConfigStore.getInstance(this.context).setSplitBubbleShown(true);
    }

    @Override
    public void onClick(View view) {
        // Close leaves without splitting; confirm reports its click whether or not the split
        // passed its check.
        if (view == this.closeButton) {
            this.onCloseClicked();
        } else if (view == this.confirmButton) {
            this.onConfirm();
            MergeEventReporter.reportSplitConfirmClick();
        }
    }

    private void onCloseClicked() {
        this.notifyFinished();
        MergeEventReporter.reportSplitCloseClick();
    }

    /**
     * Applies the split at the track bar's current time. Each side must span at least 1000 ms
     * of the clip's shown length, or a toast is shown and nothing changes.
     */
    private void onConfirm() {
        // Both bounds are read before setRange changes them, and they become the outer ends of the
        // two halves.
        long clipStart = this.selectedClip.range.start;
        long clipEnd = this.selectedClip.range.end;
        long splitTime = this.multiTrackBar.getCurTime();
        // splitTime is on the track bar's 0..duration scale and is used for segment times;
        // splitPosition is that time mapped onto the clip through mapIndexPosition and becomes the
        // shared range boundary.
        long splitPosition = TimelineMath.mapIndexPosition(0, this.selectedClip, (int)splitTime);
        if (splitTime >= 1000L && this.duration - splitTime >= 1000L) {
            // The segments are copied out and the clip's list is cleared, so each segment can be
            // handed back to one half or split between both.
            ArrayList<MosaicSegment> segments = new ArrayList<MosaicSegment>(this.selectedClip.getKeyframes());
            this.selectedClip.getKeyframes().clear();
            this.selectedClip.range.mode = 1;
            this.selectedClip.setRange(clipStart, splitPosition);
            // The copy is taken after the first half's range is set, so it starts in range mode 1
            // and then gets [splitPosition, clipEnd] and its own clip id.
            MediaClip secondHalf = this.selectedClip.copy();
            secondHalf.setClipId(Timeline.nextClipId());
            secondHalf.setRange(splitPosition, clipEnd);
            secondHalf.setSelected(true);
            // segments before the split point stay, later ones move to the new clip, crossing ones are cut in two
            for (MosaicSegment mosaicSegment : segments) {
                // Split at 3000: a segment 1000–2500 stays; 2000–4000 becomes a head 2000–3000
                // plus a tail 0–1000 with a new id; 3500–5000 moves over as 500–2000.
                if (mosaicSegment.endTime <= splitTime) {
                    this.selectedClip.getKeyframes().add(mosaicSegment);
                    continue;
                }
                if (mosaicSegment.startTime < splitTime) {
                    MosaicSegment head = mosaicSegment.copy();
                    head.endTime = splitTime;
                    this.selectedClip.getKeyframes().add(head);
                    MosaicSegment tail = mosaicSegment.copy();
                    // Tail times are relative to the start of the second half.
                    tail.startTime = 0L;
                    tail.endTime = Math.max(0L, tail.endTime - splitTime);
                    tail.segmentId = IdGenerator.nextId();
                    secondHalf.getKeyframes().add(tail);
                    // The tail's new id is registered with the player's mosaic wall, which happens
                    // only when a player is bound.
                    if (this.player == null) continue;
                    this.player.getMosaicWall().addMosaic(tail.segmentId, tail.mosaicItem);
                    continue;
                }
                // Segments entirely after the split move over as the same objects, keeping their
                // ids, with times shifted by splitTime and held at 0 or above.
                mosaicSegment.startTime = Math.max(0L, mosaicSegment.startTime - splitTime);
                mosaicSegment.endTime = Math.max(0L, mosaicSegment.endTime - splitTime);
                secondHalf.getKeyframes().add(mosaicSegment);
            }
            // The first half is written back into the timeline copy before the second half is
            // inserted right after it.
            this.timeline.updateClip(this.selectedClip);
            this.timeline.clips.add(this.clipIndex + 1, secondHalf);
            // Only the temporary list is cleared; the segments now belong to the two clips.
            segments.clear();
            if (this.callback != null) {
                this.callback.onSplit(this.timeline, this.clipIndex + 1);
            }
            this.notifyFinished();
        } else {
            // When either side would be shorter than 1000, only a toast is shown and the view
            // stays open.
            ToastUtils.showLongToast(R.string.fenix_subtitle_duration_limit_prompt);
        }
    }

    /**
     * Tearing down the view attempts the split, so it either splits and finishes or shows the
     * toast.
     */
    @Override
    public void destroyView() {
        this.onConfirm();
    }

    /**
     * prepare only reports the confirm event.
     */
    @Override
    public void prepare() {
        MergeEventReporter.reportSplitConfirmClick();
    }

    private void notifyFinished() {
        if (this.callback != null) {
            this.callback.onFinished();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns early and binds nothing when the clip is null or when its copy is not found in the
     * timeline copy.
     */
    public void bind(MergeMediaPlayer mergeMediaPlayer, Timeline timeline, MediaClip mediaClip, MergePreviewLauncher mergePreviewLauncher) {
        if (mediaClip == null) {
            return;
        }
        this.player = mergeMediaPlayer;
        this.timeline = timeline.copy();
        this.selectedClip = mediaClip.copy();
        this.clipIndex = this.timeline.clips.indexOf(this.selectedClip);
        if (this.clipIndex == -1) {
            return;
        }
        // A clip in range mode 2 gets a toast and is reset to mode 1 with the range [0,
        // getTimelinePosition()] before splitting.
        if (this.selectedClip.range.mode == 2) {
            ToastUtils.showLongToast(R.string.fenix_merge_split_conflict_with_remove_middle);
            this.selectedClip.range.mode = 1;
            this.selectedClip.setRange(0L, this.selectedClip.getTimelinePosition());
        }
        // The preview timeline holds only the selected clip and takes its selection from the copy,
        // so the player and the track bar show that clip alone.
        Timeline previewTimeline = new Timeline();
        previewTimeline.getSelection().copyFrom(this.timeline.getSelection());
        previewTimeline.clips = Collections.singletonList(this.selectedClip);
        this.attachPlayer(mergeMediaPlayer, 0, 5, previewTimeline);
        this.duration = TimelineMath.measureLength(0, this.selectedClip);
        this.editController = mergePreviewLauncher;
        this.setupTimeline(previewTimeline);
        this.multiTrackBar.notifyMove(false);
        this.scheduleGuide();
    }

    private void setupTimeline(Timeline timeline) {
        // One frame width stands for 2000 of time: a 120 px frame gives a ratio of 0.06, the same
        // value used by the wall and the track bar.
        double ratio = (double)this.getResources().getDimensionPixelSize(R.dimen.fenix_edit_video_snippet_bg_frame_width) / 2000.0;
        this.bindTimeline(timeline, 0, ratio);
        this.multiTrackBar.setRatio(ratio);
        this.multiTrackBar.setMaxDuration(this.duration);
        // The right-hand label always shows the total duration.
        this.rightTimeText.setText((CharSequence)RangeSeekBarContainer.formatTime(this.duration, this.duration));
    }

    @Override
    protected void onWallScrolled(int dx, int dy) {
        super.onWallScrolled(dx, dy);
        this.multiTrackBar.scrollTracksBy(dx);
    }

    /**
     * start leaves without splitting, the same as the close button.
     */
    @Override
    public void start() {
        this.onCloseClicked();
    }

    /**
     * Writes the selected clip into the timeline copy and opens the preview from there with the
     * source tag "function_split".
     */
    @Override
    public void stop() {
        this.timeline.updateClip(this.selectedClip);
        this.editController.setSource("function_split");
        this.editController.prepareLaunch(this.timeline, 0, 0, this);
        this.editController.runPendingLaunch();
    }

    @Override
    public void onSeekChanged(int time) {
        this.multiTrackBar.scrollToPosition(this.currentTime = (long)time, false);
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * onSplit receives the edited timeline copy and the index of the new second half; onFinished
     * signals that the tool is done, whether after a split or a close.
     */
    public static interface Callback {
        public void onSplit(Timeline timeline, int index);

        public void onFinished();
    }
}
