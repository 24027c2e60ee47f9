/*
 * Every method sends to android.util.Log: debug messages under a tag, and exceptions at error
 * level under TAG.
 */
package com.privenex.taflib.helpers;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log used across the libraries and the app.
 */
public class LogHelper {
    /**
     * Public and not final, so assigning it changes the tag of every later log(msg) and logx call.
     */
    public static String TAG = "taflib";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logx(Throwable e) {
        Log.e(TAG, "exception", e);
    }
}
