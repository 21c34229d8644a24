/*
 * Holds the pixel rectangles of the on-screen controls and the game frame for the current view
 * size and orientation. onSizeChanged records the view size and reloads preferences.
 * layoutControls from DefaultLayout then computes a default layout, and restoreSettings overlays
 * the layout saved for that orientation and rescales it to the view. Each rect id's visibility
 * follows the enable flags, and saveSettings writes the rects and flags back per orientation. The
 * constructor flags pick fixed aspect, custom layout and extra buttons, and setScale sets the
 * snapping grid.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;

import com.dormevex.engine.EmuEngine;
import com.solvivan.gba.gameboyadvancedemulator.R;

public class EmuLayout extends DefaultLayout {

	/**
	 * Slots 7 and 15 are derived through getCustomABYB: 7 from 1 and 2, and 15 from 14 and 2.
	 */
	private Rect[] rects = new Rect[16];

	private float scale = 1.0f;

	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefBoolean(context,
				R.string.pref_key_input_vpad_enable_ab, true);
		EmuPreferences.setDefInt(context,
				R.string.pref_key_input_vpad_size_landscape, 0);
		EmuPreferences.setDefInt(context,
				R.string.pref_key_input_vpad_size_portrait, 0);
		EmuPreferences.setDefFloat(context,
				R.string.pref_key_graphics_frame_size, -1.0f);
		EmuPreferences.setDefInt(context,
				R.string.pref_key_graphics_aspect_ratio, 0);
		EmuPreferences.setDefBoolean(context,
				R.string.pref_key_input_vpad_enable_yb, true);
	}

	private boolean abEnabled = true;
	private int aspectRatio = 0;
	private boolean customLayout = false;
	private boolean extraButtons = false;
	private boolean fixedAspect = false;

	private float frameSize = -1.0f;
	private boolean fastForwardEnabled = true;

	private int gridSize = 8;

	private boolean ybEnabled = true;
	private int landscapeSize = 0;
	private int portraitSize = 0;

	private int bitmapWidth = 0;
	private int bitmapHeight = 0;

	private int viewWidth = 0;
	private int viewHeight = 0;

	private boolean hideAll = false;

	private boolean quickLoadEnabled = true;
	private boolean quickSaveEnabled = true;
	private boolean vpadEnabled = true;

	private int layoutFlags = 0;

	/**
	 * Flag bits are 2 for custom layout, 4 for fixed aspect and 8 for extra buttons; the whole
	 * value is also kept and passed on to the layout helpers.
	 */
	public EmuLayout(Context context, int flags) {
		super();

		loadPreferences(context);

		layoutFlags = flags;

		fixedAspect = flagOn(flags, 4);
		customLayout = flagOn(flags, 2);

		extraButtons = flagOn(flags, 8);
	}

	public float getScale() {
		return scale;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public int getGridSize() {
		return gridSize;
	}

	public int getCurrentSize() {
		return isLandscape() ? landscapeSize : portraitSize;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public boolean isAbEnabled() {
		return abEnabled;
	}

	public boolean isFastForwardEnabled() {
		return fastForwardEnabled;
	}

	public boolean isFixedAspect() {
		return fixedAspect;
	}

	/**
	 * A square view counts as portrait, so it uses portraitSize and the portrait saved layout.
	 */
	public boolean isLandscape() {
		return viewWidth > viewHeight;
	}

	public boolean isVpadEnabled() {
		return vpadEnabled;
	}

	public boolean isQuickLoadEnabled() {
		return quickLoadEnabled;
	}

	public boolean isQuickSaveEnabled() {
		return quickSaveEnabled;
	}

	public boolean isExtraButtons() {
		return extraButtons;
	}

	public boolean isYbAllowed() {
		return ybEnabled && extraButtons;
	}

	public void updateAbLayout() {
		getCustomABYB(rects[1], rects[2], rects[7]);
		trim(rects[7], gridSize, 7);
	}

	public void updateYbLayout() {
		getCustomABYB(rects[14], rects[2], rects[15]);
		trim(rects[15], gridSize, 15);
	}

	public void setFastForwardEnabled(boolean enabled) {
		fastForwardEnabled = enabled;
	}

	public void setQuickLoadEnabled(boolean enabled) {
		quickLoadEnabled = enabled;
	}

	public void setQuickSaveEnabled(boolean enabled) {
		quickSaveEnabled = enabled;
	}

	public void setVpadEnabled(boolean enabled) {
		vpadEnabled = enabled;
	}

	/**
	 * Ids of 16 and above return null; a slot within range may still hold null.
	 */
	public Rect getRect(int id) {
		if (id >= rects.length) {
			return null;
		}
		return rects[id];
	}

	/**
	 * Ids 8 and 9 are always shown and unknown ids never are; 7 also needs abEnabled, and 15 needs
	 * both extraButtons and ybEnabled.
	 */
	public boolean isButtonVisible(int id) {
		switch (id) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 13:
		case 14:
			return vpadEnabled;

		case 8:
		case 9:
			return true;

		case 10:
			return quickSaveEnabled;
		case 11:
			return quickLoadEnabled;
		case 12:
			return fastForwardEnabled;

		case 7:
			return vpadEnabled && abEnabled;
		case 15:
			return vpadEnabled && extraButtons && ybEnabled;

		default:
			return false;
		}
	}

	/**
	 * Saves the current orientation only; the vpad size also goes into the default shared
	 * preferences as a string under that orientation's key, and commit writes it before returning.
	 */
	public void saveSettings(Context context) {
		LayoutPreferences.LayoutSettings settings = new LayoutPreferences.LayoutSettings();
		settings.width = viewWidth;
		settings.height = viewHeight;
		settings.baseVpadSize = getCurrentSize();
		settings.screenScale = frameSize;
		settings.screenAspectRatio = aspectRatio;
		settings.vpadEnabled = vpadEnabled;
		settings.quickSaveEnabled = quickSaveEnabled;
		settings.quickLoadEnabled = quickLoadEnabled;
		settings.fastForwardEnabled = fastForwardEnabled;
		settings.rects = rects;
		LayoutPreferences.save(context, isLandscape(), settings);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (isLandscape()) {
			prefs
				.edit()
				.putString(context.getString(R.string.pref_key_input_vpad_size_landscape),
					"" + landscapeSize)
					.commit();
		} else {
			prefs
				.edit()
				.putString(context.getString(R.string.pref_key_input_vpad_size_portrait),
					"" + portraitSize)
					.commit();
		}
	}

	public void release() {
	}

	/**
	 * gridSize is eight times scale, truncated: scale 1.5 gives 12 and scale 0.9 gives 7. Zeroing
	 * the view size makes the next hasSizeChanged call report a change for any view of nonzero
	 * size.
	 */
	public void setScale(float scale) {
		this.scale = scale;

		gridSize = (int) (8 * this.scale);

		viewWidth = 0;
		viewHeight = 0;

		if (customLayout) {
			bitmapWidth = EmuEngine.getBitmapWidth(0);
			bitmapHeight = EmuEngine.getBitmapHeight(0);
		} else {
			bitmapWidth = EmuEngine.getBitmapWidth(0);
			bitmapHeight = EmuEngine.getBitmapHeight(0);
		}
	}
	public void loadPreferences(Context context) {
		abEnabled = EmuPreferences.getBoolean(context, R.string.pref_key_input_vpad_enable_ab, true);
		landscapeSize = EmuPreferences.getInt(context,R.string.pref_key_input_vpad_size_landscape, 0);
		portraitSize = EmuPreferences.getInt(context, R.string.pref_key_input_vpad_size_portrait, 0);
		frameSize = EmuPreferences.getFloat(context, R.string.pref_key_graphics_frame_size, -1.0f);
		aspectRatio = EmuPreferences.getInt(context,R.string.pref_key_graphics_aspect_ratio, 0);
		ybEnabled = EmuPreferences.getBoolean(context,R.string.pref_key_input_vpad_enable_yb, true);
	}

	/**
	 * Reports a change when either the engine's bitmap size or the view's size differs from the
	 * values last recorded.
	 */
	public boolean hasSizeChanged(View view) {

		boolean isChanged = false;
		if (bitmapWidth != EmuEngine.getBitmapWidth(0)
				|| bitmapHeight != EmuEngine.getBitmapHeight(0)) {
			isChanged = true;
		}

		int width = view.getWidth();
		int height = view.getHeight();
		if (width != viewWidth || height != viewHeight) {
			isChanged = true;
		}

		return isChanged;
	}

	/**
	 * The vpad size comes from the current orientation, e.g. portraitSize for a 720 by 1280 view.
	 */
	private void layoutItems(Context context, Rect[] rects) {
		layoutControls(rects, viewWidth, viewHeight, scale, frameSize,
				aspectRatio, isLandscape() ? landscapeSize : portraitSize,
				layoutFlags);
	}

	/**
	 * Order matters: preferences must be loaded before layoutItems reads frameSize, aspectRatio
	 * and the size, and restoreSettings comes last so that saved rects replace the defaults just
	 * computed.
	 */
	public void onSizeChanged(Context context, int width, int height) {
		viewWidth = width;
		viewHeight = height;

		if (customLayout) {
			bitmapWidth = EmuEngine.getBitmapWidth(0);
			bitmapHeight = EmuEngine.getBitmapHeight(0);
			loadPreferences(context);
			layoutItems(context, rects);
			restoreSettings(context);
		} else {
			bitmapWidth = EmuEngine.getBitmapWidth(0);
			bitmapHeight = EmuEngine.getBitmapHeight(0);
			loadPreferences(context);
			layoutItems(context, rects);
			restoreSettings(context);
		}

	}

	/**
	 * Only the current orientation's size changes, and all four optional groups are switched back
	 * on before the layout is recomputed; nothing is persisted until saveSettings.
	 */
	public void setSizeForOrientation(Context context, int size) {
		if (isLandscape()) {
			landscapeSize = size;
		} else {
			portraitSize = size;
		}
		vpadEnabled = true;
		quickSaveEnabled = true;
		quickLoadEnabled = true;
		fastForwardEnabled = true;

		layoutItems(context, rects);
	}

	/**
	 * Rect 8 is pinned to the top-right corner at its default size. Any other rect keeps its left
	 * and top, takes its default size and is snapped by trim. Changing 1 or 2 refreshes rect 7,
	 * and changing 14 or 2 refreshes rect 15, so 2 updates both.
	 */
	public void layoutItem(int rectType, int controlSizeMode) {

		Rect size = getItemDefaultSize(rectType, controlSizeMode, scale, layoutFlags);
		if (rectType == 8) {
			rects[rectType].left = viewWidth - size.width();
			rects[rectType].top = 0;
			rects[rectType].right = viewWidth;
			rects[rectType].bottom = size.height();
		} else {
			rects[rectType].right = rects[rectType].left + size.width();
			rects[rectType].bottom = rects[rectType].top + size.height();
			trim(rects[rectType], this.gridSize, rectType);
		}
		if (rectType == 1 || rectType == 2) {
			updateAbLayout();
		}
		if (rectType == 14 || rectType == 2) {
			updateYbLayout();
		}
	}

	public void restoreSettings(Context context) {

		LayoutPreferences.LayoutSettings defSettings = new LayoutPreferences.LayoutSettings();
		defSettings.rects = rects;
		// The rects just laid out are handed to LayoutPreferences.load through defSettings, which
		// also returns the saved flags and the view size the layout was saved for.
		LayoutPreferences.load(context, isLandscape(), defSettings);

		vpadEnabled = defSettings.vpadEnabled;
		quickSaveEnabled = defSettings.quickSaveEnabled;
		quickLoadEnabled = defSettings.quickLoadEnabled;
		fastForwardEnabled = defSettings.fastForwardEnabled;

		// hideAll overrides the saved quick save, quick load and fast forward flags and leaves
		// vpadEnabled as loaded.
		if (hideAll) {
			quickSaveEnabled = false;
			quickLoadEnabled = false;
			fastForwardEnabled = false;
		}

		Rect frame = getGameFrameSize(viewWidth, viewHeight, frameSize,
				aspectRatio, layoutFlags);

		// frame fix
		int center = (rects[9].left + rects[9].right) / 2;
		rects[9].left = center - frame.width() / 2;
		rects[9].right = center + frame.width() / 2;
		center = (rects[9].top + rects[9].bottom) / 2;
		rects[9].top = center - frame.height() / 2;
		rects[9].bottom = center + frame.height() / 2;

		// The derived rects are rebuilt before the revise steps so they are scaled along with the
		// rest.
		getCustomABYB(rects[1], rects[2], rects[7]);
		getCustomABYB(rects[14], rects[2], rects[15]);

		{
			alignToRight(rects[8]);
		}

		// revise
		reviseWidth(viewWidth, defSettings.width, gridSize, rects);
		reviseHeight(viewHeight, defSettings.height, gridSize, rects);

		for (int i = 0; i < rects.length; i++) {
			if (rects[i] != null) {
				trim(rects[i], gridSize, i);
				reviseRect(viewWidth, viewHeight, rects[i]);
			}
		}
	}

	/**
	 * Keeps the rect's width and height and moves it to the top so that its right edge meets the
	 * view's right edge.
	 */
	private void alignToRight(Rect src) {
		int w = src.width();
		int h = src.height();
		getViewWidth();
		getViewHeight();
		src.left = getViewWidth() - w;
		src.right = src.left + w;
		src.top = 0;
		src.bottom = src.top + h;
	}
}
