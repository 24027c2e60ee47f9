/*
 * Robolectric tests of the settings screen, reached the way a user reaches it: opened from the
 * main screen's menu, with preferences set or clicked through their listeners. Results are checked
 * through toasts, dialogs, files on disk and the app's stored settings. Language and theme changes
 * must show on the settings screen at once and on the main screen once it comes back. Backup and
 * restore are followed end to end, including the storage permission request, its rationale dialog,
 * a denial, and a backup that ends while the screen is stopped. The inherited waitFor and settle
 * let background and queued work finish before each check.
 */
package com.privenex.appshut.prefs;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.TextView;

import com.privenex.appshut.App;
import com.privenex.appshut.AppTestCase;
import com.privenex.appshut.MainActivity;
import com.privenex.appshut.R;
import com.privenex.appshut.backup.BackupUtil;
import com.privenex.appshut.db.AppEntity;
import com.privenex.appshut.db.ExceptionAppDB;
import com.privenex.appshut.permission.PermissionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestCase {
    /**
     * Both controllers are set only by openSettings, so every test calls it before using them.
     */
    ActivityController<MainActivity> mMain;
    ActivityController<SettingsActivity> mSettings;

    /**
     * Opens the settings screen from the main screen's menu.
     */
    void openSettings() {
        // The main screen is fully set up first because the settings screen is launched from its
        // menu item. The intent that click started is then used to build the settings activity, so
        // the screen starts from the same intent the app itself sent.
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(mMain.get()).clickMenuItem(R.id.action_settings);
        mSettings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(mMain.get()).getNextStartedActivity());
        // The main screen is paused and stopped before the settings screen is set up, matching the
        // order of a real launch. Tests later restart it to check that changes carry back.
        mMain.pause().stop();
        mSettings.setup();
    }

    Preference preference(String key) {
        // The preferences sit in a framework PreferenceFragment placed in android.R.id.content, so
        // the lookup goes through the framework fragment manager rather than the support one. A
        // key that is not on the screen gives null.
        return ((PreferenceFragment) mSettings.get().getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(key);
    }

    void click(String key) {
        Preference preference = preference(key);
        // Only the preference's click listener runs here, not the framework's own click handling.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared. A matching toast that is replaced before the
                // next poll is therefore missed.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * The user's answer to the last permission request, which reaches the hosting activity.
     */
    void answerPermissionRequest(boolean granted) {
        // Answers the last request the settings activity made. The same result fills both slots
        // because the backup asks for read and write storage together, as
        // backupAsksForStorageAndGoesOnOnceGranted checks.
        ShadowActivity.PermissionsRequest request = shadowOf(mSettings.get()).getLastRequestedPermission();
        int result = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // A grant is also recorded on the application before the callback runs. Otherwise code
        // that checks the permission again would still find it denied.
        if (granted)
            grantStorage();
        mSettings.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{result, result});
    }

    /**
     * Built from the same path BackupUtil reports, so the expected toast follows wherever that
     * path points.
     */
    static String backupCompleted() {
        return "Backup saved in " + BackupUtil.getBackupPath(App.getContext());
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void aNewLanguageShowsOnTheSettingsAndTheMainScreen() throws Exception {
        openSettings();
        assertEquals("English", preference(SettingsHelper.KEY_PREF_LANGUAGE).getSummary());

        ((ListPreference) preference(SettingsHelper.KEY_PREF_LANGUAGE)).setValue("fr");
        // settle runs the work the change queued before the summary and the action bar title are
        // read. The main screen is checked only after it restarts, which is where it must pick up
        // the new language.
        settle();

        assertEquals("Français", preference(SettingsHelper.KEY_PREF_LANGUAGE).getSummary());
        assertEquals("Paramètres", mSettings.get().getSupportActionBar().getTitle());
        mSettings.pause().stop().destroy();
        mMain.restart().start().resume();
        settle();
        assertEquals("Applications actives",
                ((TabLayout) mMain.get().findViewById(R.id.tabs)).getTabAt(0).getText().toString());
    }

    @Test
    public void aNewThemeShowsOnTheSettingsAndTheMainScreen() throws Exception {
        openSettings();
        assertTrue(isLight(mSettings.get()));

        ((ListPreference) preference(SettingsHelper.KEY_PREF_THEME)).setValue(ThemeValues.DARK);
        settle();

        assertEquals(App.getContext().getString(R.string.uiSettings_themeDark),
                preference(SettingsHelper.KEY_PREF_THEME).getSummary());
        // The settings screen must already be dark before it is closed. The main screen must also
        // be dark once restarted.
        assertFalse(isLight(mSettings.get()));
        mSettings.pause().stop().destroy();
        mMain.restart().start().resume();
        settle();
        assertFalse(isLight(mMain.get()));
    }

    /**
     * Resolves the theme's colorBackground and calls it light when red, green and blue sum above
     * 384, three times the midpoint 128. For example, white gives 765, which is light, while a
     * grey of 0x30 per channel gives 144, which is dark.
     */
    static boolean isLight(android.app.Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        int color = value.data;
        return Color.red(color) + Color.green(color) + Color.blue(color) > 3 * 128;
    }

    @Test
    public void backupWritesTheDatabaseAndSettingsAndTellsWhere() throws Exception {
        grantStorage();
        openSettings();

        click(SettingsHelper.KEY_PREF_BACKUP);

        waitForToast(backupCompleted());
        String path = BackupUtil.getBackupPath(App.getContext());
        // File.list gives names in no fixed order, so they are sorted before comparing. The folder
        // must hold exactly the database file appshut and prefs.xml.
        String[] files = new File(path).list();
        Arrays.sort(files);
        assertArrayEquals(new String[]{"appshut", "prefs.xml"}, files);
        String prefs = new String(Files.readAllBytes(new File(path, "prefs.xml").toPath()), "UTF-8");
        // prefs.xml must be the XML form of the shared preferences, with the first-time key
        // written as an int of 777.
        assertTrue(prefs, prefs.contains("<int name=\"" + SettingsHelper.KEY_PREF_FIRST_TIME + "\" value=\"777\" />"));
    }

    @Test
    public void aBackupThatEndsWhileTheScreenIsAwayTakesItsProgressAway() throws Exception {
        grantStorage();
        openSettings();
        click(SettingsHelper.KEY_PREF_BACKUP);
        // Instance state is saved before the stop, as the system would do. The backup then
        // finishes while the screen is stopped.
        mSettings.pause().saveInstanceState(new Bundle()).stop();

        waitForToast(backupCompleted());
        mSettings.restart().start().resume();
        settle();

        // After the screen resumes, the latest dialog, which is the one shown while the backup
        // ran, must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backupAsksForStorageAndGoesOnOnceGranted() throws Exception {
        openSettings();

        click(SettingsHelper.KEY_PREF_BACKUP);
        // The request must name read storage and then write storage, in that order.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(mSettings.get()).getLastRequestedPermission().requestedPermissions));
        answerPermissionRequest(true);

        waitForToast(backupCompleted());
    }

    @Test
    public void theRationaleIsShownFirstWhenThePlatformSaysSo() throws Exception {
        // With the platform asking for a rationale on every storage permission, the click must
        // show the explanation dialog before any request. Its positive button then leads to the
        // request, which the test grants.
        for (String permission : PermissionUtil.STORAGE_PERMISSIONS) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(permission, true);
        }
        openSettings();

        click(SettingsHelper.KEY_PREF_BACKUP);
        settle();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(App.getContext().getString(R.string.permission_storage_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        answerPermissionRequest(true);

        waitForToast(backupCompleted());
    }

    @Test
    public void aDeniedStoragePermissionIsToldAndNothingRuns() throws Exception {
        openSettings();

        click(SettingsHelper.KEY_PREF_BACKUP);
        answerPermissionRequest(false);

        waitForToast(App.getContext().getString(R.string.permission_storage_request));
        // After a denial the explanation text comes back as a toast, and the backup folder must
        // not exist, so nothing was written.
        assertFalse(new File(BackupUtil.getBackupPath(App.getContext())).exists());
    }

    @Test
    public void restoreWithoutABackupSaysSo() throws Exception {
        grantStorage();
        openSettings();

        click(SettingsHelper.KEY_PREF_RESTORE);

        waitForToast(App.getContext().getString(R.string.msg_error_backupDataNotFound));
    }

    @Test
    public void restoreBringsBackTheExceptionsAndSettingsAndRestarts() throws Exception {
        grantStorage();
        // State A is set up and backed up: app kept as an exception, dark theme. State B then
        // replaces it: a different exception, light theme and version code 7.
        installApp("com.example.kept", "Kept", 0);
        installApp("com.example.later", "Later", 0);
        ExceptionAppDB.add(new AppEntity("com.example.kept"));
        App.settings().setTheme(ThemeValues.DARK);
        openSettings();
        click(SettingsHelper.KEY_PREF_BACKUP);
        waitForToast(backupCompleted());

        ExceptionAppDB.deleteAll();
        ExceptionAppDB.add(new AppEntity("com.example.later"));
        App.settings().setTheme(ThemeValues.LIGHT);
        App.settings().setVersionCode(7);
        SettingsActivity before = mSettings.get();
        click(SettingsHelper.KEY_PREF_RESTORE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(App.getContext().getString(R.string.msg_success_restoreCompleted));
        settle();

        // The exception list and theme must come back from the backup. Version code 7, set after
        // the backup, must still be there after the restore.
        assertEquals(1, ExceptionAppDB.getCount());
        assertTrue(ExceptionAppDB.exists("com.example.kept"));
        assertEquals(ThemeValues.DARK, App.settings().getTheme());
        assertEquals(7, App.settings().getVersionCode());
        // The controller must hold a new settings activity after the restore, and that activity
        // must show the restored dark theme.
        assertTrue(before != mSettings.get());
        assertFalse(isLight(mSettings.get()));
    }
}
