/*
 * Queries external storage for JPEG and PNG images, newest first, and turns each row into a
 * MediaItem. The object is both the query description and the CursorLoader itself, so configure
 * must run before the loader starts to set the URI, projection, selection and sort. parseCursor
 * then reads the delivered cursor and skips rows with an empty path or an excluded folder. It tags
 * each remaining item with its parent folder name and a source code derived from that name.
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

public class ImageQuery extends CursorLoader implements MediaQuery {
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
    };

    private int bundleType;
    /**
     * Matched as substrings of the full path, so any path containing this fragment anywhere is
     * skipped.
     */
    private String[] excludedFolders = new String[]{
            "FenixRecorder/BackgroundPicture",
    };

    public ImageQuery(Context context) {
        super(context);
    }

    @Override
    public void configure(Bundle args) {
        readBundleType(args);
        setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        setProjection(IMAGE_PROJECTION);
        // There are three placeholders, one per MIME type in the argument array below, so the two
        // must stay the same length.
        setSelection("mime_type=? or mime_type=? or mime_type=?");
        setSelectionArgs(new String[]{"image/jpeg", "image/jpg", "image/png"});
        setSortOrder("date_added DESC");
    }

    private void readBundleType(Bundle bundle) {
        // With a null bundle the field keeps its Java default of 0; with a bundle lacking the key
        // it becomes 1.
        if (bundle == null) {
            return;
        }
        bundleType = bundle.getInt("bundle_type", 1);
    }

    @Override
    public ArrayList<MediaItem> parseCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ArrayList<MediaItem> photos = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Each default sets both the value's type and its fallback when the column is missing
            // or null, and the casts rely on those defaults matching.
            long id = (long) CursorValues.getValue(cursor, MediaStore.Images.Media._ID, 0L);
            String path = (String) CursorValues.getValue(cursor, MediaStore.Images.Media.DATA, "");
            if (!isValidPath(path)) {
                continue;
            }
            long size = (long) CursorValues.getValue(cursor, MediaStore.Images.Media.SIZE, 0L);
            String title = (String) CursorValues.getValue(cursor, MediaStore.Images.Media.TITLE, "");
            long dateAdd = (long) CursorValues.getValue(cursor, MediaStore.Images.Media.DATE_ADDED, 0L);
            String mimeType = (String) CursorValues.getValue(cursor, MediaStore.Images.Media.MIME_TYPE, "");
            int width = (int) CursorValues.getValue(cursor, MediaStore.Images.Media.WIDTH, 0);
            int height = (int) CursorValues.getValue(cursor, MediaStore.Images.Media.HEIGHT, 0);
            MediaItem item = new MediaItem();
            item.setId(id);
            item.setPath(path);
            item.setSize(size);
            item.setTitle(title);
            item.setMimeType(mimeType);
            item.setDateAdded(dateAdd);
            item.setWidth(width);
            item.setHeight(height);
            item.setType(bundleType);
            File f = new File(path);
            File parentFile = f.getParentFile();
            // A path with no parent, such as a bare file name, leaves the bucket empty.
            String bucket = "";
            if (parentFile != null) {
                bucket = parentFile.getName();
            }
            item.setBucket(bucket);
            // source type is derived from the parent folder name
            int sourceType;
            // Example: a path ending in Screenshots/a.png gives bucket "Screenshots" and source 0,
            // PictureEdit/b.jpg gives 1, and any other folder gives 4.
            if (TextUtils.equals(bucket, "Screenshots")) {
                sourceType = 0;
            } else if (TextUtils.equals(bucket, "PictureEdit")) {
                sourceType = 1;
            } else  if (TextUtils.equals(bucket, "Screenshots")) {
                    sourceType = 2;
            }  else {
                sourceType = 4;
            }
            item.setSourceType(sourceType);
            photos.add(item);
        }
        return photos;
    }

    private boolean isValidPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        for (String s : excludedFolders) {
            if (path.contains(s)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public CursorLoader createLoader() {
        return this;
    }
}
