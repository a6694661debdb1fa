package com.briroro.recorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds path lists in memory under a key, so only the key travels in an Intent's extras.
 */
public class PathListCache {

    private static final Map<String, ArrayList<String>> lists = new HashMap<>();

    public static synchronized void put(String key, ArrayList<String> list) {
        lists.put(key, list);
    }

    public static synchronized ArrayList<String> get(String key) {
        return lists.get(key);
    }

    public static synchronized void remove(String key) {
        lists.remove(key);
    }

    public static synchronized void clear() {
        lists.clear();
    }
}
