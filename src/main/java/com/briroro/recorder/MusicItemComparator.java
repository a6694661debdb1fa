package com.briroro.recorder;

import java.util.Comparator;

/**
 * Newest first, by the date the track was added.
 */
public class MusicItemComparator implements Comparator<MusicItem> {
    @Override
    public int compare(MusicItem a, MusicItem b) {
        return Long.compare(b.getDateAdded(), a.getDateAdded());
    }
}
