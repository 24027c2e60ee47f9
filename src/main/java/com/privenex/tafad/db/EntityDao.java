/*
 * Generic SQLite access where each subclass maps one table. Subclasses supply the table name, a
 * fresh entity, the column values to write and the mapping from a cursor row; the methods here
 * build queries, walk cursors and turn rows into entities. Every public method is synchronized on
 * the DAO instance and goes through the shared DbHelper, using a writable database for changes and
 * a readable one for queries. Each read copies every matching row into a new entity, via
 * createEntity and then readCursor, and closes the cursor before it returns.
 */
package com.privenex.tafad.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class EntityDao<Entity extends BaseEntity> {
    
    public String TAG = EntityDao.class.getSimpleName();
    
    public static final String COL_ID = "id";

    protected SQLiteDatabase mDB;
    protected DbHelper mDbHelper;
    protected Context mContext;

    public EntityDao(Context context){
        mContext = context;
        mDbHelper = DbHelper.i(mContext);
    }

    /**
     * Subclasses override this; every query, insert, update and delete here targets the name it
     * returns.
     */
    public String getTableName() {
        return null;
    }



    /**
     * Each read calls this to get an empty entity for readCursor to fill, and the list readers add
     * it without copying, so an override must return a new instance on each call.
     */
    public Entity createEntity() {
        return null;
    }

    /**
     * Inserts the entity's content values and writes the new row id back into the entity. Any
     * exception is logged and swallowed, so the caller gets no error.
     */
    public synchronized void add(Entity entity) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            ContentValues values = getContentValues(entity);

            // insert returns the row id as a long, or -1 on failure; it is narrowed to int to fit
            // BaseEntity's id.
            int id = (int) db.insert(getTableName(), null, values);

            entity.setId(id);
        } catch(Exception e){
            LogHelper.logx(e);
        }

    }

    /**
     * Returns the first row whose id column matches, or null when none does; the id is bound as a
     * string, so 7 becomes "7".
     */
    public synchronized Entity find(int id) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        Cursor cursor = db.query(getTableName(), null, COL_ID + "=?",
                new String[]{id + ""}, null, null, null, null);

        Entity out = null;

        if (cursor.moveToFirst()) {
            out = createEntity();
            readCursor(cursor, out);
        }
        cursor.close();

        return out;
    }

    /**
     * Like find by id, but on any column: colName goes into the SQL text and value is bound as the
     * argument.
     */
    public synchronized Entity find(String colName, String value) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        Cursor cursor = db.query(getTableName(), null, colName + "=?",
                new String[]{value}, null, null, null, null);

        Entity out = null;

        if (cursor.moveToFirst()) {
            out = createEntity();
            readCursor(cursor, out);
        }
        cursor.close();

        return out;
    }


    /**
     * Reads every row of the table in cursor order; an empty table gives an empty list, not null.
     */
    public synchronized List<Entity> getAll() {

        List<Entity> list = new ArrayList<Entity>();
        String selectQuery = "SELECT  * FROM " + getTableName();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Entity entity = createEntity();
                readCursor(cursor, entity);
                list.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * selection is appended after the table name as raw SQL, so it must begin with its own
     * keyword, such as WHERE. args binds its ? markers in order and must not be null, since
     * toArray is called on it.
     */
    public synchronized List<Entity> getSelection(String selection, List<String> args) {
        List<Entity> list = new ArrayList<Entity>();
        String selectQuery = "SELECT  * FROM " + getTableName() + " " + selection;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, args.toArray(new String[0]));

        if (cursor.moveToFirst()) {
            do {
                Entity entity = createEntity();
                readCursor(cursor, entity);
                list.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    public synchronized List<Entity> getWhere(String key, String condition, String value) {
        List<Entity> list = new ArrayList<Entity>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Builds a clause such as "price > ?" from key and condition and binds value, so condition
        // can be any SQL comparison operator.
        Cursor cursor = db.query(getTableName(), null, key + " " + condition + " ? ",
                new String[]{value}, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                Entity entity = createEntity();
                readCursor(cursor, entity);
                list.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * Each element is {column, operator, value}, and the clauses are joined with "and". For
     * example, [{"a","=","1"},{"b","<","5"}] gives "a = ? and b < ?" with args {"1","5"}.
     */
    public synchronized List<Entity> getWhere(List<String[]> conditions) {
        List<Entity> list = new ArrayList<Entity>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();


        String where = "";
        String[] args = new String[conditions.size()];

        for (int i = 0; i < conditions.size(); i++) {
            String[] condition = conditions.get(i);

            // The separator goes before every condition except the first.
            if (!where.isEmpty()) {
                where += " and ";
            }

            where += condition[0] + " " + condition[1] + " ? ";
            // args lines up with the ? markers by index, because each condition adds exactly one
            // marker.
            args[i] = condition[2];
        }

        Cursor cursor = db.query(getTableName(), null, where,
                args, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                Entity entity = createEntity();
                readCursor(cursor, entity);
                list.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * Counts by loading every row and asking the cursor for its size, not by running COUNT(*).
     */
    public synchronized int getCount() {
        String countQuery = "SELECT  * FROM " + getTableName();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Writes the entity's current values to the row with its id. A missing row updates nothing,
     * and errors are logged and swallowed.
     */
    public synchronized void update(Entity entity) {
        try{
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            ContentValues values = getContentValues(entity);

            db.update(getTableName(), values, COL_ID + " = ?",
                    new String[]{String.valueOf(entity.getId())});
        } catch(Exception e){
            LogHelper.logx(e);
        }

    }

    /**
     * Deletes by the entity's stored id; an entity that was never added still has id 0.
     */
    public synchronized void delete(Entity entity) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete(getTableName(), COL_ID + " = ?",
                new String[]{String.valueOf(entity.getId())});

    }

    /**
     * key goes into the clause as text and id is bound, so any column can be matched against a
     * string value.
     */
    public synchronized void delete(String key, String id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete(getTableName(), key + " = ?",
                new String[]{id});
    }

    public synchronized void delete(int id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete(getTableName(), COL_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * A null where clause deletes every row in the table.
     */
    public synchronized void deleteAll() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete(getTableName(), null, null);
    }

    /**
     * True when at least one row has colName equal to the given value; the value can come from any
     * column, not only the id.
     */
    public synchronized boolean exists(String colName, String id) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(getTableName(), null, colName + "=?",
                new String[]{id}, null, null, null);

        boolean out = cursor.getCount() > 0;

        cursor.close();

        return out;
    }

    /**
     * The base mapping reads only the id column, and find, update and delete all depend on that
     * id, so overrides must still set it.
     */
    protected void readCursor(Cursor cursor, Entity entity) {
        entity.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
    }

    /**
     * Supplies the column values that add and update write; subclasses override this.
     */
    protected ContentValues getContentValues(Entity entity) {
        return null;
    }
}
