/*
 * Holds TimedItems ordered by the start of their time range and lets a clock consume them.
 * pollItem walks the items in order, removes those whose range lies wholly before the given time,
 * and returns the first one containing it without removing it. containsTime reports whether any
 * item overlaps a range. A null item, or a null or empty list, leaves items null, and each method
 * then treats the list as empty.
 */
package com.briroro.recorder;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list of {@link TimedItem}.
 */
public class TimedItemList {

    /**
     * The list holds its own copy of the references, so removals never change the caller's list.
     */
    private final List<TimedItem> items;
    private ScaleTypeUtil.ScaleType scaleType = ScaleTypeUtil.ScaleType.UNKNOWN;

    public TimedItemList(TimedItem item) {
        if (item != null) {
            items = new ArrayList<>(1);
            items.add(item);
        } else {
            items = null;
        }
    }

    public TimedItemList(List<TimedItem> items) {
        if (items != null && !items.isEmpty()) {
            this.items = new ArrayList<>(items.size());
            this.items.addAll(items);

            // Sort by range start.
            Collections.sort(this.items, new Comparator<TimedItem>() {
                @Override
                public int compare(TimedItem lhs, TimedItem rhs) {
                    return compareItems(lhs, rhs);
                }

                public int compareItems(TimedItem item, TimedItem anotherItem) {
                    long i = RangeUtils.getStart(item.timeRange) - RangeUtils.getStart(anotherItem.timeRange);
                    // Clamps the long difference to -1, 0 or 1 instead of casting it to int, which
                    // could overflow. Example: starts 5000 and 2000 give 3000, which becomes 1.
                    return (int) Math.max(Math.min(i, 1), -1);
                }
            });
        } else {
            this.items = null;
        }
    }

    public void setScaleType(ScaleTypeUtil.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public TimedItem pollItem(long timeMillis) {
        if (items == null) return null;

        // Expired items are collected and removed after the loop, because removing during the
        // for-each would throw ConcurrentModificationException.
        List<TimedItem> removeItems = new ArrayList<>();
        for (TimedItem item : items) {
            if (RangeUtils.isAfter(timeMillis, item.timeRange)) {
                removeItems.add(item);
            } else if (RangeUtils.contains(timeMillis, item.timeRange)) {
                // Expired items are dropped even when a match is found; the matched item stays and
                // can be returned again.
                items.removeAll(removeItems);
                return item;
            }
        }
        items.removeAll(removeItems);
        return null;
    }

    public boolean containsTime(Pair<Long, Long> timeRange) {
        if (items == null) return false;

        for (TimedItem item : items) {
            if (RangeUtils.overlaps(timeRange, item.timeRange)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        if (items != null) {
            items.clear();
        }
    }
}
