/*
 * Maps ad provider entries to rows of a SQLite table that holds an id, a text key and an integer
 * priority, building on the generic EntityDao. The base class runs the queries and writes, calling
 * back into createEntity, readCursor and getContentValues to turn rows into AdProviderResource
 * objects and back. The key-based methods pass the key column to the base lookups.
 */
package com.privenex.tafad.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privenex.tafad.db.EntityDao;

public class ProviderDao extends EntityDao<AdProviderResource> {


    private static final String COL_KEY = "key";
    private static final String COL_PRIORITY = "priority";

    public static final String TABLE_NAME="providers";
    /**
     * Shared instance handed out by i(). It is created on the first call with the context given
     * then, and contexts passed in later calls are ignored.
     */
    private static ProviderDao sInstance;

    public static String TAG = ProviderDao.class.getSimpleName();

    public static ProviderDao i(Context context){
        if (sInstance == null) {
            sInstance = new ProviderDao(context);
        }
        return sInstance;
    }

    public ProviderDao(Context context) {
        super(context);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public String[] getColumns() {
        return new String[]{
                COL_ID,
                COL_KEY,
                COL_PRIORITY,
        };
    }

    /**
     * Static, so it needs no instance. The id column is INTEGER PRIMARY KEY, which SQLite treats
     * as the row id and fills in when no value is given.
     */
    public static String getCreateQuery(){
        String query="CREATE TABLE "+TABLE_NAME+"("
                + COL_ID + " INTEGER PRIMARY KEY,"
                + COL_KEY + " TEXT,"
                + COL_PRIORITY + " INTEGER"
                +")";
        return query;
    }

    /**
     * Empty, so an upgrade leaves the providers table as it is.
     */
    public static void onUpgrade(SQLiteDatabase sqLiteDatabase, int from, int to) {
    }


    public synchronized AdProviderResource findByKey(String key){
        return super.find(COL_KEY, key);
    }

    public synchronized void deleteByKey(String key){
        super.delete(COL_KEY, key);
    }

    public synchronized boolean existsByKey(String key){
        return super.exists(COL_KEY, key);
    }

    @Override
    public AdProviderResource createEntity() {
        return new AdProviderResource();
    }

    @Override
    protected void readCursor(Cursor cursor, AdProviderResource entity) {
        entity.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
        entity.setKey(cursor.getString(cursor.getColumnIndex(COL_KEY)));
        entity.setPriority(cursor.getInt(cursor.getColumnIndex(COL_PRIORITY)));
    }


    @Override
    protected ContentValues getContentValues(AdProviderResource entity) {
        // The id is not put here, so writes carry only the key and the priority.
        ContentValues values = new ContentValues();
        values.put(COL_KEY, entity.getKey());
        values.put(COL_PRIORITY, entity.getPriority());
        return values;
    }

 


}
