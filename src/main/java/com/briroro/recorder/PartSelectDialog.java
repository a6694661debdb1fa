/*
 * Dialog that shows an image in a crop view so the user can pick the part to use as an intro or
 * outro picture. The layout holds a horizontal and a vertical set of views; loadPart records the
 * orientation and shows only the matching set, and the getters choose views by that flag. The
 * image goes into the crop view on a background thread, and the spinner is hidden on the main
 * thread afterwards. Confirm passes the cropped bitmap to the listener before dismissing.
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

public class PartSelectDialog extends CustomDialog {

    public interface PartSelectListener {
        void onPartSelected(Bitmap partBitmap);
    }

    private Context context;
    private String imagePath;
    /**
     * Set by loadPart; it decides which of the two view sets every getter returns, so the getters
     * reflect the layout only after loadPart has run.
     */
    private boolean isHorizontal;
    private PartSelectListener partSelectListener;
    // 横屏
    private View horizontalLayout;
    private CropPartView horizontalPartPicture;
    private ProgressBar horizontalLoading;
    private TextView horizontalDesc;
    // 竖屏
    private View verticalLayout;
    private CropPartView verticalPartPicture;
    private ProgressBar verticalLoading;
    private TextView verticalDesc;

    public PartSelectDialog(Context context) {
        super(context);
        this.context = context;

        final View v = LayoutInflater.from(context).inflate(
                R.layout.fenix_video_edit_intro_outro_select_part_picture_layout, null);
        v.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bindViews(v);
        setView(v);
        setTitle(R.string.fenix_select_part_image);
        setCloseVisible(false);
        setCanceledOnTouchOutside(true);
        // Confirm reads the part from the view set chosen by the last loadPart; with no listener
        // set it only dismisses.
        setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CropPartView partView = getPartView();
                if (partSelectListener != null && partView != null) {
                    partSelectListener.onPartSelected(partView.getPartBitmap());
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

    private void bindViews(View root) {
        horizontalLayout = root.findViewById(R.id.horizontal_layout);
        horizontalPartPicture = root.findViewById(R.id.h_part_picture);
        horizontalLoading = root.findViewById(R.id.h_part_loading);
        horizontalDesc = root.findViewById(R.id.h_desc);

        verticalLayout = root.findViewById(R.id.vertical_layout);
        verticalPartPicture = root.findViewById(R.id.v_part_picture);
        verticalLoading = root.findViewById(R.id.v_part_loading);
        verticalDesc = root.findViewById(R.id.v_desc);
    }

    /**
     *
     * @param path 图片路径
     * @param horizontal 是否为横屏视频
     * @param intro true 片头，false 片尾
     * @param width 图片实际宽度(横屏无效)
     * @param height 图片实际高度(横屏无效)
     */
    public void loadPart(final String path, final boolean horizontal, final boolean intro,
                         final int width, final int height) {
        // A horizontal image lets the dialog wrap its content, while a vertical one uses a fixed
        // width resource. The view sets are switched before the description and spinner are
        // fetched, so those getters return the visible set.
        this.imagePath = path;
        this.isHorizontal = horizontal;
        if (isHorizontal) {
            setDialogWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            setDialogWidth(context.getResources().getDimensionPixelSize(
                    R.dimen.fenix_edit_video_intro_outro_select_picture_width));
        }
        updateLayoutVisibility();

        getDescView().setText(intro ? R.string.fenix_edit_intro_tips : R.string.fenix_edit_outro_tips);
        getLoadingBar().setVisibility(View.VISIBLE);

        final CropPartView partView = getPartView();
        // The source is set off the main thread: horizontal passes only the path, while vertical
        // also passes the given width and height. The spinner is hidden by a post back to the main
        // thread after the source call returns.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (partView != null) {
                    if (horizontal) {
                        partView.setSrcPath(path);
                    } else {
                        partView.setSrcPathWithSize(path, width, height);
                    }
                }
                ThreadUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar loading = getLoadingBar();
                        if (loading != null) {
                            loading.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Exactly one of the two layouts is visible at a time.
     */
    private void updateLayoutVisibility() {
        if (isHorizontal) {
            horizontalLayout.setVisibility(View.VISIBLE);
            verticalLayout.setVisibility(View.GONE);
        } else {
            horizontalLayout.setVisibility(View.GONE);
            verticalLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This getter and the two below follow isHorizontal, so they return views from whichever set
     * loadPart last made visible.
     */
    private ProgressBar getLoadingBar() {
        if (isHorizontal) {
            return horizontalLoading;
        } else {
            return verticalLoading;
        }
    }

    private CropPartView getPartView() {
        if (isHorizontal) {
            return horizontalPartPicture;
        } else {
            return verticalPartPicture;
        }
    }

    private TextView getDescView() {
        if (isHorizontal) {
            return horizontalDesc;
        } else {
            return verticalDesc;
        }
    }

    public void setPartSelectListener(PartSelectListener partSelectListener) {
        this.partSelectListener = partSelectListener;
    }
}
