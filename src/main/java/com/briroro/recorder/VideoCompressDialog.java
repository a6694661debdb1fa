/*
 * Shows a dialog where the user picks a compressed resolution and bitrate for one video. The
 * constructor packs its inputs into CompressParams, lets a VideoCompressBinder fill the views and
 * seek bars, and registers itself as the binder's listener. Those reports update the stored
 * selections, the estimated output size and the bitrate bar through the SizeProvider. Pressing the
 * buy button hands the latest selections to the SizeProvider, and the close view dismisses the
 * dialog.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.compress.ui.SectionSeekBar;

public class VideoCompressDialog extends Dialog implements View.OnClickListener,
        VideoCompressBinder.CompressSelectionListener {
    private View closeView;
    private TextView durationText;
    private ImageView thumbnailView;
    private TextView beforeLabel;
    private TextView beforeSizeText;
    private TextView afterLabel;
    private TextView afterSizeText;
    private SectionSeekBar resolutionSeekBar;
    private SectionSeekBar bitrateSeekBar;
    private View buyView;

    private VideoCompressBinder binder;

    /**
     * Supplies size estimates and receives the final choice. Every use is null-checked, so without
     * it the dialog still shows, but estimates and the selection hand-off are skipped.
     */
    private SizeProvider callback;
    private float originalSizeMb;
    /**
     * Both selections hold the last values the binder reported. Until the first report,
     * selectedSize is null and selectedBitrate is 0.
     */
    private Size selectedSize;
    private int selectedBitrate;

    public VideoCompressDialog(Activity context, String videoPath, long durationMs,
                               float originalBitrateMbps, Size originalSize,
                               float originalSizeMb, SizeProvider sizeProvider) {
        super(context, R.style.FenixTheme_CustomDialog);
        this.callback = sizeProvider;
        this.originalSizeMb = originalSizeMb;

        VideoCompressBinder.CompressParams params = new VideoCompressBinder.CompressParams();
        params.bitrateMbps = originalBitrateMbps;
        params.originalResolution = originalSize;
        params.durationMs = durationMs;
        params.originalSizeMb = this.originalSizeMb;
        params.path = videoPath;
        binder = new VideoCompressBinder(params);
        binder.setListener(this);

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.fenix_video_compress_dialog, null);
        closeView = root.findViewById(R.id.close);
        durationText = root.findViewById(R.id.fenix_video_duration);
        thumbnailView = root.findViewById(R.id.fenix_video_thumb);
        beforeLabel = root.findViewById(R.id.fenix_before);
        beforeSizeText = root.findViewById(R.id.fenix_before_size);
        afterLabel = root.findViewById(R.id.fenix_after);
        afterSizeText = root.findViewById(R.id.fenix_after_size);
        resolutionSeekBar = root.findViewById(R.id.fenix_resolution_sb);
        bitrateSeekBar = root.findViewById(R.id.fenix_bitrate_sb);
        buyView = root.findViewById(R.id.sub_buy_btn);

        // Only the close view gets this listener here; the buy button gets it through
        // bindBuyButton.
        closeView.setOnClickListener(this);

        setContentView(root);
        setCanceledOnTouchOutside(true);

        // The dialog takes 74% of the screen's shorter edge
        Point screenSize = ActivityFinisher.getDisplaySize(context);
        WindowManager.LayoutParams dialogParams = getWindow().getAttributes();
        int shortEdge = Math.min(screenSize.x, screenSize.y);
        // A 1080x2340 screen, for example, gives 0.74 × 1080 = 799 pixels wide.
        dialogParams.width = (int) (0.74 * shortEdge);
        getWindow().setAttributes(dialogParams);

        // The binder runs after every view is found, since the listener methods it triggers write
        // to afterSizeText and bitrateSeekBar.
        binder.loadThumbnail(thumbnailView);
        binder.showDuration(durationText);
        binder.showSizeLabels(beforeLabel, beforeSizeText, afterLabel);
        binder.setupResolutionSeek(resolutionSeekBar);
        binder.setupBitrateSeek(bitrateSeekBar);
        binder.bindBuyButton(buyView, this);
    }

    @Override
    public void onClick(View v) {
        if (v == buyView) {
            CompressAnalytics.logCompressClick();
            if (callback != null) {
                callback.onSizeSelected(selectedBitrate, selectedSize);
            }
        } else if (v == closeView) {
            dismiss();
        }
    }

    @Override
    public void onBitrateChanged(int bitrate) {
        selectedBitrate = bitrate;
        if (null != callback) {
            // The estimate is capped at the original size, e.g. 12.5 against an original 10.0
            // shows 10.0M.
            float compressSize = callback.estimateSizeMb(selectedBitrate);
            if (compressSize > originalSizeMb) {
                compressSize = originalSizeMb;
            }
            afterSizeText.setText(compressSize + "M");
        }
    }

    @Override
    public void onResolutionChanged(float sourceBitrateMbps, Size resolution) {
        selectedSize = resolution;
        // A source at or below 1 Mbps has a fixed bitrate bar, so only the size is kept.
        if (sourceBitrateMbps <= 1) {
            return;
        }

        float compressSize = 0;
        if (null != callback) {
            // The provider's value for this size becomes the bitrate bar's position; with no
            // provider, the bar is set to 0.
            compressSize = callback.estimateSizeMb(selectedSize);
        }
        bitrateSeekBar.setProgress(compressSize);
    }

    public interface SizeProvider {
        float estimateSizeMb(Size size);

        float estimateSizeMb(int bitrate);

        void onSizeSelected(int selectedBitrate, Size selectedSize);
    }
}
