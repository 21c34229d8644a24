/*
 * Drives the ROM list screen under Robolectric against real files on the emulated external
 * storage. setUp empties the shared save folders and points the ROM root preference at a Games
 * folder, and addRoms lays out three ROMs, one of them inside a zip. Each test then works the
 * screen through buttons, option menus, context menus and single-choice dialogs, and checks
 * titles, files and preferences. Background work such as searching or copying is awaited by
 * stepping the main looper until no progress dialog is showing. The folder picker, the save-data
 * manager and the sync service are checked here too, and they read the same preferences.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johngba.MainActivity;
import com.solvivan.gba.gameboyadvancedemulator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RomListActivityTest {
	private Application app;
	private SharedPreferences pref;
	private File root;
	/**
	 * Absolute paths of the three ROMs that addRoms writes. They are set before any test runs so
	 * that assertions and SaveFileName lookups build exactly the same strings.
	 */
	private String alpha, beta, delta;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Granting storage write up front lets the activity scan and write files without stopping
		// at a permission request.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		// init runs before any SaveFileName path getter is used in this class.
		SaveFileName.init(app);
		for (int dirType = 0; dirType < 4; dirType++) // the save folders are fixed at class load, so they outlive a test
			for (File f : new File(SaveFileName.getDir(dirType)).listFiles())
				f.delete();
		root = new File(Environment.getExternalStorageDirectory(), "Games");
		// A 10-byte text file under the root; the first test still expects the "no game file"
		// state with it present, so the search does not count it as a ROM.
		write(new File(root, "sub/notes.txt"), new byte[10]);
		// commit writes synchronously, so the root is stored before the activity reads it in
		// onCreate.
		pref.edit().putString("RomList_RomRootDir", root.getPath()).commit();
		// Only paths here; the files exist once a test calls addRoms. Alpha sorts first by name
		// but lies deepest (z/), which makes the name, directory and size orders differ.
		delta = new File(root, "Delta.gba").getPath();
		beta = new File(root, "sub/Beta.zip").getPath();
		alpha = new File(root, "z/Alpha.gba").getPath();
	}

	// Delta 2048 bytes in the root, Beta.zip (a 1024-byte ROM) in sub/, Alpha 4096 in z/
	private void addRoms() throws Exception {
		write(new File(delta), rom(2048));
		// Beta exists only inside the zip, as entry Beta.gba holding 1024 ROM bytes, so its file
		// size on disk differs from its ROM size.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(beta));
		zip.putNextEntry(new ZipEntry("Beta.gba"));
		zip.write(rom(1024));
		zip.close();
		write(new File(alpha), rom(4096));
	}

	private static byte[] rom(int size) {
		byte[] b = new byte[size];
		// Every image is zero except seven marker bytes copied in at offset 0xA0.
		System.arraycopy("TESTROM".getBytes(), 0, b, 0xA0, 7);
		return b;
	}

	private static void write(File f, byte[] data) throws Exception {
		// Creates any missing parent folders, so nested paths such as z/Alpha.gba can be written
		// directly.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	/**
	 * Polls for up to 2000 rounds, each a 5 ms real sleep for worker threads plus 20 ms of looper
	 * time for their posted results. That allows about 10 s of real waiting before the final
	 * assert fails the test.
	 */
	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * True when the latest dialog is not a showing ProgressDialog, which includes the case of no
	 * dialog at all, because null fails instanceof.
	 */
	private static boolean progressGone() {
		Dialog d = ShadowDialog.getLatestDialog();
		return !(d instanceof ProgressDialog && d.isShowing());
	}

	private static RomListActivity start() throws Exception {
		// setup() runs create, start and resume, which starts the first search; start returns only
		// once its progress dialog has closed.
		RomListActivity a = Robolectric.buildActivity(RomListActivity.class).setup().get();
		waitFor(RomListActivityTest::progressGone);
		return a;
	}

	private static View row(RomListActivity a, int pos) {
		ListView lv = a.findViewById(R.id.listView_rom);
		// A fresh row view is built from the adapter with no convertView, so rows can be read
		// without the ListView having laid out its children.
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	private static List<String> titles(RomListActivity a) {
		List<String> list = new ArrayList<>();
		ListView lv = a.findViewById(R.id.listView_rom);
		// Before any search the list may have no adapter; the null check then yields an empty
		// list.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			list.add(text(row(a, i), R.id.textView_romitem_name));
		return list;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// Picks a row of the latest single-choice dialog, then OK when the dialog has one.
	private static void choose(int which) {
		AlertDialog d = dialog();
		ListView lv = d.getListView();
		// The position is passed as the id too, which is how the dialog's item listener receives
		// the chosen row.
		lv.performItemClick(lv.getAdapter().getView(which, null, lv), which, which);
		View ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
		// Some dialogs close as soon as a row is tapped, and others need OK; OK is pressed only
		// while the dialog is still showing and has a visible positive button.
		if (d.isShowing() && ok.getVisibility() == View.VISIBLE)
			ok.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void context(RomListActivity a, int pos, int id) {
		View v = row(a, pos);
		// Calls onContextItemSelected directly with a menu item whose menu info names row pos,
		// just as a long press on that row would supply it.
		a.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(v, pos, pos);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchShowsNotFoundThenRomsInListAndGrids() throws Exception {
		RomListActivity a = start();
		// With no ROMs under the root, the first search ends with a not-found alert and the list's
		// info text.
		assertEquals(a.getString(R.string.msg_rom_not_found), shadowOf(dialog()).getMessage().toString());
		assertEquals(a.getString(R.string.msg_romlist_no_game_file), text(a.getWindow().getDecorView(), R.id.textView_list_info));

		addRoms();
		a.findViewById(R.id.buttonSearch).performClick();
		// The search button shows its progress dialog at once, before the background search
		// finishes.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(RomListActivityTest::progressGone);
		// The default order is by name, so Alpha from z/ comes first.
		assertEquals(Arrays.asList("Alpha", "Beta", "Delta"), titles(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.listView_rom).getVisibility());

		GridView grid = a.findViewById(R.id.gridView_rom);
		// View types 1 and 2 switch to the grid, hiding the list; each waits for the column count,
		// which is set after layout.
		for (int type = 1; type <= 2; type++) {
			menu(a, R.id.menu_romlist_view_type);
			choose(type);
			int columns = type == 1 ? 3 : 2; // cells per short side
			waitFor(() -> grid.getNumColumns() == columns);
			assertEquals(View.GONE, a.findViewById(R.id.listView_rom).getVisibility());
			// The grid adapter lists the same three ROMs as the list did.
			assertEquals(3, grid.getAdapter().getCount());
		}
		grid.getLayoutParams().width = 10; // a pane narrower than one cell
		grid.requestLayout();
		waitFor(() -> grid.getNumColumns() == 1);
	}

	@Test
	public void romDirActivityChoosesFolderThenSearches() throws Exception {
		addRoms();
		// A second folder, beside Games rather than inside it, holding a single ROM.
		File more = new File(Environment.getExternalStorageDirectory(), "More");
		write(new File(more, "Omega.gba"), rom(1024));
		RomListActivity a = start();
		a.findViewById(R.id.buttonRomDir).performClick();
		// The folder button starts RomDirActivity for a result, with the current root passed as
		// StartPath.
		Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(root.getPath(), req.getStringExtra("StartPath"));

		RomDirActivity dir = Robolectric.buildActivity(RomDirActivity.class, req).setup().get();
		// Gone is created after the picker has listed its start folder, and Back lists the parent
		// folder, so Gone appears in the entries.
		File gone = new File(Environment.getExternalStorageDirectory(), "Gone");
		assertTrue(gone.mkdir());
		dir.findViewById(R.id.buttonBack).performClick();
		ListView lv = dir.findViewById(R.id.listView_dir);
		assertTrue(gone.delete()); // listed, then removed: its listing fails
		// dir.entries holds the shown folder names, so indexOf gives the row to click.
		lv.performItemClick(null, dir.entries.indexOf("Gone"), 0);
		// Opening a folder whose listing fails still shows its path, with an empty list.
		assertEquals(gone.getPath(), text(dir.getWindow().getDecorView(), R.id.textView_path));
		assertEquals(0, lv.getAdapter().getCount());
		dir.findViewById(R.id.buttonBack).performClick();
		lv.performItemClick(null, dir.entries.indexOf("More"), 0);
		// Select-here finishes the picker, and its result intent carries the chosen folder.
		dir.findViewById(R.id.buttonSelectHere).performClick();
		assertTrue(dir.isFinishing());

		// Delivering the picker's result makes the list store the new root and search again.
		shadowOf(a).receiveResult(req, shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());
		waitFor(RomListActivityTest::progressGone);
		assertEquals(more.getPath(), pref.getString("RomList_RomRootDir", null));
		// Only Omega is found, because the ROMs under Games are outside the new root.
		assertEquals(Arrays.asList("Omega"), titles(a));
	}

	@Test
	public void sortsByEachTypeBothWaysAndHidesDuplicates() throws Exception {
		addRoms();
		// A second Alpha.gba of the same size in zz/. Duplicates are hidden by default, so the
		// list still shows three names.
		write(new File(root, "zz/Alpha.gba"), rom(4096));
		// Alpha gets an auto-save from now and Delta one dated ten days back, while Beta has none.
		// Newest first by last played therefore gives Alpha, Delta, Beta.
		File played = new File(SaveFileName.getAutoSaveStatePath(alpha));
		write(played, new byte[1]);
		File older = new File(SaveFileName.getAutoSaveStatePath(delta));
		write(older, new byte[1]);
		older.setLastModified(System.currentTimeMillis() - 10L * DateUtils.DAY_IN_MILLIS);
		RomListActivity a = start();
		List<String> byName = Arrays.asList("Alpha", "Beta", "Delta");
		assertEquals(byName, titles(a));

		List<List<String>> orders = Arrays.asList(
			Arrays.asList("Delta", "Beta", "Alpha"), // directory
			Arrays.asList("Beta", "Delta", "Alpha"), // size
			Arrays.asList("Alpha", "Delta", "Beta"), // last played, newest first
			byName); // name
		for (int i = 0; i < 4; i++) {
			// Maps i onto sort types: 0→1 directory, 1→2 size, 2→3 last played and 3→0 name,
			// matching the order of the expected lists.
			int type = (i + 1) % 4;
			menu(a, R.id.menu_romlist_sort_type);
			choose(type);
			assertEquals(orders.get(i), titles(a));
			menu(a, R.id.menu_romlist_sort_type);
			choose(type); // the same type again reverses
			List<String> reversed = new ArrayList<>(orders.get(i));
			Collections.reverse(reversed);
			assertEquals(reversed, titles(a));
		}

		// The last step left name order reversed (Delta, Beta, Alpha). Turning duplicate hiding
		// off keeps that order and adds the zz/ Alpha.
		menu(a, R.id.menu_romlist_hide_duplicate_files);
		assertEquals(Arrays.asList("Delta", "Beta", "Alpha", "Alpha"), titles(a));
	}

	@Test
	public void tapStartsEmulatorAndItsResultRefreshesRow() throws Exception {
		addRoms();
		RomListActivity a = start();
		// Row 0 is Alpha, which has no auto-save yet.
		assertTrue(text(row(a, 0), R.id.textView_romitem_subinfo).contains(a.getString(R.string.msg_romlist_not_played)));
		ListView lv = a.findViewById(R.id.listView_rom);
		// Tapping a row starts MainActivity for a result, with the ROM path and AutoLoad set to
		// true.
		lv.performItemClick(row(a, 0), 0, 0);
		Intent emu = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MainActivity.class.getName(), emu.getComponent().getClassName());
		assertEquals(alpha, emu.getStringExtra("Path"));
		assertTrue(emu.getBooleanExtra("AutoLoad", false));

		// What the emulator leaves behind: the auto-save and its thumbnail
		write(new File(SaveFileName.getAutoSaveStatePath(alpha)), new byte[1]);
		FileOutputStream out = new FileOutputStream(SaveFileName.getAutoSaveBitmapPath(alpha));
		Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		// The result carries the ROM's path, and that row is refreshed from the files written
		// above: played today, with the 240-pixel-wide thumbnail.
		shadowOf(a).receiveResult(emu, Activity.RESULT_OK, new Intent().putExtra("Path", alpha));
		View v = row(a, 0);
		assertTrue(text(v, R.id.textView_romitem_subinfo).contains(a.getString(R.string.format_romlist_today)));
		BitmapDrawable thumb = (BitmapDrawable)((ImageView)v.findViewById(R.id.imageView_romitem_image)).getDrawable();
		assertEquals(240, thumb.getBitmap().getWidth());

		// The start-new context item launches the same ROM with AutoLoad false.
		context(a, 0, R.id.menu_romlistctx_start_new);
		emu = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(alpha, emu.getStringExtra("Path"));
		assertFalse(emu.getBooleanExtra("AutoLoad", true));
		shadowOf(a).receiveResult(emu, Activity.RESULT_OK, new Intent().putExtra("Path", alpha));

		// A save folder that can't be written: the notice's OK starts the ROM as tapped, once.
		File saves = new File(SaveFileName.getDir(0));
		// Save folder 0 is replaced by a plain file of the same name, so saves cannot be written
		// there.
		for (File f : saves.listFiles())
			f.delete();
		assertTrue(saves.delete() && saves.createNewFile());
		try {
			lv.performItemClick(row(a, 0), 0, 0);
			AlertDialog notice = dialog();
			assertEquals(a.getString(R.string.msg_error_savedir), shadowOf(notice).getMessage().toString());
			// Pressing OK on the save-folder notice goes on to start the ROM with AutoLoad, as a
			// plain tap would.
			notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(shadowOf(a).getNextStartedActivityForResult().intent.getBooleanExtra("AutoLoad", false));
			// A second tap shows no new dialog and starts nothing.
			lv.performItemClick(row(a, 0), 0, 0);
			assertEquals(notice, dialog());
			assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
		} finally {
			// The folder is restored in finally, because the save folders stay fixed for later
			// tests in this JVM.
			saves.delete();
			saves.mkdirs();
		}
	}

	@Test
	public void contextMenuDeletesEachKindOfData() throws Exception {
		addRoms();
		List<List<String>> kinds = new ArrayList<>();
		// Data kinds, in the order of the delete dialog's rows: 0 auto-save state and thumbnail, 1
		// ten state slots with thumbnails, 2 save and RTC files, 3 cheat file. Row 4 deletes them
		// all.
		kinds.add(Arrays.asList(SaveFileName.getAutoSaveStatePath(alpha), SaveFileName.getAutoSaveBitmapPath(alpha)));
		List<String> states = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			states.add(SaveFileName.getSaveStatePath(alpha, i));
			states.add(SaveFileName.getSaveStateBitmapPath(alpha, i));
		}
		kinds.add(states);
		kinds.add(Arrays.asList(SaveFileName.getSaveFilePath(alpha), SaveFileName.getRtcFilePath(alpha)));
		kinds.add(Arrays.asList(SaveFileName.getCheatFilePath(alpha)));
		RomListActivity a = null;
		for (int kind = 0; kind <= 4; kind++) {
			// Every round rewrites every file, so each choice starts from the full set.
			for (List<String> files : kinds)
				for (String f : files)
					write(new File(f), new byte[1]);
			if (a == null) // Alpha starts with an auto-save
				a = start();
			context(a, 0, R.id.menu_romlistctx_del_data);
			choose(kind);
			// A file survives only when row 4 was not chosen and it belongs to another kind. For
			// example, kind 2 removes just the save and RTC files.
			for (int k = 0; k < kinds.size(); k++)
				for (String f : kinds.get(k))
					assertEquals(f, kind != 4 && k != kind, new File(f).exists());
			if (kind == 0) // the row no longer shows a last-played time
				assertTrue(text(row(a, 0), R.id.textView_romitem_subinfo).contains(a.getString(R.string.msg_romlist_not_played)));
		}
	}

	@Test
	public void contextMenuDeletesRomsEachWay() throws Exception {
		addRoms();
		File cheat = new File(SaveFileName.getCheatFilePath(delta));
		write(cheat, new byte[1]);
		RomListActivity a = start();
		context(a, 0, R.id.menu_romlistctx_del_rom);
		// Row 0 is Alpha, removed from the list only; Beta then becomes row 0.
		choose(0); // remove from list only
		context(a, 0, R.id.menu_romlistctx_del_rom);
		choose(1); // delete the file
		assertFalse(new File(beta).exists());
		context(a, 0, R.id.menu_romlistctx_del_rom);
		choose(2); // delete the file and its data
		// Delta is row 0 by now, and removing it with its data also takes its cheat file.
		assertFalse(new File(delta).exists());
		assertFalse(cheat.exists());
		assertEquals(0, titles(a).size());
		// Alpha stays on disk after leaving the list, and the stored path list is empty.
		assertTrue(new File(alpha).exists() && RomListActivity.getRomPathList(pref).isEmpty());
		// After the list is emptied, the stored search flag reads false.
		assertFalse(pref.getBoolean("RomList_Search", true));
	}

	@Test
	public void contextMenuRenamesShowsInfoAndOpensSyncStorePage() throws Exception {
		addRoms();
		File save = new File(SaveFileName.getSaveFilePath(alpha));
		write(save, new byte[1]);
		RomListActivity a = start();
		context(a, 0, R.id.menu_romlistctx_rename);
		AlertDialog d = dialog();
		EditText edit = (EditText)shadowOf(d).getView();
		// A name with a dot or a slash is refused with a toast, and the dialog stays open for
		// another try.
		for (String bad : new String[] {"New.Name", "a/b"}) {
			edit.setText(bad);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(a.getString(R.string.msg_romlist_error_invalidchar), ShadowToast.getTextOfLatestToast());
			assertTrue(d.isShowing());
		}
		// The rename stays in Alpha's folder z/, and its save file is renamed along with it.
		edit.setText("Omega");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String omega = new File(root, "z/Omega.gba").getPath();
		assertTrue(new File(omega).exists() && new File(SaveFileName.getSaveFilePath(omega)).exists());
		assertFalse(save.exists());
		// The list re-sorts by name, so Omega moves to the end.
		assertEquals(Arrays.asList("Beta", "Delta", "Omega"), titles(a));

		context(a, 0, R.id.menu_romlistctx_show_info);
		String info = shadowOf(dialog()).getMessage().toString();
		// The info for Beta shows both the zip's size on disk and the 1024-byte ROM inside it.
		assertTrue(info, info.contains(a.formatFileSize(new File(beta).length())) && info.contains(a.formatFileSize(1024)));

		// This item starts a plain activity with a store details URI as its data, not an activity
		// for a result.
		context(a, 0, R.id.menu_romlistctx_manage_dropbox);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals("market://details?id=com.dormevex.dbxsync", store.getDataString());
	}

	@Test
	public void saveDataManagerSwitchesFolderAndCopiesSaves() throws Exception {
		addRoms();
		// The save path at index 3 of createSaveFileList(alpha, false); the test treats it as the
		// save kept beside the ROM.
		String romFolderSave = SaveFileName.createSaveFileList(alpha, false).get(3);
		write(new File(romFolderSave), "SAVE".getBytes());
		RomListActivity a = start();
		menu(a, R.id.menu_romlist_manage_save_data);
		Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
		SaveDataManageActivity m = Robolectric.buildActivity(SaveDataManageActivity.class, req).setup().get();
		ListView lv = m.findViewById(R.id.listView_save_data);

		// Tapping row 0 of the manager opens the folder choice; row 1, the ROM folder, clears both
		// the flag and its preference.
		lv.performItemClick(null, 0, 0);
		choose(1); // the ROM folder
		assertFalse(SaveFileName.isRedirectDir());
		assertFalse(pref.getBoolean("SaveFileName_RedirectDir", true));

		lv.performItemClick(null, 0, 0);
		choose(0); // the app folder, which offers to copy the saves there
		assertTrue(SaveFileName.isRedirectDir());
		// Confirming the copy runs in the background behind a progress dialog.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(RomListActivityTest::progressGone);
		File copied = new File(SaveFileName.getSaveFilePath(alpha));
		// Copying leaves the save in the ROM folder in place.
		assertTrue(copied.exists() && new File(romFolderSave).exists());
		assertEquals(0, ShadowToast.shownToastCount()); // no copy error

		// moving without overwrite keeps the save already there and removes the source
		write(new File(romFolderSave), "NEWER".getBytes());
		lv.performItemClick(null, 0, 0);
		choose(1);
		lv.performItemClick(null, 0, 0);
		choose(0);
		// Ticks delete-source before confirming the second copy.
		dialog().findViewById(R.id.checkBox_delete_src).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(RomListActivityTest::progressGone);
		// The destination keeps "SAVE" rather than "NEWER", and the source is deleted.
		assertEquals("SAVE", new String(java.nio.file.Files.readAllBytes(copied.toPath())));
		assertFalse(new File(romFolderSave).exists());
	}

	@Test
	public void dbxConnectServiceAnswersRomListAndClearsSearchFlag() throws Exception {
		addRoms();
		start();
		// The search run by start has set the search flag to true.
		assertTrue(pref.getBoolean("RomList_Search", false));
		DbxConnectService service = Robolectric.buildService(DbxConnectService.class).create().get();
		// onHandleIntent is called directly, so the answer is broadcast synchronously.
		service.onHandleIntent(new Intent(DbxConnectService.class.getName() + ".QUERY_ROMLIST"));
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.dormevex.dbxsync.ROMLIST", sent.getAction());
		assertEquals("com.dormevex.dbxsync", sent.getPackage());
		// The broadcast carries the same three paths that the list stores.
		assertEquals(RomListActivity.getRomPathList(pref), sent.getStringArrayListExtra("PathList"));
		assertEquals(3, sent.getStringArrayListExtra("PathList").size());

		// The second query clears the search flag.
		service.onHandleIntent(new Intent(DbxConnectService.class.getName() + ".QUERY_SET_SEARCH_FLAG"));
		assertFalse(pref.getBoolean("RomList_Search", true));
	}
}
