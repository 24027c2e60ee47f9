/*
 * Loads the system partition's build.prop into a Properties table once, at creation, and answers
 * every lookup from that snapshot. Creation fails with IOException when the file cannot be opened
 * or read.
 */
package com.privenex.appshut.permission;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The system build properties, read from build.prop.
 */
public class BuildProperties {
    private Properties mProperties = new Properties();

    /**
     * Private, so newInstance is the only way in, and its caller must handle the IOException.
     */
    private BuildProperties() throws IOException {
        InputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
        try {
            mProperties.load(in);
        } finally {
            // Closed in finally, so the stream is released even when load throws.
            in.close();
        }
    }

    public static BuildProperties newInstance() throws IOException {
        return new BuildProperties();
    }

    public String getProperty(String key) {
        // Returns null when the key is absent; the two-argument form returns its default instead.
        return mProperties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return mProperties.getProperty(key, defaultValue);
    }
}
