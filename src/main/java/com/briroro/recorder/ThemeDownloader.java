/*
 * Starts a download of a theme package into a per-theme directory and passes the request's start,
 * success and failure on to an optional listener, tagged with the theme id. The file is named
 * after the version code, so theme "blue" at version 3 goes to <theme dir>/blue/3.THEME, the name
 * form ThemeHelper.parseVersion reads back. Progress and cancel events are only logged.
 */
package com.briroro.recorder;

import android.content.Context;

import java.io.File;

public class ThemeDownloader {

    private static volatile ThemeDownloader instance = null;

    public static ThemeDownloader getInstance() {
        if (instance == null) {
            synchronized (ThemeDownloader.class) {
                if (instance == null) {
                    instance = new ThemeDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * Counts calls to downloadTheme; it is never reset and is used only in the start log.
     */
    private int downloadCount = 0; // 下载的任务的数量

    public void downloadTheme(Context context, ThemeInfo theme, ThemeDownloadListener callback) {
        downloadCount++;
        final String savePath = ThemeStorage.getThemeDir(context) + File.separator + theme.getId();
        File directory = new File(savePath);
        // A plain file sitting at the theme path is deleted; a missing directory is created
        // together with its parents.
        if (directory.isFile()) {
            directory.delete();
        } else if (!directory.exists()) {
            directory.mkdirs();
        }
        Logger.log("ThemeDownloadManager", "savePath :" + savePath);

        final String filePath = savePath + File.separator + theme.getVersionCode() + ".THEME";
        Logger.log("ThemeDownloadManager", "downloadTheme :" + filePath);
        new DownloadRequest(theme.getUrl(), filePath, new com.briroro.recorder.DownloadCallback() {
            @Override
            public void onStart() {
                // Each listener call is skipped when callback is null, and the download still
                // runs.
                if (callback != null) {
                    Logger.log("ThemeDownloadManager", "ThemeDownloadManager onDownloadStart , taskNo = " + downloadCount);
                    callback.onDownloadStart(theme.getId());
                }
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess(String path) {
                Logger.log("ThemeDownloadManager", "ThemeDownloadManager onDownloadSuccess " + path);
                if (callback != null) {
                    callback.onDownloadSuccess(theme.getId(), path);
                }
            }

            @Override
            public void onFail(String msg) {
                Logger.log("ThemeDownloadManager", "ThemeDownloadManager onDownloadFailed " + msg);
                if (callback != null) {
                    callback.onDownloadFailed(theme.getId(), msg);
                }
            }

            @Override
            public void onCancel() {
                Logger.log("ThemeDownloadManager", "ThemeDownloadManager onCancel ");
            }
        }).start();

    }

    /**
     * Each method receives the theme id, so one listener can tell several downloads apart.
     */
    public interface ThemeDownloadListener {
        void onDownloadStart(String id);
        void onDownloadSuccess(String id, String path);
        void onDownloadFailed(String id, String errorMsg);
    }
    

}
