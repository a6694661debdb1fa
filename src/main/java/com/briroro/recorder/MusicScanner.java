package com.briroro.recorder;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.fenix.videoeditor.screenrecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans the device's audio (MediaStore) off the main thread and hands back its folders on the main
 * thread: folder 0 holds every track, then one folder a directory, each sharing the same items.
 */
public class MusicScanner {

    public interface ScanCallback {
        void onScanned(List<MediaFolder> folders);
    }

    public static void scanFolders(Context context, ScanCallback callback) {
        final Context appContext = context.getApplicationContext();
        final String allName = context.getString(R.string.fenix_all_music);
        ThreadUtils.runInBackground(() -> {
            List<MediaFolder> folders = scan(appContext, allName);
            ThreadUtils.post(() -> callback.onScanned(folders));
        });
    }

    /** An empty list when there is no audio or the store can't be read. */
    static List<MediaFolder> scan(Context context, String allName) {
        MediaFolder<MusicItem> all = new MediaFolder<>(allName);
        Map<String, MediaFolder<MusicItem>> dirs = new LinkedHashMap<>();
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.SIZE};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                MusicItem item = new MusicItem();
                item.setId(cursor.getLong(0));
                item.setPath(cursor.getString(1));
                item.setDisplayName(cursor.getString(2));
                item.setDuration(cursor.getLong(3));
                item.setAlbumId(cursor.getInt(4));
                item.setDateAdded(cursor.getLong(5));
                item.setSize(cursor.getLong(6));
                if (item.getPath() == null) {
                    continue;
                }
                File dir = new File(item.getPath()).getParentFile();
                String key = dir == null ? "" : dir.getPath();
                MediaFolder<MusicItem> folder = dirs.get(key);
                if (folder == null) {
                    folder = new MediaFolder<>(dir == null ? allName : dir.getName());
                    dirs.put(key, folder);
                }
                folder.getItems().add(item);
                all.getItems().add(item);
            }
        } catch (Exception e) {
            Logger.log("MusicScanner", "scan failed: " + e);
        }
        List<MediaFolder> folders = new ArrayList<>();
        if (!all.getItems().isEmpty()) {
            folders.add(all);
            folders.addAll(dirs.values());
        }
        return folders;
    }
}
