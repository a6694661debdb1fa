/*
 * Lets the user pick a volume for an audio file with a seek bar, preview it at that volume, and
 * confirm it through VolumeCallback. A private AudioPlayer plays the file. The seek bar sets its
 * volume live, the negative button toggles the preview, and dismissal stops it. show prepares the
 * player on a background thread and opens the dialog only if preparation succeeds. Player events
 * are posted to the UI thread before the button label changes.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.fenix.videoeditor.screenrecorder.R;

public class VolumeDialog extends CustomDialog {

    private String path;
    private VolumeCallback callback;
    private SeekBar seekBar;
    private AudioPlayer player;

    /**
     * Volume as a multiplier, mapped to the seek bar as progress / 100, so 1.0 is progress 100.
     */
    private float volume;

    public VolumeDialog(Context context, String path, float volume,
                        VolumeCallback callback) {
        super(context);
        this.path = path;
        this.callback = callback;
        this.volume = volume;
        View contentView = LayoutInflater.from(context).inflate(R.layout.fenix_video_edit_volume_dialog, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setupViews(contentView);
        setCustomView(contentView);

        setTitle(R.string.fenix_common_volume);
        setAnimationEnabled(true);
        setCancelable(true);
        setNegativeButton(R.string.fenix_common_preview, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The button works as a play/stop toggle, and its label switches to the action the
                // next press will take. Each new preview restarts from the beginning.
                if (player.isPlaying()) {
                    setNegativeButtonText(R.string.fenix_common_preview);
                    player.pause();
                } else {
                    setNegativeButtonText(R.string.fenix_common_stop);
                    player.seekTo(0L);
                    player.start();
                }
            }
        });
        setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Read from the seek bar rather than the player, so progress 150 becomes 1.5.
                VolumeDialog.this.volume = seekBar.getProgress() / 100f;
                if (callback != null) {
                    callback.onVolumeConfirmed(VolumeDialog.this.volume);
                }
                // Dismissing also runs the dismiss listener, so a confirm is followed by
                // onDismissed.
                dismiss();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs for every way of closing, confirm included, and stops any preview that is
                // playing.
                player.stop();
                if (callback != null) {
                    callback.onDismissed();
                }
            }
        });
        setCanceledOnTouchOutside(true);
    }

    private void setupViews(View contentView) {
        player = new AudioPlayer();

        // Completion and error handling are posted to the UI thread before they touch the button
        // label.
        player.setPlayCompleteListener(new AudioPlayer.PlayCompleteListener() {
            @Override
            public void onPlayComplete(AudioPlayer player) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setNegativeButtonText(R.string.fenix_common_preview);
                    }
                });
            }
        });

        player.setErrorListener(new AudioPlayer.ErrorListener() {
            @Override
            public void onError(final AudioPlayer player, Exception e) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        player.stop();
                        ToastUtils.showToast(R.string.fenix_play_audio_error);
                        setNegativeButtonText(R.string.fenix_common_preview);
                    }
                });
            }
        });

        seekBar = contentView.findViewById(R.id.seekbar);
        // A maximum of 200 allows volumes up to 2.0. The starting volume is truncated to a whole
        // percent, so 0.555 starts at 55.
        seekBar.setMax(200);
        seekBar.setProgress((int) (volume * 100));
        // Applied here by hand because the change listener is attached only afterwards and does
        // not see this first progress.
        player.setVolume(seekBar.getProgress() / 100f);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                player.setVolume(progress / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void show() {
        // Preparing the file happens in the background. On failure, onLoadFailed is called from
        // that background thread and the dialog never opens; on success, the dialog is shown from
        // the UI thread.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                player.setDataSource(path);
                if (!player.prepare()) {
                    if (callback != null) {
                        callback.onLoadFailed();
                    }
                    return;
                }
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VolumeDialog.super.show();
                    }
                });
            }
        });
    }

    /**
     * onLoadFailed is called from the background thread that show uses.
     */
    public interface VolumeCallback {
        void onDismissed();

        void onVolumeConfirmed(float volume);

        void onLoadFailed();
    }

}
