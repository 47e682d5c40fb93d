/*
 * Wraps the default SharedPreferences with typed put and get overloads and a table of listeners
 * for each key. Each put commits the value synchronously, then hands it to every listener stored
 * under that key in mListenerMap, where listeners are keyed by tag. The get overloads return the
 * caller's default when the key is absent or the read throws. Int arrays are stored as
 * comma-joined strings. getInstance lazily builds one shared instance from SApp.getContext().
 */
package com.samsung.sphoto.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.samsung.sphoto.SApp;
import com.samsung.sphoto.util.Logger;

import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class AppPreference {
	private static final String CLASS_NAME = "AppPreference";
	
	/**
	 * Receives the value just written, with primitives boxed: put(key, 5) delivers an Integer 5.
	 */
	public interface OnAppPreferenceChangeListener {
		public abstract void onAppPreferenceChanged(Object newVaule);
	}
	
	public static class Key {
		public final static String KEY_SETTINGS_SEND_CRASH_REPROTS = "setting_send_crash_option";
		
		public final static String KEY_THUMB_VIEW_MODE = "thumb_view_mode";
		
		public final static String KEY_SETTINGS_D2D_RULES_POWER_SUPPLIED = "setting_d2d_rules_power_supplied_option";
		
		public final static String KEY_SETTING_COLOR_THEME = "setting_color_theme";
		public final static String KEY_SETTING_USER_EMAIL_ADDRESS = "setting_user_email_address";
		
		public final static String KEY_LAST_IMAGE_ID = "last_image_id";
		public final static String KEY_LIST_ALBUM_HAVE_NEW_IMG = "list_album_have_new_img";
	}
	
	private SharedPreferences mPreference;
	/**
	 * The outer key is the preference key, and the inner map goes from tag to listener. Concurrent
	 * maps let a table be iterated while other threads change it.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<String, OnAppPreferenceChangeListener>> mListenerMap =
			new ConcurrentHashMap<String, ConcurrentHashMap<String, OnAppPreferenceChangeListener>>();
	
	/**
	 * Set only by getInstance, under that method's class lock.
	 */
	private static AppPreference mInstance;
	
	public AppPreference(Context context) {
		mPreference = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Calls each listener stored under key, on the caller's thread, in no set order. A null value
	 * notifies no one, so remove never reaches listeners.
	 */
	private void broadcastChangeEvent(String key, Object newValue) {
		if (newValue != null) {
			if (!mListenerMap.containsKey(key)) {
				Logger.debug(CLASS_NAME, "broadcastChangeEvent", "not has listener, key: " + key + ", value: " + newValue);
			} else {
				ConcurrentHashMap<String, OnAppPreferenceChangeListener> table = mListenerMap.get(key);
				for (Map.Entry<String, OnAppPreferenceChangeListener> iterable_element : table.entrySet()) {
					Logger.debug(CLASS_NAME, "broadcastChangeEvent", "key: " + key + ", tag: " + iterable_element.getKey());
					iterable_element.getValue().onAppPreferenceChanged(newValue);
				}
			}
		}
	}
	
	public void put(String key, String value) {
		// The listener runs only after commit returns, so a listener that calls get sees the new
		// value. The boolean that commit returns is ignored.
		mPreference.edit().putString(key, value).commit();
		broadcastChangeEvent(key, value);
	}

	public void put(String key, Set<String> value) {
		mPreference.edit().putStringSet(key, value).commit();
		broadcastChangeEvent(key, value);
	}
	
	public void put(String key, float value) {
		mPreference.edit().putFloat(key, value).commit();
		broadcastChangeEvent(key, value);
	}

	public void put(String key, boolean value) {
		mPreference.edit().putBoolean(key, value).commit();
		broadcastChangeEvent(key, value);
	}
	
	public void put(String key, int value) {
		mPreference.edit().putInt(key, value).commit();
		broadcastChangeEvent(key, value);
	}
	
	public void put(String key, long value) {
		mPreference.edit().putLong(key, value).commit();
		broadcastChangeEvent(key, value);
	}
	
	public void remove(String key) {
		mPreference.edit().remove(key).commit();
		broadcastChangeEvent(key, null);
	}

	public String get(String key, String defValue) {
		// If the key holds another type, SharedPreferences throws ClassCastException, and the
		// catch returns the caller's default instead.
		try {
			defValue = mPreference.getString(key, defValue);
		} catch (Exception e) {
		}
		
		return defValue;
	}

	public Set<String> get(String key, Set<String> defValue) {
		try {
			defValue = mPreference.getStringSet(key, defValue);
		} catch (Exception e) {
		}

		return defValue;
	}

	public float get(String key, float defValue) {
		try {
			defValue = mPreference.getFloat(key, defValue);
		} catch (Exception e) {
		}
		
		return defValue;
	}
	
	public int get(String key, int defValue) {
		try {
			defValue = mPreference.getInt(key, defValue);
		} catch (Exception e) {
		}
		
		return defValue;
	}
	
	public long get(String key, long defValue) {
		try {
			defValue = mPreference.getLong(key, defValue);
		} catch (Exception e) {
		}
		
		return defValue;
	}

	public boolean get(String key, boolean defValue) {
		try {
			defValue = mPreference.getBoolean(key, defValue);
		} catch (Exception e) {
		}

		return defValue;
	}
	
	/**
	 * Reads a value written by put(String, int[]). A missing key returns defValue, a stored empty
	 * string returns an empty array, and any token that is not a number falls to the catch and
	 * returns defValue.
	 */
	public int[] get(String key, int[] defValue) {
		int[] savedList = null;
		try {
			if (mPreference.contains(key)) {
				String saveString = mPreference.getString(key, "");
				// StringTokenizer skips empty tokens, so the trailing comma from put adds nothing:
				// "3,7," yields {3, 7}.
				StringTokenizer st = new StringTokenizer(saveString, ",");
				savedList = new int[st.countTokens()];
				for (int i = 0; i < savedList.length; i++) {
					savedList[i] = Integer.parseInt(st.nextToken());
				}
			} else {
				savedList = defValue;
			}
			return savedList;
		} catch (Exception e) {
			savedList = defValue;
		}
		
		return savedList;
	}
	
	/**
	 * value must be non-null. Every element is followed by a comma, so {3, 7} is stored as "3,7,".
	 * Listeners receive the int array itself, not the string.
	 */
	public void put(String key, int[] value) {
		String str = "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length; i++) {
			sb.append(value[i]);
			sb.append(",");
		}
		str = sb.toString();
		
		mPreference.edit().putString(key, str).commit();
		broadcastChangeEvent(key, value);
	}
	
	public boolean contains(String key) {
		return mPreference.contains(key);
	}
	
	/**
	 * synchronized, so concurrent first calls build only one instance. The public constructor can
	 * still create other instances, each with its own listener table.
	 */
	public static synchronized AppPreference getInstance() {
		if (mInstance == null) {
			mInstance = new AppPreference(SApp.getContext());
		}
		
		return mInstance;
	}
	
}
