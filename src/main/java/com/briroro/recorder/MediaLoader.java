/*
 * Loads media store images, videos or both through the activity's LoaderManager and hands the
 * parsed lists to a caller's callback. Each load first checks the storage permission and reports
 * null at once if it is not granted. Loader id 0 always runs the video query and id 1 the image
 * query. MediaLoaderCallbacks configures the query, uses it as the loader and parses the finished
 * cursor. After each delivery the loader is destroyed, so a later call with the same id builds a
 * fresh loader instead of reusing the finished one.
 */
package com.briroro.recorder;

import android.Manifest;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.Collections;

public class MediaLoader {

    public interface MediaResultCallback {
        void onResultCallback(ArrayList<MediaItem> list);
    }

    public static void loadAll(FragmentActivity context, MediaResultCallback callback) {
        if (!PermissionEntry.checkAllGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            callback.onResultCallback(null);
            return;
        }

        // Single-element arrays let both callbacks, which can only capture effectively final
        // variables, mark completion and share the merged list. Whichever query finishes second
        // sorts and delivers the combined list.
        final boolean[] videoFlag = new boolean[]{false};
        final boolean[] imageFlag = new boolean[]{false};
        final ArrayList<MediaItem> list = new ArrayList<>();
        Bundle args = new Bundle();
        // Both queries receive this bundle, so every item from loadAll is typed 2.
        args.putInt("bundle_type", 2);
        MediaResultCallback videoCallback = (ArrayList<MediaItem> item) -> {
            videoFlag[0] = true;
            if (item != null) {
                list.addAll(item);
            }
            if (imageFlag[0]) {
                sortAndDeliver(list, callback);
            }
            LoaderManager.getInstance(context).destroyLoader(0);
        };
        MediaResultCallback imageCallback = new MediaLoaderResultCallback(imageFlag, list, videoFlag, callback, context);
        LoaderManager.getInstance(context).initLoader(0, args, new MediaLoaderCallbacks(new VideoQuery(context), videoCallback));
        LoaderManager.getInstance(context).initLoader(1, args, new MediaLoaderCallbacks(new ImageQuery(context), imageCallback));
    }

    /** The image half of loadAll: marks the images done and delivers once the videos are too. */
    static void onImagesLoaded(boolean[] imageFlag, ArrayList<MediaItem> list, boolean[] videoFlag,
                               MediaResultCallback callback, FragmentActivity context, ArrayList<MediaItem> item) {
            imageFlag[0] = true;
            if (item != null) {
                list.addAll(item);
            }
            if (videoFlag[0]) {
                sortAndDeliver(list, callback);
            }
            LoaderManager.getInstance(context).destroyLoader(1);
    }

    private static int compareByDateDesc(MediaItem first, MediaItem second) {
        // The difference is clamped to -1, 0 or 1 before the int cast, because a long difference
        // could exceed the int range and flip sign when truncated. Example: first added at 300 and
        // second at 500 gives 200, capped to 1, so the newer second item sorts ahead.
        long diff = second.getDateAdded() - first.getDateAdded();
        long capped = Math.min(diff, 1L);
        return (int) Math.max(capped, -1L);
    }

    private static void sortAndDeliver(ArrayList<MediaItem> list, MediaResultCallback callback) {
        Collections.sort(list, (MediaItem first, MediaItem second) ->
                        compareByDateDesc(first, second)
        );
        callback.onResultCallback(list);
    }

    public static void loadVideos(FragmentActivity context, MediaResultCallback callback) {
        if (!PermissionEntry.checkAllGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            callback.onResultCallback(null);
            return;
        }

        Bundle args = new Bundle();
        args.putInt("bundle_type", 0);
        MediaResultCallback videoCallback = (ArrayList<MediaItem> item) -> deliverVideos(callback, context, item);
        LoaderManager.getInstance(context).initLoader(0, null, new MediaLoaderCallbacks(new VideoQuery(context), videoCallback));
    }

    private static void deliverVideos(MediaResultCallback callback, FragmentActivity context, ArrayList<MediaItem> item) {
        // The null check only guards delivery; the loader is destroyed either way.
        if (callback != null) {
            callback.onResultCallback(item);
        }
        LoaderManager.getInstance(context).destroyLoader(0);
    }

    public static void loadImages(FragmentActivity context, MediaResultCallback callback) {
        if (!PermissionEntry.checkAllGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            callback.onResultCallback(null);
            return;
        }

        Bundle args = new Bundle();
        args.putInt("bundle_type", 1);

        MediaResultCallback imageCallback = (ArrayList<MediaItem> item) -> deliverImages(callback, context, item);
        LoaderManager.getInstance(context).initLoader(1, null, new MediaLoaderCallbacks(new ImageQuery(context), imageCallback));
    }

    private static void deliverImages(MediaResultCallback callback, FragmentActivity context, ArrayList<MediaItem> item) {
        if (callback != null) {
            callback.onResultCallback(item);
        }
        LoaderManager.getInstance(context).destroyLoader(1);
    }

    /**
     * Adapts a MediaQuery to LoaderManager: the query configures itself from the init arguments,
     * serves as the loader, and later parses the cursor into items for the callback.
     */
    static class MediaLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        private MediaQuery query;
        private MediaResultCallback callback;

        public MediaLoaderCallbacks(MediaQuery query, MediaResultCallback callback) {
            this.query = query;
            this.callback = callback;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            query.configure(args);
            return query.createLoader();
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Both query classes return null for a null cursor, and the callback receives that
            // null unchanged.
            ArrayList<MediaItem> list = query.parseCursor(data);
            callback.onResultCallback(list);

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }
}
