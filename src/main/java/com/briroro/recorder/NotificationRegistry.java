package com.briroro.recorder;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide map from id to open heads-up window. Creating the instance is synchronized on the
 * class.
 */
public class NotificationRegistry {
    private static NotificationRegistry instance;
    private Map<Integer, NotificationRegistry.Entry> entries = new HashMap<>();

    public static NotificationRegistry getInstance() {
        synchronized(NotificationRegistry.class) {
            if (instance == null) {
                instance = new NotificationRegistry();
            }

            return instance;
        }
    }

    public void register(NotificationRegistry.Entry entry) {
        // An entry with the same id replaces the old one, which is dismissed first
        if (this.entries.get(entry.id) != null) {
            this.dismiss(entry.id);
        }

        this.entries.put(entry.id, entry);
    }

    /**
     * Unknown ids are ignored. The entry is removed before its window is dismissed, since the
     * window's dismiss calls back here.
     */
    public void dismiss(int id) {
        NotificationRegistry.Entry entry = this.entries.remove(id);
        if (entry != null) {
            entry.notification.dismiss();
        }
    }

    public static class Entry {
        public int id;
        public SwipeHeadsUpWindow notification;
    }
}
