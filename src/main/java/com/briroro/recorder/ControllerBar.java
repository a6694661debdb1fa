package com.briroro.recorder;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenix.videoeditor.screenrecorder.R;

/**
 * A row of two buttons, cancel and confirm, shown over the watermark preview; both are disabled
 * together by setControllerEnabled.
 */
public class ControllerBar extends LinearLayout {

    public interface ControllerListener {
        void onConfirmClicked(View view);

        void onCancelClicked(View view);
    }

    private final Button cancelButton;
    private final Button confirmButton;
    private ControllerListener listener;

    public ControllerBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        cancelButton = new Button(context);
        cancelButton.setId(R.id.cancel_btn);
        cancelButton.setText(R.string.fenix_common_cancel);
        cancelButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancelClicked(v);
            }
        });
        confirmButton = new Button(context);
        confirmButton.setId(R.id.confirm_btn);
        confirmButton.setText(R.string.fenix_common_confirm);
        confirmButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirmClicked(v);
            }
        });
        addView(cancelButton);
        addView(confirmButton);
    }

    public void setOnItemClickedListener(ControllerListener listener) {
        this.listener = listener;
    }

    public void setControllerEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
        confirmButton.setEnabled(enabled);
    }
}
