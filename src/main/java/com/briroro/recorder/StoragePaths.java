package com.briroro.recorder;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's folders and files. Shared media (videos, GIFs, pictures, intro/outro templates) live
 * under the app folder on the chosen storage: internal storage (type 0) or the SD card (type 1,
 * kept in AppSettings under "storage_location"). Private files and folders (live cover, pause
 * image, YouTube thumbnail, premium cache, reverse cache, Wi-Fi transfer web root) live in the
 * app's own files folder.
 * A path is null when its storage is unavailable or the folder can't be made.
 */
public class StoragePaths {
    static final String APP_FOLDER = "FenixRecorder";

    private static final int SHARED_DIR = 0;
    private static final int PRIVATE_DIR = 1;
    private static final int PRIVATE_FILE = 2;

    private static Context appContext;

    /** Called once by the application before any path is asked for. */
    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static final Dir videoDir = new Dir("Videos", SHARED_DIR);
    public static final Dir VideoStorage = videoDir;
    public static final Dir current = videoDir;
    public static final Dir instance = videoDir;
    public static final Dir gifDir = new Dir("GIF", SHARED_DIR);
    public static final Dir Pictures = new Dir("Pictures", SHARED_DIR);
    public static final Dir PictureDir = Pictures;
    public static final Dir sourceFolders = new Dir("Backgrounds", SHARED_DIR);
    public static final Dir STORAGE = new Dir("", SHARED_DIR);
    public static final Dir pathsProvider = STORAGE;
    public static final Dir wifiTrans = new Dir("wifi_web", PRIVATE_DIR);
    public static final Dir reverseDir = new Dir("reverse", PRIVATE_DIR);
    public static final Dir Thumbnail = new Dir("youtube_thumbnail.jpg", PRIVATE_FILE);
    public static final Dir Thumbnails = Thumbnail;
    public static final Dir coverStorage = Thumbnail;
    public static final Dir pauseImage = new Dir("live_pause.png", PRIVATE_FILE);
    public static final Dir Live = pauseImage;
    public static final Dir cacheFile = new Dir("premium_cache", PRIVATE_FILE);

    public static int getStorageType() {
        return appContext == null ? 0 : AppSettings.getInstance(appContext).getInt("storage_location", 0);
    }

    static File getInternalRoot() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return new File(Environment.getExternalStorageDirectory(), APP_FOLDER);
    }

    /** The app folder on a removable card: the second external files folder, when there is one. */
    static File getSdCardRoot() {
        if (appContext == null) {
            return null;
        }
        File[] dirs = appContext.getExternalFilesDirs(null);
        if (dirs == null || dirs.length < 2 || dirs[1] == null) {
            return null;
        }
        return new File(dirs[1], APP_FOLDER);
    }

    static File getCurrentRoot() {
        File sdCard = getStorageType() == 1 ? getSdCardRoot() : null;
        return sdCard != null ? sdCard : getInternalRoot();
    }

    private static String ensureDir(File dir) {
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        return dir.getAbsolutePath();
    }

    private static long[] space(File root) {
        File dir = root;
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir == null ? new long[]{0, 0} : new long[]{dir.getUsableSpace(), dir.getTotalSpace()};
    }

    public static long getAvailableSpace() {
        return space(getCurrentRoot())[0];
    }

    public static long getTotalSpace() {
        return space(getCurrentRoot())[1];
    }

    public static long getAvailableStorage() {
        return getAvailableSpace();
    }

    public static long getTotalStorage() {
        return getTotalSpace();
    }

    public static long getInternalFreeSpace() {
        return space(getInternalRoot())[0];
    }

    public static long getSdCardFreeSpace() {
        File sdCard = getSdCardRoot();
        return sdCard == null ? 0 : space(sdCard)[0];
    }

    /** One folder (or, for a private entry with an extension, one file) of the app. */
    public static class Dir {
        private final String name;
        private final int kind;

        Dir(String name, int kind) {
            this.name = name;
            this.kind = kind;
        }

        private File privateLocation() {
            return appContext == null ? null : new File(appContext.getFilesDir(), name);
        }

        /** The folder on the current storage, made if missing; for a private file, its path. */
        public String getPath() {
            if (kind != SHARED_DIR) {
                File file = privateLocation();
                if (file == null) {
                    return null;
                }
                return kind == PRIVATE_FILE ? file.getAbsolutePath() : ensureDir(file);
            }
            File root = getCurrentRoot();
            return root == null ? null : ensureDir(name.isEmpty() ? root : new File(root, name));
        }

        public String getDirectory() {
            return getPath();
        }

        public String getVideoPath() {
            return getPath();
        }

        public String getSavePath() {
            return gifDir.getPath();
        }

        public String getCoverPath() {
            return getPath();
        }

        public String getPauseImagePath() {
            return getPath();
        }

        /** This folder on every storage there is: internal first, then the SD card. */
        public List<String> getPaths() {
            List<String> paths = new ArrayList<>();
            for (File root : new File[]{getInternalRoot(), getSdCardRoot()}) {
                if (root != null) {
                    paths.add(new File(root, name).getAbsolutePath());
                }
            }
            return paths;
        }

        /** The given sub-path on each storage, e.g. "/IntroOutro/Intro/Vertical". */
        public List<String> listDirs(String subPath) {
            List<String> dirs = new ArrayList<>();
            for (File root : new File[]{getInternalRoot(), getSdCardRoot()}) {
                if (root != null) {
                    dirs.add(new File(root, subPath).getAbsolutePath());
                }
            }
            return dirs;
        }

        /** The given sub-path on the current storage, made if missing. */
        public String dirFor(String subPath) {
            File root = getCurrentRoot();
            return root == null ? null : ensureDir(new File(root, subPath));
        }

        public String[] getInternalPaths() {
            File root = getInternalRoot();
            return root == null ? new String[0] : new String[]{root.getAbsolutePath()};
        }

        public String[] getSdCardPaths() {
            File root = getSdCardRoot();
            return root == null ? new String[0] : new String[]{root.getAbsolutePath()};
        }

        /** Paths of the entries in this folder (empty when there are none). */
        public List<String> listFilePaths() {
            List<String> paths = new ArrayList<>();
            String dir = getPath();
            File[] files = dir == null ? null : new File(dir).listFiles();
            if (files != null) {
                for (File file : files) {
                    paths.add(file.getAbsolutePath());
                }
            }
            return paths;
        }

        public String getWebRootDir() {
            return getPath();
        }

        /** The page's own files, under the "webservice_asset" segment its links use. */
        public String getAssetCopyDir() {
            String root = getPath();
            return root == null ? null : ensureDir(new File(root, "webservice_asset"));
        }

        /** The media folders the Wi-Fi transfer page serves. */
        public List<String> getMediaDirs() {
            List<String> dirs = new ArrayList<>();
            for (Dir dir : new Dir[]{videoDir, gifDir, Pictures}) {
                dirs.addAll(dir.getPaths());
            }
            // The web root, whose "webservice_asset" files the page loads.
            dirs.add(getPath());
            return dirs;
        }
    }
}
