/*
 * Reads a text asset from "wifitrans/" fully into a String with the platform default charset,
 * logging the name and the whole content. An IOException is logged and yields the empty string, so
 * callers cannot tell a failure from an empty file.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetLoader {

    private char[] buffer;
    private StringBuilder content;

    public String load(String fileName) {
        Context context = FenixRecorderApplication.getAppContext();
        AssetManager manager = context.getAssets();
        String text = "";

        buffer = new char[1024];
        content = new StringBuilder();
        InputStream input = null;
        int size;
        InputStreamReader reader = null;
        try {
            input = manager.open("wifitrans/" + fileName);
            reader = new InputStreamReader(input);
            // Appends only the count just read, since the last chunk rarely fills the 1024-char
            // buffer.
            while ((size = reader.read(buffer)) != -1) {
                content.append(buffer, 0, size);
            }
            text = content.toString();
            Logger.info("AssetLoader", "FileName:" + fileName);
            Logger.info("AssetLoader", "Content:" + text);
            return text;
        } catch (IOException e) {
            Logger.error("AssetLoader", "A IO exception occur when load file " + fileName);
            Logger.error("AssetLoader", "Detail" + e);
        } finally {
            try {
                // Closing the reader also closes the stream it wraps; the stream is closed
                // directly only when the reader was never created.
                if (reader != null) {
                    reader.close();
                } else if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
        }
        return text;
    }

}
