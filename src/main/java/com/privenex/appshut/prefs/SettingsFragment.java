/*
 * Preference screen for R.xml.settings, stored in the same "prefs" SharedPreferences file that
 * SettingsHelper uses. onCreate applies the saved locale, calls App.settings().exportPrefs on that
 * file and then inflates the preferences. While the fragment is resumed, each change is imported
 * back into App.settings(). A language or theme change posts a sticky RestartAppEvent and
 * recreates the activity. Backup and restore clicks go through checkStoragePermissions. If a
 * permission is missing, a request is started, and the PermissionCallbacks runnable later reruns
 * the action recorded in its tag.
 */
package com.privenex.appshut.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.privenex.appshut.App;
import com.privenex.appshut.R;
import com.privenex.appshut.backup.BackupUtil;
import com.privenex.appshut.events.RestartAppEvent;
import com.privenex.appshut.permission.PermissionCallbacks;
import com.privenex.appshut.permission.PermissionUtil;
import com.privenex.appshut.utils.Util;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.taflib.helpers.ViewHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

@SuppressWarnings("ConstantConditions")
public class SettingsFragment extends PreferenceFragment implements
                                            SharedPreferences.OnSharedPreferenceChangeListener,
                                            Preference.OnPreferenceChangeListener,
                                            Preference.OnPreferenceClickListener {
    public static String TAG = SettingsFragment.class.getSimpleName();
    private ArrayList<String> mAutoSummaryPrefs;
    private Context mContext;
    private SharedPreferences mSharedPrefs;

    /**
     * Shared by backup and restore. Its tag records which action started the storage request, so
     * the runnable knows which one to rerun.
     */
    PermissionCallbacks mStoragePermissionCallbacks;
    String TAG_BACKUP = "backup";
    String TAG_RESTORE = "restore";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is kept for strings, prefs and BackupUtil. Dialogs below use
        // getActivity() because an AlertDialog needs an activity.
        mContext = getActivity().getApplicationContext();
        Util.setLocale(mContext, App.settings().getLanguage());


        mSharedPrefs = mContext.getSharedPreferences(SettingsHelper.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        App.settings().exportPrefs(mSharedPrefs);

        // Without this, preference widgets would write to the default preferences file, and the
        // listener registered on mSharedPrefs would never fire.
        getPreferenceManager().setSharedPreferencesName(SettingsHelper.SHARED_PREFERENCES_NAME);
        addPreferencesFromResource(R.xml.settings);

        findPreference(SettingsHelper.KEY_PREF_BACKUP).setOnPreferenceClickListener(this);
        findPreference(SettingsHelper.KEY_PREF_RESTORE).setOnPreferenceClickListener(this);

        String message = mContext.getResources().getString(R.string.permission_storage_request);
        // Same request code 11 and message as PermissionUtil.requestStoragePermissions.
        mStoragePermissionCallbacks = new PermissionCallbacks(getActivity(),
                PermissionUtil.STORAGE_PERMISSIONS,
                11,
                message,
                new Runnable() {
                    @Override
                    public void run() {
                        // Calling backup() or restore() again sets the tag and checks permissions
                        // again, so the action runs only if the storage permissions are now held.
                        // A tag that matches neither does nothing.
                        if(mStoragePermissionCallbacks.getTag().equals(TAG_BACKUP))
                            backup();
                        else if(mStoragePermissionCallbacks.getTag().equals(TAG_RESTORE))
                            restore();
                    }
                });

        // Preferences whose summary shows their current value. The loop fills them once now,
        // because the change listener only reports later edits.
        mAutoSummaryPrefs = new ArrayList<String>();
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_LANGUAGE);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_THEME);

        for (String key: mAutoSummaryPrefs){
            onPrefChanged(key);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so values changed while the fragment is
        // paused are not imported here.
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

    /**
     * Every key is logged, but only keys in mAutoSummaryPrefs get their summary refreshed through
     * App.settings().
     */
    public void onPrefChanged(String prefKey){
        LogHelper.log("onPrefChanged : "+prefKey);
        Preference pref = findPreference(prefKey);
        if(mAutoSummaryPrefs.contains(prefKey)) {
            App.settings().updatePreferenceSummary(mContext, pref, prefKey);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if(key.equals(SettingsHelper.KEY_PREF_BACKUP)){
            backup();
        }
        else if(key.equals(SettingsHelper.KEY_PREF_RESTORE)){
            restore();
        }

        // Returning false lets the framework continue its default click handling after backup or
        // restore starts.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LogHelper.log("onSharedPreferenceChanged : "+key);
        // Importing comes first so that getLanguage() on the next lines returns the newly chosen
        // value. For example, picking a new language imports it, applies that locale, posts the
        // sticky event and recreates the activity, and then the summary is refreshed.
        App.settings().importPref(key, sharedPreferences);
        if (key.equals(SettingsHelper.KEY_PREF_LANGUAGE)){
            Util.setLocale(mContext, App.settings().getLanguage());
            // Sticky, so a subscriber that registers after the recreate still receives the event.
            EventBus.getDefault().postSticky(new RestartAppEvent());
            getActivity().recreate();
        }
        else if (key.equals(SettingsHelper.KEY_PREF_THEME)){
            EventBus.getDefault().postSticky(new RestartAppEvent());
            getActivity().recreate();
        }

        onPrefChanged(key);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be an AppCompatActivity with a support action bar. RTL
        // fixing runs here because getView() already exists at this point.
        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        parentActivity.getSupportActionBar().setTitle(
                getResources().getString(R.string.uiSettings_windowTitle));


        ViewHelper.fixViewGroupRtl(mContext, getView());
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

    }


    private void backup(){
        // The tag is set before the check, so if a permission request goes out, the callback knows
        // to rerun backup.
        mStoragePermissionCallbacks.setTag(TAG_BACKUP);
        if(checkStoragePermissions()){
            BackupUtil.backup(mContext, getFragmentManager());
        }
    }

    private void restore(){
        // Nothing happens until both permissions are held. A missing backup shows a toast.
        // Otherwise the user must confirm, because the restore replaces current data.
        mStoragePermissionCallbacks.setTag(TAG_RESTORE);
        if(checkStoragePermissions()){

            if(!BackupUtil.checkBackupAvailable(mContext)){
                MsgHelper.toastSlow(mContext, R.string.msg_error_backupDataNotFound);
            }
            else{
                // Resolves the dialog style from the customDialog attribute of the activity's
                // current theme.
                int dTheme = ThemeHelper.getResourceId(getActivity(), R.attr.customDialog);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                        dTheme);
                builder.setTitle(mContext.getString(R.string.uiSettings_restore_title));
                builder.setMessage(mContext.getString(R.string.msg_info_confirmRestore));
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                         BackupUtil.restore(mContext, getFragmentManager(), new Runnable() {
                             @Override
                             public void run() {
                                 // After the restore, the app takes the same restart path as a
                                 // language or theme change.
                                 EventBus.getDefault().postSticky(new RestartAppEvent());
                                 getActivity().recreate();
                             }
                         });
                    }
                });
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            }
        }
    }

    /**
     * True only when both storage permissions are held now, for example always on API 22. A false
     * result means a request has just been started, and the caller must stop and wait for the
     * callbacks.
     */
    boolean checkStoragePermissions(){
        boolean granted = true;
        if (!PermissionUtil.hasStoragePermissionsGranted()) {
            granted = false;
            PermissionUtil.requestStoragePermissions(mContext, mStoragePermissionCallbacks);
        }
        return granted;
    }

}
