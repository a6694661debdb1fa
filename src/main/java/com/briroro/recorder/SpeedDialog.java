/*
 * Shows a dialog where the user picks a playback speed from 0.25x to 2x on a seek bar and picks a
 * start and end time on two time pickers. The caller sets the picker ranges, the initial speed and
 * edit mode, then calls show(). Confirming checks that the time range is valid, reports the speed
 * and times through SpeedDialogCallback.onSpeedConfirmed and dismisses the dialog. The negative
 * button either cancels, which reaches onCancel, or in edit mode dismisses and reports onDelete.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.timepicker.TimePickerView;

public class SpeedDialog {
    private CustomDialog dialog;
    private Context context;
    private TextView currentSpeedText;
    private TextView titleText;
    private SeekBar speedSeekBar;
    private TimePickerView startTimePicker, endTimePicker;
    private TextView negButton;
    private SpeedDialogCallback callback;
    /**
     * Set only through setEditMode; it decides what the negative button does and which label it
     * shows.
     */
    private boolean editMode = false;


    public SpeedDialog(Context context) {
        this.context = context;
        dialog = new CustomDialog(context);
        View view = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.fenix_video_edit_speed_dialog, null);
        dialog.setView(view);
        initViews(view);
        dialog.setTitleVisible(false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Fires only on a cancel (touch outside, back, or cancel() from the negative button
            // outside edit mode); the dismiss() calls below do not reach onCancel.
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        int timePickerWidth = context.getResources().getDimensionPixelSize(R.dimen.fenix_caption_time_pick_width);
        int timePickerMargin = context.getResources().getDimensionPixelSize(R.dimen.fenix_caption_time_pick_margin);
        int dialogPadding = context.getResources().getDimensionPixelSize(R.dimen.fenix_dialog_padding);
        // The dialog is sized to hold four picker widths, the three gaps between them and padding
        // on both sides: with pickers of 100 px, gaps of 10 px and padding of 20 px, that is 400 +
        // 30 + 40 = 470 px.
        dialog.setWidth(timePickerWidth * 4 + timePickerMargin * 3 + dialogPadding * 2);
    }

    private void initViews(View view) {
        titleText = view.findViewById(R.id.fenix_speed_dialog_title);
        titleText.setText(R.string.fenix_edit_change_speed);
        startTimePicker = view.findViewById(R.id.start_time_picker);
        endTimePicker = view.findViewById(R.id.end_time_picker);
        negButton = view.findViewById(R.id.neg_btn);
        negButton.setText(R.string.fenix_common_cancel);
        negButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegativeAction();
            }
        });
        view.findViewById(R.id.pos_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The speed comes from the seek bar step, not from the value passed to setSpeed,
                // so it is limited to 101 steps: setSpeed(0.3f) stores progress 3, and confirming
                // without touching the bar reports about 0.295x.
                float speed = progressToSpeed(speedSeekBar.getProgress());
                long startTime = startTimePicker.getTime();
                long endTime = endTimePicker.getTime();
                // An end at or before the start gets one warning and a range shorter than 1000
                // time units gets another; in both cases the dialog stays open and no callback
                // runs.
                if (startTime >= endTime) {
                    ToastUtils.showLongToast(R.string.fenix_subtitles_time_warn);
                    return;
                }

                if (startTime + 1000 > endTime) {
                    ToastUtils.showLongToast(R.string.fenix_subtitle_duration_limit_prompt);
                    return;
                }
                // The callback runs before dismiss(), and since dismiss() is not a cancel,
                // onCancel is not called after a confirm.
                if (callback != null) {
                    callback.onSpeedConfirmed(speed, startTime, endTime);
                }
                dialog.dismiss();
            }
        });
        TextView minSpeedText = view.findViewById(R.id.min_speed);
        // These labels match the bounds that progressToSpeed and speedToProgress clamp to.
        minSpeedText.setText(String.format("%.2fx", 0.25f));
        TextView maxSpeedText = view.findViewById(R.id.max_speed);
        maxSpeedText.setText(String.format("%.2fx", 2f));
        currentSpeedText = view.findViewById(R.id.cur_speed);
        speedSeekBar = view.findViewById(R.id.speed_seek_bar);
        speedSeekBar.setMax(100);
        // The change listener is attached after this call, so this initial progress of 50 does not
        // write currentSpeedText.
        speedSeekBar.setProgress(speedToProgress(1));
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentSpeedText.setText(String.format("%.2fx", progressToSpeed(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    // Progress 0..50 maps to 0.25x..1x, progress 50..100 maps to 1x..2x.
    private float progressToSpeed(int progress) {
        // Example: progress 20 gives ratio 0.2 and 0.2 * 1.5 + 0.25 = 0.55x, and progress 75 gives
        // 1.5x; the two formulas meet at 1x at progress 50.
        progress = Math.max(Math.min(100, progress), 0);
        float ratio = (float) progress / 100;
        if (ratio == 0.5f) {
            return 1f;
        } else if (ratio < 0.5f) {
            return ratio * 1.5f + 0.25f;
        } else {
            return ratio * 2;
        }
    }

    // Inverse of progressToSpeed.
    private int speedToProgress(float speed) {
        // Example: 0.55x gives 1.1 / 3 - 1/6 = 0.2, so progress 20; 1.5x gives 1.5 * 50 = 75; the
        // int cast truncates the float result.
        speed = Math.max(Math.min(2.0f, speed), 0.25f);
        if (speed == 1) {
            return 50;
        }
        float progress;
        int step;
        if (speed < 1) {
            step = 100;
            progress = speed * 2;
            progress = progress / 3 - 1f / 6;
        } else {
            step = 50;
            progress = speed;
        }
        return (int) (progress * step);
    }

    private void onNegativeAction() {
        // Edit mode dismisses rather than cancels, so onCancel is skipped and only onDelete runs.
        if (editMode) {
            dialog.dismiss();
            if (callback != null) {
                callback.onDelete();
            }
        } else {
            // cancel() goes through the OnCancelListener set in the constructor, so the callback's
            // onCancel runs.
            dialog.cancel();
        }
    }

    public void setSpeed(float speed) {
        // Speeds outside 0.25 to 2 throw instead of being clamped, so callers must pass a value in
        // range.
        if (speed > 2 || speed < 0.25f) {
            throw new IllegalArgumentException("speed should between 0.25~2.0");
        }
        speedSeekBar.setProgress(speedToProgress(speed));
        // The text is written directly because setProgress only fires the listener when the step
        // changes, and this shows the exact speed rather than the rounded step.
        currentSpeedText.setText(String.format("%.2fx", speed));
    }

    public void setStartTime(long wheelStartTime, long wheelEndTime, long startTime) {
        // The wheel is limited to the wheel start and end times and starts at the given time;
        // setEndTime does the same for the end picker.
        startTimePicker.setTimeRange(wheelStartTime, wheelEndTime, startTime);

    }

    public void setEndTime(long wheelStartTime, long wheelEndTime, long endTime) {
        endTimePicker.setTimeRange(wheelStartTime, wheelEndTime, endTime);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (editMode) {
            // The label matches onNegativeAction, where edit mode deletes instead of cancelling.
            negButton.setText(R.string.fenix_common_delete);
        } else {
            negButton.setText(R.string.fenix_common_cancel);
        }
    }

    public void setCallback(SpeedDialogCallback callback) {
        this.callback = callback;
    }

    public void show() {
        dialog.show();
    }

    /**
     * Exactly one of these runs per close: onSpeedConfirmed after a valid confirm, onDelete from
     * the negative button in edit mode, or onCancel on any cancel.
     */
    public interface SpeedDialogCallback {
        void onSpeedConfirmed(float speed, long startTime, long endTime);

        void onDelete();

        void onCancel();
    }
}
