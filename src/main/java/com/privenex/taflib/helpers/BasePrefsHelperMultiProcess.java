/*
 * Wraps a Tray multi-process preference store behind typed getters and put methods that write only
 * when the stored value differs, with "section:key" composite keys for grouped values.
 * Construction keeps the application context, starts a handler thread, opens the store under the
 * subclass's name at version 1, and registers this object as the store's change listener on that
 * thread. Store changes are passed on to PrefsListeners by the key of the first changed item. A
 * key-to-type map filled through setPrefType drives importing from, and exporting to, platform
 * SharedPreferences. Helpers fill list entries and preference summaries from stored values.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.preference.SeekBarPreference;

import com.privenex.taflib.types.WeakArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.grandcentrix.tray.TrayPreferences;
import net.grandcentrix.tray.core.OnTrayPreferenceChangeListener;
import net.grandcentrix.tray.core.TrayItem;
import net.grandcentrix.tray.core.TrayStorage;

public abstract class BasePrefsHelperMultiProcess implements OnTrayPreferenceChangeListener {
	protected Context mContext;

	/**
	 * Key to TYPE_* code; importPref and exportPrefs act only on keys registered here and skip all
	 * others.
	 */
	private HashMap<String, Integer> mPrefKeys = new HashMap();
	/**
	 * These are boxed Integers, so comparing them with an int type unboxes them and compares
	 * values, not references.
	 */
	static public Integer TYPE_INT = 0;
	static public Integer TYPE_LONG = 1;
	static public Integer TYPE_FLOAT = 2;
	static public Integer TYPE_STRING = 3;
	static public Integer TYPE_BOOLEAN = 4;


	static public String TAG = BasePrefsHelperMultiProcess.class.getSimpleName();
	/**
	 * Volatile so the runnable posted in init reads, on the handler thread, the values written in
	 * startThreads.
	 */
	protected volatile HandlerThread mThread;
	protected volatile Handler mAsyncHandler;

	protected TrayPreferencesImpl mPrefs;

	private WeakArrayList<PrefsListener> mPrefsListeners;

	/**
	 * Skips init, so the store, listener list and handler stay null until a subclass calls init.
	 */
	protected BasePrefsHelperMultiProcess() {
	    super();
	}

	public BasePrefsHelperMultiProcess(Context context) {
		super();
		mContext =  context.getApplicationContext();
		init();
	}
	 /**
	  * startThreads must run first because the post below needs mAsyncHandler. Registration is
	  * asynchronous, so a change made right after construction may happen before the listener is
	  * registered.
	  */
	 protected void init() {
		startThreads();

		// Version 1 is passed to Tray; TrayPreferencesImpl forwards the store's onCreate to the
		// onCreate hook below.
		mPrefs = new TrayPreferencesImpl(mContext, getSharedPreferencesName(), 1);
		 mPrefsListeners = new WeakArrayList();

			mAsyncHandler.post(new Runnable() {
				@Override
				public void run() {
					mPrefs.registerOnTrayPreferenceChangeListener((OnTrayPreferenceChangeListener)BasePrefsHelperMultiProcess.this);
					// Nothing else is posted here, so the thread ends once the listener is in.
					mThread.quitSafely();
				}
			});
	}



	/**
	 * Empty hook, reached through TrayPreferencesImpl.onCreate with the store's initial version.
	 */
	protected void onCreate(int version) {
    }

	protected abstract String getSharedPreferencesName();

	protected Context getContext() {
		return mContext;
	}

	/**
	 * Must be called for a key before migrate, importPref or exportPrefs can handle it; calling it
	 * again for the same key replaces the type.
	 */
	protected void setPrefType(String key, Integer type) {
		mPrefKeys.put(key, type);
	}


	/**
	 * Reads the value with the getter matching the registered type and writes it through the
	 * change-checking put methods. A missing key writes the default (false, 0 or ""). An unknown
	 * type code, or a stored value of another type, raises an exception that is logged, not
	 * thrown.
	 */
	public void importPref(String key, SharedPreferences prefs) {
		try {
			if (mPrefKeys.containsKey(key))  {
				int type = mPrefKeys.get(key);
				if(type == TYPE_BOOLEAN) {
					put(key, prefs.getBoolean(key, false));
				} else if(type == TYPE_INT) {
					put(key, prefs.getInt(key, 0));
				} else if(type == TYPE_FLOAT) {
					put(key, prefs.getFloat(key, 0));
				} else if(type == TYPE_LONG) {
					put(key,prefs.getLong(key, 0));
				} else if(type == TYPE_STRING) {
					put(key,prefs.getString(key, ""));
				} else {
					throw new Exception("Unknown oref type");
				}
			}
		} catch (Exception e) {
			LogHelper.logx(e);
		}
	}
	/**
	 * For each store item whose key is registered, reads the value back from the store by type and
	 * commits it in its own editor. An exception stops the loop, and items committed before it
	 * stay written.
	 */
	public void exportPrefs(SharedPreferences prefs) {
		try {
			Iterator it = mPrefs.getAll().iterator();
			SharedPreferences.Editor editor;
			while(it.hasNext()) {
				TrayItem item = (TrayItem)it.next();
				editor = prefs.edit();

				if (mPrefKeys.containsKey(item.key()))  {
					int type = mPrefKeys.get(item.key());
					if(type == TYPE_BOOLEAN) {
						editor.putBoolean(item.key(), mPrefs.getBoolean(item.key()));
					} else if(type == TYPE_INT) {
						editor.putInt(item.key(), mPrefs.getInt(item.key()));
					} else if(type == TYPE_FLOAT) {
						editor.putFloat(item.key(), mPrefs.getFloat(item.key()));
					} else if(type == TYPE_LONG) {
						editor.putLong(item.key(), mPrefs.getLong(item.key()));
					} else if(type == TYPE_STRING) {
						editor.putString(item.key(), mPrefs.getString(item.key()));
					}
					editor.commit();
				}
			}
		}
		catch(Exception e)
		{
			LogHelper.logx(e);
		}
	}



	/**
	 * Appends a space and the mark to each label whose value is listed, and leaves the values
	 * unchanged. For example, labels ["Dark","Light"], values ["d","l"], list ["l"] and mark
	 * "(PRO)" give "Light (PRO)". Entries must be at least as long as entryValues.
	 */
	public static void markItemsAsPro(ListPreference preference, String[] entries, String[] entryValues, List<String> valuesToRemove, String mark) {
		List<String> entryList = new ArrayList(Arrays.asList(entries));
		List<String> entryValueList = new ArrayList(Arrays.asList(entryValues));
		String val;
		String entry;
		for (int i = 0; i < entryValueList.size(); i++) {
			val = entryValueList.get(i);
			entry = entryList.get(i);
			if (valuesToRemove.contains(val)) {
				entryList.set(i, entry + " " + mark);
			}
		}

		preference.setEntries(entryList.toArray(new String[1]));
		preference.setEntryValues(entryValueList.toArray(new String[1]));
	}

	/**
	 * Removes each listed value together with its label. The two lists shrink in step, so indexOf,
	 * read before iter.remove, gives the label's position. For example, values ["a","b","c"] with
	 * list ["b"] drop index 1 from both lists. If every item is removed, toArray fills the
	 * length-1 array and returns [null].
	 */
	public static void removeListPrefItems(ListPreference preference, String[] entries, String[] entryValues, List<String> valuesToRemove) {
		List<String> entryList = new ArrayList(Arrays.asList(entries));
		List<String> entryValueList = new ArrayList(Arrays.asList(entryValues));
		String val;
		for(Iterator<String> iter = entryValueList.iterator(); iter.hasNext();) {
			val = iter.next();
			if (valuesToRemove.contains(val)) {
				entryList.remove(entryValueList.indexOf(val));
				iter.remove();
			}
		}

		preference.setEntries(entryList.toArray(new String[1]));
		preference.setEntryValues(entryValueList.toArray(new String[1]));
	}


	public void initialize() {

	}
	/**
	 * Copies every key of the platform SharedPreferences file that has the same name as the Tray
	 * module. Keys not registered with setPrefType are logged but ignored, and the old file is
	 * left in place.
	 */
	public void migrate()
	{
		SharedPreferences  prefs = mContext.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
		Map<String, ?> prefsMap = prefs.getAll();
		Set<String> prefsMapKeys = prefsMap.keySet();
		Iterator it = prefsMapKeys.iterator();
		while(it.hasNext()) {
			String key = (String)it.next();
			LogHelper.log(TAG, key);
			importPref(key, prefs);
		}
	}
	public  String getName()
	{
		return getSharedPreferencesName();
	}
	
	public TrayPreferences getSharedPreferences() {
		return mPrefs;
	}
	/**
	 * Section values are stored under section + ":" + key, as the overloads below also build.
	 */
	public boolean contains(String section, String key) {
		return  mPrefs.contains(section+":"+key);
	}
	public boolean contains(String key) {
		return mPrefs.contains(key);
	}

	public List<String> getSubTags(String section) {
		List<String> tags = new ArrayList();
		// The store items are copied into a list before the loop walks them.
		List<TrayItem> tempItems = new ArrayList<TrayItem>(mPrefs.getAll());

		for(TrayItem item: tempItems) {
			if(item.key() != null) {
				// A matching key has the section and its ":" separator stripped. For example,
				// section "a" and key "a:b" give tag "b"; keys "a" and "ab:c" do not match.
				if(item.key().startsWith(section + ":")) {
					int strip = section.length() + 1;
					tags.add(item.key().substring(strip));
				}
			}
		}

		return tags;

	}
	public int getInt(String key, int defaultValue) {
		return mPrefs.getInt(key, defaultValue);
	}
	/**
	 * Writes only if the key is missing or its value differs. The default 0 is never used for the
	 * comparison, because contains is checked first.
	 */
	public void put(String key, int s) {
		if (!contains(key) || getInt(key, 0) != s) {
			mPrefs.put(key, s);
		}
	}
	public int getInt(String section, String key, int defaultValue) {
		return mPrefs.getInt(section+":"+key, defaultValue);
	}

	/**
	 * Same write-if-different rule, applied to the "section:key" composite key.
	 */
	public void put(final String section, final String key, final int v) {
		String actualKey = section+":"+key;
		if (!contains(actualKey) ||  getInt(actualKey, 0) != v) {
			mPrefs.put(actualKey, v);
		}
	}


	public long getLong(String key, long defaultValue) {
		return mPrefs.getLong(key, defaultValue);
	}
	public void put(String key, long s) {
		if (!contains(key) ||  getLong(key, 0) != s) {
			mPrefs.put(key, s);
		}
	}
	public float getFloat(String key, float defaultValue) {
          return  mPrefs.getFloat(key, defaultValue);
      }
	public void put(String key, float s) {
		// Floats are compared with !=, so any difference, however small, causes a write.
		if(!contains(key)  ||  getFloat(key, 0f) != s) {
			mPrefs.put(key, s);
		}
	}
	public float getFloat(String key, String subKey, float defaultValue) {
		return mPrefs.getFloat(key+":"+subKey, defaultValue);
	}

	public void put(String key, String subKey, float s) {
		String actualKey = key+":"+subKey;
		if(!contains(actualKey) || getFloat(actualKey, 0f) != s) {
			mPrefs.put(actualKey, s);
		}
	}
	public boolean getBoolean(String key, boolean defaultValue) {
		return mPrefs.getBoolean(key, defaultValue);
	}
	public void put(String key, boolean b) {
		if(!contains(key)  ||  getBoolean(key, false) != b) {
			mPrefs.put(key, b);
		}
	}
	public boolean getBoolean(String key, String subKey, boolean defaultValue) {
		return mPrefs.getBoolean(key+":"+subKey, defaultValue);
	}
	public void put(String key, String subKey, boolean b) {
		String actualKey = key+":"+subKey;
		if(!contains(actualKey) ||  getBoolean(actualKey, false) != b) {
			mPrefs.put(actualKey, b);
		}
	}

	public String getString(String key, String defaultValue) {
		return mPrefs.getString(key, defaultValue);
	}
	public void put(String key, String s) {
		// Writes when the key is missing, when the stored value is null, or when it is not equal
		// to s. A null s with a non-null stored value fails equals and is written.
		if(!contains(key)  || getString(key, "") == null  || !getString(key, "").equals(s)) {
			mPrefs.put(key, s);
		}
	}

	public String getString(String key, String subKey, String defaultValue) {
		return mPrefs.getString(key+":"+subKey, defaultValue);
	}

	public void put(String key, String subKey, String s) {
		String actualKey = key+":"+subKey;
		if(!contains(actualKey) ||  getString(actualKey, "") == null || !getString(actualKey, "").equals(s)) {
			mPrefs.put(actualKey, s);
		}
	}

	/**
	 * Lists every store item as "key : value", one per line, under a heading with the module name.
	 */
	public String toString() {
		String txt = "Shared preferences ("+getSharedPreferencesName()+")\n";
		Iterator it = mPrefs.getAll().iterator();

		while(it.hasNext()) {
			TrayItem item = (TrayItem)it.next();
			txt+=item.key()+" : "+item.value()+"\n";
		}
		return txt;
	}

	/**
	 * Fires the listener once at once with the current value. That value is read from the default
	 * SharedPreferences, not from the Tray store: a boolean with default true for checkboxes,
	 * otherwise a string with default "".
	 */
	public void bindPreferenceToChangeListener(Preference preference, Preference.OnPreferenceChangeListener listener) {
		preference.setOnPreferenceChangeListener(listener);
		if(preference instanceof CheckBoxPreference) {
			listener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), true));
		}
		else {
			listener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
		}
	}

	/**
	 * Takes the summary from the Tray store, not the preference's own storage. A list value with
	 * no matching entry gives index -1 and a null summary. Other preference types are left
	 * unchanged, and the result is always true.
	 */
	public boolean updatePreferenceSummary(Context context, Preference preference, String prefKey) {
		if (preference instanceof EditTextPreference) {
			preference.setSummary(mPrefs.getString(prefKey, ""));
		} else if (preference instanceof ListPreference) {
			// For list preferences, figure out the label of the selected value
			String stringValue = mPrefs.getString(prefKey, "");
			ListPreference listPreference = (ListPreference) preference;
			int prefIndex = listPreference.findIndexOfValue(stringValue);

			preference.setSummary((String) (prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null));
		}

		return true;

	}

	public boolean updatePreferenceSummary(Context context, android.support.v7.preference.Preference preference, String prefKey) {
		if (preference instanceof android.support.v7.preference.EditTextPreference) {
			preference.setSummary(mPrefs.getString(prefKey, ""));
		} else if (preference instanceof android.support.v7.preference.ListPreference) {
			// For list preferences, figure out the label of the selected value
			String stringValue = mPrefs.getString(prefKey, "");
			android.support.v7.preference.ListPreference listPreference = (android.support.v7.preference.ListPreference) preference;
			int prefIndex = listPreference.findIndexOfValue(stringValue);
			preference.setSummary((String) (prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null));
		}
		else if (preference instanceof SeekBarPreference) {
			// For seek bar preferences, show the current value against the maximum
			int val = mPrefs.getInt(prefKey, 0);
			SeekBarPreference seek = (SeekBarPreference) preference;
			String suffix = "/"+seek.getMax();
			seek.setSummary(val+suffix);
		}
		return true;
	}


	/**
	 * Lets Tray's creation callback reach the outer class's onCreate hook after Tray's own
	 * handling.
	 */
	class TrayPreferencesImpl extends TrayPreferences {
		public TrayPreferencesImpl(Context context, String module, int version) {
			super(context, module, version);
		}
		public TrayPreferencesImpl(Context context, String module, int version, TrayStorage.Type type) {
			super(context, module, version, type);
		}

		@Override
		protected void onCreate(int initialVersion) {
			super.onCreate(initialVersion);
			BasePrefsHelperMultiProcess.this.onCreate(initialVersion);
		}
	}

	private void startThreads() {
		mThread = new HandlerThread("");
		mThread.start();
		mAsyncHandler =  new Handler(mThread.getLooper());
	}


	public void addPrefsListener(PrefsListener listener) {
		// addUnique keeps the same listener from being added twice.
		mPrefsListeners.addUnique( listener);
	}
	public void removePrefsListener(PrefsListener listener) {
		mPrefsListeners.remove(listener);
	}
	/**
	 * Runs on whatever thread calls onTrayPreferenceChanged, and logs each listener before calling
	 * it.
	 */
	public void notifyListeners(String prefKey) {
		for(PrefsListener listener: mPrefsListeners) {
			LogHelper.log(TAG, "key "+prefKey +" listener "+listener);
			listener.onPrefChanged(prefKey);
		}
	}

	@Override
	public void onTrayPreferenceChanged(Collection<TrayItem> items) {
		if(items.iterator().hasNext()) {
			notifyListeners(items.iterator().next().key());
		}
	}


	
	public interface PrefsListener {
		public void onPrefChanged(String prefKey);
	}


}
