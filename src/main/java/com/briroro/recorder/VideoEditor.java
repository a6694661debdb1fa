/*
 * Renders a Timeline through a VideoStitcher into a timestamped mp4 in the current storage
 * directory and relays the stitcher's events to a Callback. start builds the output path, notifies
 * onStart, creates the stitcher once with the private cutCallback attached, and passes it a render
 * spec built from the timeline. cutCallback forwards progress. On finish it writes file info and
 * copies the main clip's attachments before reporting success. Errors go through handleError,
 * which may switch storage once and restart, in which case the error is not reported.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.module.media.util.ExceptionUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p> This class renders the edited timeline to a new video file and reports the result through {@link Callback}.</p>
 * Call {@link #start} to start rendering and {@link #cancel} to cancel the task.
 *
 */

public class VideoEditor {

    private Timeline clip;

    public interface Callback {
        void onStart();
        void onProgress(int progress);
        void onSuccess(String path, boolean isUnflippedVideo);
        void onError(Exception e);
        void onCancel();
    }

    /**
     * Allows only one storage switch and restart per editor. handleError clears it after the first
     * out-of-space retry.
     */
    private boolean spaceRetryAllowed = true;
    /**
     * Passed to the merge-failure report together with the last progress value.
     */
    public String logTag = "merge_video_image";
    private Callback listener;
    private VideoStitcher cutter;
    private Context context;

    private long startTime;

    public VideoEditor(Timeline clip, Context context) {
        this.clip = clip;
        this.context = context;
    }

    /**
     * Returns null when the current storage has no directory. Otherwise the path is the directory
     * plus a separator and a yyyyMMdd_HHmmss stamp with _edited.mp4 appended, so two starts in the
     * same second produce the same name.
     */
    private String buildOutputPath() {
        String outputDir = StoragePaths.current.getDirectory();
        if(outputDir == null) {
            return null;
        }

        String dateStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(
                new Date(System.currentTimeMillis())
        );

        String fileName = File.separator + dateStamp + "_edited.mp4";

        return outputDir + fileName;
    }

    public void start() {
        String outputPath = buildOutputPath();
        if (outputPath == null) {
            // The missing path goes through cutCallback.onError, so handleError adds its not-found
            // toast and the Callback receives onError as well.
            ToastUtils.showLongToast(R.string.fenix_cut_video_no_space);
            if (cutCallback != null) {
                cutCallback.onError(new FileNotFoundException("desPath not found"));
            }
            return;
        }

        // This also fires again when handleError restarts after switching storage, so a Callback
        // can see onStart twice.
        if (listener != null) {
            listener.onStart();
        }

        startTime = System.currentTimeMillis();

        // The stitcher is created once and reused on a restart, keeping the listener it was given
        // here.
        if (cutter == null) {
            cutter = new VideoStitcher();
            cutter.setListener(cutCallback);
        }

        int resultCode = cutter.start(outputPath,  ClipTimelineBuilder.buildRenderSpec(clip));

        // 1: source file not found
        if(resultCode == 1 && cutCallback != null) {
            cutCallback.onError(new FileNotFoundException("File not found"));
        }
    }

    public void cancel() {
        if (cutter != null) {
            cutter.cancel();
        }
        // Once this is cleared, start no longer reports a missing path or a result code of 1.
        cutCallback = null;
    }

