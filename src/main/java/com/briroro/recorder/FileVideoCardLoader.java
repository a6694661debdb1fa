/*
 * Builds TYPE_REPAIR_VIDEO list items from the video files PictureRepository lists, sorted with
 * the newest modification time first. The file being recorded is left out: this is any file whose
 * name contains the RecordManager output file name without ".mp4". Each remaining file becomes a
 * FileCardData snapshot of its path, name, size and modification time.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("Convert2Diamond")
public class FileVideoCardLoader {

    public ArrayList<ListItem> loadCards(Context context) {
        List<File> files = PictureRepository.listVideoFiles();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        // This is null when there is no output path or the output name has no ".mp4", and then no
        // file is skipped.
        String currentVideoName = getCurrentVideoName(context);
        for (File file : files) {
            // Skip the video that is currently being recorded
            if (!TextUtils.isEmpty(currentVideoName) && file.getName().contains(currentVideoName)) {
                // The match is a substring test, so any file whose name merely contains the base
                // name is skipped as well.
                continue;
            }

            ListItem item = new ListItem();
            item.setType(ListItem.TYPE_REPAIR_VIDEO);
            item.setData(createCardData(file));
            items.add(item);
        }

        Collections.sort(items, new Comparator<ListItem>() {
            @Override
            public int compare(ListItem o1, ListItem o2) {
                return compareByTime(o1, o2);
            }

            public int compareByTime(ListItem o1, ListItem o2) {
                FileCardData lhs = (FileCardData) o1.getData();
                FileCardData rhs = (FileCardData) o2.getData();
                // Clamps the long difference to -1, 0 or 1 before the int cast, so no overflow is
                // possible. For example, rhs 5000 and lhs 2000 give 3000, which clamps to 1 and
                // puts the newer rhs first.
                return (int) Math.max(Math.min(rhs.lastModified - lhs.lastModified, 1L), -1L);
            }
        });

        return items;
    }

    private static FileCardData createCardData(File file) {
        FileCardData data = new FileCardData();
        data.path = file.getAbsolutePath();
        data.name = file.getName();
        data.size = file.length();
        data.lastModified = file.lastModified();
        // True for any path containing "_vi_", including in a folder name.
        data.hasViMarker = data.path.contains("_vi_");
        data.status = 0;
        return data;
    }

    private static String getCurrentVideoName(Context context) {
        RecordManager service = RecordManager.getInstance(context);
        String outputPath = service.getOutputPath();
        if (TextUtils.isEmpty(outputPath) ) {
            return null;
        }
        String fileName = new File(outputPath).getName();
        final String suffix = ".mp4";
        // lastIndexOf finds the last ".mp4", so "clip.mp4" gives "clip" and "a.mp4.mp4" gives
        // "a.mp4". A name without ".mp4" gives null.
        int index = fileName.lastIndexOf(suffix);
        if (index < 0) {
            return null;
        }
        return fileName.substring(0, index);
    }

    /**
     * A mutable snapshot of one file taken when the list is loaded. Fields such as status and
     * selected are changed later by other code.
     */
    public static class FileCardData {
        public String path;
        public String name;
        public long size;
        public long lastModified;
        public boolean hasViMarker;
        public int status;
        public int flags;
        public boolean selected = false;

        @Override
        public boolean equals(Object o) {
            // Equality depends only on the path, so two snapshots of the same file taken at
            // different times compare equal.
            if (o instanceof FileCardData) {
                FileCardData fs = (FileCardData) o;
                return TextUtils.equals(this.path, fs.path);
            }
            return false;
        }

    }
}
