/*
 * Shows a dialog with two time pickers for choosing when a picture starts and ends, and reports
 * the result through DurationCallback. The constructor builds the dialog and wires the buttons.
 * Callers then set the picker ranges and the listener, and call show. Confirm checks the two times
 * and calls onConfirmed. Any other way of closing, such as the negative button or a touch outside,
 * reaches onCancelled instead, and the confirmed flag tells the two apart.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.timepicker.TimePickerView;

public class PictureDurationDialog {

    private DurationCallback listener;
    private CustomDialog dialog;
    private TimePickerView startPicker;
    private TimePickerView endPicker;
    /**
     * Set only by a successful confirm, so the dismiss that follows it does not also report a
     * cancel.
     */
    private boolean confirmed;

    public PictureDurationDialog(Context context) {
        dialog = new CustomDialog(context);
        View view = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.fenix_picture_display_duration_edit_dialog, null);
        dialog.setCustomView(view);
        bindViews(view);
        dialog.setAnimationEnabled(false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PictureDurationDialog.this.onDismiss(dialog);
            }
        });
        dialog.setTitle(R.string.fenix_picture_display_duration_dialog_title);
        // Sized to fit four picker columns, the three margins between them and padding on both
        // sides.
        int width = context.getResources().getDimensionPixelSize(R.dimen.fenix_caption_time_pick_width) * 4
                + context.getResources().getDimensionPixelSize(R.dimen.fenix_caption_time_pick_margin) * 3
                + context.getResources().getDimensionPixelSize(R.dimen.fenix_dialog_padding) * 2;
        dialog.setDialogWidth(width);
    }

    private void onDismiss(DialogInterface dialog) {
        // Every dismissal comes through here, including the one onPositiveClick triggers, so
        // confirmed must be checked first.
        if (!confirmed && listener != null) {
            listener.onCancelled();
        }
    }

    private View.OnClickListener onPositive = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPositiveClick(v);
        }
    };
    private View.OnClickListener onNegative = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNegativeClick(v);
        }
    };

    private void bindViews(View view) {
        startPicker = view.findViewById(R.id.start_time_picker);
        endPicker = view.findViewById(R.id.end_time_picker);
        view.findViewById(R.id.neg_btn).setOnClickListener(onNegative);
        view.findViewById(R.id.pos_btn).setOnClickListener(onPositive);
    }

    private void onNegativeClick(View view) {
        dialog.dismiss();
    }

    private void onPositiveClick(View view) {
        long startTime = startPicker.getTime();
        long endTime = endPicker.getTime();
        // Equal or reversed times get the order warning and keep the dialog open.
        if (startTime >= endTime) {
            ToastUtils.showLongToast(R.string.fenix_subtitles_time_warn);
            return;
        }
        // The end must lie at least 1000 picker time units after the start. With start 2000, an
        // end of 2500 passes the first check but stops here, while 3000 is accepted.
        if (startTime + 1000L > endTime) {
            ToastUtils.showLongToast(R.string.fenix_subtitle_duration_limit_prompt);
            return;
        }
        // Set before dismiss so that onDismiss sees it and skips onCancelled.
        confirmed = true;
        if (listener != null) {
            listener.onConfirmed(startTime, endTime);
        }
        dialog.dismiss();
    }

    /**
     * The bounds and current value are narrowed to int before they reach the picker, so here and
     * in setEndRange they must fit in int range.
     */
    public void setStartRange(long start, long end, long current) {
        startPicker.setTimeRange((int) start, (int) end, (int) current);
    }

    public void setEndRange(long start, long end, long current) {
        endPicker.setTimeRange((int) start, (int) end, (int) current);
    }

    public void setListener(DurationCallback listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public interface DurationCallback {
        void onCancelled();
        void onConfirmed(long startTime, long endTime);
    }
}
