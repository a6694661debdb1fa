/*
 * Wraps a TimePickerView in a confirm/cancel dialog sized from dimension resources, reports the
 * picked value through OnTimeSelectedListener on confirm, and detaches the picker's listeners
 * whenever the dialog is dismissed.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.timepicker.TimePickerView;

/**
 * 时间选择器对话框
 */
public class TimePickerDialog extends CustomDialog {

    private TimePickerView timePickerView;
    private OnTimeSelectedListener listener;

    public TimePickerDialog(Context context) {
        super(context);

        int dialogPadding = context.getResources().getDimensionPixelSize(R.dimen.fenix_dialog_padding);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.fenix_time_pick_margin);
        int width = context.getResources().getDimensionPixelSize(R.dimen.fenix_time_pick_width);
        // Room for four picker columns, three gaps and padding on both sides; e.g. width 60,
        // margin 8 and padding 16 give 240 + 24 + 32 = 296 px.
        int totalWidth = width * 4 + margin * 3 + dialogPadding * 2;

        View layout = LayoutInflater.from(context).inflate(R.layout.fenix_time_picker_dialog_layout, null);
        timePickerView = layout.findViewById(R.id.time_picker_view);
        setView(layout);
        setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed, detaching the picker's listeners, before the value is
                // read and passed on.
                dismiss();
                if (listener != null) {
                    listener.onTimeSelected(timePickerView.getTime());
                }
            }
        });
        setNegativeButton(R.string.fenix_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        setCanceledOnTouchOutside(true);
        setWidth(totalWidth);
    }

    /**
     * 设置初始时间
     */
    public void setTime(int min, int sec, int msec) {
        // Guards against a layout without the picker id, where findViewById returns null.
        if (timePickerView != null) {
            timePickerView.setTimeRange(min, sec, msec);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (timePickerView != null) {
            // Runs on every dismiss, so both the confirm and cancel buttons release the picker's
            // listeners.
            timePickerView.detachListeners();
        }
    }

    public void setOnTimeSelectedListener(OnTimeSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 返回选中的时间
     */
    public interface OnTimeSelectedListener {
        void onTimeSelected(long time);
    }
}
