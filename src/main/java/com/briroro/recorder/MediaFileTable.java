package com.briroro.recorder;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's media table: one row per video or picture the app made (path, size, time, visible,
 * mirrored).
 */
public final class MediaFileTable {
    private static final String TABLE = "media_file";
    private static SQLiteOpenHelper helper;

    private MediaFileTable() {
    }

    private static synchronized SQLiteDatabase db() {
        if (helper == null) {
            helper = new SQLiteOpenHelper(FenixRecorderApplication.getAppContext(), "media_files.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT,"
                            + " size INTEGER, time INTEGER, visible INTEGER, mirrored INTEGER DEFAULT 0)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    public static void insert(MediaFile file) {
        ContentValues values = new ContentValues();
        values.put("path", file.getPath());
        values.put("size", file.getSize());
        values.put("time", file.getTime());
        values.put("visible", file.isVisible() ? 1 : 0);
        db().insert(TABLE, null, values);
    }

    public static void deleteByPath(String path) {
        db().delete(TABLE, "path = ?", new String[]{path});
    }

    public static void deleteByPaths(List<String> paths) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (String path : paths) {
                db.delete(TABLE, "path = ?", new String[]{path});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static List<MediaFile> queryAll() {
        return query(null, null);
    }

    static List<MediaFile> query(String selection, String[] args) {
        List<MediaFile> result = new ArrayList<>();
        Cursor c = db().query(TABLE, new String[]{"path", "size", "time", "visible"}, selection, args,
                null, null, "time DESC");
        try {
            while (c.moveToNext()) {
                MediaFile file = new MediaFile();
                file.setPath(c.getString(0));
                file.setSize(c.getLong(1));
                file.setTime(c.getLong(2));
                file.setVisible(c.getInt(3) != 0);
                result.add(file);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /** The registered paths among the given one: the keys of its share records. */
    public static List<String> getFileInfo(String path) {
        List<String> result = new ArrayList<>();
        for (MediaFile file : query("path = ?", new String[]{path})) {
            result.add(file.getPath());
        }
        return result;
    }

    public static boolean isMirrored(String path) {
        Cursor c = db().query(TABLE, new String[]{"mirrored"}, "path = ?", new String[]{path}, null, null, null);
        try {
            return c.moveToFirst() && c.getInt(0) != 0;
        } finally {
            c.close();
        }
    }

    public static void onVideoRenamed(String oldPath, String newPath) {
        ContentValues values = new ContentValues();
        values.put("path", newPath);
        db().update(TABLE, values, "path = ?", new String[]{oldPath});
    }

    /** Registers the videos of the video folder that were made before the table existed. */
    public static void migrateLegacyVideos(List<MediaFile> videos) {
        String dir = StoragePaths.videoDir.getPath();
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return;
        }
        Set<String> known = new HashSet<>();
        for (MediaFile video : videos) {
            known.add(video.getPath());
        }
        for (File file : files) {
            String path = file.getAbsolutePath();
            if (file.isFile() && path.endsWith(".mp4") && !known.contains(path)) {
                MediaFile media = new MediaFile();
                media.setPath(path);
                media.setSize(FileUtils.getDuration(path));
                media.setTime(file.lastModified() / 1000);
                media.setVisible(true);
                insert(media);
                videos.add(media);
            }
        }
    }
}
