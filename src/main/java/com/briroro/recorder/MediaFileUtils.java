/*
 * Helpers for recorded media: building timestamped video paths, cleaning file names, recording new
 * videos and images in MediaFileTable, and announcing them with local broadcasts. Video
 * registration also adds a system media store entry and runs on ThreadUtils, while image
 * registration runs on the caller's thread. A separate thread prunes table rows whose files no
 * longer exist, only when seven or more local calendar days separate now from the last clean time
 * kept in AppSettings.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaFileUtils {
    public static String newVideoPath() {
        // The name has one-second precision, so two calls in the same second yield the same path.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String videoName = format.format(new Date(System.currentTimeMillis()));
        String dirs = StoragePaths.videoDir.getPath();
        return dirs != null ? (dirs + File.separator + videoName + ".mp4") : null;
    }
    /**
     * sanitize filename by removing Windows forbidden characters.
     */
    public static String sanitizeFileName(String name) {
        // The character class holds backslash, slash, colon, star, question mark, angle brackets,
        // pipe and double quote; for example "clip:1?.mp4" becomes "clip1.mp4". A null name throws
        // from matcher.
        final String regex = "[\\\\/:*?<>|\"]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(name);
        return matcher.replaceAll("");
    }

    public static void registerVideoAsync(final Context context, final String path, final boolean visible) {
        ThreadUtils.execute(() -> registerVideo(path, context, visible));
    }

    private static void registerVideo(String videoPath, Context context, boolean visible) {
        MediaFile mediaFile = new MediaFile();
        mediaFile.setPath(videoPath);
        // Duration and dimensions are read before the media store insert, which needs both.
        long duration = FileUtils.getDuration(videoPath);
        mediaFile.setSize(duration);
        Dimension videoDimension = FileUtils.getDimension(videoPath);

        // 插入系统媒体库
        MediaPathUtil.insertVideo(context, videoPath, duration, videoDimension.getWidth(), videoDimension.getHeight());
        // 存入数据库
        mediaFile.setTime(System.currentTimeMillis() / 1000);
        mediaFile.setVisible(visible);
        // Clears any existing row for this path first, so a re-registered video is not stored
        // twice.
        MediaFileTable.deleteByPath(videoPath);
        MediaFileTable.insert(mediaFile);
        // Observers receive the path under key_video_path only after both stores are updated.
        Intent intent = new Intent("com.briroro.recorder.action.VIDEO_CREATED");
        intent.putExtra("key_video_path", videoPath);
        LocalBroadcaster.getInstance(context).send(intent);
    }

    public static void registerImage(Context context, String imagePath, boolean visible) {
        MediaFile mediaFile = new MediaFile();
        mediaFile.setPath(imagePath);
        mediaFile.setSize(0);
        mediaFile.setTime(System.currentTimeMillis() / 1000);
        mediaFile.setVisible(visible);
        // Unlike videos, there is no delete before insert and no media store entry, and size is
        // stored as zero.
        MediaFileTable.insert(mediaFile);
        Intent intent = new Intent("com.briroro.recorder.action.ADD_NEW_IMAGE");
        intent.putExtra("key_image_path", imagePath);
        LocalBroadcaster.getInstance(context.getApplicationContext()).send(intent);
    }

    /**
     * 每七天删除失效视频数据
     */
    public static void deleteExpiredVideos(Context context) {
        long lastCleanTime = AppSettings.getInstance(FenixRecorderApplication.getAppContext()).getLastCleanTime();
        long now = System.currentTimeMillis();
        // Both times are shifted by the local zone offset, so integer division by a day's
        // milliseconds counts local calendar days. For example, a last clean at 23:59 on local day
        // 100 and now at 00:01 on day 107 gives 7, which triggers a clean.
        long clean = lastCleanTime + TimeZone.getDefault().getOffset(lastCleanTime);
        long nowTime = now + TimeZone.getDefault().getOffset(now);
        if (nowTime / (24 * 60 * 60 * 1000) - clean / (24 * 60 * 60 * 1000) >= 7) {
            new Thread(() -> deleteMissingFiles(now), "deleteUselessVideoData").start();
        }
    }

    private static void deleteMissingFiles(long now) {
        List<MediaFile> allData = MediaFileTable.queryAll();
        List<String> needDeletes = new ArrayList<>();
        if (allData != null && allData.size() > 0) {
            for (MediaFile mediaFile : allData) {
                String path = mediaFile.getPath();
                File file = new File(path);
                if (!file.exists()) {
                    needDeletes.add(path);
                }
            }
        }
        if (needDeletes.size() > 0) {
            MediaFileTable.deleteByPaths(needDeletes);
        }
        AppSettings.getInstance(FenixRecorderApplication.getAppContext()).setLastCleanTime(now);
    }
}
