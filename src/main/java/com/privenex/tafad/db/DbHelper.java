/*
 * Opens the one shared "tafad" SQLite database. On first open it creates the provider and approval
 * tables, and it hands schema upgrades to each of the two DAOs in turn.
 */
package com.privenex.tafad.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privenex.tafad.ads.ApprovalDao;
import com.privenex.tafad.settings.ProviderDao;

public class DbHelper extends SQLiteOpenHelper {

    public static String TAG = DbHelper.class.getSimpleName();

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "tafad";
    private Context mContext;
    private static DbHelper sInstance;

    /**
     * Builds the instance lazily under the class lock, so every DAO shares one open helper; any
     * context passed after the first call is ignored.
     */
    public synchronized static DbHelper i(Context context) {
        if (sInstance == null) {
            sInstance = new DbHelper(context);
        }
        return sInstance;
    }


    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ProviderDao.getCreateQuery());
        db.execSQL(ApprovalDao.getCreateQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The DAO upgrade hooks run only when the version number rises.
        if (newVersion > oldVersion) {
            ProviderDao.onUpgrade(db, oldVersion, newVersion);
            ApprovalDao.onUpgrade(db, oldVersion, newVersion);

        }

    }
}
