/*
 * Wraps the app's default SharedPreferences in static calls that store and read values by their
 * runtime type. The shared prefs field starts null and is filled on the first put or get, from the
 * given context or from the application instance. putValue picks the typed setter from the value's
 * class and commits at once; getValue picks the typed getter from the default's class. Values of
 * other types are neither stored nor read.
 */
package com.ixbezo.mobilesecurity.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixbezo.mobilesecurity.MainApplication;

public class PreferenceStore {

	/**
	 * Shared by all callers; null until init or the first putValue or getValue.
	 */
	private static SharedPreferences prefs;

	/**
	 * Each call replaces the instance, even if one is already set.
	 */
	public static void init(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * These private getters assume prefs was set by the public caller.
	 */
	private static int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	private static long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	private static String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	private static boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	private static float getFloat(String key, float defValue) {
		return prefs.getFloat(key, defValue);
	}

	/**
	 * The context is used only while prefs is still null; a null or unsupported value stores
	 * nothing, and commit writes before returning.
	 */
	public static void putValue(String key, Object value, Context context) {
		if (prefs == null) {
			init(context);
		}
		if (value instanceof Float) {
			prefs.edit().putFloat(key, (Float) value).commit();
		} else if (value instanceof Long) {
			prefs.edit().putLong(key, (Long) value).commit();
		} else if (value instanceof Integer) {
			prefs.edit().putInt(key, (Integer) value).commit();
		} else if (value instanceof String) {
			prefs.edit().putString(key, (String) value).commit();
		} else if (value instanceof Boolean) {
			prefs.edit().putBoolean(key, (Boolean) value).commit();
		}
	}

	/**
	 * Same dispatch, falling back to the application instance for the first initialisation.
	 */
	public static void putValue(String key, Object value) {
		if (prefs == null) {
			init(MainApplication.getInstance());
		}
		if (value instanceof Float) {
			prefs.edit().putFloat(key, (Float) value).commit();
		} else if (value instanceof Long) {
			prefs.edit().putLong(key, (Long) value).commit();
		} else if (value instanceof Integer) {
			prefs.edit().putInt(key, (Integer) value).commit();
		} else if (value instanceof String) {
			prefs.edit().putString(key, (String) value).commit();
		} else if (value instanceof Boolean) {
			prefs.edit().putBoolean(key, (Boolean) value).commit();
		}
	}

	/**
	 * For example getValue("k", 5) calls getInt("k", 5): a missing key gives 5, while a key
	 * holding a String makes getInt throw ClassCastException, which is caught so null is returned.
	 * A null or unsupported default also gives null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getValue(String key, Object defaultValue, Context context) {
		T result = null;

		if (prefs == null) {
			init(context);
		}

		try {
			// get the object inside pref data according key
			if (defaultValue instanceof String) {
				result = (T) defaultValue.getClass().cast(getString(key, (String) defaultValue));
			} else if (defaultValue instanceof Long) {
				result = (T) defaultValue.getClass().cast(getLong(key, (Long) defaultValue));
			} else if (defaultValue instanceof Integer) {
				result = (T) defaultValue.getClass().cast(getInt(key, (Integer) defaultValue));
			} else if (defaultValue instanceof Float) {
				result = (T) defaultValue.getClass().cast(getFloat(key, (Float) defaultValue));
			} else if (defaultValue instanceof Boolean) {
				result = (T) defaultValue.getClass().cast(getBoolean(key, (Boolean) defaultValue));
			}
		} catch (ClassCastException e) {}
		return result;
	}

	/**
	 * Same lookup as the context variant, initialised from the application instance.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getValue(String key, Object defaultValue) {
		T result = null;

		if (prefs == null) {
			init(MainApplication.getInstance());
		}

		try {
			// get the object inside pref data according key
			if (defaultValue instanceof String) {
				result = (T) defaultValue.getClass().cast(getString(key, (String) defaultValue));
			} else if (defaultValue instanceof Long) {
				result = (T) defaultValue.getClass().cast(getLong(key, (Long) defaultValue));
			} else if (defaultValue instanceof Integer) {
				result = (T) defaultValue.getClass().cast(getInt(key, (Integer) defaultValue));
			} else if (defaultValue instanceof Float) {
				result = (T) defaultValue.getClass().cast(getFloat(key, (Float) defaultValue));
			} else if (defaultValue instanceof Boolean) {
				result = (T) defaultValue.getClass().cast(getBoolean(key, (Boolean) defaultValue));
			}
		} catch (ClassCastException e) {}
		return result;
	}

}
