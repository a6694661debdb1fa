/*
 * Offers video compression as a dialog instead of a full screen, with no subscription step.
 * onCreate starts the shared VideoCompressor on the path from the intent, registers itself as the
 * callback, and shows a VideoCompressDialog whose SizeProvider forwards size estimates and the
 * final choice to the compressor. Choosing a size starts compression and dismisses the dialog, and
 * any dismissal or cancel finishes this activity. Progress is then shown by
 * VideoCompressProgressActivity, launched from onCompressStart.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.CompressAnalytics;
import com.briroro.recorder.MediaFileUtils;
import com.briroro.recorder.Size;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.VideoCompressDialog;
import com.briroro.recorder.VideoCompressor;
import com.briroro.recorder.module.media.util.ExceptionUtil;

import java.io.FileNotFoundException;

public class VideoCompressDialogActivity extends BaseTrackedActivity implements VideoCompressor.CompressCallback {
    private String sourcePath;
    private VideoCompressor compressManager;
    private VideoCompressDialog compressDialog;

    public static void start(Context context, String path) {
        Intent i = new Intent(context, VideoCompressDialogActivity.class);
        i.putExtra("video_path", path);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private void readVideoPath(Intent intent) {
        sourcePath = intent.getStringExtra("video_path");
    }

    /**
     * A missing intent or a rejected file ends here before any dialog exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            CompressAnalytics.logCannotCompress(new Exception("dialog_intent_null"));
            return;
        }
        readVideoPath(intent);
        initCompressor();
        if (compressManager == null) {
            ToastUtils.showToast(R.string.fenix_video_compress_invalid_video_info);
            finish();
            return;
        }
        // Set only after start has succeeded.
        compressManager.setCallback(this);
        CompressAnalytics.logShow(true);
        compressDialog = new VideoCompressDialog(this, sourcePath, compressManager.getDurationMs(), compressManager.getBitrateMb(),
                compressManager.getOriginalResolution(), compressManager.getOriginalSizeMb(), new VideoCompressDialog.SizeProvider() {
            @Override
            public void onSizeSelected(int bitrate, Size option) {
                // Compresses first, then dismisses; the dismiss listener finishes the activity.
                compressManager.compressTo(bitrate, option);
                compressDialog.dismiss();
            }

            @Override
            public float estimateSizeMb(int bitrate) {
                return compressManager.estimateSizeMb(bitrate);
            }

            @Override
            public float estimateSizeMb(Size option) {
                return compressManager.estimateSizeMb(option);
            }
        });
        compressDialog.setCancelable(true);
        // Cancelling also drops the callback, so no end toasts follow. A selection only dismisses
        // the dialog and keeps the callback.
        compressDialog.setOnCancelListener(dialog -> {
            compressManager.setCallback(null);
            finish();
        });
        compressDialog.setOnDismissListener((DialogInterface dialog) -> finish());
        compressDialog.show();
    }

    /**
     * Sets compressManager to null when start rejects the file, and onCreate reports that as
     * invalid video info.
     */
    private void initCompressor() {
        compressManager = VideoCompressor.getInstance();
        try {
            compressManager.start(sourcePath);
        } catch (ExceptionUtil.UnsupportedFileException e) {
            CompressAnalytics.logCannotCompress(e);
            compressManager = null;
        }
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public void onCompressStart() {
        // Opens the progress screen, which registers itself as the shared compressor's callback in
        // its own onCreate.
        VideoCompressProgressActivity.start(this);
    }

    @Override
    public void onSuccess(String path) {
        // These callbacks only show a toast and log with the dialog flag true; they do not finish
        // the activity.
        ToastUtils.showToast(R.string.fenix_video_compress_success_toast);
        MediaFileUtils.registerVideoAsync(this, path, false);
        CompressAnalytics.logSuccess(true);
    }

    @Override
    public void onError(Exception e) {
        // A missing file gets the invalid-info message instead of the general failure one.
        if (e instanceof FileNotFoundException) {
            ToastUtils.showToast(R.string.fenix_video_compress_invalid_video_info);
        } else {
            ToastUtils.showToast(R.string.fenix_video_compress_fail_toast);
        }
        CompressAnalytics.logFail(true, e);
    }

    @Override
    public void onCancel() {
        CompressAnalytics.logFail(true, new Exception("cancel"));
    }

    /**
     * Draws nothing, since the progress screen shows the percentages.
     */
    @Override
    public void onProgress(int percent) {

    }
}
