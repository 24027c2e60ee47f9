/*
 * Process-wide settings store over the "prefs" SharedPreferences file, built on
 * BasePrefsHelperMultiProcess. The constructor declares each key's value type with setPrefType.
 * Typed getters and setters wrap getX and put with per-key defaults. loadDefaultPrefs writes the
 * starting values, and the first-time flag is kept as an int sentinel rather than a boolean.
 */
package com.privenex.appshut.prefs;

import android.content.Context;

import com.privenex.appshut.App;
import com.privenex.appshut.R;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.util.Arrays;
import java.util.List;

public class SettingsHelper extends BasePrefsHelperMultiProcess {
    private static SettingsHelper sInstance;
    public static String TAG = SettingsHelper.class.getSimpleName();

    /**
     * Also used by SettingsFragment, so the preference screen and this helper read and write the
     * same file.
     */
    public static String SHARED_PREFERENCES_NAME = "prefs";


    public static String KEY_PREF_RESTORE = "prefRestore";
    public static String KEY_PREF_BACKUP = "prefBackup";
    public static String KEY_PREF_FIRST_TIME = "prefFirstTime";
    public static String KEY_PREF_APP_UPGRADED = "prefAppUpgraded";
    public static String KEY_PREF_UI_FIRST_TIME = "prefUiFirstTime";
    public static String KEY_PREF_VERSION_CODE = "prefVersionCode";
    public static String KEY_PREF_ACTION_CONSUMED = "prefActionConsumed";
    public static String KEY_PREF_FIRST_TIME_START_SERVER = "prefFirstTimeStartServer";
    public static String KEY_PREF_LANGUAGE = "prefLanguage";
    public static String KEY_PREF_THEME = "prefTheme";
    public static String KEY_PREF_DB_INITIALIZED = "prefDbInitialized";
    public static String KEY_PREF_SORT_TYPE = "prefSortType";

    /**
     * setFirstTime(false) stores 777 and getFirstTime then returns false. Any other stored value,
     * including the default 0 when the key was never written, reads as first time.
     */
    int NOT_FIRST_TIME_SIGNATURE = 777;

    /**
     * Created lazily on first call and synchronized so concurrent first calls build one instance.
     * This needs App.getContext() to be available by then.
     */
    public static synchronized SettingsHelper i() {
        if (sInstance == null) {
            sInstance = new SettingsHelper(App.getContext());
        }
        return sInstance;
    }


    /**
     * Each key is given its storage type here before any get or put uses it.
     */
    public SettingsHelper(Context context){
        super(context);

        setPrefType(KEY_PREF_FIRST_TIME, BasePrefsHelperMultiProcess.TYPE_INT);
        setPrefType(KEY_PREF_APP_UPGRADED, BasePrefsHelperMultiProcess.TYPE_BOOLEAN);
        setPrefType(KEY_PREF_UI_FIRST_TIME, BasePrefsHelperMultiProcess.TYPE_BOOLEAN);
        setPrefType(KEY_PREF_VERSION_CODE, BasePrefsHelperMultiProcess.TYPE_INT);
        setPrefType(KEY_PREF_ACTION_CONSUMED, BasePrefsHelperMultiProcess.TYPE_BOOLEAN);
        setPrefType(KEY_PREF_LANGUAGE, BasePrefsHelperMultiProcess.TYPE_STRING);
        setPrefType(KEY_PREF_THEME, BasePrefsHelperMultiProcess.TYPE_STRING);
        setPrefType(KEY_PREF_FIRST_TIME_START_SERVER, BasePrefsHelperMultiProcess.TYPE_BOOLEAN);
        setPrefType(KEY_PREF_SORT_TYPE, BasePrefsHelperMultiProcess.TYPE_STRING);
        setPrefType(KEY_PREF_DB_INITIALIZED, BasePrefsHelperMultiProcess.TYPE_BOOLEAN);

    }

