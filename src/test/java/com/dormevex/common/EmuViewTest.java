/*
 * Robolectric tests of the emulator screen's view and controls, each starting the screen on a tiny
 * ROM image named after the test. Touches are built as multi-pointer MotionEvents aimed at control
 * rectangles from the screen's layout and sent to the view. Results are read back from the view's
 * key state or from the engine's frame, where a lit key shows as a yellow square. Slots, undo and
 * the auto save are checked through the frame counter stored in state files. The state list runs
 * as its own activity whose result is fed back to the screen. The controller, stateList and
 * request fields carry state between start, chooseState and the tests, so chooseState must run
 * before receiveResult uses request.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dormevex.johngba.MainActivity;
import com.solvivan.gba.gameboyadvancedemulator.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The emulator screen's view, pad, state list and menu, driven through touches and menu items. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmuViewTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;

	private EmuActivity start(String title) throws IOException {
		// Same minimal header as the other screen tests, title at 0xA0 and 0x96 at 0xB2; each
		// title gets its own file under a roms folder and so its own save paths.
		byte[] image = new byte[0x200];
		System.arraycopy(title.getBytes(), 0, image, 0xA0, title.length());
		image[0xB2] = (byte) 0x96;
		File rom = new File(Environment.getExternalStorageDirectory(), "roms/" + title + ".gba");
		rom.getParentFile().mkdirs();
		Files.write(rom.toPath(), image);
		// Initialised before the screen is built so paths the test computes from the Path extra
		// match the screen's.
		SaveFileName.init(context);
		Intent intent = new Intent(context, MainActivity.class).putExtra("Path", rom.getPath());
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return controller.get();
	}

	@After
	public void close() {
		if (controller != null) controller.pause().stop().destroy();
		controller = null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times at 10 ms, then asserts once more so a condition that never holds
		// fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	private static MotionEvent event(int action, float... xy) {
		// Coordinates come in x,y pairs: two values make one pointer, four make two, with ids 0
		// and 1 in order.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0, no meta or button state, x and y precision 1, and device id,
		// edge flags, source and flags 0.
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A single finger at the centre of control id (DefaultLayout.controlNames), plus the offset. */
	private static void touch(EmuActivity a, int action, int id, float dx, float dy) {
		// dx and dy are fractions of the control's width and height: 0.4 lands 40% of the width
		// right of centre, still inside a rectangle whose half-width is 50%.
		Rect r = a.layout.getRect(id);
		a.view.dispatchTouchEvent(event(action, r.exactCenterX() + dx * r.width(), r.exactCenterY() + dy * r.height()));
	}

	private static void tap(EmuActivity a, int id) {
		touch(a, MotionEvent.ACTION_DOWN, id, 0, 0);
		// idle() runs what the tap posted to the main looper, such as a toast or a popup.
		touch(a, MotionEvent.ACTION_UP, id, 0, 0);
		idle();
	}

	/** Whether the engine's picture shows GBA key bit {@code bit} lit (its square turns yellow). */
	private static boolean lit(EmuActivity a, int bit) {
		// Squares sit 23 pixels apart from x 16 on row 72, so bit 0 (A) is read at x 16 and bit 1
		// at x 39.
		return a.view.captureBitmap().getPixel(16 + 23 * bit, 72) == Color.YELLOW;
	}

	private static int stateFrame(String path) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			in.readInt();
			return in.readInt();
		}
	}

	@Test
	public void padTouchReachesTheEngine() throws Exception {
		EmuActivity a = start("PADGAME");
		controller.windowFocusChanged(true);
		// Control 1 is A; the engine shows it only once focus lets frames run, so the test waits
		// for bit 0, and bit 1 staying dark shows that only A is pressed.
		touch(a, MotionEvent.ACTION_DOWN, 1, 0, 0);
		waitFor(() -> lit(a, 0));
		assertFalse(lit(a, 1));
		touch(a, MotionEvent.ACTION_UP, 1, 0, 0);
		waitFor(() -> !lit(a, 0));
	}

	@Test
	public void padKeysFollowPositionsPointersTurboAndToggle() throws Exception {
		EmuActivity a = start("RULEGAME");
		EmuView v = a.view;
		// Offsets from the dpad centre in hundredths of its size, and the direction bits they give.
		int[][] dpad = { { 40, 0, 0x10 }, { -40, -40, 0x60 }, { 0, 40, 0x80 }, { 40, 40, 0x90 }, { 0, 0, 0 } };
		// From the table: 40 right gives 0x10, up-left gives two bits 0x60, down gives 0x80,
		// down-right 0x90 = 0x80 | 0x10, and the centre none; a MOVE with no DOWN before it
		// already sets keys.
		for (int[] d : dpad) {
			touch(a, MotionEvent.ACTION_MOVE, 0, d[0] / 100f, d[1] / 100f);
			assertEquals(d[2], v.getKeyState());
		}
		// With the only pointer now on control 3, the dpad bits clear and 0x08 alone remains.
		touch(a, MotionEvent.ACTION_DOWN, 3, 0, 0);
		assertEquals(0x08, v.getKeyState());

		// A second finger on A while the first slides onto the dpad; lifting the first leaves A.
		Rect dpadRect = a.layout.getRect(0);
		Rect buttonA = a.layout.getRect(1);
		// Pointer index 1 goes down on A while pointer 0 sits 2 pixels inside the dpad's right
		// edge, which reads as right: 0x10 | 0x01 = 0x11.
		v.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				dpadRect.right - 2, dpadRect.exactCenterY(), buttonA.exactCenterX(), buttonA.exactCenterY()));
		assertEquals(0x11, v.getKeyState());
		// ACTION_POINTER_UP with no index shifted in lifts pointer 0, the dpad finger, leaving A's
		// 0x01.
		v.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP, dpadRect.right - 2, dpadRect.exactCenterY(), buttonA.exactCenterX(), buttonA.exactCenterY()));
		assertEquals(0x01, v.getKeyState());

		// Turbo A blinks every other read.
		a.setTurboLevel(0x01);
		// With turbo on A, two reads return 0 and 1 in some order, so their sum is 1 whichever
		// comes first.
		assertEquals(1, v.getKeyState() + v.getKeyState());
		a.setTurboLevel(0);
		// The UP at A's centre releases the last pointer, clearing every key.
		touch(a, MotionEvent.ACTION_UP, 1, 0, 0);
		assertEquals(0, v.getKeyState());
	}

	private static Bitmap draw(EmuActivity a) {
		// Draws the whole view, pad overlay included, so two moments can be compared pixel by
		// pixel.
		Bitmap screen = Bitmap.createBitmap(a.view.getWidth(), a.view.getHeight(), Bitmap.Config.ARGB_8888);
		a.view.draw(new Canvas(screen));
		return screen;
	}

	@Test
	public void padAnimationAndVibrationFollowTheirPreferences() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.pref_key_input_vpad_vibrate_length), "2").commit();
		// The vibrate-length value "2" is committed before the screen reads it; a press then
		// vibrates for 20 ms, as asserted below.
		EmuActivity a = start("VIBGAME");
		Bitmap normal = draw(a);
		touch(a, MotionEvent.ACTION_DOWN, 1, 0, 0);
		assertEquals(20, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// With animation on, a pressed button changes the drawn pad.
		assertFalse(normal.sameAs(draw(a)));

		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.pref_key_input_vpad_animation), false).commit();
		// applySettings rereads the preferences; with animation off, the pad with A still held
		// draws the same as the unpressed one.
		a.view.applySettings(a);
		assertTrue(normal.sameAs(draw(a)));
	}

	@Test
	public void physicalKeyHidesThePadAndATouchBringsItBack() throws Exception {
		// A named input device plus a profile in the GamePad0 keys whose name and device key equal
		// the device's name and which maps BUTTON_B.
		InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("Test pad");
		shadowOf(context.getSystemService(InputManager.class)).addInputDevice(pad);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("GamePad0_Name", "Test pad")
				.putString("GamePad0_DeviceKey", "Test pad").putInt("GamePad0_Key_B", KeyEvent.KEYCODE_BUTTON_B).commit();
		EmuActivity a = start("KEYGAME");
		controller.windowFocusChanged(true);
		long now = SystemClock.uptimeMillis();
		// The event carries the device's id so the screen can match it to the profile; B lights
		// bit 1 in the engine's frame.
		a.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0, pad.getId(), 0));
		waitFor(() -> lit(a, 1));
		// idle() inside the poll runs the main-looper work that hides the pad, which the poll
		// would never see otherwise.
		waitFor(() -> {
			idle();
			return a.vPadHidden;
		});

		// Hidden, a touch on A only brings the pad back; the next one presses A.
		touch(a, MotionEvent.ACTION_DOWN, 1, 0, 0);
		assertEquals(0, a.view.getKeyState());
		touch(a, MotionEvent.ACTION_UP, 1, 0, 0);
		touch(a, MotionEvent.ACTION_DOWN, 1, 0, 0);
		assertEquals(0x01, a.view.getKeyState());
	}

	@Test
	public void quickSaveQuickLoadAndUndo() throws Exception {
		EmuActivity a = start("QUICKGAME");
		// The Path extra doubles as the id the state file paths are built from.
		String id = a.getIntent().getStringExtra("Path");
		controller.windowFocusChanged(true);
		waitFor(() -> a.playFrames >= 10);
		// Control 10 quick-saves into slot 1, file slot 0, and the toast names that slot.
		tap(a, 10);
		assertEquals(context.getString(R.string.msg_format_state_save, context.getString(R.string.title_state_slot1)),
				ShadowToast.getTextOfLatestToast());
		// Counter at the save; 60 more frames are played so a later load can be seen going back.
		int saved = slotFrame(id, 0);
		waitFor(() -> a.playFrames >= saved + 60);

		// Control 11 quick-loads; the state before the load goes to the undo file, so its counter
		// is at least saved + 60.
		tap(a, 11);
		int beforeLoad = stateFrame(SaveFileName.getUndoSaveStatePath(a, id));
		assertTrue(beforeLoad >= saved + 60);
		// With focus gone no frames run, so the quick save on control 10 captures the loaded
		// state: its counter lies between the save and the pre-load frame.
		controller.windowFocusChanged(false);
		tap(a, 10);
		int afterLoad = slotFrame(id, 0);
		assertTrue(afterLoad >= saved && afterLoad < beforeLoad);

		// Undo, chosen in the load list, goes back to the state before the load.
		controller.windowFocusChanged(false);
		// Row 0 of the load list is undo, returned as state_id -2.
		Intent data = chooseState(a, R.id.menu_main_load_state, 0);
		assertEquals(-2, data.getIntExtra("state_id", 0));
		// Feeding the list's result to the screen performs the undo; a fresh quick save then holds
		// the pre-load counter exactly.
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, data);
		tap(a, 10);
		assertEquals(beforeLoad, slotFrame(id, 0));
	}

	/**
	 * The list view of the last state list chooseState built, for tests that inspect its rows.
	 */
	private ListView stateList;
	/**
	 * The intent the screen started for a result; receiveResult needs it to route the list's
	 * answer back.
	 */
	private Intent request;

	/** Opens the state list from the menu item, clicks the row (if any) and returns the list's result. */
	private Intent chooseState(EmuActivity a, int item, int position) {
		shadowOf(a).clickMenuItem(item);
		// Takes the intent the menu item started and builds the list activity from it here, since
		// Robolectric starts no activity by itself.
		request = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(StateListActivity.class.getName(), request.getComponent().getClassName());
		StateListActivity list = Robolectric.buildActivity(StateListActivity.class, request).setup().get();
		stateList = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		// A negative position only opens the list, for tests that inspect rows without choosing
		// one.
		if (position < 0) return null;
		stateList.performItemClick(null, position, 0);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		return shadowOf(list).getResultIntent();
	}

	private static int slotFrame(String id, int slot) throws IOException {
		// Slots are zero-based here: slot 2 is the one shown as Slot 3.
		return stateFrame(SaveFileName.getSaveStatePath(id, slot));
	}

	@Test
	public void stateListSavesToAndLoadsFromASlot() throws Exception {
		EmuActivity a = start("LISTGAME");
		String id = a.getIntent().getStringExtra("Path");
		controller.windowFocusChanged(true);
		waitFor(() -> a.playFrames >= 10);
		controller.windowFocusChanged(false);

		Intent data = chooseState(a, R.id.menu_main_save_state, 2);
		// The save list has 10 rows, one per slot; row 2 returns state_id 2 and its toast says
		// Slot 3.
		assertEquals(10, stateList.getCount());
		assertEquals(2, data.getIntExtra("state_id", -5));
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, data);
		assertEquals(context.getString(R.string.msg_format_state_save, "Slot 3"), ShadowToast.getTextOfLatestToast());
		int saved = slotFrame(id, 2);
		controller.windowFocusChanged(true);
		waitFor(() -> a.playFrames >= saved + 60);
		controller.windowFocusChanged(false);

		// The load list: undo, the start-of-session auto save, then the slots; only slot 3 holds a state.
		chooseState(a, R.id.menu_main_load_state, -1);
		ListAdapter rows = stateList.getAdapter();
		// Twelve rows: undo and the auto save at 0 and 1, then the ten slots at 2 to 11, so slot 3
		// is row 4; in this session only it holds a state, so only row 4 is enabled and has a
		// thumbnail.
		assertEquals(12, rows.getCount());
		for (int i = 0; i < 12; i++) {
			TextView row = (TextView) rows.getView(i, null, stateList);
			assertEquals(i == 4, rows.isEnabled(i));
			assertEquals(i == 4, row.getCompoundDrawables()[0] != null);
		}
		assertTrue(((TextView) rows.getView(4, null, stateList)).getText().toString().startsWith("Slot 3\n"));
		// Choosing row 4 returns the row's label as state_name.
		data = chooseState(a, R.id.menu_main_load_state, 4);
		assertEquals("Slot 3", data.getStringExtra("state_name"));
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, data);
		// A quick save after the load copies the loaded state to slot 0, whose counter matches the
		// one saved in slot 3.
		tap(a, 10);
		assertEquals(saved, slotFrame(id, 0));
	}

	@Test
	public void leavingAutoSavesAndTheNextStartAutoLoads() throws Exception {
		EmuActivity a = start("AUTOGAME");
		String id = a.getIntent().getStringExtra("Path");
		controller.windowFocusChanged(true);
		waitFor(() -> a.playFrames >= 30);
		// close runs pause, stop and destroy, which writes the auto save and its bitmap.
		close();
		int left = stateFrame(SaveFileName.getAutoSaveStatePath(id));
		assertTrue(left >= 30);
		assertTrue(new File(SaveFileName.getAutoSaveBitmapPath(id)).exists());

		EmuActivity b = start("AUTOGAME");
		// The second start loads the auto save at once: a quick save before any focus change, so
		// before any frame runs, holds the same counter.
		tap(b, 10);
		assertEquals(left, slotFrame(id, 0));
		// The start-of-session copy is the load list's auto entry.
		controller.windowFocusChanged(false);
		chooseState(b, R.id.menu_main_load_state, -1);
		// Row 1, the auto entry, is enabled and has a thumbnail from the copy taken at session
		// start.
		assertTrue(stateList.getAdapter().isEnabled(1));
		assertNotNull(((TextView) stateList.getAdapter().getView(1, null, stateList)).getCompoundDrawables()[0]);
	}

	@Test
	public void menuButtonOpensThePopupAndItsItemsAct() throws Exception {
		EmuActivity a = start("MENUGAME");
		controller.windowFocusChanged(true);
		assertNull(ShadowPopupMenu.getLatestPopupMenu());
		// Control 8 is the menu button; the popup opens and held is set.
		tap(a, 8);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertNotNull(popup);
		assertTrue(a.held);
		// The popup's listener is called directly; the save-state item starts the state list with
		// the save extra set to true.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_main_save_state));
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(StateListActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("save", false));

		tap(a, 8);
		popup = ShadowPopupMenu.getLatestPopupMenu();
		// The controller item opens the gamepad device list.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_main_controller));
		assertEquals(GamePadDeviceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
