package com.briroro.recorder;

import android.content.Context;

import com.briroro.recorder.components.activities.GifConvertActivity;
import com.briroro.recorder.components.activities.LocalVideoPlayerActivity;
import com.briroro.recorder.components.activities.MergeVideoAndImageActivity;
import com.briroro.recorder.components.activities.PictureEditActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The media actions of the lists and result screens: share through ShareDialog (types 0 video,
 * 1 image, 2 text, 3 text with copy link, 4 gif), delete through DeleteVideoDialog, play a video in
 * LocalVideoPlayerActivity, and open the video or picture editor.
 */
public final class ShareHelper {

    private ShareHelper() {
    }

    private static void showShare(Context context, int type, ArrayList<String> paths, ShareDialog.ShareListener listener,
                                  boolean copyLink) {
        ShareDialog dialog = new ShareDialog(context);
        dialog.setShareDataWithCopy(type, paths, listener, copyLink);
        dialog.show();
    }

    private static ArrayList<String> single(String path) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        return paths;
    }

    /** A live link, offered with a copy-link item. */
    public static void share(Context context, String link, ShareDialog.ShareListener listener) {
        showShare(context, 3, single(link), listener, true);
    }

    public static void shareText(Context context, String text, ShareDialog.ShareListener listener) {
        showShare(context, 2, single(text), listener, false);
    }

    public static void showShareDialog(Context context, String videoPath, ShareDialog.ShareListener listener) {
        shareVideo(context, videoPath, listener);
    }

    public static void shareVideo(Context context, String videoPath, ShareDialog.ShareListener listener) {
        showShare(context, 0, single(videoPath), listener, false);
    }

    public static void shareVideo(Context context, PickerItem video, ShareDialog.ShareListener listener) {
        ShareDialog dialog = new ShareDialog(context);
        dialog.setShareItems(0, video, listener);
        dialog.show();
    }

    public static void shareImage(Context context, String path, ShareDialog.ShareListener listener) {
        showShare(context, 1, single(path), listener, false);
    }

    public static void shareImages(Context context, ArrayList<String> paths, ShareDialog.ShareListener listener) {
        showShare(context, 1, paths, listener, false);
    }

    public static void shareGif(Context context, String path, ShareDialog.ShareListener listener) {
        showShare(context, 4, single(path), listener, false);
    }

    public static void shareGifs(Context context, ArrayList<String> paths, ShareDialog.ShareListener listener) {
        showShare(context, 4, paths, listener, false);
    }

    public static void deleteVideo(Context context, String path, DeleteVideoDialog.SingleDeleteListener listener) {
        DeleteVideoDialog dialog = new DeleteVideoDialog(context, path);
        dialog.setSingleDeleteListener(listener);
        dialog.show();
    }

    public static void deleteMedia(Context context, String path, DeleteVideoDialog.SingleDeleteListener listener) {
        deleteVideo(context, path, listener);
    }

    public static void deleteVideos(Context context, ArrayList<String> paths, DeleteVideoDialog.BatchDeleteListener listener) {
        DeleteVideoDialog dialog = new DeleteVideoDialog(context, paths);
        dialog.setBatchDeleteListener(listener);
        dialog.show();
    }

    public static void deleteImages(Context context, ArrayList<String> paths, DeleteVideoDialog.BatchDeleteListener listener) {
        deleteVideos(context, paths, listener);
    }

    /** A failed deletion reports onCancel: the file stays. */
    public static void deleteImage(Context context, String path, final ActionDialog.DeleteCallback callback) {
        deleteVideo(context, path, new DeleteVideoDialog.SingleDeleteListener() {
            @Override
            public void onDeleted() {
                callback.onDeleted();
            }

            @Override
            public void onDeleteFailed() {
                callback.onCancel();
            }
        });
    }

    public static void deleteFile(Context context, String path, ActionDialog.DeleteCallback callback) {
        deleteImage(context, path, callback);
    }

    public static void previewVideo(Context context, String path, String from) {
        LocalVideoPlayerActivity.start(context, path);
    }

    public static void playVideo(Context context, String path, String from) {
        previewVideo(context, path, from);
    }

    public static void openVideo(Context context, String path, String from) {
        previewVideo(context, path, from);
    }

    public static void editVideo(Context context, String path, String from) {
        MediaItem item = new MediaItem();
        item.setPath(path);
        item.setMimeType("video/mp4");
        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(item);
        MergeVideoAndImageActivity.start(context, items, from);
    }

    public static void editImage(Context context, String path, int function) {
        PictureEditActivity.start(context, path, function);
    }

    public static void editPicture(Context context, String path, int function) {
        editImage(context, path, function);
    }

    public static void startPictureEdit(Context context, String path, int function) {
        editImage(context, path, function);
    }

    public static void startVideoToGif(Context context, String path) {
        GifConvertActivity.start(context, path);
    }
}
