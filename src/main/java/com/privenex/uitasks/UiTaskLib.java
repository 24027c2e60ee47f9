/*
 * Process-wide holder for the application context that the library reads through getContext.
 */
package com.privenex.uitasks;

import android.content.Context;

/**
 * Holds the application context the library's tasks, stages, actions and overlays use. init must
 * run before any of them is made.
 */
public class UiTaskLib {
    private static Context sContext;

    public static void init(Context context) {
        // Stores the application context, so no activity is kept alive. getContext returns null
        // until init has run.
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
