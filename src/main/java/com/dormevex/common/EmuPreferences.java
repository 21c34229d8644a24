/*
 * Thin wrappers over the default preferences that take string resource ids as keys. Defaults go
 * through setDef, which writes only when the key is absent, so a user's choice is never replaced.
 * Every non-boolean value, setFloat included, is written as its toString text. getInt and getFloat
 * read the raw stored object, so a String, Integer or Float all work.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Default SharedPreferences under the key held by a string resource. Numbers are stored as strings, as
 * ListPreference holds them; the readers also take values stored as ints or floats.
 */
public class EmuPreferences {
	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void setDef(Context context, int keyRes, Object value) {
		String key = context.getString(keyRes);
		SharedPreferences sp = prefs(context);
		if (sp.contains(key)) return;
		if (value instanceof Boolean) {
			sp.edit().putBoolean(key, (Boolean) value).apply();
		} else {
			// setDefInt(-1) stores "-1" and setDefFloat(1.5f) stores "1.5".
			sp.edit().putString(key, value.toString()).apply();
		}
	}

	public static void setDefBoolean(Context context, int keyRes, boolean value) {
		setDef(context, keyRes, value);
	}

	public static void setDefInt(Context context, int keyRes, int value) {
		setDef(context, keyRes, value);
	}

	public static void setDefFloat(Context context, int keyRes, float value) {
		setDef(context, keyRes, value);
	}

	public static void setFloat(Context context, int keyRes, float value) {
		prefs(context).edit().putString(context.getString(keyRes), Float.toString(value)).apply();
	}

	public static boolean getBoolean(Context context, int keyRes, boolean def) {
		return prefs(context).getBoolean(context.getString(keyRes), def);
	}

	public static int getInt(Context context, int keyRes, int def) {
		// Reading through getAll avoids the ClassCastException that getString would throw for a
		// value stored as a number; a missing key or a value of another type returns def.
		Object value = prefs(context).getAll().get(context.getString(keyRes));
		// A string that is not a whole number, such as "1.5", throws NumberFormatException.
		if (value instanceof String) return Integer.parseInt((String) value);
		return (value instanceof Number) ? ((Number) value).intValue() : def;
	}

	public static float getFloat(Context context, int keyRes, float def) {
		Object value = prefs(context).getAll().get(context.getString(keyRes));
		if (value instanceof String) return Float.parseFloat((String) value);
		return (value instanceof Number) ? ((Number) value).floatValue() : def;
	}
}
