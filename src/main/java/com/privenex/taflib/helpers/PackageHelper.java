/*
 * Answers questions about installed packages through the package manager. Lookups that can fail
 * return "", null or false instead of throwing, and the launcher checks run a fresh query on every
 * call.
 */
package com.privenex.taflib.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class PackageHelper {

    /**
     * Packages of the home screen apps.
     */
    public static List<String> getLauncherApps(Context context) {
        // ACTION_MAIN with CATEGORY_HOME matches home-screen activities. With flags 0, no
        // default-only filtering is applied.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<String> apps = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            // A package with several home activities is added once per activity, because
            // duplicates are not removed.
            apps.add(info.activityInfo.packageName);
        }
        return apps;
    }

    /**
     * Returns "" for a package that is not installed.
     */
    public static String getAppLabel(Context context, String pkg) {
        String label = "";
        try {
            PackageManager pm = context.getPackageManager();
            // getApplicationInfo throws NameNotFoundException for an unknown package. The label is
            // then never read and "" is returned.
            label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return label;
    }

    /**
     * Returns null for a package that is not installed.
     */
    public static Drawable getAppIcon(Context context, String pkg) {
        Drawable icon = null;
        try {
            icon = context.getPackageManager().getApplicationIcon(pkg);
        } catch (Exception e) {
            // The failure is logged, and the null icon is returned to the caller.
            LogHelper.logx(e);
        }
        return icon;
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        try {
            // Only whether the call throws matters, and the PackageInfo itself is discarded.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when cls is an activity of pkg, so the window is one of the app's own screens.
     */
    public static boolean isUserActivity(Context context, String pkg, String cls) {
        try {
            // getActivityInfo throws when pkg has no activity named cls. Any exception, including
            // a missing package, gives false.
            context.getPackageManager().getActivityInfo(new ComponentName(pkg, cls), 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isLauncher(Context context, String pkg) {
        // Queries the package manager every time, so a newly installed home app is seen at once.
        return getLauncherApps(context).contains(pkg);
    }
}