    @Override
    protected String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }

    /**
     * Marks the app as not first-run, records the current version code, picks a supported
     * language, and sets the light theme, an uninitialized database and newest-first sort.
     */
    public void loadDefaultPrefs(){
        LogHelper.log(TAG, "loadDefaultPrefs");
        DisplayHelper.getScreenSize(mContext);
        setFirstTime(false);
        setVersionCode(AppHelper.getVersionCode(mContext));
        setLanguage(getDefaultLanguage());
        setTheme(ThemeValues.LIGHT);
        setDbInitialized(false);
        setSortType(SortValues.BY_DATE_DESC);
    }

    /**
     * Keeps the device language only if R.array.prefLanguageValues lists it. For example, "de"
     * becomes "en" unless "de" is in that array.
     */
    public String getDefaultLanguage(){
        String lang = AppHelper.getLanguage();
        List<String> langs = Arrays.asList(mContext.getResources().getStringArray(R.array.prefLanguageValues));

        if (!langs.contains(lang)){
            lang = "en";
        }

        return lang;
    }


    public String getSortType(){
        return getString(KEY_PREF_SORT_TYPE, SortValues.BY_DATE_DESC);

    }
    public void setSortType(String value){
        put(KEY_PREF_SORT_TYPE, value);
    }

    public boolean getDbInitialized(){
        return getBoolean(KEY_PREF_DB_INITIALIZED, false);
    }
    public void setDbInitialized(boolean value){
        put(KEY_PREF_DB_INITIALIZED, value);
    }



    /**
     * Reads true until something stores false.
     */
    public boolean getFirstTimeStart(){
        return getBoolean(KEY_PREF_FIRST_TIME_START_SERVER, true);
    }
    public void setFirstTimeStart(boolean firstTimeStart){
        put(KEY_PREF_FIRST_TIME_START_SERVER, firstTimeStart);
    }


    /**
     * Returns 0 when no version code has been stored yet.
     */
    public int getVersionCode(){
        return getInt(KEY_PREF_VERSION_CODE,0);
    }
    public void setVersionCode(int version){
        put(KEY_PREF_VERSION_CODE, version);
    }

    public boolean getUiFirstTime(){
        return getBoolean(KEY_PREF_UI_FIRST_TIME, true);
    }
    public void setUiFirstTime(boolean firstTime){
        put(KEY_PREF_UI_FIRST_TIME, firstTime);
    }

    public boolean getIsAppUpgraded(){
        return getBoolean(KEY_PREF_APP_UPGRADED, false);
    }
    public void setIsAppUpgraded(boolean value){
        put(KEY_PREF_APP_UPGRADED, value);
    }

    public boolean getFirstTime(){
        return getInt(KEY_PREF_FIRST_TIME, 0) == NOT_FIRST_TIME_SIGNATURE?false:true;
    }
    public void setFirstTime(boolean firstTime){
        put(KEY_PREF_FIRST_TIME, firstTime ? 0 : NOT_FIRST_TIME_SIGNATURE);
    }

 



    /**
     * Each action type gets its own flag: the type number is turned into a string, for example 3
     * becomes "3", and passed with the key. Unset types read false.
     */
    public boolean getActionConsumed(int type){
        return getBoolean(type+"", KEY_PREF_ACTION_CONSUMED, false);
    }
    public void setActionConsumed(int type, boolean value){
        put(type+"", KEY_PREF_ACTION_CONSUMED, value);
    }



    public String getTheme(){
        return getString(KEY_PREF_THEME, ThemeValues.LIGHT);
    }
    public void setTheme(String value){
         put(KEY_PREF_THEME, value);
    }

    /**
     * Falls back to the raw device language, which unlike getDefaultLanguage may not be one of the
     * supported values.
     */
    public String getLanguage(){
        return getString(KEY_PREF_LANGUAGE,AppHelper.getLanguage());
    }
    public void setLanguage(String value){
        put(KEY_PREF_LANGUAGE, value);
    }




}
