/*
 * Persists one approval record per key in the SQLite table "approvals" through the generic
 * EntityDao base. This subclass supplies the base with the table name, the column list, a factory
 * for empty entities and the mappings between rows and ApprovalResource objects. Lookups, deletes
 * and existence checks all match on the key column. getApproved builds a parameterised IN query
 * that fetches only the approved rows for a batch of keys.
 */
package com.privenex.tafad.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privenex.tafad.db.EntityDao;
import com.privenex.taflib.helpers.LogHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApprovalDao extends EntityDao<ApprovalResource> {

    public static final String TABLE_NAME = "approvals";
    private static final String COL_ID = "id";
    private static final String COL_KEY = "key";
    private static final String COL_STATUS = "status";
    private static final String COL_UPDATED_AT = "updatedAt";
    public static String TAG = ApprovalDao.class.getSimpleName();

    public ApprovalDao(Context context) {
        super(context);
    }

    /**
     * The id column is INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out, as
     * getContentValues does. updatedAt holds epoch milliseconds.
     */
    public static String getCreateQuery() {
        return "CREATE TABLE " + TABLE_NAME + "("
                + COL_ID + " INTEGER PRIMARY KEY,"
                + COL_KEY + " TEXT,"
                + COL_STATUS + " INTEGER,"
                + COL_UPDATED_AT + " INTEGER)";
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public String[] getColumns() {
        return new String[]{
                COL_ID,
                COL_KEY,
                COL_STATUS,
                COL_UPDATED_AT
        };
    }


    /**
     * For keys ["a","b","c"] the clause becomes " where status = ?  and key in (?,?,?)" with args
     * ["2","a","b","c"]. The status placeholder comes first, so args must be filled in that order.
     * Keys are bound as arguments and never concatenated into the SQL.
     */
    public synchronized List<ApprovalResource> getApproved(List<String> keys) {
        // An empty list returns early, because the clause would otherwise end in "in " with
        // nothing after it.
        if (keys.size() == 0) {
            return new CopyOnWriteArrayList<>();
        }

        // First argument is the "approved" status value
        List<String> args = new CopyOnWriteArrayList<>();
        args.add("2");
        String selectionSql = "";
        if (keys.size() > 0) {
            selectionSql = "(?";
            args.add((keys.get(0)));
            if (keys.size() > 1) {
                for (int i = 1; i < keys.size(); i++) {
                    selectionSql += ",?";
                    args.add((keys.get(i)));
                }
            }
            selectionSql += ")";
        }
        selectionSql = " where " + COL_STATUS + " = ?  " + " " + "and" + " " + COL_KEY + " in " + selectionSql;

        LogHelper.log(TAG, "getApproved query " + selectionSql);
        return super.getSelection(selectionSql, args);
    }

    public ApprovalResource findByKey(String key) {
        return super.find(COL_KEY, key);
    }

    public synchronized void deleteByKey(String key) {
        super.delete(COL_KEY, key);
    }

    public synchronized boolean existsByKey(String key) {
        return super.exists(COL_KEY, key);
    }

    @Override
    public ApprovalResource createEntity() {
        return new ApprovalResource();
    }

    @Override
    protected void readCursor(Cursor cursor, ApprovalResource resource) {
        // Column indexes are looked up by name, so this mapping does not depend on the order of
        // getColumns.
        resource.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
        resource.setKey(cursor.getString(cursor.getColumnIndex(COL_KEY)));
        resource.setStatus(cursor.getInt(cursor.getColumnIndex(COL_STATUS)));
        resource.setUpdatedAt(cursor.getLong(cursor.getColumnIndex(COL_UPDATED_AT)));

    }

    @Override
    protected ContentValues getContentValues(ApprovalResource resource) {
        ContentValues values = new ContentValues();
        // The id is left out so inserts get a generated one. getUpdatedAt must be non-null, or
        // getTimeInMillis throws.
        values.put(COL_KEY, resource.getKey());
        values.put(COL_STATUS, resource.getStatus());
        values.put(COL_UPDATED_AT, resource.getUpdatedAt().getTimeInMillis());
        return values;
    }
}
