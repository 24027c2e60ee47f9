/*
 * Backs up an app database file and a preferences helper's values to an external-storage folder,
 * and restores them. Export copies the files as they are. Database import reads the backup
 * read-only and rewrites chosen tables inside one transaction. Preference import copies the backup
 * XML into the app's shared_prefs directory under a fresh name, loads it, and hands each key to
 * the helper. The export and import methods all catch their exceptions, log them, and return
 * false.
 */
package com.privenex.taflib.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Copies a database and a preferences helper's items to a folder under
 * StorageHelper.getStorageDir(app name), and back. Each operation returns true on success and
 * logs its failure.
 */
public class BackupHelper {
    /**
     * The extension the platform gives preference files, used both for the working copies in
     * shared_prefs and for the backup files.
     */
    private static String PREFS_FILE_SUFFIX = ".xml";
    private static String EXPORT_PREFS_SUFFIX = "_export";
    private static String IMPORT_PREFS_SUFFIX = "_import";

    /**
     * A table and the columns of it that an import copies.
     */
    public static class TableSchema {
        /**
         * Read directly by importDatabase, which empties this table in the target and queries only
         * mColumns from the backup.
         */
        String mTable;
        String[] mColumns;

        public TableSchema(String table, String[] columns) {
            mTable = table;
            mColumns = columns;
        }
    }

    public static boolean exportDatabase(Context context, String folder, String dbName) {
        try {
            // Copies the raw database file into <storage>/<app label>/<folder>/<dbName>.
            copy(context.getDatabasePath(dbName), new File(getBackupDir(context, folder), dbName));
            return true;
        } catch (Exception e) {
            LogHelper.logx(e);
            return false;
        }
    }

    /**
     * The helper writes its items, with their types, into a preferences file, which is then copied
     * to the backup folder under the helper's name.
     */
    public static boolean exportSharedPreferences(Context context, String folder, BasePrefsHelperMultiProcess helper) {
        try {
            // The working file's name ends in "_export", so the helper's own preference file is
            // left alone.
            String name = helper.getName() + EXPORT_PREFS_SUFFIX;
            SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            // commit writes to disk synchronously, so the file holds no keys from an earlier
            // export before exportPrefs fills it.
            prefs.edit().clear().commit();
            helper.exportPrefs(prefs);
            // The backup file takes the helper's name without the suffix, which is the name
            // checkImportPrefsExist and importSharedPreferences look for.
            copy(getPrefsFile(context, name), getBackupPrefsFile(context, folder, helper.getName()));
            return true;
        } catch (Exception e) {
            LogHelper.logx(e);
            return false;
        }
    }

    public static boolean checkImportDbExists(Context context, String folder, String dbName) {
        return new File(getBackupDir(context, folder), dbName).exists();
    }

    public static boolean checkImportPrefsExist(Context context, String folder, String prefsName) {
        return getBackupPrefsFile(context, folder, prefsName).exists();
    }

    /**
     * In one transaction, replaces the rows of each table with the backup's rows, copying only the
     * listed columns.
     */
    public static boolean importDatabase(Context context, String folder, String dbName, TableSchema[] schemas) {
        SQLiteDatabase source = null;
        SQLiteDatabase target = null;
        try {
            // Opened read-only, so restoring never changes the backup file.
            source = SQLiteDatabase.openDatabase(new File(getBackupDir(context, folder), dbName).getPath(),
                    null, SQLiteDatabase.OPEN_READONLY);
            target = SQLiteDatabase.openDatabase(context.getDatabasePath(dbName).getPath(),
                    null, SQLiteDatabase.OPEN_READWRITE);
            // If any table fails, endTransaction runs without setTransactionSuccessful, which
            // rolls back every delete and insert, so the live database keeps its earlier rows.
            target.beginTransaction();
            try {
                for (TableSchema schema : schemas) {
                    // Every existing row is deleted before copying. A table missing from the
                    // backup makes the query throw, and the whole import is then rolled back.
                    target.delete(schema.mTable, null, null);
                    // The columns come back in the array's order, and readRow relies on cursor
                    // index i matching columns[i].
                    Cursor cursor = source.query(schema.mTable, schema.mColumns, null, null, null, null, null);
                    while (cursor.moveToNext()) {
                        target.insert(schema.mTable, null, readRow(cursor, schema.mColumns));
                    }
                    cursor.close();
                }
                target.setTransactionSuccessful();
            } finally {
                // Sits in an inner finally so the transaction is ended before the outer finally
                // closes the database.
                target.endTransaction();
            }
            return true;
        } catch (Exception e) {
            LogHelper.logx(e);
            return false;
        } finally {
            // The null checks cover the case where an open threw before its variable was assigned.
            if (source != null)
                source.close();
            if (target != null)
                target.close();
        }
    }

    /**
     * Puts each backed-up item back into the helper, except the keys in exclude.
     */
    public static boolean importSharedPreferences(Context context, String folder, BasePrefsHelperMultiProcess helper,
                                                  List<String> exclude) {
        // A new name on each import, since the platform keeps a preferences file it has read in
        // memory and would not see the copied one.
        String name = helper.getName() + IMPORT_PREFS_SUFFIX + System.currentTimeMillis();
        // The path the platform reads for getSharedPreferences(name), for example
        // <dataDir>/shared_prefs/<helper name>_import<millis>.xml.
        File file = getPrefsFile(context, name);
        try {
            // The copy must be in place before getSharedPreferences, so the platform loads the
            // backed-up contents on its first read.
            copy(getBackupPrefsFile(context, folder, helper.getName()), file);
            SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            // exclude must not be null. An empty list imports every key.
            for (String key : prefs.getAll().keySet()) {
                if (!exclude.contains(key))
                    helper.importPref(key, prefs);
            }
            return true;
        } catch (Exception e) {
            LogHelper.logx(e);
            return false;
        } finally {
            // The working copy is deleted whether or not the import succeeded.
            file.delete();
        }
    }

    /**
     * Builds an insertable row whose values keep the SQLite storage type of each cell. Integers
     * are read as long and floats as double, so no precision is lost.
     */
    private static ContentValues readRow(Cursor cursor, String[] columns) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(columns[i]);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(columns[i], cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(columns[i], cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(columns[i], cursor.getBlob(i));
                    break;
                // Also covers FIELD_TYPE_STRING, which is read as text.
                default:
                    values.put(columns[i], cursor.getString(i));
            }
        }
        return values;
    }

    private static File getBackupDir(Context context, String folder) {
        // For example, folder "backup" resolves to <external storage>/<app label>/backup.
        // getStorageDir creates the app folder if it is missing.
        return new File(StorageHelper.getStorageDir(AppHelper.getAppName(context)), folder);
    }

    private static File getBackupPrefsFile(Context context, String folder, String prefsName) {
        return new File(getBackupDir(context, folder), prefsName + PREFS_FILE_SUFFIX);
    }

    private static File getPrefsFile(Context context, String name) {
        // The platform keeps preference files as <dataDir>/shared_prefs/<name>.xml.
        return new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), name + PREFS_FILE_SUFFIX);
    }

    private static void copy(File from, File to) throws IOException {
        // The result of mkdirs is ignored. If the folder cannot be made, the FileOutputStream
        // constructor throws instead.
        to.getParentFile().mkdirs();
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at end of stream, which ends the loop. The data is moved in 8 KB
                // chunks.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            // The nested finally blocks close the output and then the input. The input is also
            // closed when opening the output throws.
            in.close();
        }
    }
}
