/*
 * Keeps the ad library's settings: timing values go in a shared preferences file, and the enabled
 * ad providers go in the providers table through ProviderDao. A provider counts as enabled exactly
 * when a row with its key exists, so enabling inserts or updates a row and disabling deletes it.
 * settingsNeedUpdate combines the stored cache time, the stored timeout and the provider count to
 * tell whether settings should be fetched again.
 */
package com.privenex.tafad.settings;

import android.content.Context;

import com.privenex.taflib.helpers.BasePrefsHelper;

import java.util.List;

public class SettingsManager extends BasePrefsHelper {

    public static String TAG = SettingsManager.class.getSimpleName();

    private static SettingsManager sInstance;

    public static String SHARED_PREFERENCES_NAME = "tafad_prefs";

    public static String KEY_FIRST_TIME = "prefFirstTime";
    public static String KEY_SETTINGS_CACHE_TIME = "prefSettingsCacheTime";
    public static String KEY_ADS_CACHE_TIMEOUT = "prefAdsCacheTimeout";
    public static String KEY_SETTINGS_CACHE_TIMEOUT = "prefSettingsCacheTimeout";

    private ProviderDao mProviderDao;

    public static synchronized SettingsManager i(Context context){
        if (sInstance == null) {
            sInstance = new SettingsManager(context);
        }
        return sInstance;
    }


    public SettingsManager(Context context) {
        super(context);

        // The first-run flag reads true when its key is missing, so the defaults are written only
        // once. This check relies on the preference access from the base class working right after
        // super(context).
        if (getFirstTime()) {
            loadDefaultPrefs();
            setFirstTime(false);
        }

        mProviderDao = ProviderDao.i(context);
    }

    @Override
    protected String getSharedPreferencesName(){
        return SHARED_PREFERENCES_NAME;
    }

    /**
     * Writes zeros to all three timing keys, so after the first run getAdsCacheTimeout returns 0
     * rather than its seven-year fallback.
     */
    public void loadDefaultPrefs(){
        setFirstTime(false);
        setAdsCacheTimeout(0);
        setSettingsCacheTimeout(0);
        setSettingsCacheTime(0);
    }

    // Providers
    public List<AdProviderResource> getEnabledProviders() {
        return mProviderDao.getAll();
    }
    public void disableAllProviders() {
        mProviderDao.deleteAll();
    }

    /**
     * Works as an upsert by key: an existing row only has its priority changed, and otherwise a
     * new row is added.
     */
    public void enableProvider(String key, int priority) {
        AdProviderResource providerEntity = mProviderDao.findByKey(key);
        if (providerEntity != null){
            // update
            providerEntity.setPriority(priority);
            mProviderDao.update(providerEntity);
        } else {
            // add
            providerEntity = new AdProviderResource(key, priority);
            mProviderDao.add(providerEntity);
        }

    }

    public void disableProvider(String key) {
        mProviderDao.deleteByKey(key);
    }

    public boolean isProviderEnabled(String key) {
        return mProviderDao.existsByKey(key);
    }


    public boolean getFirstTime() {
        return getBoolean(KEY_FIRST_TIME, true);
    }

    public void setFirstTime(boolean value) {
        putBoolean(KEY_FIRST_TIME, value);
    }



    public long getAdsCacheTimeout() {
        // A day is 86,400,000 ms, and 365 days times 7 gives 220,752,000,000 ms. That value is
        // returned only when the key is absent.
        long timeDay = 1000*24*60*60;
        long timeYear = timeDay * 365;
        long defValue = timeYear * 7; //7 years
        return getLong(KEY_ADS_CACHE_TIMEOUT, defValue);
    }

    public void setAdsCacheTimeout(long value) {
        putLong(KEY_ADS_CACHE_TIMEOUT, value);
    }

    public long getSettingsCacheTimeout() {
        long defValue = 0;
        return getLong(KEY_SETTINGS_CACHE_TIMEOUT, defValue);
    }

    public void setSettingsCacheTimeout(long value) {
        long timeDay = 1000*24*60*60;
        // capped at one week
        value = (value > 7*timeDay ? 7*timeDay : value);
        putLong(KEY_SETTINGS_CACHE_TIMEOUT, value);
    }

    public boolean isSettingsCacheTimedout(){
        // With the defaults of time 0 and timeout 0, this is true for any current clock value, so
        // settings count as stale until a cache time is stored.
        return (System.currentTimeMillis() - getSettingsCacheTime() > getSettingsCacheTimeout());
    }

    public boolean settingsNeedUpdate(){

        // Also true when the providers table is empty, whatever the timeout says.
        return (isSettingsCacheTimedout() || getEnabledProviders().size() == 0);
    }


    public long getSettingsCacheTime() {
        return getLong(KEY_SETTINGS_CACHE_TIME, 0);
    }

    public void setSettingsCacheTime(long value) {
        putLong(KEY_SETTINGS_CACHE_TIME, value);
    }


}
