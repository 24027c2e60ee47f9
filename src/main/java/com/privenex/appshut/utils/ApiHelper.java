/*
 * Answers Android version questions from Build.VERSION.SDK_INT. isFromMarshmallow also counts
 * preview builds: isMPreview reads PREVIEW_SDK_INT by reflection, because the field does not exist
 * on older releases, and a positive value means a preview build.
 */
package com.privenex.appshut.utils;

import android.os.Build;

import java.lang.reflect.Field;

public class ApiHelper {

    public static boolean appsWatcherNeedsAccessibility() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return true;
        else
            return false;
    }

    public static boolean appsWatcherMayNeedAccessibility() {
        // True on API 23 exactly, not on any later release.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
            return true;
        else
            return false;
    }

    public static boolean isFromLollipop() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH);
    }

    public static boolean isFromMarshmallow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return true;

        return isMPreview();
    }

    /**
     * This function detects Android M preview version.
     * @return true is build from Android M preview and false if it is not
     */
    private static boolean isMPreview() {
        // Below API 22 the reflective lookup is skipped and the build is never treated as a
        // preview.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return false;

        try {
            Field f = Build.VERSION.class.getField("PREVIEW_SDK_INT");
            int previewInt = f.getInt(null);

            return previewInt > 0;
        } catch(NoSuchFieldException noSuchFieldException) {
            return false;
        } catch(IllegalAccessException illegalAccessException) {
            return false;
        }
    }

}
