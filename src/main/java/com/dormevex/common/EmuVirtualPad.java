/*
 * The four id-indexed tables give, for each layout id, the key bits, the handler message, and the
 * normal and pressed images, where 0 means none. onTouchEvent runs on the UI thread and rebuilds
 * keys and the pressed flags from all pointers on every event. The emulation thread only reads the
 * volatile keys through getKeys, and draw reads pressed to pick images.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.solvivan.gba.gameboyadvancedemulator.R;

/**
 * The on-screen pad EmuView draws at EmuLayout's rects (ids of DefaultLayout.controlNames). Touches
 * become GBA key bits; the menu, quick save, quick load and fast-forward buttons send EmuActivity's
 * messages.
 */
public class EmuVirtualPad {
	/**
	 * Key bits per layout id. X and Y have no GBA key and take the next two bits.
	 */
	private static final int[] KEY_MASKS = { 0, 0x01, 0x02, 0x08, 0x04, 0x200, 0x100, 0x03, 0, 0, 0, 0, 0,
			0x400, 0x800, 0x802 };
	private static final int[] MESSAGES = { 0, 0, 0, 0, 0, 0, 0, 0, EmuActivity.MSG_SHOW_MENU, 0,
			EmuActivity.MSG_QUICK_SAVE, EmuActivity.MSG_QUICK_LOAD, EmuActivity.MSG_TOGGLE_SPEED, 0, 0, 0 };
	/**
	 * A 0 image leaves the id undrawn, though ids 7 and 15 can still be hit in findControl and
	 * give their key bits.
	 */
	private static final int[] NORMAL_IMAGES = { R.drawable.dpad, R.drawable.a_button, R.drawable.b_button,
			R.drawable.start, R.drawable.select, R.drawable.l_button, R.drawable.r_button, 0, R.drawable.menu, 0,
			R.drawable.save_button, R.drawable.load_button, R.drawable.ff_button, R.drawable.x_button,
			R.drawable.y_button, 0 };
	/**
	 * Ids 10 to 12 have no pressed image, so they never change look when touched.
	 */
	private static final int[] PRESSED_IMAGES = { R.drawable.dpad2, R.drawable.a_button2, R.drawable.b_button2,
			R.drawable.start2, R.drawable.select2, R.drawable.l_button2, R.drawable.r_button2, 0, R.drawable.menu2,
			0, 0, 0, 0, R.drawable.x_button2, R.drawable.y_button2, 0 };
	/**
	 * Dpad directions by 45-degree sector, clockwise from right (screen y grows downwards).
	 */
	private static final int[] DIRECTIONS = { 0x10, 0x90, 0x80, 0xA0, 0x20, 0x60, 0x40, 0x50 };

	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefBoolean(context, R.string.pref_key_input_vpad_animation, true);
		EmuPreferences.setDefInt(context, R.string.pref_key_input_vpad_vibrate_length, 0);
	}

	private EmuLayout layout;
	private Handler handler;
	private Vibrator vibrator;
	private Bitmap[] normalBitmaps = new Bitmap[16];
	private Bitmap[] pressedBitmaps = new Bitmap[16];
	private Paint paint = new Paint();
	private Paint dimPaint = new Paint();
	private boolean[] pressed = new boolean[16];
	private boolean animation = true;
	private int vibrateLength = 0;
	private boolean toggleLR = false;
	private boolean fastForward = false;
	/**
	 * Written on the UI thread and read from the emulation thread, hence volatile.
	 */
	private volatile int keys = 0;

	public EmuVirtualPad(Context context, EmuLayout layout, Handler handler) {
		this.layout = layout;
		this.handler = handler;
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Images keep their pixel size and are scaled into their rects when drawn.
		options.inScaled = false;
		Resources res = context.getResources();
		for (int i = 0; i < 16; i++) {
			if (NORMAL_IMAGES[i] != 0) normalBitmaps[i] = BitmapFactory.decodeResource(res, NORMAL_IMAGES[i], options);
			if (PRESSED_IMAGES[i] != 0) pressedBitmaps[i] = BitmapFactory.decodeResource(res, PRESSED_IMAGES[i], options);
		}
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		dimPaint.set(paint);
		// Half alpha dims the fast-forward button while speed is normal.
		dimPaint.setAlpha(128);
	}

	public void loadPreferences(Context context) {
		animation = EmuPreferences.getBoolean(context, R.string.pref_key_input_vpad_animation, true);
		vibrateLength = EmuPreferences.getInt(context, R.string.pref_key_input_vpad_vibrate_length, 0);
	}

	public int getKeys() {
		return keys;
	}

	public void setToggleLR(boolean enable) {
		toggleLR = enable;
	}

	public void setSpeed(float speed) {
		// Any speed other than exactly 1, faster or slower, lights the button.
		fastForward = speed != 1.0f;
	}

	public void release() {
		for (int i = 0; i < 16; i++) {
			pressed[i] = false;
		}
		keys = 0;
		if (vibrator != null) vibrator.cancel();
	}

	/**
	 * Returns the id of the visible control under the point, or -1. Lower ids win where rects overlap,
	 * as the layout editor draws them on top.
	 */
	private int findControl(int x, int y, boolean padEnabled) {
		for (int i = 0; i < 16; i++) {
			// Id 9 is the game frame, never a control, and with the pad hidden only the menu
			// button, id 8, can be hit.
			if (i == 9 || (!padEnabled && i != 8) || !layout.isButtonVisible(i)) continue;
			Rect rect = layout.getRect(i);
			if (rect != null && !rect.isEmpty() && rect.contains(x, y)) return i;
		}
		return -1;
	}

	private int getMask(int id, float x, float y) {
		if (id != 0) return KEY_MASKS[id];
		Rect rect = layout.getRect(0);
		float dx = x - rect.exactCenterX();
		float dy = y - rect.exactCenterY();
		// The dead zone radius is a tenth of the rect width: on a 200-pixel pad, touches within 20
		// pixels of the centre give no direction.
		float dead = rect.width() / 10.0f;
		if (dx * dx + dy * dy < dead * dead) return 0;
		// Each sector spans 45 degrees around its direction. (dx, dy) = (10, 10) is 45 degrees,
		// sector 1, giving 0x90. (0, -10) is -90 degrees, sector -2, which +8 mod 8 turns into 6,
		// giving 0x40. -180 degrees lands on 4, like 180.
		int sector = Math.round((float) Math.toDegrees(Math.atan2(dy, dx)) / 45.0f);
		return DIRECTIONS[(sector + 8) % 8];
	}

	/**
	 * Rebuilds the key state from every pointer still down. Buttons with a message send it when a
	 * pointer comes down on them.
	 */
	public void onTouchEvent(MotionEvent event, boolean padEnabled) {
		int action = event.getActionMasked();
		int actionIndex = event.getActionIndex();
		boolean down = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;
		boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP;
		int newKeys = 0;
		boolean newPress = false;

		for (int i = 0; i < 16; i++) {
			pressed[i] = false;
		}
		for (int p = 0; p < event.getPointerCount(); p++) {
			// A cancel drops every pointer, and the pointer being lifted no longer counts, so
			// releasing the last finger leaves keys at 0.
			if (action == MotionEvent.ACTION_CANCEL || (up && p == actionIndex)) continue;
			float x = event.getX(p);
			float y = event.getY(p);
			int id = findControl((int) x, (int) y, padEnabled);
			if (id < 0) continue;
			int mask = getMask(id, x, y);
			if (down && p == actionIndex) {
				// Only the pointer that just went down sends a message, so holding a button does
				// not repeat it.
				if (MESSAGES[id] != 0) handler.sendEmptyMessage(MESSAGES[id]);
				newPress = true;
			}
			newKeys |= mask;
			// A dpad touch in the dead zone has mask 0 and is not drawn pressed.
			pressed[id] = mask != 0 || MESSAGES[id] != 0;
		}
		// Buzzes only when a key bit appears or a pointer lands on a control. Holding A (0x01) and
		// adding B gives 0x03 & ~0x01 = 0x02, so it buzzes, while lifting a finger never does.
		if ((newKeys & ~keys) != 0 || newPress) vibrate();
		keys = newKeys;
	}

	/**
	 * The length preference runs 0 (off) to 3 (long), in steps of 10 ms.
	 */
	private void vibrate() {
		if (vibrateLength > 0 && vibrator != null) {
			vibrator.vibrate(vibrateLength * 10L);
		}
	}

	public void draw(Canvas canvas, boolean padEnabled) {
		for (int i = 0; i < 16; i++) {
			Rect rect = layout.getRect(i);
			if (normalBitmaps[i] == null || rect == null || rect.isEmpty() || !layout.isButtonVisible(i)) continue;
			if (!padEnabled && i != 8) continue;
			Bitmap bitmap = (animation && pressed[i] && pressedBitmaps[i] != null) ? pressedBitmaps[i] : normalBitmaps[i];
			canvas.drawBitmap(bitmap, null, rect, (i == 12 && !fastForward) ? dimPaint : paint);
		}
	}
}
