package com.briroro.recorder;

import java.io.File;

/**
 * File helpers of the media code: each returns false instead of throwing.
 */
public final class FileUtils3 {

    private FileUtils3() {
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean makeDirs(String dir) {
        if (dir == null) {
            return false;
        }
        File file = new File(dir);
        return file.isDirectory() || file.mkdirs();
    }

    public static boolean ensureDir(String dir) {
        return makeDirs(dir);
    }

    /** Deletes a file, or a directory with all it holds. */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    public static boolean delete(File file) {
        return deleteFile(file);
    }

    /** Moves source to dest, replacing dest. */
    public static boolean renameFile(String source, String dest) {
        File from = new File(source);
        File to = new File(dest);
        if (!from.exists()) {
            return false;
        }
        if (to.exists()) {
            to.delete();
        }
        return from.renameTo(to);
    }

    public static boolean rename(String source, String dest) {
        return renameFile(source, dest);
    }
}
