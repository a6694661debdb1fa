/*
 * Builds and shows a dialog with two seek bars that edit the GIF delay and quality stored in
 * GifPrefs. Each bar's progress is an offset from a minimum: delay is progress plus 100 and
 * quality is progress plus 5. A value is saved and shown in its label only when the user lifts
 * their finger, not while dragging.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class GifSettingsDialog {
    public void showGifSettingsDialog(final Context context) {
        View content = LayoutInflater.from(context).inflate(R.layout.fenix_gif_delay_quality_dialog, null);

        TextView reduceGifDelayBtn = content.findViewById(R.id.gif_delay_reduce);
        reduceGifDelayBtn.setText("- 延迟");
        TextView increaseGifDelayBtn = content.findViewById(R.id.gif_delay_increase);
        increaseGifDelayBtn.setText("+ 延迟");
        TextView reduceGifQualityBtn = content.findViewById(R.id.gif_quality_reduce);
        reduceGifQualityBtn.setText("- 质量");
        TextView increaseGifQualityBtn = content.findViewById(R.id.gif_quality_increase);
        increaseGifQualityBtn.setText("+ 质量");
        final TextView gifDelaySeekbarValue = content.findViewById(R.id.gif_delay_seekbar_value);
        final TextView gifQualitySeekbarValue = content.findViewById(R.id.gif_quality_seekbar_value);
        SeekBar gifDelaySeekbar = content.findViewById(R.id.gif_delay_seekbar);
        SeekBar gifQualitySeekbar = content.findViewById(R.id.gif_quality_seekbar);
        // Both values are read once, when the dialog opens.
        int delayValue = GifPrefs.getInstance(context).getDelay();
        int qualityValue = GifPrefs.getInstance(context).getQuality();
        // Subtracts the minimums, so a stored delay of 250 puts the bar at 150 and a stored
        // quality of 12 puts it at 7.
        gifDelaySeekbar.setProgress(delayValue - 100);
        gifQualitySeekbar.setProgress(qualityValue - 5);
        setValueText(gifDelaySeekbarValue, delayValue);
        setValueText(gifQualitySeekbarValue, qualityValue);
        gifDelaySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Updated on every change, but onStopTrackingTouch reads the bar again, so only the
            // final position counts.
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                progress = value;
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clamps progress to 0..900, which keeps the saved delay within 100..1000;
                // progress 950 would be saved as 1000.
                progress = seekBar.getProgress();
                if (progress < 0) {
                    progress = 0;
                }
                if (progress > 900) {
                    progress = 900;
                }
                setValueText(gifDelaySeekbarValue, progress + 100);
                GifPrefs.getInstance(context).setDelay(progress + 100);
            }
        });
        gifQualitySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                progress = value;
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clamps progress to 0..15, which keeps the saved quality within 5..20.
                progress = seekBar.getProgress();
                if (progress < 0) {
                    progress = 0;
                }
                if (progress > 15) {
                    progress = 15;
                }
                setValueText(gifQualitySeekbarValue, progress + 5);
                GifPrefs.getInstance(context).setQuality(progress + 5);
            }
        });
        // The dialog width comes from a dimension resource; the dialog can be closed by
        // cancelling, by tapping outside it or with its close button.
        int width = context.getResources().getDimensionPixelSize(R.dimen.fenix_gif_delay_quality_dialog_width);
        CustomDialog dialog = new CustomDialog.CustomDialogBuilder(context)
                .setWidth(width)
                .setTitle("调整GIF图片的延迟和质量")
                .setView(content)
                .setCancelable(true)
                .setShowCloseButton(true)
                .build();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        dialog.show();
    }

    /**
     * The text change is posted through ThreadUtils, so it may take effect after this method
     * returns.
     */
    private void setValueText(final TextView view, final int textValue) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(String.valueOf(textValue));
            }
        });
    }
}
