/*
 * Turns the videos PictureRepository queries into TYPE_LOCAL_VIDEO list items, sorted with the
 * newest first. Before reading them, it runs a one-time legacy migration on the queried list,
 * guarded by an AppSettings flag. MetadataReader then reads each MediaFile into a PickerItem, and
 * files for which it returns null are dropped.
 */
package com.briroro.recorder;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("Convert2Diamond")
public class LocalVideoCardLoader {

    public ArrayList<ListItem> loadCards(Context context) {
        List<MediaFile> videos = PictureRepository.queryVideos(context);
        // The migration runs on the raw list before any metadata is read.
        migrateLegacyVideos(context, videos);
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (MediaFile file : videos) {
            PickerItem item = MetadataReader.readVideo(file);
            if (item == null) {
                continue;
            }
            ListItem listItem = new ListItem();
            listItem.setType(ListItem.TYPE_LOCAL_VIDEO);
            listItem.setData(item);
            items.add(listItem);
        }
        // The sort runs after filtering, so only readable videos take part.
        Collections.sort(items, (o1, o2) -> compareByTime(o1, o2));
        return items;
    }

    private static int compareByTime(ListItem o1, ListItem o2) {
        PickerItem lhs = (PickerItem) o1.getData();
        PickerItem rhs = (PickerItem) o2.getData();
        // The long difference is clamped to -1, 0 or 1, so the larger lastModified sorts first
        // without int overflow. For example, 9000 against 4000 gives 5000, which clamps to 1.
        return (int) Math.max(Math.min(rhs.getLastModified() - lhs.getLastModified(), 1L), -1L);
    }

    private void migrateLegacyVideos(Context context, List<MediaFile> videos) {
        if (!AppSettings.getInstance(context).isLegacyVideosMigrated()) {
            // Legacy old videos
            MediaFileTable.migrateLegacyVideos(videos);
            // The flag is set only after the migration returns. If the migration throws, the flag
            // stays false and the migration is tried again on the next load.
            AppSettings.getInstance(context).setLegacyVideosMigrated(true);
        }
    }
}
