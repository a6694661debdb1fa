/*
 * Converts a video file to a GIF in the gif directory while driving a progress view. A missing
 * source or an unavailable folder fails at once through the callback. Otherwise the conversion
 * runs off the main thread, and its progress callback hops back to the main thread to advance the
 * view. The final step registers the image, reports finish and opens the result screen.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.VideoEditResultActivity;
import com.briroro.recorder.main.videos.ui.VideoEditProgressView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GifConverter {
    private static final String TAG = "gfcnvrthlpr";

    public static void convertToGif(final Context context, final String path,
                                    GifConvertTask convertTask, final VideoEditProgressView progressView,
                                    final GifConvertCallback callback) {
        if (!FileUtils.exists(path)) {
            ToastUtils.showLongToast(R.string.fenix_video_not_found);
            callback.onFailed("file not found");
            return;
        }

        progressView.show();
        // A null or empty path means StoragePaths.gifDir gave no folder, so the progress view
        // shown just before is hidden again.
        final String gifPath = buildGifPath();
        if (TextUtils.isEmpty(gifPath)) {
            progressView.hide();
            callback.onFailed("save path is null");
        } else {
            Logger.debug(TAG, "save gif path = " + gifPath);
            // One-element arrays let the lambdas below write these values, since captured locals
            // must be effectively final.
            final boolean[] done = {false};
            final int[] previousProgress = {0};

            MainThread.runAsync(new Runnable() {
                @Override
                public void run() {
                    convertTask.convert(path, gifPath, (current, all) -> {
                        Logger.debug(TAG, "save gif: current = " + current + " all = " + all);
                        // current equal to all marks the last step, e.g. 100 of 100; the file is
                        // registered through MediaFileUtils before the result screen opens on it.
                        if (current == all) {
                            done[0] = true;

                            MediaFileUtils.registerImage(context, gifPath,
                                    false);
                            MainThread.runOnMain(() -> {
                                if (callback != null) {
                                    callback.onFinished();
                                }
                                progressView.hide();
                                VideoEditResultActivity.start(context, gifPath, 4);
                            });
                        } else {
                            // Only move the progress forward
                            if (current >= previousProgress[0]) {
                                // With updates 10, 30, 20 the bar moves to 10, then 30, and skips
                                // 20; an equal value is passed on again.
                                previousProgress[0] = current;
                                Logger.debug(TAG, "save gif: set progress" + current);
                                MainThread.runOnMain(() -> progressView.setProgress(current));
                            }
                        }
                    });
                    // Hides the view on the main thread once convert returns, whether or not a
                    // final current == all step was seen.
                    MainThread.runOnMain(() -> progressView.hide());
                }
            });
        }
    }

    private static String buildGifPath() {
        String folder = StoragePaths.gifDir.getPath();
        if (folder == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dateString = format.format(new Date(System.currentTimeMillis()));
        return folder + File.separator + dateString + ".gif";
    }

    public interface GifConvertCallback {
        void onFinished();

        void onFailed(String reason);
    }
}
