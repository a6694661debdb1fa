package com.briroro.recorder;

import java.util.ArrayList;
import java.util.List;

/**
 * The media folders by kind, as the Wi-Fi transfer page lists them and screenshots are saved:
 * the app's own save folders from StoragePaths, and "Screenshots" beside them.
 */
public class StorageConfig {

    private static final String SCREENSHOTS = "Screenshots";

    /** Where screenshots are saved, on the current storage. */
    public static final Folder storage = new Folder(SCREENSHOTS);

    public static class Folder {
        private final String name;

        Folder(String name) {
            this.name = name;
        }

        public String getDirectory() {
            return StoragePaths.STORAGE.dirFor(name);
        }
    }

    public static class Video {
        public static List<String> getScreenDirs() {
            return StoragePaths.instance.getPaths();
        }

        public static List<String> getEditDirs() {
            return StoragePaths.current.getPaths();
        }

        /** No camera recording is saved on its own, so there is no such folder. */
        public static List<String> getFacecamDirs() {
            return new ArrayList<>();
        }
    }

    public static class Image {
        public static List<String> getScreenshotDirs() {
            return StoragePaths.STORAGE.listDirs(SCREENSHOTS);
        }

        public static List<String> getEditDirs() {
            return StoragePaths.Pictures.getPaths();
        }

        public static List<String> getGifDirs() {
            return StoragePaths.gifDir.getPaths();
        }
    }
}
