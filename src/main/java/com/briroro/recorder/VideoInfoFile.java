package com.briroro.recorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps a video's info text in a hidden file beside it: parent/.info/name.info, as MoovPaths does
 * for the moov cache.
 */
public class VideoInfoFile {

    static File infoFile(File videoFile) {
        return new File(videoFile.getParent() + File.separator + ".info", videoFile.getName() + ".info");
    }

    public static String readFileAsString(File videoFile) throws IOException {
        File file = infoFile(videoFile);
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return new String(bytes, "UTF-8");
    }

    /**
     * Without createIfNotExist, nothing is written for a video that doesn't exist.
     */
    public static void writeString(File videoFile, String text, boolean createIfNotExist) throws IOException {
        if (!createIfNotExist && !videoFile.exists()) {
            return;
        }
        File file = infoFile(videoFile);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
