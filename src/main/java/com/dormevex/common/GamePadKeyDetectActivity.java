package com.dormevex.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.solvivan.gba.gameboyadvancedemulator.R;

/**
 * Waits for one key press, from a key event or a MOGA controller, and returns which device and
 * key produced it. Back cancels.
 */
public class GamePadKeyDetectActivity extends Activity implements MogaHelper.Callback {
	private MogaHelper mogaHelper = new MogaHelper();
	private String deviceName = "";
	private String descriptor = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textView = new TextView(this);
		textView.setText(R.string.msg_gamepad_press_key);
		textView.setGravity(Gravity.CENTER);
		setContentView(textView);

		Intent intent = getIntent();
		if (intent.getStringExtra("DeviceName") != null)
			deviceName = intent.getStringExtra("DeviceName");
		if (intent.getStringExtra("Descriptor") != null)
			descriptor = intent.getStringExtra("Descriptor");
		mogaHelper.connect(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mogaHelper.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mogaHelper.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mogaHelper.disconnect();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			return super.dispatchKeyEvent(event);
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int deviceId = event.getDeviceId();
			detected(GamePadDevice.getInputDeviceName(deviceId),
					GamePadDevice.getInputDeviceDescriptor(deviceId), false, event.getKeyCode());
		}
		return true;
	}

	@Override
	public void onKeyDown2(int deviceId, String deviceName, int keyCode) {
		detected(deviceName, "", true, keyCode);
	}

	@Override
	public void onKeyUp(int deviceId, String deviceName, int keyCode) {
	}

	/**
	 * A profile that already knows its device takes keys from that device only, matched as
	 * EmuKeyPad matches them: by descriptor, else by device key.
	 */
	private void detected(String name, String desc, boolean moga, int keyCode) {
		boolean known = !deviceName.isEmpty() || !descriptor.isEmpty();
		boolean same = (!descriptor.isEmpty() && descriptor.equals(desc))
				|| (!deviceName.isEmpty() && deviceName.equals(name));
		if (known && !same)
			return;
		Intent data = new Intent();
		data.putExtra("Position", getIntent().getIntExtra("Position", -1));
		data.putExtra("DeviceName", name);
		data.putExtra("Descriptor", desc);
		data.putExtra("Moga", moga);
		data.putExtra("KeyCode", keyCode);
		setResult(RESULT_OK, data);
		finish();
	}
}
