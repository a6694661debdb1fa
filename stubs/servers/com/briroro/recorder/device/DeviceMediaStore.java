package com.briroro.recorder.device;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the device's media table (the MediaStore provider on authority "media"), in
 * SQLite as on a phone: content://media/external/{images,video,audio}/media[/id] (and .../file).
 * It is filled as a phone's media scanner fills it: by a scan of the emulated storage and its public
 * folders (DCIM, Music, Download, ...) when first used, by the app's inserts and by MediaScannerConnection.scanFile ({@link Scanner}); size, date,
 * dimensions and duration are read from the file itself (MP4 through DeviceMediaExtractor).
 * {@link Resolver} puts it in each test's ContentResolver, as the system serves it to every app.
 */
public class DeviceMediaStore extends ContentProvider {
    private static final String[] IMAGE = {"jpg", "jpeg", "png", "gif", "webp", "bmp"};
    private static final String[] VIDEO = {"mp4", "3gp", "mkv", "webm", "mov"};
    private static final String[] AUDIO = {"mp3", "m4a", "aac", "wav", "ogg", "flac", "amr"};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The table, made and filled by a scan of the emulated storage and its public folders on first use. */
    private synchronized SQLiteDatabase db() {
        if (db == null) {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                    + " _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER,"
                    + " date_added INTEGER, date_modified INTEGER, width INTEGER, height INTEGER,"
                    + " duration INTEGER, orientation INTEGER, bucket_display_name TEXT, album_id INTEGER,"
                    + " album TEXT, artist TEXT)");
            scan(Environment.getExternalStorageDirectory());
            // the public folders that hold something, which Robolectric keeps apart from the storage's root
            File publicRoot = Environment.getExternalStoragePublicDirectory(null);
            for (String type : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES,
                    Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_DOWNLOADS,
                    Environment.DIRECTORY_PODCASTS, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS,
                    Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_DOCUMENTS}) {
                if (publicRoot != null) {
                    scan(new File(publicRoot, type));
                }
            }
        }
        return db;
    }

    private static int mediaType(String kind) {
        switch (kind) {
            case "images":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "audio":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            case "video":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            default:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
    }

    private static int mediaTypeOf(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return Arrays.asList(IMAGE).contains(ext) ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : Arrays.asList(VIDEO).contains(ext) ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : Arrays.asList(AUDIO).contains(ext) ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    private static Uri tableUri(int mediaType) {
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            default:
                return MediaStore.Files.getContentUri("external");
        }
    }

    /** The where clause of a uri (external/kind/media[/id] or external/file[/id]) and a caller's selection. */
    private static String where(Uri uri, String selection, List<String> args, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        StringBuilder where = new StringBuilder("1");
        int type = segments.size() > 1 ? mediaType(segments.get(1)) : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        if (type != MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
            where.append(" AND media_type=?");
            args.add(String.valueOf(type));
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            where.append(" AND _id=?");
            args.add(last);
        }
        if (selection != null && !selection.isEmpty()) {
            where.append(" AND (").append(selection).append(")");
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, args, selectionArgs);
        Cursor cursor = db().query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(resolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return ContentUris.parseId(uri) >= 0 && c.moveToFirst() ? c.getString(0) : null;
        } catch (NumberFormatException | UnsupportedOperationException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        List<String> segments = uri.getPathSegments();
        int type = segments.size() > 1 ? mediaType(segments.get(1)) : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        return path == null ? null : add(path, type, values);
    }

    /** Adds or refreshes the row of a file, with what the file itself says; null when it is no media. */
    private Uri add(String path, int type, ContentValues given) {
        File file = new File(path);
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
            type = mediaTypeOf(path);
        }
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
            return null;
        }
        ContentValues v = new ContentValues(given);
        String name = file.getName();
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        v.put("media_type", type);
        putDefault(v, MediaStore.MediaColumns.DISPLAY_NAME, name);
        putDefault(v, MediaStore.MediaColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        putDefault(v, MediaStore.MediaColumns.MIME_TYPE, mimeOf(name, type));
        putDefault(v, MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        v.put("bucket_display_name", file.getParentFile() == null ? "" : file.getParentFile().getName());
        if (file.isFile()) {
            v.put(MediaStore.MediaColumns.SIZE, file.length());
            v.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
            readMedia(file, type, v);
        }
        long id = db().insertWithOnConflict("files", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) {
            return null;
        }
        Uri table = tableUri(type);
        resolver().notifyChange(table, null);
        return ContentUris.withAppendedId(table, id);
    }

    private static void putDefault(ContentValues v, String key, Object value) {
        if (v.get(key) == null) {
            v.put(key, String.valueOf(value));
        }
    }

    private static String mimeOf(String name, int type) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (type) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                return "image/" + (ext.equals("jpg") ? "jpeg" : ext);
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                return ext.equals("3gp") ? "video/3gpp" : ext.equals("mov") ? "video/quicktime" : "video/" + ext;
            default:
                return ext.equals("mp3") ? "audio/mpeg" : ext.equals("m4a") ? "audio/mp4" : "audio/" + ext;
        }
    }

    /** Dimensions of a picture; duration and dimensions of an MP4 clip or song, as the scanner reads them. */
    private static void readMedia(File file, int type, ContentValues v) {
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            if (bounds.outWidth > 0) {
                v.put(MediaStore.MediaColumns.WIDTH, bounds.outWidth);
                v.put(MediaStore.MediaColumns.HEIGHT, bounds.outHeight);
            }
            return;
        }
        try {
            long us = 0;
            for (DeviceMediaExtractor.Track t : DeviceMediaExtractor.open(file.getPath())) {
                us = Math.max(us, t.format.getLong(MediaFormat.KEY_DURATION));
                if (t.format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    v.put(MediaStore.MediaColumns.WIDTH, t.format.getInteger(MediaFormat.KEY_WIDTH));
                    v.put(MediaStore.MediaColumns.HEIGHT, t.format.getInteger(MediaFormat.KEY_HEIGHT));
                }
            }
            v.put(MediaStore.MediaColumns.DURATION, us / 1000);
        } catch (Exception notMp4) {
            // the scanner reads MP4 only; other files keep what they were given
        }
    }

    /** What the media scanner does for a path: a file is (re)indexed, a folder walked, a gone file dropped. */
    Uri scan(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null && !new File(file, ".nomedia").exists()) {
                for (File child : children) {
                    scan(child);
                }
            }
            return null;
        }
        if (!file.exists()) {
            db().delete("files", "_data=?", new String[]{file.getAbsolutePath()});
            return null;
        }
        return add(file.getPath(), MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, new ContentValues());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int n = db().delete("files", where(uri, selection, args, selectionArgs), args.toArray(new String[0]));
        resolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int n = db().update("files", values, where(uri, selection, args, selectionArgs), args.toArray(new String[0]));
        resolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** The table that this test's device serves (made on first use). */
    static DeviceMediaStore current() {
        Map<String, android.content.ContentProvider> providers =
                ReflectionHelpers.getStaticField(ShadowContentResolver.class, "providers");
        synchronized (providers) {
            android.content.ContentProvider provider = providers.get(MediaStore.AUTHORITY);
            if (provider == null) {
                provider = new DeviceMediaStore();
                providers.put(MediaStore.AUTHORITY, provider);
            }
            return provider instanceof DeviceMediaStore ? (DeviceMediaStore) provider : null;
        }
    }

    /**
     * The device's ContentResolver (Robolectric's, as a shadow set in robolectric.properties): each one
     * the app makes reaches the device's media table, as the system serves MediaStore to every app.
     */
    @Implements(ContentResolver.class)
    public static class Resolver extends ShadowContentResolver {
        public Resolver() {
            current();
        }
    }

    /** The device's media scanner service: MediaScannerConnection.scanFile indexes the paths it is given. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            DeviceMediaStore store = current();
            for (String path : paths) {
                Uri uri = store == null ? null : store.scan(new File(path));
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }
}
