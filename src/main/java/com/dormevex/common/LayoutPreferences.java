/*
 * Saves and restores screen layout settings in one of two private SharedPreferences files, chosen
 * by orientation. LayoutSettings carries the values. load fills an instance the caller supplies
 * and save writes one back. Both read data.rects, so the caller must set rects to an array before
 * either call. Rectangles are stored per index under "left", "top", "right" and "bottom" with the
 * index appended.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;

public class LayoutPreferences {
	public static class LayoutSettings
	{
		int width;
		int height;
		int baseVpadSize;
		float screenScale;
		boolean vpadEnabled;
		boolean fastForwardEnabled;
		boolean quickSaveEnabled;
		boolean quickLoadEnabled;
		int  screenAspectRatio;
		Rect[] rects;
		
		/**
		 * These defaults enable every toggle, whereas load defaults them to whether the device has
		 * a touch screen.
		 */
		public LayoutSettings()
		{
			width = 0;
			height = 0;
			baseVpadSize = 0;
			screenScale = -1;
			screenAspectRatio = 0;
			vpadEnabled = true;
			quickLoadEnabled = true;
			quickSaveEnabled = true;
			fastForwardEnabled = true;
			rects = null;
		}
	}
	
	public static void load(Context context, boolean landscape, LayoutSettings data) {
		SharedPreferences prefs = context.getSharedPreferences((landscape) ?
				"layout_default_landscape" : "layout_default_portrait", Context.MODE_PRIVATE);
	
		data.width = prefs.getInt("width", 0);
		data.height = prefs.getInt("height", 0);
		data.baseVpadSize = prefs.getInt("base_vpad_size", 0);
		data.screenScale = prefs.getFloat("screen_scale", -1);
		data.vpadEnabled = prefs.getBoolean("vpad_enabled",
				EmuEnvironment.isExistTouchScreen(context));
		data.quickSaveEnabled = prefs.getBoolean("quicksave_enabled",
				EmuEnvironment.isExistTouchScreen(context));
		data.quickLoadEnabled = prefs.getBoolean("quickload_enabled",
				EmuEnvironment.isExistTouchScreen(context));
		data.fastForwardEnabled = prefs.getBoolean("fastforward_enabled",
				EmuEnvironment.isExistTouchScreen(context));
		data.screenAspectRatio = prefs.getInt("screen_aspect_ratio", 0);
		
		// Only slots that already hold a non-empty Rect are updated, so the caller pre-fills rects
		// with defaults. A stored rect is applied only when all four edges were saved, because -1
		// marks an edge as absent.
		for(int i = 0; i < data.rects.length; i++) {
			if (data.rects[i] != null && !data.rects[i].isEmpty()) {
				int left = prefs.getInt("left" + i, -1);
				int top = prefs.getInt("top" + i, -1);
				int right = prefs.getInt("right" + i, -1);
				int bottom = prefs.getInt("bottom" + i, -1);
				if (left != -1 && top != -1 && right != -1 && bottom != -1) {
					data.rects[i].left = left;
					data.rects[i].top = top;
					data.rects[i].right = right;
					data.rects[i].bottom = bottom;
				}
			}
		}
	}
	
	public static void save(Context context, boolean landscape, LayoutSettings data) {
		SharedPreferences prefs = context.getSharedPreferences((landscape) ?
				"layout_default_landscape" : "layout_default_portrait", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putInt("width", data.width);
		editor.putInt("height", data.height);
		editor.putInt("base_vpad_size", data.baseVpadSize);
		editor.putFloat("screen_scale", data.screenScale);
		editor.putBoolean("vpad_enabled", data.vpadEnabled);
		editor.putBoolean("quicksave_enabled", data.quickSaveEnabled);
		editor.putBoolean("quickload_enabled", data.quickLoadEnabled);
		editor.putBoolean("fastforward_enabled", data.fastForwardEnabled);
		editor.putInt("screen_aspect_ratio", data.screenAspectRatio);

		for (int i = 0; i < data.rects.length; i++) {
			// Every slot must be non-null here. Empty rects are not written, so any entries
			// already stored for that index stay in the file. Each written slot also records the
			// control name from DefaultLayout.controlNames at the same index.
			if (!data.rects[i].isEmpty()) {
				editor.putString("type" + i, DefaultLayout.controlNames[i]);
				editor.putInt("left" + i, data.rects[i].left);
				editor.putInt("top" + i, data.rects[i].top);
				editor.putInt("right" + i, data.rects[i].right);
				editor.putInt("bottom" + i, data.rects[i].bottom);
			}
		}
		// commit writes synchronously and returns only after the file is stored.
		editor.commit();
	}
}
