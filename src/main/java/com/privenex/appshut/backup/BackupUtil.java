/*
 * Backs up and restores the app's SQLite database and shared preferences in a fixed backup folder,
 * running each job through a WorkerFragment with progress UI enabled. Both jobs close the database
 * helper first, pass a success flag from the task to the callback under KEY_RET, and show the
 * outcome as a toast. Restore also rebuilds the DbHelper singleton and keeps certain preference
 * keys from being overwritten. checkBackupAvailable reports whether both exported files exist, and
 * getBackupPath gives the folder shown to the user.
 */
package com.privenex.appshut.backup;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.privenex.appshut.App;
import com.privenex.appshut.R;
import com.privenex.appshut.db.DbHelper;
import com.privenex.appshut.db.ExceptionAppDB;
import com.privenex.appshut.prefs.SettingsHelper;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BackupHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.StorageHelper;
import com.privenex.taflib.utils.WorkerFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupUtil {
    /**
     * Bundle key that carries the success flag from each task's run to its onTaskFinished
     * callback.
     */
    private static String KEY_RET = "keyRet";
    /**
     * Fragment tags passed to WorkerFragment.start for the backup and restore jobs.
     */
    private static String TAG_BACKUP = "tagBackup";
    private static String TAG_RESTORE = "tagRestore";
    /**
     * Subfolder name used by every export, import and existence check here, and appended to the
     * storage directory in getBackupPath.
     */
    private static String BACKUP_FOLDER = "backup";


    /**
     * Returns true only when both the database export and the preferences export exist; one
     * without the other, or any exception, gives false.
     */
    public static boolean checkBackupAvailable(Context ctx)
    {
        boolean ret;
        try {
            final boolean hasRestoredDb = BackupHelper.checkImportDbExists(ctx, BACKUP_FOLDER, DbHelper.DATABASE_NAME);
            final boolean hasRestoredPrefs = BackupHelper.checkImportPrefsExist(ctx, BACKUP_FOLDER, SettingsHelper.i().getName());
            ret = hasRestoredDb && hasRestoredPrefs;
        }catch (Exception e){
            LogHelper.logx(e);
            ret = false;
        }

        return ret;
    }
    /**
     * Builds the path from the storage directory named after the app plus BACKUP_FOLDER; on any
     * exception it logs and returns an empty string.
     */
    public static String getBackupPath(Context ctx)
    {
        String ret = "";
        try{
            File storageDir= StorageHelper.getStorageDir(AppHelper.getAppName(ctx));
            File backupDir = new File(storageDir, BACKUP_FOLDER);
            ret = backupDir.getPath();
        }catch (Exception e){
            LogHelper.logx(e);
        }
        return ret;
    }
    /**
     * Starts an export job and returns its fragment at once; the outcome arrives later through the
     * callback, not through the return value.
     */
    public static WorkerFragment backup(final Context ctx, FragmentManager fManager)
    {
        WorkerFragment workerFragment =  new WorkerFragment();
        workerFragment.enableProgressUi(true);

        workerFragment.setTask(new WorkerFragment.Task() {
            @Override
            public Bundle run(WorkerFragment.Worker worker, Bundle data) {
                LogHelper.log("AsyncTaskFragment : run ");
                boolean backupSuccess = true;

                try {
                    // The database is closed before its file is exported.
                    App.getDbHelper().close();
                    // The && chain short-circuits: if the database export fails, the preferences
                    // export is skipped and the flag stays false.
                    backupSuccess = backupSuccess && BackupHelper.exportDatabase(ctx, BACKUP_FOLDER, DbHelper.DATABASE_NAME);
                    backupSuccess = backupSuccess && BackupHelper.exportSharedPreferences(ctx, BACKUP_FOLDER, SettingsHelper.i());
                }catch (Exception e){
                    backupSuccess = false;
                    LogHelper.logx(e);
                }

                Bundle ret = new Bundle();
                ret.putBoolean(KEY_RET, backupSuccess);
                return ret;
            }
        });

        workerFragment.setCallback(new WorkerFragment.Callback() {
            @Override
            public void onProgress(int status) {

            }

            @Override
            public void onTaskFinished(Bundle data) {
                // Reads the flag stored by run; the success message is formatted with the backup
                // folder path, e.g. one ending in /backup, and is shown only when the flag is
                // true.
                boolean backupSuccess = data.getBoolean(KEY_RET);
                Resources res = ctx.getResources();
                String msg = res.getString(R.string.msg_success_backupCompleted,BackupUtil.getBackupPath(ctx));
                if (backupSuccess)
                    MsgHelper.toastSlow(ctx, msg);
                else
                    MsgHelper.toastSlow(ctx, R.string.msg_error_backupFailed);
            }
        });

        // If the fragment cannot be started, the job is stopped and the failure toasted, but the
        // fragment is still returned to the caller.
        try{
            workerFragment.start(fManager, TAG_BACKUP, null);
        }catch (Exception e){
            workerFragment.stop();
            LogHelper.logx(e);
            MsgHelper.toastSlow(ctx, R.string.msg_error_backupFailed);
        }

        return workerFragment;

    }

    /**
     * Starts an import job; onSuccessTask may be null and, when given, is posted through
     * AppHelper.postOnUi only after a successful restore.
     */
    public static WorkerFragment restore(final Context ctx, FragmentManager fManager
    ,final Runnable onSuccessTask)
    {
        WorkerFragment workerFragment =  new WorkerFragment();
        workerFragment.enableProgressUi(true);

        workerFragment.setTask(new WorkerFragment.Task() {
            @Override
            public Bundle run(WorkerFragment.Worker worker, Bundle data) {
                LogHelper.log("AsyncTaskFragment : run ");
                boolean success = true;

                try {
                    // Describes the single ExceptionApp table for the import, with columns in the
                    // same order as ExceptionAppDB's create query.
                    BackupHelper.TableSchema[] schemas = new BackupHelper.TableSchema[1];
                    schemas[0] = new BackupHelper.TableSchema(ExceptionAppDB.getTableName(), ExceptionAppDB.getColumns());
                    // The database is closed before importing into it.
                    App.getDbHelper().close();
                    success = success && BackupHelper.importDatabase(ctx
                            , BACKUP_FOLDER
                            , DbHelper.DATABASE_NAME
                            , schemas);

                    // After import, reloadInstance closes the DbHelper singleton and builds a new
                    // one, so later DbHelper.i() calls use a fresh helper rather than the
                    // pre-restore one.
                    App.getDbHelper();
                    DbHelper.reloadInstance();


                    // These keys are left out of the import so the device keeps its own upgrade,
                    // db-initialized, version-code and first-run flags; for example, the local
                    // db-initialized flag still decides whether ExceptionAppDB.getAll seeds the
                    // table.
                    List<String> settingsToExclude = new ArrayList<String>();
                    settingsToExclude.add(SettingsHelper.KEY_PREF_APP_UPGRADED);
                    settingsToExclude.add(SettingsHelper.KEY_PREF_DB_INITIALIZED);
                    settingsToExclude.add(SettingsHelper.KEY_PREF_VERSION_CODE);
                    settingsToExclude.add(SettingsHelper.KEY_PREF_FIRST_TIME);
                    settingsToExclude.add(SettingsHelper.KEY_PREF_UI_FIRST_TIME);

                    // Preferences are imported only when the database import succeeded.
                    success = success && BackupHelper.importSharedPreferences(ctx, BACKUP_FOLDER
                            , SettingsHelper.i(), settingsToExclude);

                }catch (Exception e){
                    success = false;
                    LogHelper.logx(e);
                }

                Bundle ret = new Bundle();
                ret.putBoolean(KEY_RET, success);
                return ret;
            }
        });

        workerFragment.setCallback(new WorkerFragment.Callback() {
            @Override
            public void onProgress(int status) {

            }

            @Override
            public void onTaskFinished(Bundle data) {
                boolean success = data.getBoolean(KEY_RET);

                if (success) {
                    MsgHelper.toastSlow(ctx, R.string.msg_success_restoreCompleted);
                    // The follow-up runs only on success; a failure shows the restore error toast
                    // instead.
                    if (onSuccessTask != null){
                        AppHelper.postOnUi(ctx, onSuccessTask);
                    }
                } else{
                    MsgHelper.toastSlow(ctx, R.string.msg_error_restoreFailed);
                }
            }
        });

        // Same start-failure handling as backup: stop, log, toast, and still return the fragment.
        try{
            workerFragment.start(fManager, TAG_RESTORE, null);
        }catch (Exception e){
            workerFragment.stop();
            LogHelper.logx(e);
            MsgHelper.toastSlow(ctx, R.string.msg_error_restoreFailed);
        }

        return workerFragment;

    }
}
