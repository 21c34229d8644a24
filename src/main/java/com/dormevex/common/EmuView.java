/*
 * Frames arrive on the emulation thread. The engine fills texBuf, and requestRenderFrame expands
 * each RGB565 pixel into the ARGB frame bitmap. onDraw then scales that bitmap into layout rect 9
 * on the UI thread, with frameLock keeping the two from touching the bitmap at once. Touches go to
 * EmuVirtualPad, whose key bits getKeyState hands to the emulation thread with turbo applied. Rect
 * 8 places a zero-sized View used as the menu anchor.
 */
package com.dormevex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dormevex.engine.EmuEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Shows the engine's frame (RGB565 in getTexBuf) scaled into the game frame rect, with the virtual
 * pad on top, all drawn on a Canvas. Adds itself, and a menu-button anchor, to the FrameLayout.
 */
public class EmuView extends View {
	static private final int MSG_SIZE_CHANGED = 2;

	/**
	 * The view has no preferences of its own; the pad's are set by EmuVirtualPad.
	 */
	public static void setDefaultPreferences(Context context) {
	}

	private EmuActivity activity;
	private EmuLayout layout;
	private Handler handler;
	private EmuVirtualPad pad;
	private View menuButton;
	private Paint framePaint = new Paint();
	private int width;
	private int height;
	private ByteBuffer texBuf;
	private int[] pixels;
	private Bitmap frame;
	private final Object frameLock = new Object();
	private boolean vPadEnabled = true;
	private boolean pad2Enabled = false;
	private int turbo = 0;
	private boolean turboToggle = false;

	/**
	 * filter smooths the scaled frame.
	 */
	public EmuView(EmuActivity activity, FrameLayout frameLayout, Handler handler, EmuLayout layout, boolean filter) {
		super(activity);
		this.activity = activity;
		this.layout = layout;
		this.handler = handler;
		pad = new EmuVirtualPad(activity, layout, handler);
		framePaint.setFilterBitmap(filter);

		width = EmuEngine.getBitmapWidth(0);
		height = EmuEngine.getBitmapHeight(0);
		// Two bytes per RGB565 pixel, read back as little-endian shorts in requestRenderFrame.
		texBuf = ByteBuffer.allocateDirect(width * height * 2).order(ByteOrder.LITTLE_ENDIAN);
		pixels = new int[width * height];
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.BLACK);

		frameLayout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		menuButton = new View(activity);
		// Stays zero-sized until layoutDisplay gives it the menu rect.
		frameLayout.addView(menuButton, new FrameLayout.LayoutParams(0, 0));
	}

	public void applySettings(Context context) {
		pad.loadPreferences(context);
	}

	/**
	 * Places the menu anchor on the menu button's rect; the frame and pad read their rects when drawn.
	 */
	public void layoutDisplay() {
		Rect rect = layout.getRect(8);
		if (rect != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.leftMargin = rect.left;
			params.topMargin = rect.top;
			menuButton.setLayoutParams(params);
		}
		invalidate();
	}

	public View getMenuButton() {
		// Null when the layout has no menu button, so callers must check before anchoring to it.
		return layout.getRect(8) != null ? menuButton : null;
	}

	public void resetBuffers() {
		synchronized (frameLock) {
			texBuf.clear();
			// The zero array fills the whole capacity, and the second clear moves the position
			// back to 0 for the next write.
			texBuf.put(new byte[texBuf.capacity()]);
			texBuf.clear();
			frame.eraseColor(Color.BLACK);
		}
		postInvalidate();
	}

	public ByteBuffer getTexBuf() {
		return texBuf;
	}

	/**
	 * Called on the emulation thread once the engine has written a frame into getTexBuf.
	 */
	public void requestRenderFrame() {
		synchronized (frameLock) {
			ShortBuffer src = texBuf.asShortBuffer();
			for (int i = 0; i < pixels.length; i++) {
				int c = src.get(i);
				// Each 5- or 6-bit channel is shifted to the top of its byte and its own high bits
				// are copied into the low bits, so full scale maps to 255. For example, c = 0xF800
				// gives red 0xF8 | 0x07 = 0xFF with green and blue 0. The masks also strip the
				// sign bits a negative short brings.
				pixels[i] = 0xFF000000 | ((c & 0xF800) << 8) | ((c & 0xE000) << 3) | ((c & 0x07E0) << 5)
						| ((c & 0x0600) >> 1) | ((c & 0x001F) << 3) | ((c & 0x001C) >> 2);
			}
			frame.setPixels(pixels, 0, width, 0, 0, width, height);
		}
		// postInvalidate, since this runs off the UI thread.
		postInvalidate();
	}

	/**
	 * Unlike requestRenderFrame, this must be called on the UI thread.
	 */
	public void requestRender() {
		invalidate();
	}

	public Bitmap captureBitmap() {
		synchronized (frameLock) {
			// Copying under the lock gives a frame never caught mid-conversion.
			return frame.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	/**
	 * Called on the emulation thread. Turbo bits are dropped on every other call, so held ones blink.
	 */
	public synchronized int getKeyState() {
		int keys = pad.getKeys();
		// With turbo 0x01 and that bit held, successive calls return 0x01, 0, 0x01, 0. Being
		// synchronized with setTurbo, the toggle and the mask are read together.
		if (turboToggle) keys &= ~turbo;
		turboToggle = !turboToggle;
		return keys;
	}

	public void stopVirtualPad() {
		pad.release();
		invalidate();
	}

	public void setVPadEnabled(boolean enabled) {
		vPadEnabled = enabled;
		if (!enabled) pad.release();
		invalidate();
	}

	public synchronized void setTurbo(int mask) {
		turbo = mask;
	}

	public void setEnableToggleLR(boolean enable) {
		pad.setToggleLR(enable);
	}

	public synchronized void setPad2Enabled(boolean enable) {
		pad2Enabled = enable;
	}

	public void setSpeed(float speed) {
		pad.setSpeed(speed);
		postInvalidate();
	}

	public void onPause() {
		stopVirtualPad();
	}

	public void onResume() {
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The change is handed to whoever handles MSG_SIZE_CHANGED, after this callback returns.
		handler.sendEmptyMessage(MSG_SIZE_CHANGED);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		// Rect 9 is where the game frame goes; with none, only the pad is drawn.
		Rect rect = layout.getRect(9);
		if (rect != null) {
			synchronized (frameLock) {
				canvas.drawBitmap(frame, null, rect, framePaint);
			}
		}
		pad.draw(canvas, vPadEnabled);
	}

	/**
	 * A touch on the hidden pad, outside the menu button, brings it back.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Read before setVPadVisible, so the touch that reveals the pad is still handled as on a
		// hidden pad and presses nothing but the menu button.
		boolean enabled = vPadEnabled;
		Rect menu = layout.getRect(8);
		if (!enabled && event.getActionMasked() == MotionEvent.ACTION_DOWN
				&& (menu == null || !menu.contains((int) event.getX(), (int) event.getY()))) {
			activity.setVPadVisible(true);
		}
		pad.onTouchEvent(event, enabled);
		invalidate();
		// Returning true keeps the rest of the gesture's events coming here.
		return true;
	}
}
