package com.dormevex.johngba;

import android.content.Intent;

import com.dormevex.common.EmuActivity;
import com.dormevex.common.GamePadDeviceActivity;

/**
 * The emulator screen, started with the ROM path in "Path" (and "AutoLoad" from the ROM list).
 */
public class MainActivity extends EmuActivity {
	@Override
	protected void openControllerSettings() {
		startActivity(new Intent(this, GamePadDeviceActivity.class));
	}
}
