// Stand-in for the native emulator core's common part (not served by any registry here)
package com.dormevex.engine;

public class EmuEngine {
	static String romFullPath = null;
	static int soundLastWrittenSize = 0;

	public static String getROMFullPath() {
		return romFullPath;
	}

	public static int getSoundLastWrittenSize() {
		return soundLastWrittenSize;
	}

	public static int getBitmapWidth(int screen) {
		return GbaEngine.WIDTH;
	}

	public static int getBitmapHeight(int screen) {
		return GbaEngine.HEIGHT;
	}
}
