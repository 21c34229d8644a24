/*
 * Each profile holds the 17 buttons built in the constructor, each with a GBA key mask and a bound
 * key code, plus the device's name, key, descriptor, Moga flag and player. loadPreferences walks
 * the slots from 0 and rebuilds one profile per slot. save writes every field back under its
 * slot's prefix, with buttons keyed by their names. matches compares two profiles field by field
 * and then button by button by index.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.InputDevice;

import com.solvivan.gba.gameboyadvancedemulator.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A gamepad profile: the device it belongs to and the key code bound to each button. Profiles are
 * kept in the default preferences under "GamePad<slot>_", in slots 0, 1, 2, ...
 */
public class GamePadDevice {
	public static class Button {
		/**
		 * 0 is also what load gives when nothing is stored for the button.
		 */
		public int keyCode = 0;
		public int titleResId;
		public int mask;
		public int axisCode = 0;
		/**
		 * Set only for TurboA and TurboB, which reuse the A and B masks.
		 */
		public boolean turbo;
		public String name;

		private Button(String name, int titleResId, int mask, boolean turbo) {
			this.name = name;
			this.titleResId = titleResId;
			this.mask = mask;
			this.turbo = turbo;
		}
	}

	private Context context;
	private int saveSlot = -1;
	private String name = "";
	private String deviceKey = "";
	private String descriptor = "";
	private boolean moga = false;
	private int player = 0;
	private List<Button> buttons = new ArrayList<Button>();

	/**
	 * Button order fixes the indexes that matches compares, and button names fix the stored keys,
	 * so renaming one loses its saved binding.
	 */
	public GamePadDevice(Context context) {
		// Stored as the application context, which outlives any activity that creates a profile.
		this.context = context.getApplicationContext();
		// GBA key bits; the named menu buttons send a message instead of a bit.
		buttons.add(new Button("Up", R.string.title_gamepad_button_up, 0x40, false));
		buttons.add(new Button("Down", R.string.title_gamepad_button_down, 0x80, false));
		buttons.add(new Button("Left", R.string.title_gamepad_button_left, 0x20, false));
		buttons.add(new Button("Right", R.string.title_gamepad_button_right, 0x10, false));
		buttons.add(new Button("A", R.string.title_gamepad_button_a, 0x01, false));
		buttons.add(new Button("B", R.string.title_gamepad_button_b, 0x02, false));
		buttons.add(new Button("L", R.string.title_gamepad_button_l, 0x200, false));
		buttons.add(new Button("R", R.string.title_gamepad_button_r, 0x100, false));
		buttons.add(new Button("Start", R.string.title_gamepad_button_start, 0x08, false));
		buttons.add(new Button("Select", R.string.title_gamepad_button_select, 0x04, false));
		buttons.add(new Button("TurboA", R.string.title_gamepad_button_turbo_a, 0x01, true));
		buttons.add(new Button("TurboB", R.string.title_gamepad_button_turbo_b, 0x02, true));
		buttons.add(new Button("Menu", R.string.title_gamepad_button_menu, 0, false));
		buttons.add(new Button("ScreenShot", R.string.title_gamepad_button_screenshot, 0, false));
		buttons.add(new Button("QuickSave", R.string.title_gamepad_button_quick_save, 0, false));
		buttons.add(new Button("QuickLoad", R.string.title_gamepad_button_quick_load, 0, false));
		buttons.add(new Button("FastForward", R.string.title_gamepad_button_fast_forward, 0, false));
	}

	private static String prefix(int slot) {
		return "GamePad" + slot + "_";
	}

	public static GamePadDevice[] loadPreferences(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		List<GamePadDevice> list = new ArrayList<GamePadDevice>();
		// The scan stops at the first slot without a Name, so a gap hides every later profile.
		for (int slot = 0; prefs.contains(prefix(slot) + "Name"); slot++) {
			GamePadDevice device = new GamePadDevice(context);
			device.load(context, slot);
			list.add(device);
		}
		// An empty array, never null, when no profile exists.
		return list.toArray(new GamePadDevice[list.size()]);
	}

	public void load(Context context, int slot) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String p = prefix(slot);
		saveSlot = slot;
		// Absent fields fall back to empty strings, false, player 0 and key code 0.
		name = prefs.getString(p + "Name", "");
		deviceKey = prefs.getString(p + "DeviceKey", "");
		descriptor = prefs.getString(p + "Descriptor", "");
		moga = prefs.getBoolean(p + "Moga", false);
		player = prefs.getInt(p + "Player", 0);
		for (Button button : buttons) {
			button.keyCode = prefs.getInt(p + "Key_" + button.name, 0);
		}
	}

	/**
	 * A profile never saved takes the first free slot.
	 */
	public void save(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (saveSlot == -1) {
			// The count of contiguous saved slots: with profiles in slots 0 and 1, a new one goes
			// to slot 2.
			saveSlot = loadPreferences(context).length;
		}
		String p = prefix(saveSlot);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(p + "Name", name);
		editor.putString(p + "DeviceKey", deviceKey);
		editor.putString(p + "Descriptor", descriptor);
		editor.putBoolean(p + "Moga", moga);
		editor.putInt(p + "Player", player);
		for (Button button : buttons) {
			editor.putInt(p + "Key_" + button.name, button.keyCode);
		}
		// commit writes synchronously, so a loadPreferences right after sees the new slot.
		editor.commit();
	}

	/**
	 * Same slot, same device and same key mapping.
	 */
	public boolean matches(GamePadDevice device) {
		// Name and player are not compared, so profiles that differ only there still match.
		if (device == null || saveSlot != device.saveSlot || moga != device.moga
				|| !deviceKey.equals(device.deviceKey) || !descriptor.equals(device.descriptor)) {
			return false;
		}
		for (int i = 0; i < buttons.size(); i++) {
			// Relies on both lists having the same size and order, which the constructor gives
			// every profile.
			if (buttons.get(i).keyCode != device.buttons.get(i).keyCode) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A profile can match a device only once it knows the device's descriptor or key.
	 */
	public boolean isEnabled() {
		return !descriptor.isEmpty() || !deviceKey.isEmpty();
	}

	public List<Button> getButtons() {
		return buttons;
	}

	public boolean isMoga() {
		return moga;
	}

	public void setMoga(boolean moga) {
		this.moga = moga;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(String descriptor) {
		this.descriptor = descriptor;
	}

	public String getDeviceKey() {
		return deviceKey;
	}

	public void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPlayer() {
		return player;
	}

	public void setPlayer(int player) {
		this.player = player;
	}

	/**
	 * Player 0 is automatic, 1 and 2 are the players.
	 */
	public String getPlayerName() {
		final int titles[] = { R.string.title_gamepad_player_auto, R.string.title_gamepad_player1,
				R.string.title_gamepad_player2 };
		// A player outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		return context.getString(titles[player]);
	}

	public int getSaveSlot() {
		return saveSlot;
	}

	public static String getInputDeviceName(int deviceId) {
		InputDevice device = InputDevice.getDevice(deviceId);
		String name = (device == null) ? null : device.getName();
		// Empty rather than null when the id has no device or the device has no name, so results
		// can be compared with equals.
		return (name == null) ? "" : name;
	}

	public static String getInputDeviceDescriptor(int deviceId) {
		InputDevice device = InputDevice.getDevice(deviceId);
		String descriptor = (device == null) ? null : device.getDescriptor();
		// Same empty-string fallback for the descriptor.
		return (descriptor == null) ? "" : descriptor;
	}
}
