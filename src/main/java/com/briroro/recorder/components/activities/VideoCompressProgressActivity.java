/*
 * Full-screen progress display for a compression that runs on the shared VideoCompressor. It
 * registers itself as that singleton's callback in onCreate, shows the before and after sizes, and
 * passes percent updates to the progress view. On success, error or cancel it hides the view, logs
 * with the dialog flag true and finishes. The cancel button calls cancel() on the singleton, and
 * onDestroy clears the callback.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.CompressAnalytics;
import com.briroro.recorder.MediaFileUtils;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.VideoCompressor;
import com.briroro.recorder.main.videos.ui.VideoEditProgressView;

public class VideoCompressProgressActivity extends BaseTrackedActivity implements VideoCompressor.CompressCallback {
    private VideoEditProgressView progressView;

    /**
     * Carries no extras; all state comes from VideoCompressor.getInstance().
     */
    public static void start(Context context) {
        Intent i = new Intent(context, VideoCompressProgressActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressView = new VideoEditProgressView(this);
        progressView.setOnCancelClickListener(view -> {
        });
        setContentView(progressView);
        progressView.setOnCancelClickListener(view -> onCancelClick(view));
        progressView.setProgressText(buildProgressText());
        // Registered after the view is built, so callbacks always find progressView set.
        VideoCompressor.getInstance().setCallback(this);
    }

    /**
     * Static because it reaches the compressor through getInstance() instead of a field.
     */
    private static void onCancelClick(View view) {
        VideoCompressor.getInstance().cancel();
    }

    /**
     * The after size is capped at the original: with a before of 120 and a current size of 150,
     * both lines print "120.0Mb".
     */
    private String buildProgressText() {
        String msg = getString(R.string.fenix_video_compressing);
        StringBuilder builder = new StringBuilder(msg);
        float before = VideoCompressor.getInstance().getOriginalSizeMb();
        float after = VideoCompressor.getInstance().getCurrentSizeMb();
        if (after > before) {
            after = before;
        }
        builder.append("\n\n").append(getString(R.string.fenix_video_compress_before))
                .append(":").append(before).append("Mb")
                .append("\n\n").append(getString(R.string.fenix_video_compress_after))
                .append(":").append(after).append("Mb");
        return builder.toString();
    }

    @Override
    public void onCompressStart() {
        progressView.show();
    }

    @Override
    public void onSuccess(String path) {
        progressView.hide();
        MediaFileUtils.registerVideoAsync(this, path, false);
        ToastUtils.showToast(R.string.fenix_video_compress_success_toast);
        CompressAnalytics.logSuccess(true);
        finish();
    }

    @Override
    public void onError(Exception e) {
        progressView.hide();
        ToastUtils.showToast(R.string.fenix_video_compress_fail_toast);
        CompressAnalytics.logFail(true, e);
        finish();
    }

    @Override
    public void onCancel() {
        progressView.hide();
        CompressAnalytics.logFail(true, new Exception("cancel"));
        finish();
    }

    @Override
    public void onProgress(int percent) {
        progressView.setProgress(percent);
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    /**
     * Clears the singleton's callback after the base teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        VideoCompressor.getInstance().setCallback(null);
    }
}
