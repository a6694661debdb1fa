/*
 * Confirms and performs deletion of either one recording or a list of them. show() builds a custom
 * dialog whose delete button calls deleteFiles, which picks the single or batch path by which
 * constructor supplied data. Both paths delete on a background thread through
 * MainThread.runInBackground and remove the MediaFileTable row and AppEventStore attach records.
 * They then post back to the UI thread to send delete broadcasts, show a toast and notify the
 * matching listener. Listener fields are read only when callbacks run, so setting them any time
 * before the user confirms works.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.DialogActivity;

import java.io.File;
import java.util.ArrayList;

public class DeleteVideoDialog {

    public interface BatchDeleteListener {
        void onStart();
        void onFinished(boolean success);
    }

    public interface SingleDeleteListener {
        void onDeleted();
        void onDeleteFailed();
    }

    private Context context;
    /**
     * Only one of filePath or filePaths is set, depending on the constructor used.
     */
    private String filePath;
    private ArrayList<String> filePaths;
    private SingleDeleteListener singleDeleteListener;
    private BatchDeleteListener batchDeleteListener;

    public DeleteVideoDialog(Context context, String filePath) {
        this.context = context;
        this.filePath = filePath;
    }

    public DeleteVideoDialog(Context context, ArrayList<String> filePaths) {
        this.context = context;
        this.filePaths = filePaths;
    }

    public void show() {
        View emojiView = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        // The title view is hidden so only the icon and delete prompt show.
        emojiView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ImageView iconImage = emojiView.findViewById(R.id.emoji_icon);
        iconImage.setImageResource(R.drawable.fenix_delete_dialog_icon);
        emojiView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageText = emojiView.findViewById(R.id.emoji_message);
        messageText.setText(R.string.fenix_delete_local_video_prompt);

        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context)
                .setTitle(null)
                .setView(emojiView)
                .setCancelable(true)
                .setPositiveButton(R.string.fenix_common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteFiles();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.fenix_common_cancel, null);

        // An Activity context shows the dialog directly; any other context hands the builder to
        // DialogActivity to show it there.
        if (context instanceof Activity) {
            builder.build(context).show();
        } else {
            DialogActivity.start(context, builder, true, false, null);
        }
    }

    private void deleteFiles() {
        // A non-empty single path takes priority over the list; with neither, the failure toast
        // and onDeleteFailed fire.
        if (!TextUtils.isEmpty(filePath)) {
            deleteSingleFile();
        } else if (filePaths != null && filePaths.size() > 0) {
            deleteFileList();
        } else {
            notifyDeleteFailed();
        }
    }

    private synchronized void deleteSingleFile() {
        // The file work runs off the UI thread; all UI feedback is posted back through
        // onFileDeleted or notifyDeleteFailed.
        MainThread.runInBackground(new Runnable() {
            @Override
            public void run() {
                File videoFile = new File(filePath);
                // A missing file counts as already deleted: only an existing file that
                // FileUtils.deleteFile cannot remove stops here.
                if (videoFile.exists() && !FileUtils.deleteFile(videoFile)) {
                    notifyDeleteFailed();
                    return;
                }

                // Database row and attach records are removed even when the file was already gone.
                MediaFileTable.deleteByPath(filePath);
                clearAttachRecords(filePath);
                onFileDeleted(filePath);
            }
        });
    }

    private synchronized void deleteFileList() {
        // onStart is called on the caller's thread, before the background work is queued.
        if (batchDeleteListener != null) {
            batchDeleteListener.onStart();
        }
        // Copies the list so the background loop walks a snapshot that later changes to filePaths
        // cannot affect.
        final ArrayList<String> paths = new ArrayList<>(filePaths);
        MainThread.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Becomes true once any path is handled, so a batch with one deletion and several
                // failures still reports success.
                boolean isSuccess = false;
                for (final String filePath : paths) {
                    if (!TextUtils.isEmpty(filePath)) {
                        File videoFile = new File(filePath);
                        // Failed deletions are skipped without feedback; missing files are treated
                        // as deleted.
                        if (videoFile.exists() && !FileUtils.deleteFile(videoFile)) {
                            continue;
                        }

                        isSuccess = true;
                        clearAttachRecords(filePath);
                        MediaFileTable.deleteByPath(filePath);
                        // One broadcast pair per deleted path, posted to the UI thread as each
                        // file completes.
                        MainThread.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendDeleteBroadcast(filePath);
                            }
                        });
                    }
                }

                // A single toast and one onFinished call cover the whole batch.
                if (isSuccess) {
                    MainThread.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(R.string.fenix_del_success);
                            if (batchDeleteListener != null) {
                                batchDeleteListener.onFinished(true);
                            }
                        }
                    });

                } else {
                    MainThread.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(R.string.fenix_del_fail);
                            if (batchDeleteListener != null) {
                                batchDeleteListener.onFinished(false);
                            }
                        }
                    });
                }
            }
        });
    }

    private void onFileDeleted(final String filePath) {
        MainThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendDeleteBroadcast(filePath);
                ToastUtils.showToast(R.string.fenix_del_success);
                if (singleDeleteListener != null) {
                    singleDeleteListener.onDeleted();
                }
            }
        });
    }

    /**
     * Removes the five attach_ entries stored for this path in AppEventStore.
     */
    private void clearAttachRecords(String filePath) {
        AppEventStore.getInstance(FenixRecorderApplication.getAppContext()).remove(filePath, "attach_classname_");
        AppEventStore.getInstance(FenixRecorderApplication.getAppContext()).remove(filePath, "attach_pkgname_");
        AppEventStore.getInstance(FenixRecorderApplication.getAppContext()).remove(filePath, "attach_appname_");
        AppEventStore.getInstance(FenixRecorderApplication.getAppContext()).remove(filePath, "attach_app_first");
        AppEventStore.getInstance(FenixRecorderApplication.getAppContext()).remove(filePath, "attach_app_last");
    }

    /**
     * Posted to the UI thread because it is also reached from the background deletion.
     */
    private void notifyDeleteFailed() {
        MainThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(R.string.fenix_del_fail);
                if (singleDeleteListener != null) {
                    singleDeleteListener.onDeleteFailed();
                }
            }
        });
    }

    /**
     * Video receivers read the deleted path from "key_video_path", picture receivers from "key_image_path".
     */
    private void sendDeleteBroadcast(String filePath) {
        Intent intent = new Intent("com.briroro.recorder.action.DELETE_VIDEO");
        intent.putExtra("key_video_path", filePath);
        BroadcastHelper.getInstance(context).sendBroadcast(intent);
        // Both intents go out for every path, whether video or image, so either kind of receiver
        // hears of it.
        Intent imageIntent = new Intent("com.briroro.recorder.action.REMOVE_IMAGE");
        imageIntent.putExtra("key_image_path", filePath);
        BroadcastHelper.getInstance(context).sendBroadcast(imageIntent);
    }

    /**
     * Used only by single-path deletions.
     */
    public void setSingleDeleteListener(SingleDeleteListener singleDeleteListener) {
        this.singleDeleteListener = singleDeleteListener;
    }

    /**
     * Used only by list deletions.
     */
    public void setBatchDeleteListener(BatchDeleteListener batchDeleteListener) {
        this.batchDeleteListener = batchDeleteListener;
    }
}
