package com.briroro.recorder;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the downloaded fonts: caption fonts by name, saved under the app's fonts folder, and the
 * template fonts as a cache from font URL to local file.
 */
public class FontManager {
    private static FontManager instance;
    private final Map<String, String> fontPaths = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private boolean scanned;

    public static synchronized FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    private File fontDir() {
        Context context = FenixRecorderApplication.getAppContext();
        File dir = new File(context.getFilesDir(), "fonts");
        dir.mkdirs();
        return dir;
    }

    /** Where the font called name with extension ext (".ttf") is saved. */
    public String getFontSavePath(String name, String ext) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        return new File(fontDir(), name + (ext == null ? "" : ext)).getAbsolutePath();
    }

    public synchronized void saveFontPath(String name, String path) {
        fontPaths.put(name, path);
    }

    /**
     * The saved fonts by name, found again in the fonts folder after a restart. The map itself,
     * so a caller (the caption's font list) sees the fonts saved after it asked.
     */
    public synchronized Map<String, String> getFontPaths() {
        if (!scanned) {
            scanned = true;
            File[] files = fontDir().listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    int dot = name.lastIndexOf('.');
                    fontPaths.put(dot > 0 ? name.substring(0, dot) : name, file.getAbsolutePath());
                }
            }
        }
        return fontPaths;
    }

    public Map<String, String> getCache() {
        return cache;
    }

    public synchronized void release() {
        fontPaths.clear();
        cache.clear();
        scanned = false;
    }
}
