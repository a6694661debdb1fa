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
     * Unknown ids are ignored. The window is dismissed before its entry is removed.
     */
    public void dismiss(int id) {
        if (this.entries.get(id) != null) {
            NotificationRegistry.Entry entry = this.entries.get(id);
            entry.notification.dismiss2();
            this.entries.remove(id);
        }
    }

    public static class Entry {
        public int id;
        public SwipeHeadsUpWindow notification;
    }
}
