package com.dormevex.johngba;

import com.dormevex.common.EmuActivity;

/**
 * The emulator screen, started with the ROM path in "Path" (and "AutoLoad" from the ROM list).
 */
public class MainActivity extends EmuActivity {
}
