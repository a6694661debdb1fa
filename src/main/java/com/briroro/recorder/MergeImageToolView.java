/*
 * Runs the panel that sets a seconds value for one image clip, intro and outro clips included.
 * bind copies the timeline and the clip, previews a one-clip timeline holding the copy, and sets
 * the slider from the clip's timeline position. Moving the slider writes the new value in
 * milliseconds to the copy and resets the player controller. Confirming, saving from the close
 * dialog or destroying the view sends the working timeline and edited clip to
 * MergeImageCallback.onApply, then calls onCancel.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

import java.util.Collections;

/**
 * Tool panel for setting the duration of an image clip.
 */

public class MergeImageToolView extends ConstraintLayout implements View.OnClickListener, PreviewContract {

    private Context context;
    private ImageView closeButton;
    private ImageView confirmButton;
    private TextView durationText;
    private SeekBar seekBar;
    private CheckBox checkBox;
    private View checkboxArea;

    private MergeImageCallback callback;

    private Timeline workingClips;
    private Timeline originalClips;
    private MediaClip selectedClip;
    private MediaClip originalClip;

    private MergePreviewLauncher exporter;
    private MergeMediaPlayer player;

    public MergeImageToolView(Context context) {
        this(context, null);
    }

    public MergeImageToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MergeImageToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        View.inflate(context, R.layout.fenix_merge_image_tools_layout, this);
        closeButton = findViewById(R.id.merge_image_close);
        closeButton.setOnClickListener(this);
        confirmButton = findViewById(R.id.merge_image_confirm);
        confirmButton.setOnClickListener(this);
        durationText = findViewById(R.id.merge_image_cur_duration);
        seekBar = findViewById(R.id.merge_image_seek_bar);
        // Max 99 gives 100 steps; progress p maps to (p + 1) / 10 seconds, so the slider covers
        // 0.1 s to 10.0 s in 0.1 s steps. Example: progress 29 shows "3.0s" and stores 3000 ms.
        seekBar.setMax(99);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float curSeconds = (progress + 1) / 10.00f;
                durationText.setText(String.format("%ss", curSeconds));
                selectedClip.setTimelinePosition((long) (curSeconds * 1000));
                // The reset is skipped while no player or player controller is attached.
                if (player != null && player.getPlayerController() != null) {
                    player.getPlayerController().reset();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        checkboxArea = findViewById(R.id.merge_image_checkbox_view);
        checkBox = findViewById(R.id.merge_image_checkbox);
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            onCloseClicked();
        } else if (v == confirmButton) {
            onConfirmClicked();
        }
    }

    private void onCloseClicked() {
        // Prompts to save only when the edited clip copy no longer equals the original clip;
        // otherwise closes through onCancel at once.
        if (hasDurationChanged()) {
            showSaveDialog();
        } else {
            notifyCancel();
        }
    }

    private void onConfirmClicked() {
        // For an intro or outro clip, the apply-all step is skipped and onApply gets applyAll
        // false. With a callback set, onApply always comes before onCancel.
        if (selectedClip.isIntroOrOutro()) {
            revertDuration();
        } else {
            applyDuration();
        }
        notifyCancel();
    }

    @Override
    public void destroyView() {
        // Commits through the same path as the confirm button.
        onConfirmClicked();
    }

    private void applyDuration() {
        if (callback != null) {
            boolean applyAll = checkBox.isChecked();
            // When checked, every image clip in the working timeline takes the edited clip's value
            // before the callback runs.
            if (applyAll) {
                for (MediaClip clip : workingClips.clips) {
                    if (clip.isImage()) {
                        clip.setTimelinePosition(selectedClip.getTimelinePosition());
                    }
                }
            }
            callback.onApply(workingClips, selectedClip, applyAll);
        }
    }

    private void revertDuration() {
        if (callback != null) {
            callback.onApply(workingClips, selectedClip, false);
        }
    }

    private boolean hasDurationChanged() {
        return !ListUtils.objectEquals(originalClip, selectedClip);
    }

    private void notifyCancel() {
        if (callback != null) {
            callback.onCancel();
        }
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
        dialog.setPositiveButton(R.string.fenix_common_save, this::onSaveConfirmed);
        dialog.setNegativeButton(R.string.fenix_cut_save_query_giveup, this::onSaveDismissed);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The source label depends on whether the original clip is an intro or outro.
        MergeEventReporter.reportMergeBackDialogShow(
                originalClip.isIntroOrOutro() ?
                        "function_inoutro_duration" :
                        "function_image_duration");
    }

    private void onSaveConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        onConfirmClicked();
        MergeEventReporter.reportMergeBackDialogConfirmClick(
                originalClip.isIntroOrOutro() ?
                        "function_inoutro_duration" :
                        "function_image_duration");
    }

    private void onSaveDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        notifyCancel();
    }

    public void bind(MergeMediaPlayer portraitPlayer, Timeline original, MediaClip selectedClip, MergePreviewLauncher exporter) {
        this.originalClips = original;
        this.workingClips = this.originalClips.copy();
        this.originalClip = selectedClip;
        this.selectedClip = this.originalClip.copy();
        this.player = portraitPlayer;
        final Timeline renderClips = new Timeline();
        renderClips.getSelection().copyFrom(workingClips.getSelection());
        renderClips.clips = Collections.singletonList(this.selectedClip);
        // The copy is previewed, not the original clip.
        attachPlayer(portraitPlayer, 0, originalClip.isIntroOrOutro() ? 4 : 5,  renderClips);
        this.exporter = exporter;
        // Inverse of the slider mapping: 3000 ms gives 3.0 * 10 - 1 = 29. The int cast truncates,
        // so 2950 ms gives 28, whose slider value is 2.9 s.
        int progress = (int)(((this.selectedClip.getTimelinePosition() / 1000f) * 10) - 1);
        seekBar.setProgress(progress);
        // setProgress may fire onProgressChanged, which stores the rounded slider value. Restoring
        // the original keeps the copy equal to the original, so an untouched panel does not prompt
        // to save; 2950 ms would otherwise become 2900 ms.
        this.selectedClip.setTimelinePosition(originalClip.getTimelinePosition());
        checkBox.setChecked(false);
        // Intro and outro clips hide the apply-to-all checkbox.
        if (originalClip.isIntroOrOutro()) {
            checkboxArea.setVisibility(GONE);
        }
    }

    public void setCallback(MergeImageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start() {
        onCloseClicked();
    }

    /**
     * Builds a preview copy: if apply-to-all is checked and the edited clip is an image, every
     * image clip gets its value; otherwise only the edited clip is written in through updateClip.
     * The source is tagged by intro/outro, and the launch is prepared and then run.
     */
    @Override
    public void stop() {
        final Timeline renderData = workingClips.copy();
        if (checkBox.isChecked() && selectedClip.isImage()) {
            for (MediaClip clip : renderData.clips) {
                if (clip.isImage()) {
                    clip.setTimelinePosition(selectedClip.getTimelinePosition());
                }
            }
        } else {
            renderData.updateClip(selectedClip);
        }
        if (selectedClip.isIntroOrOutro()) {
            exporter.setSource("function_inoutro_duration");
        } else {
            exporter.setSource("function_image_duration");
        }
        exporter.prepareLaunch(renderData, 0,0,this);
        exporter.runPendingLaunch();
    }

    @Override
    public void prepare() {
        //offer no implementation
    }

    @Override
    public View getView() {
        return this;
    }

    public interface MergeImageCallback {
        void onCancel();
        void onApply(Timeline timeline, MediaClip curItem, boolean applyAll);
    }
}
