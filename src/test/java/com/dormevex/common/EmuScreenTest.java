/*
 * Robolectric tests that start the emulator screen through its launching activity with a path
 * extra, let the engine run by giving the window focus, and check what the user sees and what
 * lands on external storage: frames, toasts, dialogs, state and save files, screenshots, speed and
 * sound output. Each test builds a small ROM image or zip, calls start, then drives the screen
 * with focus changes, menu items or handler messages. It polls with waitFor, since frames advance
 * while the test thread sleeps. The controller field is shared by start and close, so a test that
 * starts a second screen must close the first.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The emulator screen, started as the ROM list and the PLAY button start it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmuScreenTest {
	/**
	 * The application Robolectric creates for each test; string resources and the save-file paths
	 * are resolved against it.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by start and cleared by close, so close can run once inside a test and again from the
	 * After hook without tearing a screen down twice.
	 */
	private ActivityController<MainActivity> controller;

	/** The smallest image with a GBA header: title at 0xA0, the fixed 0x96 at 0xB2. */
	private static byte[] romImage(String title) {
		// 0x200 bytes leave room for both header bytes and keep everything else zero; the same
		// size with no 0x96 byte is what fileThatIsNoRomGivesErrorAndCloses uses as a file that is
		// no ROM.
		byte[] rom = new byte[0x200];
		// Copies title.length() bytes of the default-charset encoding, so titles are kept ASCII; a
		// title longer than 0x160 bytes would run past the array and throw.
		System.arraycopy(title.getBytes(), 0, rom, 0xA0, title.length());
		rom[0xB2] = (byte) 0x96;
		return rom;
	}

	private static File write(File file, byte[] data) throws IOException {
		// Creates missing folders first; the result of mkdirs is ignored because it is false when
		// they already exist.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	private static String read(File file) throws IOException {
		// Decodes with the default charset; used for short text markers and, in the screenshot
		// test, to find the PNG signature letters at offsets 1 to 3.
		return new String(Files.readAllBytes(file.toPath()));
	}

	private File rom(String title) throws IOException {
		// Each title gets its own .gba file under a roms folder, and so its own save and state
		// paths, which are derived from the ROM path.
		return write(new File(Environment.getExternalStorageDirectory(), "SOLVIVAN/roms/" + title + ".gba"), romImage(title));
	}

	private EmuActivity start(File rom) {
		// Initialised before the activity is built so the state and save paths the test asks for
		// later match the ones the screen uses.
		SaveFileName.init(context);
		// The Path extra carries the ROM or zip path; tests read it back from getIntent() as the
		// id for state file paths.
		Intent intent = new Intent(context, MainActivity.class).putExtra("Path", rom.getPath());
		// setup() drives create, start and resume; returning controller.get() as EmuActivity
		// requires MainActivity to be an EmuActivity.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return controller.get();
	}

	/** The window gets the focus, which lets the emulation run; losing it holds the emulation. */
	private void focus(boolean hasFocus) {
		controller.windowFocusChanged(hasFocus);
	}

	private static void idle() {
		// Runs only tasks already due on the main looper; handler messages and dialog clicks take
		// effect only after this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, then asserts once more, so a
		// condition that never holds fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	/** Frame counter of a state file the engine wrote. */
	private static int stateFrame(String path) throws IOException {
		// Skips the file's first int and returns the second as the frame counter, both read
		// big-endian as DataInputStream reads them.
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			in.readInt();
			return in.readInt();
		}
	}

	@After
	public void close() {
		// Ends the screen in lifecycle order; tests also call this themselves before starting a
		// second screen on the same controller field.
		if (controller != null) controller.pause().stop().destroy();
		controller = null;
	}

	private static int barX(EmuActivity a) {
		// Scans row 10 of the engine's latest frame for the first white pixel; -1 means row 10 has
		// none, as before the first frame is drawn.
		Bitmap frame = a.view.captureBitmap();
		for (int x = 0; x < frame.getWidth(); x++) {
			if (frame.getPixel(x, 10) == Color.WHITE) return x;
		}
		return -1;
	}

	@Test
	public void romInZipRunsAndShowsFrames() throws Exception {
		// The zip holds a text entry before the ROM, so the screen has to pick the .gba entry
		// rather than the first one.
		File zip = new File(Environment.getExternalStorageDirectory(), "SOLVIVAN/roms/Zipped.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write("text".getBytes());
			out.putNextEntry(new ZipEntry("game.gba"));
			out.write(romImage("ZIPPED"));
		}
		EmuActivity a = start(zip);
		focus(true);
		// A bar showing proves one frame was drawn; its x then changing proves the engine keeps
		// producing new frames.
		waitFor(() -> barX(a) >= 0);
		int x = barX(a);
		waitFor(() -> barX(a) != x);
		assertFalse(a.isFinishing());
	}

	@Test
	public void fileThatIsNoRomGivesErrorAndCloses() throws Exception {
		// 0x200 zero bytes lack the 0x96 header byte, so opening fails during setup: the toast,
		// finishing and RESULT_CANCELED all hold before any focus change.
		File bad = write(new File(Environment.getExternalStorageDirectory(), "bad.gba"), new byte[0x200]);
		EmuActivity a = start(bad);
		assertEquals(context.getString(R.string.msg_main_error_open_file), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	private AlertDialog exitDialog(File rom) throws Exception {
		EmuActivity a = start(rom);
		focus(true);
		// At least 60 frames are played so the exit dialog's play time reaches the 0:01 the caller
		// asserts; focus is then dropped to hold the emulation while the dialog is checked.
		waitFor(() -> a.playFrames >= 60);
		focus(false);
		shadowOf(a).clickMenuItem(R.id.menu_main_exit);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void exitMenuWithAndWithoutSave() throws Exception {
		File rom = rom("EXITGAME");
		SaveFileName.init(context);
		// Files holding "old" at the auto save and save RAM paths let the test tell whether a
		// session overwrote them.
		File state = write(new File(SaveFileName.getAutoSaveStatePath(rom.getAbsolutePath())), "old".getBytes());
		File sav = write(new File(SaveFileName.getSaveFilePath(rom.getAbsolutePath())), "old".getBytes());

		AlertDialog dialog = exitDialog(rom);
		assertEquals(context.getString(R.string.msg_main_exit) + " 0:01", shadowOf(dialog).getMessage().toString());
		// The neutral button is exit without save.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		// Without save: the session's auto save and save RAM give way to those from its start.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		assertEquals("old", read(state));
		assertEquals("old", read(sav));
		// A file at the auto save's path with 0 appended must not remain after either choice.
		assertFalse(new File(state + "0").exists());
		close();

		// A fresh screen on the same ROM; the positive button exits with save, so the result is
		// RESULT_OK and both files hold new data after close.
		exitDialog(rom).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		close();
		assertNotEquals("old", read(state));
		assertNotEquals("old", read(sav));
		assertFalse(new File(state + "0").exists());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the clock's updates ended with the screens
		// No task left on the main looper after six seconds of idling shows nothing keeps
		// rescheduling once both screens are gone.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void screenshotFilesAreNumbered() throws Exception {
		EmuActivity a = start(rom("SHOTGAME"));
		focus(true);
		File dir = new File(Environment.getExternalStorageDirectory(), "screenshot");
		for (int i = 1; i <= 2; i++) {
			// The message is handled on the main looper, so idle() must run before the toast and
			// the file exist.
			a.handler.sendEmptyMessage(EmuActivity.MSG_SCREENSHOT);
			idle();
			// Names count up per title from 1: the first shot is SHOTGAME-1.png and the second
			// SHOTGAME-2.png, so the second does not overwrite the first.
			String name = "SHOTGAME-" + i + ".png";
			assertEquals(context.getString(R.string.msg_main_format_save_screenshot, name), ShadowToast.getTextOfLatestToast());
			// Bytes 1 to 3 of any PNG file are the letters PNG of its signature.
			assertEquals("PNG", read(new File(dir, name)).substring(1, 4));
		}
	}

	private static void chooseSpeed(EmuActivity a, int index) {
		// Opens the speed dialog from the fast-forward menu item and picks the row at index in
		// title_array_speed.
		shadowOf(a).clickMenuItem(R.id.menu_main_fastforward);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	@Test
	public void speedDialogAndFastForwardToggle() throws Exception {
		EmuActivity a = start(rom("SPEEDGAME"));
		focus(true);
		String[] labels = context.getResources().getStringArray(R.array.title_array_speed);
		String prefix = context.getString(R.string.menu_main_speed) + ": ";

		// Row 4 gives 4.0: the frame skipper's speed, the toast and the stored ff_speed2
		// preference all change together.
		chooseSpeed(a, 4);
		assertEquals(4.0f, a.frameSkip.getSpeed(), 0);
		assertEquals(prefix + labels[4], ShadowToast.getTextOfLatestToast());
		assertEquals(4.0f, EmuPreferences.getFloat(a, R.string.pref_key_other_ff_speed2, 0), 0);

		float[] expected = {1.0f, 4.0f};
		String[] toasts = {labels[2], labels[4]};
		// Each MSG_TOGGLE_SPEED flips between normal and the chosen fast speed: first to 1.0 with
		// label 2 in the toast, then back to 4.0 with label 4.
		for (int i = 0; i < 2; i++) {
			a.handler.sendEmptyMessage(EmuActivity.MSG_TOGGLE_SPEED);
			idle();
			assertEquals(expected[i], a.frameSkip.getSpeed(), 0);
			assertEquals(prefix + toasts[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void resetAsksAndRestartsTheGame() throws Exception {
		EmuActivity a = start(rom("RESETGAME"));
		focus(true);
		waitFor(() -> a.playFrames >= 10);
		focus(false);
		shadowOf(a).clickMenuItem(R.id.menu_main_reset);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.msg_main_reset), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		String id = a.getIntent().getStringExtra("Path");
		// The undo state written on reset keeps the counter from before it (at least 10), while a
		// quick save right after the reset shows the counter back at 0.
		assertTrue(stateFrame(SaveFileName.getUndoSaveStatePath(a, id)) >= 10);
		a.handler.sendEmptyMessage(EmuActivity.MSG_QUICK_SAVE);
		idle();
		assertEquals(0, stateFrame(SaveFileName.getSaveStatePath(id, 0)));
	}

	@Test
	public void soundOutputAtFastForwardSpeed() throws Exception {
		// AudioTrack output at 2x: one frame of sound (546 stereo samples) for every second frame.
		int[] bytes = {0};
		// Counts the bytes the screen writes to AudioTrack; the one-element array lets the lambda
		// add to a local.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> bytes[0] += data.length;
		ShadowAudioTrack.addAudioDataListener(listener);
		EmuActivity a = start(rom("SOUNDGAME"));
		chooseSpeed(a, 3);
		focus(true);
		waitFor(() -> a.playFrames >= 20);
		focus(false);
		ShadowAudioTrack.removeAudioDataListener(listener);
		// Sound is written on every second frame, rounding up, at 546 samples × 4 bytes (two
		// 16-bit channels): e.g. 21 frames give 11 writes, 24024 bytes.
		assertEquals((a.playFrames + 1) / 2 * 546 * 4, bytes[0]);
		close();

		// The low-latency native output at 4x.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.pref_key_audio_low_latency), true).commit();
		// The low-latency preference is committed before this start so the new screen reads it; it
		// then reports the native output active and samples queued in it.
		EmuActivity b = start(rom("SOUNDGAME"));
		chooseSpeed(b, 4);
		focus(true);
		waitFor(() -> b.playFrames >= 10);
		focus(false);
		assertTrue(b.audio.isLowLatencyActive());
		assertTrue(b.audio.getQueuedSamples() > 0);
	}
}
