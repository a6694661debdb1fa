/*
 * Loads the system partition's build.prop file once, on the first getInstance call, and answers
 * later key lookups from that in-memory Properties copy. If reading throws, the IOException
 * reaches the caller and instance stays null, so the next call tries the file again.
 */
package com.briroro.recorder;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

class BuildProp {
    private static volatile BuildProp instance;
    private final Properties properties = new Properties();

    public static BuildProp getInstance() throws IOException {
        if (instance == null) {
            synchronized (BuildProp.class) {
                if (instance == null) {
                    instance = new BuildProp();
                }
            }
        }
        return instance;
    }

    private BuildProp() throws IOException {
        FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
        try {
            this.properties.load(in);
        } finally {
            in.close();
        }
    }

    public String getProperty(String key) {
        // Null when build.prop has no such key.
        return this.properties.getProperty(key);
    }
}
