/*
 * Stand-in for the Tray preferences library (net.grandcentrix.tray), which no registry reached
 * here serves. It keeps a module's items, as strings, in a private SharedPreferences file named
 * after the module, calls onCreate(version) the first time a module is made and tells the
 * registered listeners which items changed. Only the members taflib calls are here.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.OnTrayPreferenceChangeListener;
import net.grandcentrix.tray.core.TrayItem;
import net.grandcentrix.tray.core.TrayStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrayPreferences {
    private static String FILE_PREFIX = "tray_";
    private static String VERSIONS_FILE = "tray_versions";

    private SharedPreferences mItems;
    private List<OnTrayPreferenceChangeListener> mListeners = new CopyOnWriteArrayList<>();

    public TrayPreferences(Context context, String module, int version) {
        this(context, module, version, TrayStorage.Type.USER);
    }

    public TrayPreferences(Context context, String module, int version, TrayStorage.Type type) {
        mItems = context.getSharedPreferences(FILE_PREFIX + module, Context.MODE_PRIVATE);
        SharedPreferences versions = context.getSharedPreferences(VERSIONS_FILE, Context.MODE_PRIVATE);
        // The version is stored only the first time and never compared again, so a changed version
        // starts no upgrade or downgrade callback, unlike Tray.
        if (!versions.contains(module)) {
            versions.edit().putInt(module, version).commit();
            onCreate(version);
        }
    }

    protected void onCreate(int initialVersion) {
    }

    public void registerOnTrayPreferenceChangeListener(OnTrayPreferenceChangeListener listener) {
        mListeners.add(listener);
    }

    public Collection<TrayItem> getAll() {
        List<TrayItem> items = new ArrayList<>();
        for (Map.Entry<String, ?> entry : mItems.getAll().entrySet()) {
            items.add(new TrayItem(entry.getKey(), (String) entry.getValue()));
        }
        return items;
    }

    public boolean contains(String key) {
        return mItems.contains(key);
    }

    /**
     * A missing key gives null here, and the default of 0 or false in the typed getters below,
     * where Tray throws ItemNotFoundException.
     */
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return mItems.getString(key, defaultValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    public long getLong(String key, long defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public float getFloat(String key) {
        return getFloat(key, 0);
    }

    public float getFloat(String key, float defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Float.parseFloat(value);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, float value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, String value) {
        mItems.edit().putString(key, value).commit();
        Collection<TrayItem> changed = Collections.singletonList(new TrayItem(key, value));
        // Listeners here hear only puts made through this same object, at once on the putting
        // thread, while Tray watches its storage and reports changes made through any instance.
        for (OnTrayPreferenceChangeListener listener : mListeners) {
            listener.onTrayPreferenceChanged(changed);
        }
    }
}
