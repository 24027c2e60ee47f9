/*
 * Keeps one SQLiteOpenHelper for the appshut database at version 1, creating the ExceptionApp
 * table on first open and passing version increases to ExceptionAppDB. reloadInstance lets callers
 * replace the singleton after the database file has changed, as the restore flow does.
 */
package com.privenex.appshut.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privenex.appshut.App;

public class DbHelper extends SQLiteOpenHelper {
    public static String TAG = DbHelper.class.getSimpleName();

    // Database Name
    public static final String DATABASE_NAME = "appshut";
    // Database Version
    public static final int DATABASE_VERSION = 1;

    private Context mContext;

    private static DbHelper sInstance;

    public static synchronized DbHelper i() {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new DbHelper(App.getContext());
        }
        return sInstance;
    }

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ExceptionAppDB.getCreateQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only forward upgrades are passed on to ExceptionAppDB.
        if (newVersion>oldVersion) {
            ExceptionAppDB.onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Does nothing when no instance exists yet; otherwise closes the current helper, drops it and
     * creates a new one through i(), all under the class lock so no other i() call sees it
     * half-replaced.
     */
    public static synchronized void reloadInstance() {
        if (sInstance != null) {
            sInstance.release();
            sInstance = null;
            System.gc();
            i();
        }
    }

    public synchronized void release() {
        this.close();
    }
}