    /**
     * Returns false only when a restart was started, which tells onError to suppress the Callback
     * error and the failure report. With no context it returns true and shows no toast.
     */
    private boolean handleError(Exception e) {
        if (context == null) {
            return true;
        } else if (e instanceof ExceptionUtil.UnsupportedFileException) {
            ToastUtils.showLongToast(context, R.string.fenix_merge_video_fail_by_not_available);
            AnalyticsReporter.reportCrash(e);
        } else if (e instanceof ExceptionUtil.OutOfSpaceException) {
            // switch the storage location once and retry
            if (spaceRetryAllowed && StoragePaths.getStorageType() == 1) {
                AppSettings.getInstance(context).setStorageType(0);
                LocalBroadcaster.getInstance(context).sendBroadcast(new Intent("com.briroro.recorder.action.SAVE_LOCATION_CHANGED"));
                RecordEvents.reportSaveLocationChanged("edit");
                spaceRetryAllowed = false;
                start();
                return false;
            } else{
                ToastUtils.showLongToast(R.string.fenix_cut_video_no_space);
            }
        } else if (e instanceof ExceptionUtil.FileTooLargeException) {
            ToastUtils.showLongToast(context, R.string.fenix_cut_video_max_file_size_tip);
        } else if (e instanceof FileNotFoundException) {
            ToastUtils.showLongToast(context, R.string.fenix_video_not_found);
        } else {
            ToastUtils.showLongToast(context, R.string.fenix_common_video_fail);
            AnalyticsReporter.reportCrash(e);
        }
        return true;
    }

    /**
     * Records the output file's lastModified time as its create time in VideoFileInfo. A failure
     * only prints a stack trace.
     */
    private void updateModifiedTime(String videoPath) {
        File destFile = new File(videoPath);
        VideoFileInfo dstInfo = new VideoFileInfo();
        dstInfo.setCreateTime(destFile.lastModified());
        try {
            VideoFileInfo.save(destFile, dstInfo, false);
        } catch (Exception ep) {
            ep.printStackTrace();
        }
    }

    /**
     * Skipped when the main clip is not a video or has an empty path. Otherwise it copies the file
     * info and five attachment keys from the source path to the output path.
     */
    private static void recordAttachments(Context context, MediaClip clip, String desPath) {
        //record attachments of the main clip to the edited clip
        String videoPath = clip != null && clip.isVideo() ? clip.getPath() : null;
        if (TextUtils.isEmpty(videoPath) || context == null) {
            return;
        }
        String targetPath = desPath;

        VideoFileInfo.copyInfo(videoPath, targetPath);
        AppEventStore.getInstance(context).saveAttachment(videoPath, targetPath, "attach_classname_");
        AppEventStore.getInstance(context).saveAttachment(videoPath, targetPath, "attach_pkgname_");
        AppEventStore.getInstance(context).saveAttachment(videoPath, targetPath, "attach_appname_");
        AppEventStore.getInstance(context).saveAttachment(videoPath, targetPath, "attach_app_first");
        AppEventStore.getInstance(context).saveAttachment(videoPath, targetPath, "attach_app_last");
    }

    private VideoStitcher.StitchListener cutCallback = new VideoStitcher.StitchListener() {

        // Remembers the last reported value for the failure report. It is reset to 0 after every
        // end event.
        private int lastProgress = 0;

        @Override
        public void onStart() {
            if (listener != null) {
                listener.onProgress(0);
            }
            lastProgress = 0;
        }

        @Override
        public void onFinish(String destPath, long videoTimeUs) {
            if (listener != null) {
                listener.onProgress(100);
            }

            updateModifiedTime(destPath);
            recordAttachments(context, clip.getMainClip(), destPath);
            boolean isUnflippedVideo = clip.hasUnflippedClip();
            if (listener != null) {
                listener.onSuccess(destPath, isUnflippedVideo);
            }

            lastProgress = 0;
        }

        @Override
        public void onCancel() {
            if (listener != null) {
                listener.onCancel();
            }
            lastProgress = 0;
        }

        @Override
        public void onError(Exception e) {
            // The error reaches the Callback and the report only when handleError did not restart
            // the render.
            if (handleError(e)) {
                if (listener != null) {
                    listener.onError(e);
                }
                AddMusicReport.reportMergeFailure(e, logTag, lastProgress);
            }

            lastProgress = 0;
        }

        @Override
        public void onProgress(int progress) {
            if (listener != null) {
                listener.onProgress(progress);
            }
            lastProgress = progress;
        }

    };

    public void setListener(Callback listener) {
        this.listener = listener;
    }
}
