/*
 * Holds one share destination's component, labels, icon, last share time and priority, and orders
 * targets by ascending priority, then by newer lastUsedTime.
 */
package com.briroro.recorder;

import android.graphics.drawable.Drawable;

public class ShareTarget implements Comparable {

    @Override
    public int compareTo(Object other) {
        return compareByPriorityAndTime((ShareTarget) other);
    }

    public int compareByPriorityAndTime(ShareTarget o) {
        if (this.priority == o.priority) {
            if (this.lastUsedTime == o.lastUsedTime) {
                return 0;
            }
            // Newer times sort first: 500 comes before 200.
            return (this.lastUsedTime > o.lastUsedTime ? -1 : 1);
        }
        return this.priority <= o.priority ? -1 : 1;
    }

    public String packageName;
    public String activityName;
    public String label;
    public String appName;
    public Drawable icon;
    public long lastUsedTime;
    public int priority;
    /**
     * Marks the fold cell, which has no component.
     */
    public boolean isMoreItem;
}
