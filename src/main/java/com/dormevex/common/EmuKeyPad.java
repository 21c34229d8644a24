/*
 * Turns gamepad key events and Moga controller callbacks into a bit mask of pressed emulator
 * buttons, which the caller reads through pollState. findInfo resolves each event to a configured
 * GamePadDevice and caches it per input device id in static lists. dispatchButton then maps the
 * key code onto mask bits, or for menu buttons posts a message to the Handler. Turbo bits and
 * setExtraMask bits are kept apart so pollState can blink them. Events are ignored until
 * reloadDevices has loaded devices, because findInfo returns null while the array is null.
 */
package com.dormevex.common;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;

import java.util.ArrayList;

public class EmuKeyPad implements MogaHelper.Callback {
	private GamePadDevice[] devices = null;
	private Handler handler = null;
	private boolean startSent = false;

	private int pressedMask = 0;

	private MogaHelper mogaHelper = new MogaHelper();

	/**
	 * Clearing the static lists drops bindings cached by an earlier instance; this object is then
	 * registered as the Moga callback.
	 */
	public EmuKeyPad(Context context, Handler handler) {
		this.handler = handler;

		keyInfos.clear();
		mogaInfos.clear();

		// setup Moga
		mogaHelper.connect(context, this);
	}

	public void release() {
	}

	public void pauseMoga() {
		mogaHelper.pause();
	}

	public void resumeMoga() {
		mogaHelper.resume();
	}

	public void stopMoga() {
		mogaHelper.disconnect();
	}

	private boolean toggle = false;
	private int holdMask = 0;
	private int extraMask = 0;

	/**
	 * Only a bit that is both in mask and pressed is touched: it stays set when toggle is true and
	 * is cleared when false. With turbo 0x01 held, the first poll after a reset (toggle false)
	 * reports it released and the next reports it pressed.
	 */
	public int applyMask(int mask, int aKeys, int code) {
		if ((mask & code) != 0 && (aKeys & code) != 0) {
			if (toggle) {
				aKeys |= code;
			} else {
				aKeys &= ~code;
			}
		}
		return aKeys;
	}

	public void resetMasks() {
		pressedMask = 0;
		holdMask = 0;
		extraMask = 0;
		toggle = false;
	}

	public int pollState() {
		int aKeys = pressedMask;
		int mask = holdMask | extraMask;
		// EmuActivity.MSG_TOUCH_PAD goes out once, on the first poll that sees any button held.
		// reloadAndReset re-arms it.
		if (!startSent && aKeys != 0) {
			handler.sendEmptyMessage(EmuActivity.MSG_TOUCH_PAD);
			startSent = true;
		}

		// held turbo keys blink on every other poll
		aKeys = applyMask(mask, aKeys, 0x01);
		aKeys = applyMask(mask, aKeys, 0x02);
		aKeys = applyMask(mask, aKeys, 0x00);
		aKeys = applyMask(mask, aKeys, 0x00);

		toggle = !toggle;

		return aKeys;
	}

