/*
 * Copies a named file from the app's assets under "wifitrans/" into a target directory, creating
 * the directory first and replacing a plain file that sits at that path. The first request for a
 * file name in an instance deletes and rewrites any existing copy. Later requests for the same
 * name keep an existing copy and write it only when it is missing. A failed read or write removes
 * the partial destination file.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AssetCopier {

    /**
     * Names already handled by this instance, keyed by file name alone, so the same name asked for
     * in a second directory counts as already seen.
     */
    private List<String> copiedFiles = new ArrayList<>();

    public void copyAsset(String fileName, String directory) {
        if (fileName == null || directory == null) {
            return;
        }
        boolean overWrite = true;
        if (copiedFiles.contains(fileName)) {
            overWrite = false;
        } else {
            copiedFiles.add(fileName);
        }
        File directoryFile = new File(directory);
        if (!directoryFile.exists()) {
            directoryFile.mkdirs();
        } else if (!directoryFile.isDirectory()) {
            directoryFile.delete();
            directoryFile.mkdirs();
        }
        File dest = new File(directory, fileName);
        if (dest.exists()) {
            if (overWrite) {
                dest.delete();
            } else {
                return;
            }
        }

        Context context = FenixRecorderApplication.getAppContext();
        AssetManager manager = context.getAssets();
        InputStream input = null;
        OutputStream output = null;
        boolean copied = false;
        try {
            // Bytes move one at a time, but both buffered wrappers batch the underlying reads and
            // writes.
            output = new BufferedOutputStream(new FileOutputStream(dest));
            input = new BufferedInputStream(manager.open("wifitrans/" + fileName));
            int c;
            while ((c = input.read()) != -1) {
                output.write(c);
            }
            copied = true;
        } catch (IOException e) {
            Logger.error("AssetCopyer", "IOException" + e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Logger.error("AssetCopyer", "IOException" + e);
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Logger.error("AssetCopyer", "IOException" + e);
                }
            }
        }
        // Deleting here stops a truncated copy from being kept by a later call for the same name,
        // which would skip an existing file because overWrite is then false.
        if (!copied) {
            dest.delete();
            return;
        }
        Logger.info("AssetCopyer", "Copy file from assets/ to " + dest.getAbsolutePath());
    }

}
