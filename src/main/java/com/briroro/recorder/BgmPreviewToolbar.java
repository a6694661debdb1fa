/*
 * Hosts the editing panel for one background-music item: it plays the chosen range of the music
 * and returns the user's volume, loop and range choices. bind must be called first, because it
 * copies the item's values into fields, creates the player, wires the seek bars and starts
 * preparing the player on a separate thread. The delete, confirm and preview buttons go through
 * onClick. Confirm reads the seek bars and range picker and passes them to
 * ToolbarListener.onConfirm. Delete, confirm and a failed load all end in dismiss, which stops the
 * player and reports onDismissed.
 */
package com.briroro.recorder;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.functions.music.toolview.BGMRangePickView;

public class BgmPreviewToolbar extends ConstraintLayout implements View.OnClickListener {
    private Context context;
    private ImageView deleteButton;
    private ImageView confirmButton;
    private BGMRangePickView rangePickView;
    private SeekBar musicSeekBar;
    private CheckBox loopCheckBox;
    private View audioContainer;
    private SeekBar audioSeekBar;
    private TextView previewButton;

    /**
     * Created in bind by initPlayer. It stays null until then, which is why stopPreview, dismiss
     * and onDetachedFromWindow check for null.
     */
    private BgmPlayer2 player;

    private ToolbarListener listener;
    /**
     * Working copies taken from the item in bind. videoVolume, musicVolume and looping are what
     * onConfirm reports; path feeds the player and the range picker.
     */
    private float videoVolume;
    private boolean looping;
    private BgmInfo bgm;
    private float musicVolume;
    private boolean hasOriginalAudio;
    private String path;

    public BgmPreviewToolbar(Context context) {
        this(context, null);
    }

    public BgmPreviewToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BgmPreviewToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        inflate(context, R.layout.fenix_merge_bgm_toolbar_layout, this);
        deleteButton = findViewById(R.id.merge_bgm_toolbar_delete);
        confirmButton = findViewById(R.id.merge_bgm_toolbar_confirm);
        rangePickView = findViewById(R.id.merge_bgm_toolbar_range_pick);
        musicSeekBar = findViewById(R.id.merge_bgm_toolbar_music_seek_bar);
        audioContainer = findViewById(R.id.merge_bgm_toolbar_audio_container);
        audioSeekBar = findViewById(R.id.merge_bgm_toolbar_audio_seek_bar);
        loopCheckBox = findViewById(R.id.merge_bgm_toolbar_checkbox);
        previewButton = findViewById(R.id.merge_bgm_toolbar_preview);

        deleteButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        loopCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onLoopCheckedChanged(buttonView, isChecked));
    }

    private void onLoopCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Uses player, so it only works after bind. bind checks the box only after initPlayer has
        // run.
        looping = isChecked;
        player.setLooping(isChecked);
    }

    @Override public void onClick(View v) {
        if (v == deleteButton) {
            onDeleteClick();
        } else if (v == confirmButton) {
            onConfirmClick();
        } else if (v == previewButton) {
            togglePreview();
        }
    }

    private void onDeleteClick() {
        stopPreview();
        if (listener != null) {
            listener.onDelete();
        }
        dismiss();
    }

    private void onConfirmClick() {
        // Playback stops before the range check, so even a rejected confirm leaves the preview
        // stopped.
        stopPreview();
        Pair<Integer, Integer> range = rangePickView.getRange();
        // An empty or inverted range shows a toast and keeps the toolbar open without notifying
        // the listener.
        if (range.second - range.first <= 0) {
            ToastUtils.showLongToast(R.string.fenix_music_duration_limit_prompt);
            return;
        }
        // Progress divided by 100 gives the unscaled 0–2 value; for example, progress 150 gives
        // 1.5. When the video has no original audio, videoVolume keeps the value passed to bind.
        if (hasOriginalAudio) {
            videoVolume = audioSeekBar.getProgress() / 100f;
            musicVolume = musicSeekBar.getProgress() / 100f;
        } else {
            musicVolume = musicSeekBar.getProgress() / 100f;
        }
        if (listener != null) {
            listener.onConfirm(videoVolume, musicVolume, looping, range, rangePickView.getMusicDurationMs());
        }
        dismiss();
    }

    private void togglePreview() {
        if (player.isPlaying()) {
            stopPreview();
        } else {
            startPreview();
        }
    }

    private void startPreview() {
        // The current picker range is pushed before every start, so range edits made since the
        // last preview take effect. The picker stays disabled until stopPreview or play completion
        // re-enables it.
        player.setRange(rangePickView.getRange());
        player.seekTo(0);
        player.start();
        rangePickView.setEnabled(false);
        previewButton.setText(R.string.fenix_common_stop);
        if (listener != null) {
            // The host video starts at the audio bar's volume, halved by scaleVolume.
            listener.onPreviewVolume(scaleVolume(audioSeekBar.getProgress() / 100f));
        }
        MergeEventReporter.reportAddBgmPreviewClick();
    }

    public void stopPreview() {
        // Does nothing unless music is playing, so repeated calls, or calls before bind, have no
        // effect.
        if (player != null && player.isPlaying()) {
            player.pause();
            rangePickView.setEnabled(true);
            previewButton.setText(R.string.fenix_common_preview);
            if (listener != null) {
                // Returns the host video to the timeline position where this music piece starts.
                listener.onSeek(bgm.positionLeft);
            }
        }
    }

    /**
     * Removing the view is left to the listener's onDismissed.
     */
    private void dismiss() {
        if (player != null) {
            player.stop();
        }
        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * Must run before any user interaction. It replaces the player, and the click, checkbox and
     * seek-bar handlers all use it.
     */
    public void bind(float videoVolume, boolean hasOriginalAudio, BgmInfo bgm, ToolbarListener listener) {
        this.bgm = bgm;
        this.videoVolume = videoVolume;
        this.hasOriginalAudio = hasOriginalAudio;
        path = this.bgm.musicPath;
        musicVolume = this.bgm.musicVolume;
        looping = this.bgm.looper;
        this.listener = listener;

        initPlayer();
        // Both bars span 0–200, which is a volume of 0–2 before halving. A stored volume of 1.0
        // becomes progress 100, and the player gets 0.5.
        musicSeekBar.setMax(200);
        musicSeekBar.setProgress((int) (musicVolume * 100f));
        // The listener is attached after setProgress, so on the first bind the initial value does
        // not fire onProgressChanged.
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                player.setVolume(scaleVolume(progress / 100f));
                rangePickView.setAudioVolume(scaleVolume(progress / 100f));
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                MergeEventReporter.reportAddBgmMusicVolumeClick();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });

        audioSeekBar.setMax(200);
        audioSeekBar.setProgress((int) (this.videoVolume * 100f));
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user notify the host; the setProgress call in bind does not.
                if (fromUser && BgmPreviewToolbar.this.listener != null) {
                    BgmPreviewToolbar.this.listener.onVolumePreview(scaleVolume(progress / 100f));
                }
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                MergeEventReporter.reportAddBgmAudioVolumeClick();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });

        // The video-volume bar shows only when hasOriginalAudio is true, and onConfirmClick reads
        // it only in that case.
        audioContainer.setVisibility(hasOriginalAudio ? VISIBLE : GONE);
        rangePickView.setDataSource(path);
        rangePickView.setAudioVolume(scaleVolume(musicVolume));
        rangePickView.setRange(new Pair<>((int) bgm.musicStartTime, (int) bgm.musicEndTime));
        loopCheckBox.setChecked(looping);
        // prepare runs off the UI thread.
        startBackgroundLoad();
    }

    private void startBackgroundLoad() {
        Thread t = new Thread(() -> loadMusic(), "BGM Thread");
        t.start();
    }

    private void loadMusic() {
        player.setPath(path);
        player.setRange(rangePickView.getRange());
        player.setVolume(scaleVolume(musicVolume));
        // A failed prepare is moved back to the UI thread, where onLoadFailed reports the error
        // and dismisses the toolbar.
        if (!player.prepare()) {
            ThreadUtils.runOnUiThread(() -> onLoadFailed());
        }
    }

    private void onLoadFailed() {
        if (listener != null) {
            listener.onPreviewError();
        }
        dismiss();
    }

    private void initPlayer() {
        player = new BgmPlayer2();
        player.setVolume(scaleVolume(musicVolume));
        player.setLooping(looping);
        player.setCompletionListener(completedPlayer -> onPlayCompleted(completedPlayer));
    }

    private void onPlayCompleted(BgmPlayer2 completedPlayer) {
        // UI updates after completion are posted with runOnUiThread.
        if (player.isPlaying()) {
            player.pause();
        }
        ThreadUtils.runOnUiThread(() -> enableControls());
    }

    private void enableControls() {
        rangePickView.setEnabled(true);
        previewButton.setEnabled(true);
        previewButton.setText(R.string.fenix_common_preview);
        if (listener != null) {
            listener.onSeek(bgm.positionLeft);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window stops the music even if dismiss never ran.
        if (player != null) {
            player.stop();
        }
    }

    // Seek bars run from 0 to 2; the player volume is half of that value.
    private float scaleVolume(float volume) {
        return volume / 2.0f;
    }

    public interface ToolbarListener {
        void onDelete();
        void onPreviewVolume(float volume);
        void onConfirm(float videoVolume, float musicVolume, boolean looper, Pair<Integer, Integer> range, long duration);
        void onSeek(long position);
        void onDismissed();
        void onVolumePreview(float volume);
        void onPreviewError();
    }
}
