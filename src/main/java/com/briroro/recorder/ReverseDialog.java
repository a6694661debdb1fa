/*
 * Reverses a clip's video into a file while a non-cancelable progress dialog is shown. Source and
 * reversed paths are cached in a static map shared by every instance, so a clip reversed before,
 * or its reversed file, is resolved without re-encoding. reverse passes through a premium gate,
 * then either reuses a cached path or runs a VideoReverser on a background thread. Progress and
 * results hop to the UI thread. There the clip gets a new id and path, is unmuted, has its ranges
 * clamped, and goes to the listener. Success, error and cancel each dismiss the dialog.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReverseDialog {

    private Context context;
    private CustomDialog dialog;
    private TextView progressText;
    private ProgressBar progressBar;
    private ReverseListener listener;
    private VideoReverser reverser;
    /**
     * Maps a source clip path to the reversed file made from it; it lasts until
     * clearReversedFiles.
     */
    private static final Map<String, String> reversedPaths = new HashMap<>();

    private MediaClip mergeItem;
    public interface ReverseListener {
        void onReversed(MediaClip reversedItem);

        void onError();

        void onCancelled();
    }

    public ReverseDialog(Context context) {
        this.context = context;
        dialog = new CustomDialog(context);
        dialog.setShowTitle(false);
        dialog.setShowClose(false);
        dialog.setCancelable(false);
        View contentView = LayoutInflater.from(context).inflate(R.layout.fenix_video_edit_reverse_dialog, null);
        bindViews(contentView);
        dialog.setCustomView(contentView);
        dialog.setPositiveButton(R.string.fenix_common_cancel, (dialog, which) -> onCancelClicked(dialog, which));
    }
    /**
     * The callback is detached before cancel, so the reverser's own onCancelled cannot send a
     * second cancel notification.
     */
    private void onCancelClicked(DialogInterface dialog, int which) {
        if (reverser != null) {
            reverser.setCallback(null);
            reverser.cancel();
        }
        notifyCancelled();
    }


    private void bindViews(View contentView) {
        progressText = contentView.findViewById(R.id.video_reverse_progress_text);
        progressBar = contentView.findViewById(R.id.video_reverse_progress);
    }

    public void setListener(ReverseListener listener) {
        this.listener = listener;
    }


    public void reverse(MediaClip mergeItem) {
        // The reversal runs only through PremiumGate, under the "reverse" tag.
        PremiumGate.runIfPremium(context, () -> startReverse(mergeItem), "reverse");
    }

    private void startReverse(MediaClip mergeItem) {
        beginReverse(mergeItem);
    }

    private void beginReverse(MediaClip mergeItem) {
        this.mergeItem = mergeItem;
        dialog.show();

        resolveAndReverse();
    }

    private void resolveAndReverse() {
        // Yields "" when the file is missing or its name has no dot, which is reported as an
        // invalid path.
        String fileName = extractBaseName(mergeItem.path);
        if (TextUtils.isEmpty(fileName)) {
            onReverseError("pathInvalid", mergeItem.path);
            return;
        }

        Logger.log("ReverseToolsView", "mMergeItem.path:" + mergeItem.path);
        Logger.log("ReverseToolsView", "fileName:" + fileName);

        // A reversed file maps back to its source; a source maps to its cached reversed file.
        String checkPath = "";
        if (fileName.contains("_reverse")) {
            for (Map.Entry<String, String> entry : reversedPaths.entrySet()) {
                if (TextUtils.equals(mergeItem.path, entry.getValue())) {
                    checkPath = entry.getKey();
                    break;
                }
            }
        } else {
            checkPath = reversedPaths.get(mergeItem.path);
        }
        Logger.log("ReverseToolsView", "checkPath:" + checkPath);
        if (!TextUtils.isEmpty(checkPath)) {
            // A cached hit passes -1 as the length, so finishWithPath skips clamping the clip's
            // ranges.
            onReverseFinished(checkPath, -1);
            return;
        }

        // e.g. "clip.mp4" is written to the reverse directory as "clip_<path hash>_reverse.recorder".
        String savePath = StoragePaths.reverseDir.getPath() + File.separator + fileName + "_"
            + Integer.toHexString(mergeItem.path.hashCode()) + "_reverse" + ".recorder";
        Logger.log("ReverseToolsView", "savePath:" + savePath);
        reverseToFile(savePath);
    }

    private void reverseToFile(final String outputPath) {
        // Kept in a field so the cancel button can reach the running reverser.
        reverser = new VideoReverser();
        ThreadUtils.runInBackground(() -> runReverse(outputPath));
    }

    private void runReverse(String outputPath) {
        reverser.setOutputPath(outputPath);
        if (!reverser.setDataSource(mergeItem.path)) {
            onReverseError("parseVideoFailed", null);
            return;
        }
        if (!reverser.prepare()) {
            onReverseError("prepareFailed", null);
            return;
        }

        reverser.setCallback(new VideoReverser.ReverseCallback() {
            @Override
            public void onFinished(final String outputPath, long duration) {
                // Waits 100 ms before reading the output file's duration and finishing.
                ThreadUtils.runDelayed(() -> finishWithDelay(outputPath), 100L);
            }

            private void finishWithDelay(String outputPath) {
                long videoLength = FileUtils.getVideoDuration(outputPath);
                onReverseFinished(outputPath, videoLength);
            }

            @Override
            public void onCancelled() {
                notifyCancelled();
            }

            @Override
            public void onError(String errorMsg) {
                onReverseError("codecFailed", errorMsg);
            }
        });
        // Progress arrives off the UI thread and is posted to it before the views are touched.
        reverser.setProgressListener(progress -> updateProgress(progress));
        reverser.start();
    }

    private void updateProgress(final int progress) {
        ThreadUtils.runOnUiThread(() -> showProgress(progress));
    }

    private void showProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
        if (progressText != null) {
            progressText.setText(String.valueOf(progress) + "%");
        }
    }

    private void onReverseFinished(final String outputPath, final long videoLength) {
        ThreadUtils.runOnUiThread(() -> finishWithPath(outputPath, videoLength));
    }

    private void finishWithPath(String outputPath, long videoLength) {
        // The path is recorded before mergeItem.path is replaced, so the key is the path the clip
        // had before reversing.
        reversedPaths.put(mergeItem.path, outputPath);
        if (listener != null) {
            // Only a measured, positive length resizes the clip; cache hits pass -1 and keep their
            // ranges.
            if (videoLength > 0) {
                mergeItem.setTimelinePosition(videoLength);
                syncMediaClips();
            }
            // The reversed clip gets a fresh id from Timeline.nextClipId, its new path and sound
            // turned back on.
            mergeItem.setClipId(Timeline.nextClipId());
            mergeItem.setPath(outputPath);
            mergeItem.setMuted(false);
            listener.onReversed(mergeItem);
        }
        dialog.dismiss();
    }

    /**
     * Clamps the clip range end, every speed segment end and every keyframe end to the new
     * duration. For example, an end of 12000 with a 10000 duration becomes 10000.
     */
    private void syncMediaClips() {
        long videoDuration = mergeItem.getTimelinePosition();
        mergeItem.range.end = Math.min(mergeItem.range.end, videoDuration);
        List<SpeedSegment> effects = mergeItem.effects;
        if (!effects.isEmpty()) {
            for (SpeedSegment effect : effects) {
                effect.endTime = Math.min(effect.endTime, videoDuration);
            }
        }
        List<MosaicSegment> keyframes = mergeItem.getKeyframes();
        if (!keyframes.isEmpty()) {
            for (MosaicSegment keyframe : keyframes) {
                keyframe.endTime = Math.min(keyframe.endTime, videoDuration);
            }
        }

    }

    private void notifyCancelled() {
        ThreadUtils.runOnUiThread(() -> finishReverse());
    }

    private void finishReverse() {
        if (listener != null) {
            listener.onCancelled();
        }
        dialog.dismiss();

    }

    private void onReverseError(String errorType, final String msg) {
        ThreadUtils.runOnUiThread(() -> reportError(errorType, msg));

    }

    /**
     * The failure is reported with its type and message, then the listener is told and the dialog
     * closes.
     */
    private void reportError(String errorType, final String msg) {
        MergeEventReporter.reportVideoReverseFailEvent(errorType, msg);
        if (listener != null) {
            listener.onError();
        }
        dialog.dismiss();

    }

    /**
     * Strips the last extension from an existing file's name, e.g. "clip.mp4" gives "clip".
     */
    private String extractBaseName(String path) {
        File file = new File(path);
        if (file.exists()) {
            String fileName = file.getName();
            int suffixIndex = fileName.lastIndexOf(".");
            if (suffixIndex >= 0 && suffixIndex <= fileName.length()) {
                return fileName.substring(0, suffixIndex);
            }
        }
        return "";
    }

    /**
     * Deletes every file listed in the reverse directory and empties the path cache.
     */
    public static void clearReversedFiles() {
        List<String> dirs = StoragePaths.reverseDir.listFilePaths();
        if (!dirs.isEmpty()) {
            for (String dir : dirs) {
                FileUtils.delete(new File(dir), false);
            }
        }
        reversedPaths.clear();
    }

    public static boolean hasReversedFiles() {
        if (!reversedPaths.isEmpty()) {
            return true;
        }
        return false;
    }

}
