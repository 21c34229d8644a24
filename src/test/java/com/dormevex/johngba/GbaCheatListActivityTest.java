/*
 * Tests the cheat list screen, both when opened from the game's menu and when started on its own.
 * open and enter stand in for the user: they open the Add dialog from the options menu, or Edit
 * and Delete from a row's long-press menu, then fill in the name, code and type spinner and press
 * OK. The first test checks how each code type is rewritten, that a bad code keeps the dialog
 * open, that the list is saved to the game's cheat file on finish, and that the engine then holds
 * only the enabled codes. The second checks type auto-detection and its two error messages. setUp
 * writes a small ROM image into app files and deletes any cheat file left for it.
 */
package com.dormevex.johngba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dormevex.common.EmuCheat;
import com.dormevex.common.SaveFileName;
import com.dormevex.engine.GbaEngine;
import com.solvivan.gba.gameboyadvancedemulator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GbaCheatListActivityTest {
	private Application app;
	private File rom;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SaveFileName.init(app);
		rom = new File(app.getFilesDir(), "cheat.gba");
		byte[] image = new byte[256];
		// Only one byte of the 256-byte image is set; the rest stays zero.
		image[0xB2] = (byte) 0x96;
		try (FileOutputStream out = new FileOutputStream(rom)) {
			out.write(image);
		}
		// Deleting the cheat file left from an earlier test makes each test start with an empty
		// list.
		new File(SaveFileName.getCheatFilePath(rom.getPath())).delete();
	}

	// Opens Add from the options menu, or the long-press menu's Edit / Delete (item 0 / 1) of row.
	private static AlertDialog open(GbaCheatListActivity a, int row, int item) {
		// A negative row means Add: a fresh RoboMenu is filled by onCreateOptionsMenu and its item
		// 0 is selected.
		if (row < 0) {
			Menu menu = new RoboMenu(a);
			a.onCreateOptionsMenu(menu);
			a.onOptionsItemSelected(menu.getItem(0));
		} else {
			ListView lv = a.findViewById(R.id.listView_cheat);
			// getChildAt needs rows that have been laid out; the long press shows the item dialog,
			// and clickOnItem picks Edit or Delete.
			lv.getChildAt(row).performLongClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// Fills the cheat dialog, picks the code type in its spinner and presses OK.
	private static AlertDialog enter(AlertDialog d, String name, int type, String code) {
		((EditText)d.findViewById(R.id.editTextCheatName)).setText(name);
		((EditText)d.findViewById(R.id.editTextCheatCode)).setText(code);
		((Spinner)d.findViewById(R.id.spinnerType)).setSelection(type);
		// Idling after setSelection lets the spinner's posted selection callback run before OK
		// reads the type.
		shadowOf(Looper.getMainLooper()).idle();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	private static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<String>();
		// Each row is rendered as the item's text plus " on" or " off" from its checked state, the
		// same form used for the saved file below.
		for (int i = 0; i < lv.getCount(); i++)
			rows.add(lv.getItemAtPosition(i) + (lv.isItemChecked(i) ? " on" : " off"));
		return rows;
	}

	@Test
	public void cheatsEditedFromTheGameMenuAreSavedAndApplied() throws Exception {
		Intent start = new Intent(app, MainActivity.class).putExtra("Path", rom.getPath());
		// The game is started with the ROM path, and its cheat menu item must start
		// GbaCheatListActivity for a result.
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, start).setup();
		Menu gameMenu = new RoboMenu(game.get());
		game.get().onPrepareOptionsMenu(gameMenu);
		game.get().onOptionsItemSelected(gameMenu.findItem(R.id.menu_main_cheat));
		Intent intent = shadowOf(game.get()).getNextStartedActivityForResult().intent;
		assertEquals(GbaCheatListActivity.class.getName(), intent.getComponent().getClassName());
		game.pause().stop();

		ActivityController<GbaCheatListActivity> list = Robolectric.buildActivity(GbaCheatListActivity.class, intent).setup();
		GbaCheatListActivity a = list.get();
		ListView lv = a.findViewById(R.id.listView_cheat);
		// The expected rows below show each type's rewrite. Type 1 turns a space into a colon,
		// type 2 removes the space and upper-cases, type 3 splits 16 digits into 8+8, and type 4
		// turns a colon into a space. New cheats start enabled.
		enter(open(a, -1, 0), "Colon", 1, "02000000 63");
		enter(open(a, -1, 0), "Raw", 2, "12345678 9abcdef0");
		enter(open(a, -1, 0), "Spaced", 3, "123456789ABCDEF0");
		enter(open(a, -1, 0), "Short", 4, "03000000:00FF");
		// A four-digit code under type 2 is refused with a toast; the dialog stays open and is
		// dismissed without adding anything.
		AlertDialog bad = enter(open(a, -1, 0), "Bad", 2, "1234");
		assertEquals(a.getString(R.string.msg_error_invalid_cheat_code), ShadowToast.getTextOfLatestToast());
		assertTrue(bad.isShowing());
		bad.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Colon\n02000000:63 on", "Raw\n123456789ABCDEF0 on", "Spaced\n12345678 9ABCDEF0 on",
				"Short\n03000000 00FF on"), rows(lv));

		// Editing row 1 with auto-detect turns "0200000163" into "02000001:63", and the dialog
		// closes.
		assertFalse(enter(open(a, 1, 0), "Raw2", 0, "0200000163").isShowing());
		// Tapping row 0 toggles Colon off.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// Item 1 deletes row 2, Spaced, leaving three rows.
		open(a, 2, 1);
		List<String> shown = rows(lv);
		assertEquals(Arrays.asList("Colon\n02000000:63 off", "Raw2\n02000001:63 on", "Short\n03000000 00FF on"), shown);
		a.finish();
		// Finishing and then destroying the activity writes the cheat file and sets RESULT_OK.
		list.pause().stop().destroy();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		// Reloading from the file gives the same rows in the same order with the same on/off
		// flags.
		EmuCheat saved = new EmuCheat();
		saved.loadForGame(rom.getPath(), false);
		List<String> file = new ArrayList<String>();
		for (int i = 0; i < saved.getCount(); i++)
			file.add(saved.getCheat(i) + (saved.getCheat(i).enabled ? " on" : " off"));
		assertEquals(shown, file);

		// After the result, restarting the game reloads cheats. GbaEngine's static cheats field,
		// read by reflection, holds only the enabled codes, so the switched-off Colon is missing.
		shadowOf(game.get()).receiveResult(intent, Activity.RESULT_OK, null);
		game.restart().resume();
		Field cheats = GbaEngine.class.getDeclaredField("cheats");
		cheats.setAccessible(true);
		assertEquals(Arrays.asList("02000001:63", "03000000 00FF"), cheats.get(null));
		game.pause().stop().destroy();
	}

	@Test
	public void codeFormatRules() {
		Intent intent = new Intent(app, GbaCheatListActivity.class).putExtra("path", rom.getPath());
		GbaCheatListActivity a = Robolectric.buildActivity(GbaCheatListActivity.class, intent).setup().get();
		// Auto-detect: each first line's shape picks its type, and the other types are tried after it.
		enter(open(a, -1, 0), "", 0, "12345678:0000ffff");
		enter(open(a, -1, 0), "", 0, "12345678 0000FFFF");
		enter(open(a, -1, 0), "", 0, "12345678 00FF");
		enter(open(a, -1, 0), "", 0, "123456780000FFFF");
		enter(open(a, -1, 0), "", 0, "12345678 0000FFFF\n1234567800FF");
		// The types auto-detection picked, read back by opening each row's Edit dialog.
		int[] detected = new int[5];
		for (int i = 0; i < 5; i++) {
			AlertDialog d = open(a, i, 0);
			detected[i] = ((Spinner)d.findViewById(R.id.spinnerType)).getSelectedItemPosition();
			d.dismiss();
		}
		// The first four follow each code's shape: colon →1, 8+space+8 →3, 8+space+4 →4, 16 digits
		// →2. In the fifth, the first line suggests 3, but the 12-digit second line fails that, so
		// the next type tried, 1, accepts both lines.
		assertEquals("[1, 3, 4, 2, 1]", Arrays.toString(detected));
		ListView lv = a.findViewById(R.id.listView_cheat);
		// The empty name gives a text that starts with a newline, and both lines are rewritten in
		// type 1's colon form.
		assertEquals("\n12345678:0000FFFF\n12345678:00FF", lv.getItemAtPosition(4).toString());

		// An auto-detected code that fits no type gets the second error message; a code forced to
		// type 1 that fails gets the first. The dialog stays open in both cases.
		assertTrue(enter(open(a, -1, 0), "", 0, "12345678 123").isShowing());
		assertEquals(a.getString(R.string.msg_error_invalid_cheat_code2), ShadowToast.getTextOfLatestToast());
		assertTrue(enter(open(a, -1, 0), "", 1, "12345678123").isShowing());
		assertEquals(a.getString(R.string.msg_error_invalid_cheat_code), ShadowToast.getTextOfLatestToast());
	}
}
