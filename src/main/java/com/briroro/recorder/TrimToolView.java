/*
 * Lets the user trim a clip, or remove its middle part, on a range seek bar. bind works on a copy
 * of the clip, attaches the player to a timeline holding only that copy, selects the tab that
 * matches the range mode, and starts thumbnail extraction on a background thread. The handles
 * write into editClip.range, and the tabs set both the mask mode and range.mode: the trim tab
 * gives mode 1 and the remove-middle tab gives mode 2. Confirm checks the kept length, then calls
 * onTrimmed followed by onCancel. frameExtractor is shared with the background thread and guarded
 * by its own lock.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FenixTabLayout;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.rangeseekbar.RangeSeekBar;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

import java.io.IOException;
import java.util.Collections;

public class TrimToolView
extends ConstraintLayout
implements View.OnClickListener,
PreviewContract {
    /**
     * The player status recorded on the first user drag of a handle; -1 means none is recorded.
     * restoreMode resumes the player if the status was 2 and then resets to -1.
     */
    private int mode = -1;
    private RangeSeekBar seekBar;
    /**
     * The copy that is edited; sourceClip is the clip passed to bind and is used only to detect
     * changes.
     */
    private MediaClip editClip;
    private MergeMediaPlayer player;
    private Callback callback;
    private ImageView closeButton;
    private ImageView confirmButton;
    private MediaClip sourceClip;
    private FenixTabLayout tabLayout;
    private Context context;
    private int frameWidth;
    private FrameExtractor frameExtractor;
    private Timeline timeline;
    private MergePreviewLauncher editController;

    public TrimToolView(Context context) {
        this(context, null);
    }

    public TrimToolView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public TrimToolView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        this.setupViews();
    }

    private void setupViews() {
        View.inflate(this.context, R.layout.fenix_merge_trim_tool_layout, this);
        this.closeButton = this.findViewById(R.id.merge_trim_close);
        this.closeButton.setOnClickListener((View.OnClickListener)this);
        this.confirmButton = this.findViewById(R.id.merge_trim_confirm);
        this.confirmButton.setOnClickListener((View.OnClickListener)this);
        this.seekBar = this.findViewById(R.id.merge_trim_tools_seek_bar);
        this.seekBar.addRangeListener(new RangeSeekBar.OnRangeChangeListener(){

            @Override
            public void onLeftChanged(RangeSeekBar rangeSeekBar, long leftValue, boolean fromUser) {
                // The status is captured once per interaction, before the first seek, and kept
                // until restoreMode clears it.
                if (fromUser && TrimToolView.this.mode == -1) {
                    TrimToolView.this.mode = TrimToolView.this.player.getStatus();
                }
                // Every handle change, including ones made by code, goes straight into
                // editClip.range; only user changes seek the player.
                TrimToolView.this.editClip.range.start = leftValue;
                if (fromUser) {
                    TrimToolView.this.player.seekToProgress((int)leftValue);
                }
            }

            @Override
            public void onRightChanged(RangeSeekBar rangeSeekBar, long rightValue, boolean fromUser) {
                if (fromUser && TrimToolView.this.mode == -1) {
                    TrimToolView.this.mode = TrimToolView.this.player.getStatus();
                }
                TrimToolView.this.editClip.range.end = rightValue;
                if (fromUser) {
                    TrimToolView.this.player.seekToProgress((int)rightValue);
                }
            }
        });
        // The seek bar's interaction callback runs restoreMode.
        this.seekBar.setInteraction(() -> this.restoreMode());
        this.frameWidth = this.getResources().getDimensionPixelOffset(R.dimen.fenix_trim_snippet_min_side_max_width);
        this.tabLayout = this.findViewById(R.id.merge_trim_tab_layout);
        // Tab 0 is trim and tab 1 is remove middle.
        for (int i = 0; i < 2; ++i) {
            BaseTabLayout.TabItem tabItem = this.tabLayout.newTab();
            if (i == 0) {
                tabItem.setText(R.string.fenix_common_trim);
            } else {
                tabItem.setText(R.string.fenix_remove_middle);
            }
            this.tabLayout.addTab(tabItem);
        }
        this.tabLayout.addOnTabSelectedListener(new BaseTabLayout.OnTabChangeListener(){

            @Override
            public void onTabSelected(BaseTabLayout.TabItem tabItem) {
                // Tab 0 calls setMode(1), which sets range mode 1; tab 1 calls setMode(0), which
                // sets range mode 2.
                if (tabItem.getPosition() == 0) {
                    TrimToolView.this.setMode(1);
                    MergeEventReporter.reportTrimPageShow();
                } else {
                    TrimToolView.this.setMode(0);
                    MergeEventReporter.reportRemoveMiddlePageShow();
                }
            }

            @Override
            public void onTabUnselected(BaseTabLayout.TabItem tabItem) {
            }

            // Reselecting a tab applies its mode again without reporting the page.
            @Override
            public void onTabReselected(BaseTabLayout.TabItem tabItem) {
                if (tabItem.getPosition() == 0) {
                    TrimToolView.this.setMode(1);
                } else {
                    TrimToolView.this.setMode(0);
                }
            }
        });
    }

    private void restoreMode() {
        if (this.mode == 2) {
            this.player.resume();
        }
        this.mode = -1;
    }

    @Override
    public void onClick(View view) {
        if (view == this.closeButton) {
            this.onBackPressed();
        } else if (view == this.confirmButton) {
            // The edit is reported before validation, so it is reported even when confirm only
            // shows the toast.
            this.reportEdit();
            this.onConfirm();
        }
    }

    private void onBackPressed() {
        // Unchanged clips close at once; changed ones ask first.
        if (this.isModified()) {
            this.showGiveUpDialog();
        } else {
            this.notifyCancel();
        }
    }

    private void onConfirm() {
        if (!this.isDurationValid()) {
            ToastUtils.showLongToast(R.string.fenix_subtitle_duration_limit_prompt);
            return;
        }
        this.finishEdit();
    }

    /**
     * Callers always receive onCancel after onTrimmed; it is what ends the tool.
     */
    private void finishEdit() {
        if (this.callback != null) {
            this.callback.onTrimmed(this.editClip);
        }
        this.notifyCancel();
    }

    @Override
    public void destroyView() {
        // Tearing down the view applies the edit without the duration check.
        this.finishEdit();
    }

    @Override
    public void prepare() {
        this.reportEdit();
    }

    private void reportEdit() {
        long duration = 0L;
        String function = "trim";
        if (this.editClip.range != null && this.editClip.isVideo()) {
            // Remove middle keeps start plus the part after end: position 10000, start 2000 and
            // end 7000 give 2000 + 3000 = 5000. Trim with the same range gives end - start = 5000.
            // Any other mode reports 0.
            if (this.editClip.range.mode == 2) {
                duration = this.editClip.range.start + (this.editClip.getTimelinePosition() - this.editClip.range.end);
                function = "remove_middle";
            } else if (this.editClip.range.mode == 1) {
                duration = this.editClip.range.end - this.editClip.range.start;
            }
        }
        MergeEventReporter.reportTrimConfirmClick(duration, function);
    }

    private boolean isDurationValid() {
        int max = this.seekBar.getMax();
        int left = this.seekBar.getLeftCursorValue();
        int right = this.seekBar.getRightCursorValue();
        // Only the remove-middle tab is checked: max 10000, left 400 and right 9500 keep 400 + 500
        // = 900, which is rejected. The trim tab always passes.
        return !this.isRemoveMiddleTab() || left + (max - right) >= 1000;
    }

    private boolean isRemoveMiddleTab() {
        return this.tabLayout.getSelectedTabPosition() == 1;
    }

    private boolean isModified() {
        return !ListUtils.areEqual(this.sourceClip, this.editClip);
    }

    private void notifyCancel() {
        if (this.callback != null) {
            this.callback.onCancel();
        }
    }

    /**
     * Save runs onConfirm with its check, Give up cancels the edit, and tapping outside only
     * closes the dialog.
     */
    private void showGiveUpDialog() {
        CustomDialog customDialog = new CustomDialog(this.context);
        customDialog.setTitleVisible(false);
        customDialog.setCloseButtonVisible(false);
        View view = LayoutInflater.from(this.context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ((ImageView)view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.fenix_share_guide_dialog_img);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView)view.findViewById(R.id.emoji_message)).setText(R.string.fenix_cut_save_query);
        customDialog.setView(view);
        customDialog.setPositiveButton(R.string.fenix_common_save, (dialog, which) -> this.onSaveConfirmed(dialog, which));
        customDialog.setNegativeButton(R.string.fenix_cut_save_query_giveup, (dialog, which) -> this.onGiveUpConfirmed(dialog, which));
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.show();
        MergeEventReporter.reportMergeBackDialogShow("function_trim");
    }

    /**
     * The edit is reported both by this handler and again through confirm's path.
     */
    private void onSaveConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.onConfirm();
        MergeEventReporter.reportMergeBackDialogConfirmClick("function_trim");
        this.reportEdit();
    }

    private void onGiveUpConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.notifyCancel();
    }

    /**
     * maskMode 1 gives range mode 1 and maskMode 0 gives range mode 2; any other value leaves the
     * mode as it is. The bar's max and pending range are always refreshed from editClip.
     */
    private void setMode(int maskMode) {
        this.seekBar.setMaskMode(maskMode);
        this.seekBar.setMax((int)this.editClip.getTimelinePosition());
        this.seekBar.setPendingRange((int)this.editClip.range.start, (int)this.editClip.range.end);
        if (maskMode == 1) {
            this.editClip.range.mode = 1;
        } else if (maskMode == 0) {
            this.editClip.range.mode = 2;
        }
    }

    /**
     * A null clip returns before any state is set.
     */
    public void bind(MergeMediaPlayer mergeMediaPlayer, Timeline timeline, MediaClip mediaClip, MergePreviewLauncher mergePreviewLauncher) {
        if (mediaClip == null) {
            return;
        }
        this.player = mergeMediaPlayer;
        this.sourceClip = mediaClip;
        this.editClip = mediaClip.copy();
        this.timeline = timeline.copy();
        Timeline previewTimeline = new Timeline();
        previewTimeline.getSelection().copyFrom(this.timeline.getSelection());
        // The preview holds editClip itself, so handle edits to its range reach the clip the
        // player shows.
        previewTimeline.clips = Collections.singletonList(this.editClip);
        this.attachPlayer(mergeMediaPlayer, 2, 5, previewTimeline);
        // In trim mode the player starts at the trim start.
        if (this.editClip.range.mode == 1) {
            mergeMediaPlayer.seekToProgress((int)this.editClip.range.start);
        }
        this.editController = mergePreviewLauncher;
        BaseTabLayout.TabItem tabItem = null;
        // Range mode 2 selects the remove-middle tab; anything else selects trim and reports the
        // trim page.
        if (this.editClip.range.mode == 2) {
            if (this.tabLayout != null) {
                tabItem = this.tabLayout.getTabAt(1);
            }
        } else if (this.tabLayout != null && (tabItem = this.tabLayout.getTabAt(0)) != null) {
            MergeEventReporter.reportTrimPageShow();
        }
        if (tabItem != null) {
            tabItem.select();
        }
        // The extractor is reused across binds and created again only after onDetachedFromWindow
        // has cleared it.
        if (this.frameExtractor == null) {
            this.frameExtractor = new FrameExtractor();
        }
        ThreadUtils.runInBackground(() -> this.extractFrames());
    }

    // Extracts ten thumbnails spread over the clip and hands them to the seek bar on the UI thread.
    private void extractFrames() {
        FrameExtractor frameExtractor = this.frameExtractor;
        if (frameExtractor == null) {
            return;
        }
        // onDetachedFromWindow clears the field and releases the extractor under this same lock,
        // so the identity check stops work on a released extractor.
        synchronized (frameExtractor) {
            if (this.frameExtractor != frameExtractor) {
                return;
            }
            try {
                frameExtractor.setFrameWidth(this.frameWidth);
                frameExtractor.setDataSource(this.editClip.getPath());
            }
            catch (IOException iOException) {
                // An unreadable source simply leaves the bar without thumbnails.
                return;
            }
        }
        long length = TimelineMath.measureLength(2, this.editClip);
        // Steps through length * 1000 in tenths. With length = 5000, the step is 500000, giving ten
        // frames. When length is 0, no frame is read.
        for (long timeUs = 0L; timeUs < length * 1000L; timeUs += length * 1000L / 10L) {
            Bitmap bitmap;
            // Each frame checks again under the lock, so a detach during the loop ends it before
            // the next read.
            synchronized (frameExtractor) {
                if (this.frameExtractor != frameExtractor) {
                    return;
                }
                bitmap = frameExtractor.getFrameAt(timeUs, false);
            }
            // bitmap is fresh on each pass, so every posted task shows its own frame.
            ThreadUtils.runOnUiThread(() -> this.showFrame(bitmap));
        }
    }

    private void showFrame(Bitmap bitmap) {
        this.seekBar.addThumbnail(bitmap);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void start() {
        // start behaves like the close button, including the save prompt.
        this.onBackPressed();
    }

    @Override
    public void stop() {
        // Writes editClip into the timeline copy and opens the preview from there with the source
        // tag "function_trim".
        this.timeline.updateClip(this.editClip);
        this.editController.setSource("function_trim");
        this.editController.prepareLaunch(this.timeline, 0, 0, this);
        this.editController.runPendingLaunch();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FrameExtractor frameExtractor = this.frameExtractor;
        if (frameExtractor != null) {
            // Clearing and releasing under the lock makes a frame read already in progress finish
            // first.
            synchronized (frameExtractor) {
                this.frameExtractor = null;
                frameExtractor.release();
            }
        }
        if (this.seekBar != null) {
            this.seekBar.clearThumbnails();
        }
    }

    /**
     * onTrimmed receives the edited copy; onCancel closes the tool.
     */
    public static interface Callback {
        public void onTrimmed(MediaClip clip);

        public void onCancel();
    }
}
