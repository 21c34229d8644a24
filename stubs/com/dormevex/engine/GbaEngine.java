// Stand-in for the native GBA emulator core (not served by any registry here)
package com.dormevex.engine;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Opens a ROM file (.gba, or the first ROM entry of a .zip) and checks its header. Each frame draws a
 * 240x160 RGB565 picture: a bar at the frame counter, one square per key bit (lit when pressed) and one
 * mark per active cheat line; sound is silence. State files hold the frame counter, the keys and the
 * save RAM, which is also what the .sav file holds.
 */
public class GbaEngine extends EmuEngine {
	static final int WIDTH = 240;
	static final int HEIGHT = 160;
	private static final int SAMPLE_RATE = 32768;
	private static final int FRAME_RATE = 60;
	private static final int STATE_MAGIC = 0x47425354;
	private static final Pattern CHEAT_LINE = Pattern.compile(
			"(?i)[0-9A-F]{8}(:[0-9A-F]{2}|:[0-9A-F]{4}|:[0-9A-F]{8}|[0-9A-F]{8}| [0-9A-F]{8}| [0-9A-F]{4})");

	private static String romName = null;
	private static String savePath = null;
	private static boolean soundEnabled = false;
	private static int frame = 0;
	private static int keys = 0;
	private static final byte[] ram = new byte[16];
	private static final ArrayList<String> cheats = new ArrayList<String>();
	private static final short[] pixels = new short[WIDTH * HEIGHT];

	public static void loadLib(Context context) {
	}

	public static void setEmulationThread() {
	}

	public static boolean isROM(String path) {
		return path.matches("(?i).*\\.(gba|agb|bin|zip)");
	}

	public static String getROMSaveBasePath(String path) {
		int dot = path.lastIndexOf('.');
		return (dot > path.lastIndexOf('/')) ? path.substring(0, dot) : path;
	}

	public static long getROMSize(String path) {
		try {
			if (!path.toLowerCase().endsWith(".zip")) return new File(path).length();
			ZipFile zip = new ZipFile(path);
			try {
				ZipEntry entry = findRomEntry(zip);
				return (entry != null) ? entry.getSize() : -1;
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			return -1;
		}
	}

	private static ZipEntry findRomEntry(ZipFile zip) {
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (!entry.isDirectory() && entry.getName().matches("(?i).*\\.(gba|agb|bin)")) {
				return entry;
			}
		}
		return null;
	}

	/** Reads the 0xC0-byte header; a GBA header has the fixed value 0x96 at 0xB2. */
	private static byte[] readHeader(String path) throws Exception {
		byte[] header = new byte[0xC0];
		ZipFile zip = path.toLowerCase().endsWith(".zip") ? new ZipFile(path) : null;
		try {
			ZipEntry entry = (zip != null) ? findRomEntry(zip) : null;
			if (zip != null && entry == null) return null;
			InputStream in = (zip != null) ? zip.getInputStream(entry) : new FileInputStream(path);
			try {
				new DataInputStream(in).readFully(header);
			} finally {
				in.close();
			}
		} finally {
			if (zip != null) zip.close();
		}
		return (header[0xB2] == (byte) 0x96) ? header : null;
	}

	public static synchronized boolean openROM(String path, String saveDir) {
		byte[] header;
		try {
			header = readHeader(path);
		} catch (Exception e) {
			header = null;
		}
		if (header == null) return false;
		romFullPath = new File(path).getAbsolutePath();
		romName = new String(header, 0xA0, 12).replace('\0', ' ').trim();
		String base = getROMSaveBasePath(romFullPath);
		savePath = ((saveDir != null) ? saveDir + base.substring(base.lastIndexOf('/') + 1) : base) + ".sav";
		reset();
		Arrays.fill(ram, (byte) 0);
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(savePath));
			try {
				in.readFully(ram);
			} finally {
				in.close();
			}
		} catch (Exception e) {
		}
		return true;
	}

	public static synchronized void closeROM() {
		romFullPath = null;
		romName = null;
		savePath = null;
		cheats.clear();
	}

	public static boolean isOpened() {
		return romFullPath != null;
	}

	public static String getROMName() {
		return romName;
	}

	public static int getSoundChannels() {
		return 2;
	}

	public static int getSoundSampleRate() {
		return SAMPLE_RATE;
	}

	public static int getFrameRate() {
		return FRAME_RATE;
	}

	public static int getSoundBufferLength() {
		return SAMPLE_RATE / FRAME_RATE;
	}

	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	public static synchronized void reset() {
		frame = 0;
		keys = 0;
	}

	public static boolean isValidCheatCode(String line) {
		return CHEAT_LINE.matcher(line).matches();
	}

	public static synchronized void clearCheatCode() {
		cheats.clear();
	}

	public static synchronized void addCheatCode(String line) {
		cheats.add(line);
	}

	public static int doFrameDirect(int keyState, ByteBuffer video, byte[] audio, int audioLength) {
		int bytes = (audio != null && soundEnabled) ? Math.min(audioLength * 4, audio.length) : 0;
		if (bytes > 0) Arrays.fill(audio, 0, bytes, (byte) 0);
		return runFrame(keyState, video, bytes);
	}

	public static int doFrameDirect2(int keyState, ByteBuffer video, ByteBuffer audio, int audioLength) {
		int bytes = (audio != null && soundEnabled) ? Math.min(audioLength * 4, audio.capacity()) : 0;
		for (int i = 0; i < bytes; i++) audio.put(i, (byte) 0);
		return runFrame(keyState, video, bytes);
	}

	private static synchronized int runFrame(int keyState, ByteBuffer video, int audioBytes) {
		keys = keyState;
		ram[frame % ram.length] = (byte) (frame ^ keys);
		frame++;
		int result = 0;
		if (video != null) {
			draw(video);
			result |= 1;
		}
		if (audioBytes > 0) {
			soundLastWrittenSize = audioBytes;
			result |= 2;
		}
		return result;
	}

	private static void draw(ByteBuffer video) {
		Arrays.fill(pixels, (short) 0x0010);
		fill(frame % WIDTH, 0, 4, 40, (short) 0xFFFF);
		for (int i = 0; i < 10; i++) {
			fill(8 + 23 * i, 64, 16, 16, ((keys & (1 << i)) != 0) ? (short) 0xFFE0 : (short) 0x4208);
		}
		for (int i = 0; i < Math.min(cheats.size(), 23); i++) {
			fill(8 + 10 * i, 120, 8, 8, (short) 0xF800);
		}
		ByteBuffer out = video.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		out.clear();
		out.asShortBuffer().put(pixels);
	}

	private static void fill(int x, int y, int w, int h, short color) {
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < Math.min(x + w, WIDTH); i++) pixels[j * WIDTH + i] = color;
		}
	}

	public static synchronized boolean saveState(String path) {
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
			try {
				out.writeInt(STATE_MAGIC);
				out.writeInt(frame);
				out.writeInt(keys);
				out.write(ram);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static synchronized boolean loadState(String path) {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(path));
			try {
				if (in.readInt() != STATE_MAGIC) return false;
				int f = in.readInt();
				int k = in.readInt();
				byte[] r = new byte[ram.length];
				in.readFully(r);
				frame = f;
				keys = k;
				System.arraycopy(r, 0, ram, 0, r.length);
			} finally {
				in.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static synchronized void flushSaveRAM() {
		try {
			FileOutputStream out = new FileOutputStream(savePath);
			try {
				out.write(ram);
			} finally {
				out.close();
			}
		} catch (Exception e) {
		}
	}
}
