/*
 * Dialog built around a CropPartView, with a loading bar and a message line. Confirm passes the
 * view's getPartBitmap result to the listener and then dismisses; cancel only dismisses.
 * loadSourcePath shows the loading bar, gives the path to the crop view on a background thread,
 * and hides the bar again on the main thread.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.functions.crop.renderview.CropPartView;

public class SelectPartPictureDialog extends CustomDialog{
    private String srcPath;
    private Context context;
    private CropPartView partView;
    private SelectPartPictureDialog.SelectListener selectListener;
    private ProgressBar loadingBar;
    private TextView messageView;

    public SelectPartPictureDialog(Context context) {
        super(context);
        this.context = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.fenix_select_part_picture_dialog_layout, null);
        // The content is inflated with no parent, so its width and height params are set
        // explicitly before it becomes the custom view.
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        bindViews(contentView);
        setCustomView(contentView);
        setTitle(R.string.fenix_select_part_image);
        // A title is set but kept hidden.
        setTitleVisible(false);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(true);
        setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectListener != null) {
                    // The bitmap is read from the crop view when confirm is pressed. Without a
                    // listener the dialog simply closes.
                    selectListener.onSelect(partView.getPartBitmap());
                }
                dismiss();
            }
        });

        setNegativeButton(R.string.fenix_common_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }

    private void bindViews(View parent) {
        partView = parent.findViewById(R.id.fenix_part_picture);
        loadingBar = parent.findViewById(R.id.fenix_part_loading);
        messageView = parent.findViewById(R.id.fenix_part_msg);
    }

    @Override
    public void setMessage(String message) {
        // Writes to this layout's own message view, not to the base dialog's.
        messageView.setText(message);
    }

    public void loadSourcePath(String srcPath) {
        // The background task reads this field when it runs, not the argument. A later call made
        // before then changes which path it uses.
        this.srcPath = srcPath;
        loadingBar.setVisibility(View.VISIBLE);
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                // setSrcPath runs off the main thread, and the bar is hidden only after it
                // returns.
                partView.setSrcPath(SelectPartPictureDialog.this.srcPath);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because this runs later on the main thread.
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    public void setSelectListener(SelectPartPictureDialog.SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public interface SelectListener {
        /**
         * Receives the bitmap taken from the crop view when the user confirms.
         */
        void onSelect(Bitmap bitmap);
    }
}