	/**
	 * Compares the previous array against the devices field, which reloadDevices has already
	 * replaced, pair by pair with matches; a null array or a length difference counts as changed.
	 */
	private boolean devicesChanged(GamePadDevice[] oldDevices, GamePadDevice[] newDevices) {
		if (devices == null || oldDevices == null || oldDevices.length != devices.length) {
			return true;
		}

		for (int i = 0; i < oldDevices.length; i++) {
			if (!oldDevices[i].matches(devices[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike resetMasks this also re-arms startSent.
	 */
	public void reloadAndReset(Context context) {
		reloadDevices(context);

		pressedMask = 0;
		holdMask = 0;
		extraMask = 0;
		toggle = false;
		startSent = false;
	}

	public void reloadDevices(Context context) {
		GamePadDevice[] oldDevices = devices;
		devices = GamePadDevice.loadPreferences(context);

		// Unbinding every cached entry makes findInfo rebind it to the matching device in the
		// fresh array on its next event, under the same device id.
		for (int i = 0; i < keyInfos.size(); i++) {
			keyInfos.get(i).device = null;
		}
		for (int i = 0; i < mogaInfos.size(); i++) {
			mogaInfos.get(i).device = null;
		}

		// key mapping may be changed
		if (devicesChanged(oldDevices, devices)) {
			keyInfos.clear();
			mogaInfos.clear();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int deviceId = event.getDeviceId();
		String name = GamePadDevice.getInputDeviceName(deviceId);
		String descriptor = GamePadDevice.getInputDeviceDescriptor(deviceId);
		GamePadInfo info = findInfo(deviceId, name, descriptor, false);
		if (info == null) {
			return false;
		}

		return dispatchButton(info, keyCode, false);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int deviceId = event.getDeviceId();
		String name = GamePadDevice.getInputDeviceName(deviceId);
		String descriptor = GamePadDevice.getInputDeviceDescriptor(deviceId);
		GamePadInfo info = findInfo(deviceId, name, descriptor, false);
		if (info == null) {
			return false;
		}

		return dispatchButton(info, keyCode, true);
	}

	public void setExtraMask(int mask) {
		extraMask = mask;
	}

	/**
	 * Only the first button with a matching keyCode is used, and the key is claimed for it; a null
	 * device or no match returns false. For an entry in MODE_AXIS_AS_POV the button's axisCode
	 * supplies the bits instead of its mask. Turbo buttons also set holdMask, and a release clears
	 * both masks.
	 */
	private boolean dispatchButton(GamePadInfo info, int keyCode, boolean release) {
		if (info.device == null) {
			return false;
		}

		for (int i = 0; i < info.device.getButtons().size(); i++) {
			GamePadDevice.Button button = info.device.getButtons().get(i);
			if (button.keyCode != keyCode) {
				continue;
			}

			if (handleMenuButton(button, release)) {
				return true;
			}

			int bits = info.mode != MODE_AXIS_AS_POV ? button.mask : button.axisCode;

			if (release) {
				pressedMask &= ~bits;
				if (button.turbo) {
					holdMask &= ~bits;
				}
			} else {
				pressedMask |= bits;
				if (button.turbo) {
					holdMask |= bits;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The name and message arrays are parallel, so the matched index picks the message. A press
	 * posts it, the release is claimed without sending anything, and such a button never touches
	 * the masks.
	 */
	private boolean handleMenuButton(GamePadDevice.Button button, boolean release) {
		final String name[] = { "Menu", "ScreenShot", "QuickSave", "QuickLoad", "FastForward" };
		final int message[] = { EmuActivity.MSG_SHOW_MENU, EmuActivity.MSG_SCREENSHOT, EmuActivity.MSG_QUICK_SAVE,
				EmuActivity.MSG_QUICK_LOAD, EmuActivity.MSG_TOGGLE_SPEED };
		for (int j = 0; j < name.length; j++) {
			if (button.name.equals(name[j])) {
				if (release) {
					return true;
				} else {
					handler.sendEmptyMessage(message[j]);
					return true;
				}
			}
		}
		return false;
	}

	private static final int MODE_USE_CHATPAD = 0;
	private static final int MODE_USE_BUTTONS = 1;
	private static final int MODE_AXIS_AS_POV = 2;

	private static class GamePadInfo {
		int deviceId;
		GamePadDevice device;
		int mode = MODE_USE_CHATPAD;

		public GamePadInfo() {
			deviceId = -1;
			device = null;
		}
	}

	/**
	 * Static, so entries outlive an instance until the constructor or a device change clears them;
	 * keyInfos serves KeyEvent input and mogaInfos the Moga callbacks.
	 */
	private static ArrayList<GamePadInfo> keyInfos = new ArrayList<GamePadInfo>();
	private static ArrayList<GamePadInfo> mogaInfos = new ArrayList<GamePadInfo>();

	private void prepareInfo(GamePadInfo info) {
	}

	/**
	 * Tries the descriptor first and then the device key, skipping disabled devices and those
	 * whose Moga flag differs; an empty string skips its pass. A known device id reuses its entry,
	 * and a new id gets a MODE_USE_BUTTONS entry appended to the list.
	 */
	private GamePadInfo findInfo(int deviceId, String key, String descriptor, boolean moga) {
		if (devices == null) {
			return null;
		}

		ArrayList<GamePadInfo> infos = moga ? mogaInfos : keyInfos;

		GamePadDevice dev = null;
		if (!descriptor.isEmpty()) {
			for (int i = 0; i < devices.length; i++) {
				if (!devices[i].isEnabled() || devices[i].isMoga() != moga) {
					continue;
				}
				if (descriptor.equals(devices[i].getDescriptor())) {
					dev = devices[i];
					break;
				}
			}
		}

		if (dev == null && !key.isEmpty()) {
			// fallback to device key
			for (int i = 0; i < devices.length; i++) {
				if (!devices[i].isEnabled() || devices[i].isMoga() != moga) {
					continue;
				}
				if (key.equals(devices[i].getDeviceKey())) {
					dev = devices[i];
					break;
				}
			}
		}
		if (dev == null) { // no device found
			return null;
		}

		for (int i = 0; i < infos.size(); i++) {
			GamePadInfo info = infos.get(i);
			if (info.deviceId != deviceId) {
				continue;
			}

			if (info.device == null) {
				info.device = dev;
				info.mode = MODE_USE_BUTTONS;
				prepareInfo(info);
			}
			return info;
		}

		GamePadInfo info = new GamePadInfo();
		info.deviceId = deviceId;
		info.device = dev;
		info.mode = MODE_USE_BUTTONS;
		prepareInfo(info);
		infos.add(info);
		return info;
	}

	@Override
	public void onKeyDown2(int deviceId, String key, int code) {
		GamePadInfo info = findInfo(deviceId, key, "", true);
		if (info == null) {
			return;
		}
		dispatchButton(info, code, false);
	}

	@Override
	public void onKeyUp(int deviceId, String key, int code) {
		GamePadInfo info = findInfo(deviceId, key, "", true);
		if (info == null) {
			return;
		}
		dispatchButton(info, code, true);

	}
}
