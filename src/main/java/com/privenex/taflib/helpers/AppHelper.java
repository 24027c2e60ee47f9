/*
 * Small static wrappers over the package manager, locale, main looper and activity intents. Each
 * method reads or acts on the Context it is given and keeps no state between calls.
 */
package com.privenex.taflib.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;

import java.util.Locale;

public class AppHelper {

    /**
     * Returns 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        // Stays 0 when the lookup throws, so callers get 0 for an unreadable package rather than
        // an exception.
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return version;
    }

    /**
     * The device's language code, such as "en".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static boolean isDebug(Context context) {
        // A null context gives false instead of throwing. Otherwise the result comes from the
        // FLAG_DEBUGGABLE bit of the installed application's flags.
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void postOnUi(Context context, Runnable task) {
        // A new Handler on the main looper queues the task, so it runs later on the UI thread even
        // when the caller is already on that thread.
        new Handler(context.getMainLooper()).post(task);
    }

    /**
     * Starts the activity again in a new task that replaces the current one.
     */
    public static void restartClearActivityOutside(Activity activity) {
        Intent intent = new Intent(activity, activity.getClass());
        // CLEAR_TASK only takes effect together with NEW_TASK, and with both set the old task's
        // activities are removed before the new instance starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // Finishing after startActivity closes the current instance once the new one has been
        // requested.
        activity.finish();
    }
}
