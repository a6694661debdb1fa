/*
 * Queries external storage for MP4 videos, newest first, and acts as its own CursorLoader once
 * configure has set the URI, projection, selection and sort. parseCursor turns each row with a
 * nonzero duration into a MediaItem. It tags each item with the bundle type, its parent folder
 * name and a source code that separates the recorder's own folders from all others.
 */
package com.briroro.recorder;

import android.support.v4.content.CursorLoader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

public class VideoQuery extends CursorLoader implements MediaQuery {
    private static final String[] PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.DURATION,
    };

    /**
     * Stays 0 when no bundle is given, and a bundle without the key also gives 0.
     */
    private int bundleType;

    public VideoQuery(Context context) {
        super(context);
    }

    @Override
    public void configure(Bundle args) {
        readBundleType(args);
        setUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        setProjection(PROJECTION);
        setSelection("mime_type=?");
        // Only the exact MIME string video/mp4 matches, so other video formats are never returned.
        setSelectionArgs(new String[]{"video/mp4"});
        setSortOrder("date_added DESC");
    }

    private void readBundleType(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        bundleType = bundle.getInt("bundle_type", 0);
    }

    @Override
    public ArrayList<MediaItem> parseCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ArrayList<MediaItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            long id = (long) CursorValues.getValue(cursor, MediaStore.Video.Media._ID, 0L);
            // Unlike the image query, there is no path check here; an empty path gives an empty
            // bucket below.
            String path = (String) CursorValues.getValue(cursor, MediaStore.Video.Media.DATA, "");
            long size = (long) CursorValues.getValue(cursor, MediaStore.Video.Media.SIZE, 0L);
            String title = (String) CursorValues.getValue(cursor, MediaStore.Video.Media.TITLE, "");
            long dateAdd = (long) CursorValues.getValue(cursor, MediaStore.Video.Media.DATE_ADDED, 0L);
            String mimeType = (String) CursorValues.getValue(cursor, MediaStore.Video.Media.MIME_TYPE, "");
            int width = (int) CursorValues.getValue(cursor, MediaStore.Video.Media.WIDTH, 0);
            int height = (int) CursorValues.getValue(cursor, MediaStore.Video.Media.HEIGHT, 0);
            long duration = (long) CursorValues.getValue(cursor, MediaStore.Video.Media.DURATION, 0L);
            // A missing or null duration column also yields the 0L default, so such rows are
            // dropped along with zero-length videos.
            if (duration == 0) {
                continue;
            }
            MediaItem item = new MediaItem();
            item.setId(id);
            item.setPath(path);
            item.setSize(size);
            item.setTitle(title);
            item.setDateAdded(dateAdd);
            item.setMimeType(mimeType);
            item.setWidth(width);
            item.setHeight(height);
            item.setDuration(duration);
            item.setType(bundleType);
            File f = new File(path);
            File parentFile = f.getParentFile();
            String bucket = parentFile == null ? "" : parentFile.getName();
            item.setBucket(bucket);
            // videos in the recorder's own folders get a separate source type
            int sourceType;
            // Example: a path ending in FenixRecorder/clip.mp4 or VideoEdit/clip.mp4 gives 5, and
            // Camera/clip.mp4 gives 6. Only the last folder name is compared, so a subfolder
            // inside FenixRecorder gives 6.
            if (TextUtils.equals(bucket, "FenixRecorder")
                    || TextUtils.equals(bucket, "VideoEdit")) {
                sourceType = 5;
            } else {
                sourceType = 6;
            }
            item.setSourceType(sourceType);
            items.add(item);
        }
        return items;
    }

    @Override
    public CursorLoader createLoader() {
        return this;
    }
}
