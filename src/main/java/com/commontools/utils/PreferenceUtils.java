/*
 * Opens a named private SharedPreferences file on each getInstance call and reads, writes or
 * clears string values in it. init must run first, because every constructor uses the static
 * Context it stores.
 */
package com.commontools.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按名称读写应用的 SharedPreferences
 */
public class PreferenceUtils {
	private static Context context;
	private final SharedPreferences preferences;

	public static void init(Context context) {
		PreferenceUtils.context = context;
	}

	private PreferenceUtils(String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static PreferenceUtils getInstance(String name) {
		return new PreferenceUtils(name);
	}

	public void setPrefString(String key, String value) {
		// apply makes the value visible to readers at once and writes it to disk in the
		// background.
		preferences.edit().putString(key, value).apply();
	}

	public String getPrefString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void clearPreference() {
		preferences.edit().clear().apply();
	}
}
