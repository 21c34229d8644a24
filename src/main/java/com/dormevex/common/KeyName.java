package com.dormevex.common;

import android.content.Context;
import android.view.KeyEvent;

import com.solvivan.gba.gameboyadvancedemulator.R;

import java.lang.reflect.Field;

public class KeyName {
	/**
	 * KEYCODE_BUTTON_A reads "BUTTON A"; 0 means unbound.
	 */
	public static String getKeyName(Context context, int keyCode) {
		if (keyCode == 0)
			return context.getString(R.string.title_gamepad_key_none);
		String name = KeyEvent.keyCodeToString(keyCode);
		// Without the system's native name table (as on a JVM host) that is only the number, so the
		// name is taken from KeyEvent's constant.
		if (!name.startsWith("KEYCODE_")) {
			for (Field field : KeyEvent.class.getFields()) {
				try {
					if (field.getName().startsWith("KEYCODE_") && field.getType() == int.class
							&& field.getInt(null) == keyCode) {
						name = field.getName();
						break;
					}
				} catch (IllegalAccessException e) {
				}
			}
		}
		if (name.startsWith("KEYCODE_"))
			name = name.substring(8);
		return name.replace('_', ' ');
	}
}
