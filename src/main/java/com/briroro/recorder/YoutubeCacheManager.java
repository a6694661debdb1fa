package com.briroro.recorder;

import java.io.File;

/**
 * The YouTube files kept for a signed-in user, in the app's cache folder under youtube/<user id>;
 * they are dropped before a new live starts.
 */
public class YoutubeCacheManager {
    private static final YoutubeCacheManager INSTANCE = new YoutubeCacheManager();

    public static YoutubeCacheManager getInstance() {
        return INSTANCE;
    }

    public File getCacheDir(String userId) {
        return new File(new File(FenixRecorderApplication.getAppContext().getCacheDir(), "youtube"), userId);
    }

    /** Deletes the user's folder on a background thread; the callback, when given, runs after. */
    public void clearCache(final String userId, final Runnable onCleared) {
        ThreadUtils.runInBackground(() -> {
            delete(getCacheDir(userId));
            if (onCleared != null) {
                onCleared.run();
            }
        });
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
