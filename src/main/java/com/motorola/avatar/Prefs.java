/*
 * Wraps the app's default SharedPreferences, fetched anew through AvatarApplication.getContext()
 * on each call, so nothing here works before that context is set. Getters return the stored value
 * or the given default. Writers commit one key per call. The boolean and long getters also accept
 * a value stored as a string.
 */
package com.motorola.avatar;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class Prefs {

	/**
	 * Each key holds the time in milliseconds when its one-time job ran; AvatarApplication only
	 * checks whether the key exists.
	 */
	public static final String PREFS_NOTIFICATION_DEPRECATE_POSTED = "PREFS_NOTIFICATION_DEPRECATE_POSTED";
	public static final String PREFS_SHOWS_DELETED = "PREFS_SHOWS_DELETED";
	
	public static String get(final String preferenceName) {
		return get(preferenceName, null);
	}
	
	public static String get(final String preferenceName, final String defaultValue) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AvatarApplication.getContext());
		return preferences.getString(preferenceName, defaultValue);
	}

	public static boolean get(final String preferenceName, final boolean defaultValue) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AvatarApplication.getContext());
		boolean result;
		// getBoolean throws when the key holds another type, and then the string form is parsed.
		// Any text other than "true", in any case, gives false, and a value that is neither a
		// boolean nor a string makes the second read throw too.
		try {
			result = preferences.getBoolean(preferenceName, defaultValue);
		} catch (Exception e) {
			// value may be stored as a string
			result = Boolean.parseBoolean(preferences.getString(preferenceName, Boolean.toString(defaultValue)));
		}
		return result;
	}

	public static long get(final String preferenceName, final long defaultValue) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AvatarApplication.getContext());
		long result;

		// Same fallback as for booleans: a stored string "1500" gives 1500, but text that is not a
		// number, or a value of another type, throws out of this method.
		try {
			result = preferences.getLong(preferenceName, defaultValue);
		} catch (Exception e) {
			result = Long.parseLong(preferences.getString(preferenceName, Long.toString(defaultValue)));
		}

		return result;
	}

	public static Set<String> getStringSet(final String preferenceName) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AvatarApplication.getContext());
		// Returns null when the key is absent.
		return preferences.getStringSet(preferenceName, null);
	}

	public static void put(final String preferenceName, final String value) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AvatarApplication.getContext());
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(preferenceName, value);
		// commit writes to disk before returning, so each put blocks the calling thread.
		editor.commit();
	}

	public static void put(final String preferenceName, final boolean value) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AvatarApplication.getContext());
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(preferenceName, value);
		editor.commit();
	}

	public static void put(final String preferenceName, final long value) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AvatarApplication.getContext());
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(preferenceName, value);
		editor.commit();
	}

	public static void put(final String preferenceName, final Set<String> value) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AvatarApplication.getContext());
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putStringSet(preferenceName, value);
		editor.commit();
	}

	public static boolean contains(final String preferenceName) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AvatarApplication.getContext());
		return preferences.contains(preferenceName);
	}
	
	public static void remove(final String preferenceName) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AvatarApplication.getContext());
		final SharedPreferences.Editor editor = preferences.edit();
		editor.remove(preferenceName);
		editor.commit();
	}

	/**
	 * Removes the show's own settings, the keys that begin with "lua.", and keeps the app's.
	 */
	public static void clear() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AvatarApplication.getContext());
		final SharedPreferences.Editor editor = preferences.edit();
		// The removals gather in one editor and are committed after the loop, so the key set from
		// getAll is not changed while it is iterated. A store with no lua. keys still commits an
		// empty edit.
		for (String key : preferences.getAll().keySet()) {
			if (key.startsWith("lua.")) {
				editor.remove(key);
			}
		}
		editor.commit();
	}
}
