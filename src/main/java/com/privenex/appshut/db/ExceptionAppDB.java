/*
 * Provides static, class-synchronized operations on the ExceptionApp table, which stores one row
 * per package name with an integer id. Every query goes through the DbHelper singleton, and rows
 * are mapped to and from AppEntity by readCursor and getContentValues, which handle only id and
 * package. getAll also seeds the table once from installed user apps whose package has a fixed
 * prefix, and records that in the settings. BackupUtil uses getTableName and getColumns to
 * describe this table when restoring.
 */
package com.privenex.appshut.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privenex.appshut.App;
import com.privenex.appshut.logic.SystemUtil;
import com.privenex.appshut.prefs.SettingsHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class ExceptionAppDB {

    public static String TAG = ExceptionAppDB.class.getSimpleName();

    private Context mContext;
    private SQLiteDatabase mDB;
    public static final String TABLE_NAME = "ExceptionApp";

    private static final String COL_ID = "id";
    private static final String COL_PACKAGE = "package";


    /**
     * Holder class: the singleton is built on the first call to i(), with thread safety coming
     * from class initialization.
     */
    private static class Loader {
        static final ExceptionAppDB INSTANCE = new ExceptionAppDB();
    }

    /**
     * Every caller shares one instance, so the stored context is whichever one was passed last.
     */
    public static ExceptionAppDB i(Context context) {
        final ExceptionAppDB instance = Loader.INSTANCE;
        instance.setContext(context);
        return instance;
    }

    public void setContext(Context context) {
        mContext = context;
    }


    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Column order matches the create query; the restore flow uses this list to describe the
     * table.
     */
    public static String[] getColumns() {
        String[] ret = new String[2];
        ret[0] = COL_ID;
        ret[1] = COL_PACKAGE;
        return ret;
    }

    /**
     * id is INTEGER PRIMARY KEY, so SQLite assigns it on insert when none is given; package has no
     * unique constraint, so duplicates are kept out only by add.
     */
    public static String getCreateQuery() {
        String ret = "";

        ret += "CREATE TABLE " + TABLE_NAME + "("
                + COL_ID + " INTEGER PRIMARY KEY" + ","
                + COL_PACKAGE + " TEXT"

                + ")";

        return ret;
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
                                 int newVersion) {
    }

    /*-------------------- Operations :  -------------------- */

    public static synchronized void add(AppEntity appEntity)
    {
        // Skips the insert when a row with this package exists; because every method here locks
        // the class, no other call in this class can insert between the check and the insert. The
        // new row id is written back into the entity and is -1 when the insert fails.
        try {
            if (!exists(appEntity.getPackage())) {
                SQLiteDatabase db = DbHelper.i().getWritableDatabase();
                ContentValues values = getContentValues(appEntity);
                int id = (int) db.insert(TABLE_NAME, null, values);
                appEntity.setId(id);
            }

        }catch (Exception e){
            LogHelper.logx(e);
        }
    }

    /**
     * Returns the row with this id as a new AppEntity, or null when no row matches or the query
     * throws.
     */
    public static synchronized AppEntity getOne(int id)
    {
        SQLiteDatabase db = DbHelper.i().getReadableDatabase();

        AppEntity appEntity = null;

        try {
            Cursor cursor = db.query(TABLE_NAME, null, COL_ID + "=?", new String[]{id + ""}, null, null, null, null);
            if (cursor.moveToFirst()) {
                appEntity = new AppEntity();
                readCursor(cursor, appEntity);
            }
            cursor.close();

        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return appEntity;
    }

    public static synchronized AppEntity getOneByPackage(String packageName)
    {
        // A null package returns null directly; otherwise the lookup matches on the package
        // column.
        if (packageName == null) return null;

        return getOne(COL_PACKAGE, packageName);
    }

    /**
     * The column name goes into the selection text as given, so it must be one of this table's
     * columns; only the value is bound as an argument. Returns the first matching row or null.
     */
    public static synchronized AppEntity getOne(String column, String value)
    {
        SQLiteDatabase db = DbHelper.i().getReadableDatabase();

        AppEntity appEntity = null;

        try {
            Cursor cursor = db.query(TABLE_NAME, null, column + "=?", new String[]{value}, null, null, null, null);
            if (cursor.moveToFirst()) {
                appEntity = new AppEntity();
                readCursor(cursor, appEntity);
            }
            cursor.close();

        } catch (Exception e) {
            LogHelper.logx(e);
        }

        return appEntity;
    }

    public static synchronized List<AppEntity> getAll() {

        List<AppEntity> entityList = new ArrayList<>();

        try {
            // Seeding runs only while the settings flag is false and sets it afterwards, so later
            // calls read the table without adding apps again; add still skips packages already
            // present.
            if (!SettingsHelper.i().getDbInitialized()){
                // First run: pre-populate with the publisher's own installed apps
                List<String> apps = SystemUtil.getUserApps(App.getContext());

                for(String p : apps){
                    if (p.startsWith("com.privenex.")){
                        add(new AppEntity(p));
                    }
                }

                SettingsHelper.i().setDbInitialized(true);
            }

            // Reads every row into a new list; an empty table or a failure gives an empty list,
            // not null.
            String query = "SELECT  * FROM " + TABLE_NAME;
            SQLiteDatabase db = DbHelper.i().getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    AppEntity appEntity = new AppEntity();
                    readCursor(cursor, appEntity);
                    entityList.add(appEntity);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return entityList;
    }

    /**
     * Counts rows by running a full select and reading the cursor's row count; returns 0 on
     * failure.
     */
    public static synchronized int getCount() {
        int count = 0;
        try {
            String countQuery = "SELECT  * FROM " + TABLE_NAME;
            SQLiteDatabase db = DbHelper.i().getReadableDatabase();
            Cursor cursor = db.rawQuery(countQuery, null);
            count = cursor.getCount();
            cursor.close();

        } catch (Exception e) {
            LogHelper.logx(e);
        }


        return count;
    }

    /**
     * Matches on the entity's id and rewrites only the package column; an id that matches no row
     * changes nothing.
     */
    public static synchronized void update(final AppEntity appEntity ) {
        try {
            SQLiteDatabase db = DbHelper.i().getWritableDatabase();
            ContentValues values = getContentValues(appEntity);

            db.update(TABLE_NAME, values, COL_ID + " = ?",
                    new String[]{String.valueOf(appEntity.getId())});
        }catch (Exception e){
            LogHelper.logx(e);
        }
    }

    /**
     * Looks the row up by package and deletes it by id; an unknown or null package deletes
     * nothing.
     */
    public static synchronized void delete(final String pkg)
    {
        final AppEntity appEntity = getOneByPackage(pkg);
        if (appEntity != null) {
            try {
                SQLiteDatabase db = DbHelper.i().getWritableDatabase();
                db.delete(TABLE_NAME, COL_ID + " = ?",
                        new String[]{String.valueOf(appEntity.getId())});
            }catch (Exception e){
                LogHelper.logx(e);
            }
        }
    }

    /**
     * Deletes by the entity's id through the two-argument overload.
     */
    public static synchronized void delete(final AppEntity appEntity ) {
        delete(appEntity,true);
    }
    public static synchronized void delete(final AppEntity appEntity ,boolean showcase) {
            try {
                SQLiteDatabase db = DbHelper.i().getWritableDatabase();
                db.delete(TABLE_NAME, COL_ID + " = ?",
                        new String[]{String.valueOf(appEntity.getId())});
            }catch (Exception e){
                LogHelper.logx(e);
            }
    }

    public static synchronized void delete(final int id)
    {
        try {
            SQLiteDatabase db = DbHelper.i().getWritableDatabase();
            db.delete(TABLE_NAME, COL_ID + " = ?", new String[]{String.valueOf(id)});
        }catch (Exception e){
            LogHelper.logx(e);
        }
    }


    /**
     * A null where clause deletes every row; the seeding flag is untouched, so getAll will not
     * seed the table again.
     */
    public static synchronized void deleteAll() {
        try {
            SQLiteDatabase db = DbHelper.i().getWritableDatabase();
            db.delete(TABLE_NAME, null, null);
        }catch (Exception e){
            LogHelper.logx(e);
        }
    }

    public static synchronized boolean exists(String pkg){
        return colExists(COL_PACKAGE,pkg);
    }

    /**
     * True when at least one row has this value in the given column; the column name goes into the
     * selection as given, and any exception gives false.
     */
    public static synchronized boolean colExists(String column ,String value){
        boolean ret = false;

        try {
            SQLiteDatabase db = DbHelper.i().getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, null, column + "=?", new String[]{value}, null, null, null);
            ret = cursor.getCount()>0;
            cursor.close();
        }catch (Exception e){
            LogHelper.logx(e);
        }
        return ret;
    }



    /*-------------------- Read and write data :  -------------------- */

    private static void readCursor(Cursor cursor, AppEntity appEntity) {

        // Looks columns up by name, so the mapping does not depend on column order; title, icon
        // and uninstall date stay at their defaults.
        appEntity.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
        appEntity.setPackage(cursor.getString(cursor.getColumnIndex(COL_PACKAGE)));

    }

    /**
     * Only the package is written; leaving out the id lets SQLite assign it on insert and keeps
     * the existing id on update.
     */
    private static ContentValues getContentValues(AppEntity appEntity ) {
        ContentValues values = new ContentValues();
        values.put(COL_PACKAGE, appEntity.getPackage());
        return values;
    }
}
