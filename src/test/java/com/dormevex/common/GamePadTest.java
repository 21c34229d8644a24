/*
 * Robolectric tests of gamepad profiles: making one from the preference screen through the device
 * list, key map and key detection screens, then using it in the emulator. Other tests save and
 * match profiles in preference slots, filter detected keys by device, and check the key pad's
 * turbo and message buttons. Fake input devices are registered with the InputManager shadow so key
 * events carry a device id the code can look up. Screens started for a result are built from the
 * started intent and their result is handed back with receiveResult, so each step runs in the
 * order a user would take.
 */
package com.dormevex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johngba.MainActivity;
import com.solvivan.gba.gameboyadvancedemulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GamePadTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static InputDevice pad(int id, String name) {
		// The descriptor is "desc-" plus the name so each fake device has its own; registering it
		// with the InputManager shadow lets lookups by id find it.
		InputDevice device = new InputDevice.Builder().setId(id).setName(name).setDescriptor("desc-" + name).build();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(device);
		return device;
	}

	private static KeyEvent key(int action, int keyCode, InputDevice device) {
		// Times, repeat count and meta state are 0; the device id is what ties the event to a
		// profile.
		return new KeyEvent(0, 0, action, keyCode, 0, 0, device.getId(), 0);
	}

	private static void tap(ListView list, int position) {
		// Passes the row's view and id so the list's click listener gets what a real tap would
		// give it.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** Runs the key detection screen that the key map started and hands its result back. */
	private static GamePadKeyDetectActivity detect(Activity keyMap, KeyEvent... events) {
		// Must follow a tap that started detection, since it takes the next intent started for a
		// result.
		Intent intent = shadowOf(keyMap).getNextStartedActivityForResult().intent;
		GamePadKeyDetectActivity detect = Robolectric.buildActivity(GamePadKeyDetectActivity.class, intent).setup().get();
		for (KeyEvent event : events) detect.dispatchKeyEvent(event);
		// Only a finished detection screen has a result; otherwise the key map gets nothing back.
		if (detect.isFinishing())
			shadowOf(keyMap).receiveResult(intent, shadowOf(detect).getResultCode(), shadowOf(detect).getResultIntent());
		return detect;
	}

	@Test
	public void newProfileMapsKeyThatPressesGbaButton() throws Exception {
		EmuPrefActivity prefs = Robolectric.buildActivity(EmuPrefActivity.class).setup().get();
		EmuPrefActivityTest.click(prefs, R.string.pref_key_input_gamepad_settings);
		ActivityController<GamePadDeviceActivity> devices = Robolectric.buildActivity(GamePadDeviceActivity.class,
				shadowOf(prefs).getNextStartedActivity()).setup();
		ListView deviceList = (ListView) ((ViewGroup) devices.get().findViewById(android.R.id.content)).getChildAt(0);
		// With no saved profile the device list has one row, which opens the key map with SaveID
		// -1.
		assertEquals(1, deviceList.getCount());
		tap(deviceList, 0);
		Intent intent = shadowOf(devices.get()).getNextStartedActivity();
		assertEquals(-1, intent.getIntExtra("SaveID", 0));

		GamePadKeyMapActivity keyMap = Robolectric.buildActivity(GamePadKeyMapActivity.class, intent).setup().visible().get();
		ListView rows = keyMap.findViewById(R.id.listView_keymap);
		// Row 5 is the A button; the pad is registered only now, just before detection takes its
		// key.
		tap(rows, 5);
		InputDevice pad = pad(7, "Test Pad");
		detect(keyMap, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, pad));
		shadowOf(Looper.getMainLooper()).idle();
		// The row then shows the button title in text1 and the detected key's label in text2.
		assertEquals(context.getString(R.string.title_gamepad_button_a) + " BUTTON X",
				((TextView) rows.getChildAt(5).findViewById(android.R.id.text1)).getText() + " "
						+ ((TextView) rows.getChildAt(5).findViewById(android.R.id.text2)).getText());

		// Row 0 opens the name dialog; a slash in the name is refused with a toast and the dialog
		// stays open.
		tap(rows, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("My/Pad");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(context.getString(R.string.msg_gamepad_error_invalidchar), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		// pause and resume make the device list show the saved profile after the first row, named
		// after the device.
		devices.pause().resume();
		assertEquals(2, deviceList.getCount());
		GamePadDevice saved = (GamePadDevice) deviceList.getItemAtPosition(1);
		assertEquals("Test Pad", saved.getName());

		byte[] rom = new byte[0x200];
		// A ROM with only the 0x96 header byte and no title is enough to start the screen.
		rom[0xB2] = (byte) 0x96;
		File file = new File(Environment.getExternalStorageDirectory(), "pad.gba");
		Files.write(file.toPath(), rom);
		SaveFileName.init(context);
		ActivityController<MainActivity> emu = Robolectric.buildActivity(MainActivity.class,
				new Intent(context, MainActivity.class).putExtra("Path", file.getPath())).setup();
		emu.windowFocusChanged(true);
		// BUTTON_X from the pad now reaches the engine as GBA A.
		emu.get().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, pad));
		// the engine's frame lights the square of GBA key bit 0 (A) while it is held
		for (int i = 0; i < 500 && emu.get().view.captureBitmap().getPixel(16, 72) != Color.YELLOW; i++) Thread.sleep(10);
		assertEquals(Color.YELLOW, emu.get().view.captureBitmap().getPixel(16, 72));
		emu.pause().stop().destroy();
	}

	@Test
	public void profilesTakeSlotsAndMatchByMapping() {
		// Profiles take preference slots in save order: first gets slot 0, second slot 1, and
		// saving first again reuses slot 0 instead of adding a third.
		GamePadDevice first = new GamePadDevice(context);
		first.setName("One");
		first.setDeviceKey("Pad One");
		// Button 4's key code is part of the mapping that matches compares.
		first.getButtons().get(4).keyCode = KeyEvent.KEYCODE_BUTTON_A;
		first.save(context);
		GamePadDevice second = new GamePadDevice(context);
		second.setName("Two");
		second.setDescriptor("desc2");
		second.setMoga(true);
		second.save(context);
		first.setName("One again");
		first.save(context);

		GamePadDevice[] saved = GamePadDevice.loadPreferences(context);
		assertEquals(2, saved.length);
		assertArrayEquals(new int[] { 0, 1 }, new int[] { saved[0].getSaveSlot(), saved[1].getSaveSlot() });
		assertEquals("One again", saved[0].getName());
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, saved[0].getButtons().get(4).keyCode);
		// The second profile loads as moga and enabled; a new profile with nothing set is not
		// enabled.
		assertTrue(saved[1].isMoga() && saved[1].isEnabled());
		assertTrue(saved[0].matches(first));
		assertFalse(saved[0].matches(saved[1]));
		// Changing one key code makes the saved copy stop matching.
		first.getButtons().get(4).keyCode = KeyEvent.KEYCODE_BUTTON_B;
		assertFalse(saved[0].matches(first));
		assertFalse(new GamePadDevice(context).isEnabled());
	}

	@Test
	public void detectionTakesKeysOfTheProfilesDeviceOnly() {
		InputDevice mine = pad(1, "Mine");
		InputDevice other = pad(2, "Other");
		// Detection for position 3 on the device named Mine.
		Intent intent = new Intent(context, GamePadKeyDetectActivity.class).putExtra("Position", 3)
				.putExtra("DeviceName", "Mine").putExtra("Descriptor", "");
		GamePadKeyDetectActivity detect = Robolectric.buildActivity(GamePadKeyDetectActivity.class, intent).setup().get();
		// A key from another device is ignored and the screen stays open.
		detect.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y, other));
		assertFalse(detect.isFinishing());
		detect.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y, mine));
		Intent result = shadowOf(detect).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(detect).getResultCode());
		// The result echoes device name and position with the key code, and Moga false for a plain
		// pad.
		assertEquals("Mine/3/" + KeyEvent.KEYCODE_BUTTON_Y + "/false", result.getStringExtra("DeviceName") + "/"
				+ result.getIntExtra("Position", -1) + "/" + result.getIntExtra("KeyCode", 0) + "/" + result.getBooleanExtra("Moga", true));
	}

	@Test
	public void keyPadTurboBlinksAndMenuButtonsSendMessages() {
		InputDevice device = pad(3, "Turbo Pad");
		GamePadDevice profile = new GamePadDevice(context);
		profile.setDeviceKey("Turbo Pad");
		List<GamePadDevice.Button> buttons = profile.getButtons();
		buttons.get(10).keyCode = KeyEvent.KEYCODE_BUTTON_A; // turbo A
		buttons.get(14).keyCode = KeyEvent.KEYCODE_BUTTON_L1; // quick save
		profile.save(context);
		// Collects the message codes the key pad sends to its handler.
		final List<Integer> messages = new ArrayList<Integer>();
		EmuKeyPad keyPad = new EmuKeyPad(context, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				messages.add(msg.what);
			}
		});
		// reloadAndReset reads the profile just saved, so it must come after save.
		keyPad.reloadAndReset(context);

		assertTrue(keyPad.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, device)));
		// Turbo A alternates 0, 1, 0 over successive polls while held.
		assertArrayEquals(new int[] { 0, 1, 0 }, new int[] { keyPad.pollState(), keyPad.pollState(), keyPad.pollState() });
		keyPad.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, device));
		// A key mapped to a menu action is consumed and returns true; B has no mapping in this
		// profile and returns false.
		assertTrue(keyPad.onKeyDown(KeyEvent.KEYCODE_BUTTON_L1, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1, device)));
		assertFalse(keyPad.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, device)));
		// The quick-save message goes through the main looper, so it arrives only after idle().
		shadowOf(Looper.getMainLooper()).idle();
		// With A released and L1 mapped to a message, polling gives no GBA keys.
		assertEquals(0, keyPad.pollState());
		assertTrue(messages.contains(EmuActivity.MSG_QUICK_SAVE));
	}
}
