/*
 * Builds a named folder under the external storage root and makes sure it exists.
 */
package com.privenex.taflib.helpers;

import android.os.Environment;

import java.io.File;

public class StorageHelper {

    /**
     * The folder called name on external storage, created when missing.
     */
    public static File getStorageDir(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        // The result of mkdirs is ignored, so the path is returned even when the folder could not
        // be created.
        dir.mkdirs();
        return dir;
    }
}
