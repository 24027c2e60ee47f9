/*
 * Sets up the process when it starts: it keeps the application context for static access and
 * starts the two libraries. It then seeds default settings on a first run, or runs the upgrade
 * steps when the installed version code is higher than the stored one. Last, it applies the saved
 * language.
 */
package com.privenex.appshut;

import android.app.Application;
import android.content.Context;

import com.privenex.appshut.db.DbHelper;
import com.privenex.appshut.prefs.SettingsHelper;
import com.privenex.appshut.utils.UpdateUtil;
import com.privenex.appshut.utils.Util;
import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.uitasks.UiTaskLib;

public class App extends Application {
    public static String TAG = App.class.getSimpleName();

    /**
     * Set at the start of onCreate, so getContext returns null only if called before the
     * application object is created.
     */
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static SettingsHelper settings() {
        return SettingsHelper.i();
    }

    public static DbHelper getDbHelper() {
        return DbHelper.i();
    }

    /**
     * The first run stores the default settings; a later version code is stored in place of the
     * old one and marks the app upgraded.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        Gtaf.init(this);
        UiTaskLib.init(this);

        SettingsHelper settings = settings();
        int versionCode = AppHelper.getVersionCode(this);
        if (settings.getFirstTime()) {
            settings.loadDefaultPrefs();
        } else if (versionCode > settings.getVersionCode()) {
            // Gets the old code before setVersionCode overwrites it; for example, stored 5 and
            // installed 7 runs the updates from 5 to 7.
            UpdateUtil.runUpdates(settings.getVersionCode(), versionCode);
            settings.setVersionCode(versionCode);
            settings.setIsAppUpgraded(true);
        }
        // Runs on every start, including the first, so the process locale always follows the saved
        // language.
        Util.setLocale(this, settings.getLanguage());
    }
}
