/*
 * Shows the game files found under a chosen root folder as a list or a grid and starts the
 * emulator for the one the user picks. The found paths are stored in default SharedPreferences as
 * numbered RomList_PathN keys, with "/" marking a removed entry. startSearch runs a
 * SearchRomRunnable on a worker thread that fills the shared foundRomPaths list and posts MSG_DIR,
 * MSG_FILE and MSG_FINISH to messageHandler. The finish message saves the paths, and reloadList
 * rebuilds romInfo from them, which is the model RomListAdapter draws. Launching sets busy, may
 * first start a transfer activity, and onActivityResult clears busy and refreshes the played
 * entry.
 */
package com.dormevex.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.engine.GBAManager;
import com.dormevex.engine.GbaEngine;
import com.dormevex.johngba.MainActivity;
import com.solvivan.gba.gameboyadvancedemulator.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;

public class RomListActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Request codes for startActivityForResult. onActivityResult has no case for REQ_PREFERENCE or
	 * REQ_DBX_PREFERENCES, so results for those two are ignored.
	 */
	private static final int REQ_SAVEDATA_MANAGER = 0x2;
	private static final int REQ_JOHNGBA = 0x3;
	private static final int REQ_ROMDIR = 0x1;
	private static final int REQ_PREFERENCE = 0x0;
	private static final int REQ_DBX_PREFERENCES = 1000;
	private static final int REQ_DBX_TRANSFER = 1001;
	/**
	 * Package-visible. onActivityResult treats it like REQ_DBX_TRANSFER, but handleActivityResult
	 * only launches the emulator for REQ_DBX_TRANSFER.
	 */
	static final int REQ_DBX_TRANSFER_ONLY = 1003;

	/**
	 * Request codes decide what onRequestPermissionsResult does after a grant: PERMISSION_ROMDIR
	 * restarts the search and PERMISSION_SAVEDATA reloads the stored list.
	 */
	private static final int PERMISSION_ROMDIR = 0x1;
	private static final int PERMISSION_SAVEDATA = 0x2;

	/**
	 * what codes posted by the search thread. MSG_DIR and MSG_FILE only redraw the progress text,
	 * and MSG_FINISH ends the search.
	 */
	static final int MSG_FINISH = 1;
	static final int MSG_DIR = 2;
	static final int MSG_FILE = 3;

	/**
	 * Sort values are indexes into R.array.title_array_sort_type, because showSortDialog stores
	 * the tapped index directly. SORT_ATIME also makes onEmuResult re-sort after play.
	 */
	private static final int SORT_NAME = 0;
	private static final int SORT_ATIME = 3;

	/**
	 * View values are indexes into R.array.title_array_view_type. VIEW_GRID sizes a cell to a
	 * third of the screen's short side, and VIEW_GRID2 sizes it to a half.
	 */
	private static final int VIEW_LIST = 0;
	private static final int VIEW_GRID = 1;
	private static final int VIEW_GRID2 = 2;

	/**
	 * Shared with the search thread. It is created in startSearch, counted by updateSearchMessage,
	 * written out by saveRomPaths, and set back to null in onSearchFinished.
	 */
	private ArrayList<String> foundRomPaths = null;
	/**
	 * Persisted as RomList_HideDuplicateFiles and passed to romInfo.load.
	 */
	private boolean hideDuplicates = true;
	private ProgressDialog progressDialog = null;
	/**
	 * Start folder for the search. It is persisted as RomList_RomRootDir and replaced by the
	 * folder picker's result.
	 */
	private String romRootDir;
	private SearchRomRunnable searchRunnable = null;
	/**
	 * A non-null searchThread means a search is running, and startSearch will not start a second
	 * one.
	 */
	private Thread searchThread = null;
	private RomListAdapter adapter = null;
	private ListView listView = null;
	/**
	 * The model behind both views. Every position from the list, the grid or a context menu is an
	 * index into romInfo in its current sort order.
	 */
	private RomInfo romInfo = new RomInfo();
	/**
	 * Created on the UI thread without a Looper argument, so it runs on that thread's Looper and
	 * the search thread's messages are handled on the UI thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DIR:
			case MSG_FILE:
				updateSearchMessage();
				break;
			case MSG_FINISH:
				onSearchFinished();
				break;
			}
		}
	};

	/**
	 * Sent to the emulator as the AutoLoad extra. startRom sets it before each launch.
	 */
	private boolean autoLoad = false;
	/**
	 * Index of the last started row in the current sort order, persisted as RomList_LastPosition.
	 * It is reset to 0 whenever the stored path list or the duplicate filter changes, because old
	 * indexes no longer match.
	 */
	private int lastPosition = 0;
	/**
	 * Overwritten by loadSettings, whose stored default is false.
	 */
	private boolean sortReverse = true;
	private int sortType = SORT_NAME;
	private int viewType = VIEW_LIST;

	/**
	 * Shown by BitmapLoadTask when a thumbnail fails to load; blankBitmap is shown while the load
	 * is pending. Both bitmaps exist only on HONEYCOMB_MR1 or later, and onDestroy recycles the
	 * default one.
	 */
	private Bitmap defaultBitmap = null; // No image
	private Bitmap blankBitmap = null;
	/**
	 * Stays -1 until updateGridColumns measures the grid. scrollToPosition divides by it to round
	 * a grid position down to the start of its row.
	 */
	private int gridColumns = -1;
	private GridView gridView = null;
	private BitmapCache bitmapCache = null;
	private DateFormat dateFormat = null;
	/**
	 * Set before a launch and cleared only by the emulator result or a failed transfer result. It
	 * is saved in onSaveInstanceState, so taps stay blocked if the activity is recreated while
	 * waiting.
	 */
	private boolean busy = false; // Block duplicate click
	private TextView infoText = null;

	/**
	 * Reads RomList_Path0, RomList_Path1 and so on until the first missing or empty key. Entries
	 * equal to "/" are removal markers: they are skipped but do not end the scan. For example,
	 * "/a.gba", "/", "/b.gba" and then no key gives ["/a.gba", "/b.gba"].
	 */
	public static ArrayList<String> getRomPathList(SharedPreferences pref) {
		ArrayList<String> pathList = new ArrayList<String>();
		int i = 0;
		while (true) {
			String key = "RomList_Path" + i;
			String path = pref.getString(key, "");
			if (path.length() == 0)
				break;
			if (!path.equals("/"))
				pathList.add(path);
			++i;
		}
		return pathList;
	}
	
	@SuppressLint("NewApi")
	private void showPopupMenu() {
		// Only on Honeycomb or later. The popup calls onPrepareOptionsMenu to get the checked
		// state and onOptionsItemSelected to handle clicks, so it behaves like the options menu.
		if (EmuEnvironment.isHoneycombOrLater()) {
			PopupMenu popupMenu = new PopupMenu(this, (Button)findViewById(R.id.buttonMenu));
			getMenuInflater().inflate(R.menu.romlist_tv, popupMenu.getMenu());
			// To enable "Hide Duplicate Files" in popup menu, do this: 
			onPrepareOptionsMenu(popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}

			});
			popupMenu.show();
		}
	}
	
	/**
	 * RomList_Search true means a stored result exists. onResume starts a new search when the flag
	 * is false.
	 */
	public static void setSearchFlag(Context context, boolean flag) {
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit().putBoolean("RomList_Search", flag).commit();
	}


	/**
	 * Shows the view for the current viewType, keeps the scroll position, and replaces both views
	 * with a message when storage permission is missing or no games were found.
	 */
	private void refreshList() {
		if (gridView == null) { // Force list mode before API 12
			infoText.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(adapter);
			listView.setSelection(lastPosition);	
			return;
		}

		// Reads the first visible row from whichever view is showing before the adapters are
		// swapped, so switching between list and grid keeps the same games in view.
		int first = 0;
		if (gridView.getVisibility() == View.VISIBLE)
			first = gridView.getFirstVisiblePosition();
		else
			first = listView.getFirstVisiblePosition();

		// Both adapters are cleared, and only the view being shown gets the adapter back.
		listView.setAdapter(null);
		gridView.setAdapter(null);
		if (viewType == VIEW_LIST) {
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(adapter);
		} else {
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			gridView.setAdapter(adapter);
			gridView.setNumColumns(gridColumns);
		}
		// scrollToPosition sets the adapter again and, in grid mode, rounds the position down to
		// the start of its row.
		scrollToPosition(first);

		// Warn when file not found
		if (!hasStoragePermission()) {
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.GONE);
			infoText.setText(R.string.msg_romlist_no_permission);
			infoText.setVisibility(View.VISIBLE);
		} else if (romInfo.size() == 0) {
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.GONE);
			infoText.setText(R.string.msg_romlist_no_game_file);
			infoText.setVisibility(View.VISIBLE);
		} else
			infoText.setVisibility(View.GONE);
	}

	/**
	 * Called for each MSG_DIR and MSG_FILE. It reads the found count and currentDirName, which the
	 * search thread is still writing, and does nothing once searchRunnable or the dialog has been
	 * cleared.
	 */
	private void updateSearchMessage() {
		if (searchRunnable != null && progressDialog != null)
			progressDialog.setMessage(
				getString(R.string.msg_romlist_searching) + "\n\n"
					+ getString(R.string.msg_romlist_search_count)
					+ foundRomPaths.size() + "\n"
					+ getString(R.string.msg_romlist_search_location) 
					+ searchRunnable.currentDirName
			);
	}

	/**
	 * Full rebuild. It drops the adapters and cached thumbnails; then, with permission, it
	 * re-initialises SaveFileName, reloads settings and stored paths into romInfo, recomputes
	 * columns, rebinds, restores the saved position and offers help if nothing was found. Without
	 * permission it asks with PERMISSION_SAVEDATA, so a grant calls reloadList again, and
	 * refreshList shows the permission message in the meantime.
	 */
	@SuppressLint("NewApi")
	private void reloadList() {
		listView.setAdapter(null);
		if (gridView != null)
			gridView.setAdapter(null);
		if (bitmapCache != null)
			bitmapCache.evictAll();
		if (hasStoragePermission()){
			SaveFileName.init(this);
			loadSettings();
			updateGridColumns(); 
			refreshList();
			scrollToPosition(lastPosition);
			adapter.notifyDataSetChanged();
			if (romInfo.size() == 0)
				showRomNotFoundDialog();
		} else {
			requestStoragePermission(PERMISSION_SAVEDATA);
			refreshList(); // Show 0 games and message
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_ROMDIR:
			if (resultCode == RESULT_OK) {
				// The picked folder is saved before the search starts, so later searches and the
				// next launch of this screen use it.
				romRootDir = data.getStringExtra("ResultPath");
				PreferenceManager.getDefaultSharedPreferences(this)
					.edit().putString("RomList_RomRootDir", romRootDir).commit();
				startSearch();
			}
			break;
		case REQ_SAVEDATA_MANAGER:
			reloadList();
			break;
		case REQ_JOHNGBA:
			// The emulator returned, so rows can be tapped again before the result is applied.
			busy = false; // Emulator finished
			onEmuResult(resultCode, data);
			break;
		case REQ_DBX_TRANSFER:
		case REQ_DBX_TRANSFER_ONLY:
			// busy is cleared only when handleActivityResult returns false, that is when the extra
			// is missing or the transfer did not end with RESULT_OK.
			if (!handleActivityResult(requestCode, resultCode, data))
				busy = false;
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// info.position is the pressed row's index in romInfo's current order.
		final RomInfo.Item romItem = romInfo.getItem(info.position);
		switch (item.getItemId()) {
		case R.id.menu_romlistctx_start_new:
			// Starts with autoload off, while a plain tap uses EmuActivity.isAutoLoadEnabled.
			startRom(info.position, false);
			break;
		case R.id.menu_romlistctx_del_data:
			showDeleteDataDialog(romItem);
			break;
		case R.id.menu_romlistctx_del_rom:
			showDeleteRomDialog(romItem);
			break;
		case R.id.menu_romlistctx_rename:
			showRenameDialog(romItem);
			break;
		case R.id.menu_romlistctx_show_info:
			showRomInfo(romItem);
			break;
		case R.id.menu_romlistctx_manage_dropbox:
			DbxConnect.showManageDropboxDialog(this, romItem.path);
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.romlist);
		// GBAManager.searchROM runs before the open-engine check, so it is called even when this
		// activity closes at once.
		GBAManager.searchROM(this);
		setTitle(R.string.title_romlist);
		// While a game is open this screen finishes immediately instead of showing the list.
		if (GbaEngine.isOpened()) { // Emulator is running
			finish();
			return;
		}

		SaveFileName.init(this);
		initEngine();
		// Restores busy, so a launch still pending before recreation keeps blocking startRom.
		if (savedInstanceState != null)
			busy = savedInstanceState.getBoolean("Busy");
		// Must be set before initViews, because its reloadList lets the adapter call
		// formatLastPlayed, which uses dateFormat.
		dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
		// Buttons
		Button buttonSearch = findViewById(R.id.buttonSearch);
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();	
			}
		});

		ImageButton buttonRomDir = findViewById(R.id.buttonRomDir);
		buttonRomDir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openRomDirectory();
			}
		});

		ImageButton buttonHelp = findViewById(R.id.buttonHelp);
		buttonHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { 
				showHelpDialog();
			}
		});

		Button buttonMenu = findViewById(R.id.buttonMenu);
		buttonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { 
				showPopupMenu();
			} });
		
		// Runs last because reloadList needs the adapter, views and dateFormat it relies on.
		initViews(); // Init list with old search result
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// No context menu while a game is open.
		if (GbaEngine.isOpened())
			return;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.romlist_ctx, menu);
		// The Dropbox management item is removed below Jelly Bean, which also matches the options
		// menu.
		if (!EmuEnvironment.isJellyBeanOrLater())
			menu.removeItem(R.id.menu_romlistctx_manage_dropbox);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.romlist, menu);
		// gridView is null only below HONEYCOMB_MR1 (see initViews), and there the view-type and
		// sort items are dropped.
		if (gridView == null) { // Before API 12
			menu.removeItem(R.id.menu_romlist_view_type);
			menu.removeItem(R.id.menu_romlist_sort_type);
		}
		if (!EmuEnvironment.isJellyBeanOrLater())
			menu.removeItem(R.id.menu_romlist_dbxsync);
		return true;
	}

	@Override
	@SuppressLint("NewApi")
	public void onDestroy() {
		// Stop search when Activity is destroyed
		if (searchRunnable != null)
			searchRunnable.cancelled = true;
		// The cancel flag is set first, so join waits only until the runnable notices it. The join
		// blocks the UI thread, and an interrupt is ignored.
		if (searchThread != null) {
			try {
				searchThread.join();
			} catch (InterruptedException e) {
			}
			searchThread = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (bitmapCache != null)
			bitmapCache.evictAll();
		if (defaultBitmap != null)
			defaultBitmap.recycle();
		super.onDestroy();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap uses the autoload preference, while the context menu's start-new item always
		// passes false.
		startRom(position, EmuActivity.isAutoLoadEnabled(this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so the popup listener also reports every click as handled.
		switch (item.getItemId()) {
		case R.id.menu_romlist_romdir:
			openRomDirectory();
			break;
		case R.id.menu_romlist_preferences:
			openPreferences();
			break;
		case R.id.menu_romlist_search:
			startSearch();
			break;
		case R.id.menu_romlist_hide_duplicate_files:
			toggleHideDuplicates();
			break;
		case R.id.menu_romlist_sort_type:
			showSortDialog();
			break;
		case R.id.menu_romlist_manage_save_data:
			openSaveDataManager();
			break;
		case R.id.menu_romlist_view_type:
			showViewTypeDialog();
			break;
		case R.id.menu_romlist_help:
			showHelpDialog();
			break;
		case R.id.menu_romlist_dbxsync:
			DbxConnect.showPreferences(this, REQ_DBX_PREFERENCES);
			break;
		case R.string.menu_purchase:
			openMarketPage();
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item is looked up by id and may be absent, so it is only marked checkable when
		// found.
		MenuItem item = menu.findItem(R.id.menu_romlist_hide_duplicate_files);
		if (item != null) {
			item.setCheckable(true);
			item.setChecked(hideDuplicates);
		}
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		// An empty result (an interrupted request) and a denial both just redraw to show the
		// permission message. Only the first entry is checked because requestStoragePermission
		// asks for exactly one permission.
		if (grantResults.length == 0) {
			refreshList();
		} else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			refreshList(); // Show message 
		} else if (requestCode == PERMISSION_SAVEDATA) {
			reloadList();
		} else if (requestCode == PERMISSION_ROMDIR) {
			startSearch();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Orientation is reapplied from preferences on every resume, so changes made in settings
		// take effect on return.
		setRequestedOrientation(EmuPreferences.getInt(this, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// A search is needed when no stored result exists. On Marshmallow or later it is also
		// needed when RomList_Search6 is unset, and saveRomPaths sets that flag, so such a list is
		// searched again once.
		boolean needSearch = !pref.getBoolean("RomList_Search", false);
		if (EmuEnvironment.isMarshmallowOrLater())
			needSearch |= !pref.getBoolean("RomList_Search6", false);
		// No search without permission. The permission request comes from initViews or a later
		// user action.
		if (hasStoragePermission() && needSearch) {
			SaveFileName.setDefRedirectDir(this, SaveFileName.isRedirectDir());
			startSearch();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("Busy", busy);
	}

	@Override
	public void onStop() {
		super.onStop();
		// A cancelled search is not saved or reloaded by onSearchFinished, so leaving the screen
		// keeps the previous stored list.
		if (searchRunnable != null)
			searchRunnable.cancelled = true;
	}

	// -----------------------
	// Private
	// -----------------------
	private void showSortDialog() {
		// The dialog preselects the current sort index. Choosing an entry stores the sort type and
		// direction, then re-sorts in place without reloading the paths.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.menu_romlist_sort_type);
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.setSingleChoiceItems(R.array.title_array_sort_type,
			sortType, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Guards against a callback with no choice (-1) before sortType is overwritten.
				if (which == -1)
					return;
				// Tapping the active sort toggles the direction, while picking another one starts
				// it unreversed. For example, with sortType 0, tapping 0 flips sortReverse, and
				// tapping 3 sets type 3 with reverse false.
				if (sortType == which) // Same item selected
					sortReverse = !sortReverse; // Invert the order
				else
					sortReverse = false;
				sortType = which;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RomListActivity.this);				
				pref.edit().putInt("RomList_SortType", sortType).commit();
				pref.edit().putBoolean("RomList_SortReverse", sortReverse).commit();
				// refreshSelection re-sorts and moves lastPosition to wherever the same game now
				// sits.
				refreshSelection(romInfo.getItem(lastPosition));
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void showViewTypeDialog() {
		// Stores the chosen view type and switches views. The grid column count is recomputed by
		// the global-layout listener once the grid is laid out.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.menu_romlist_view_type);
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.setSingleChoiceItems(R.array.title_array_view_type,
			viewType, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == -1)
					return;
				viewType = which; 
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RomListActivity.this);				
				pref.edit().putInt("RomList_ViewType", viewType).commit();
				refreshList();
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Replaces the stored path list with foundRomPaths. It does nothing when no search result is
	 * held.
	 */
	private void saveRomPaths() {
		if (foundRomPaths == null)
			return;

		// Remove old paths
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		int p = 0;
		// Removes every consecutive RomList_PathN key, markers included, so a shorter new list
		// leaves no stale tail. For example, 5 old entries and 2 new ones remove keys 0–4, then
		// write 0 and 1.
		while (true) {
			String str = pref.getString("RomList_Path" + p, "");
			if (str.length() == 0)
				break;
			editor.remove("RomList_Path" + p);
			++p;
		}
		editor.commit();

		// Save current paths
		for (int i = 0; i < foundRomPaths.size(); ++i)
			editor.putString("RomList_Path" + i, foundRomPaths.get(i));
		// An empty result leaves RomList_Search false, so the next onResume searches again.
		editor.putBoolean("RomList_Search", foundRomPaths.size() > 0);
		// Old row indexes do not apply to the new list.
		editor.putInt("RomList_LastPosition", 0);
		if (EmuEnvironment.isMarshmallowOrLater())
			editor.putBoolean("RomList_Search6", true);
		editor.commit();
	}

	@SuppressLint("NewApi")
	private void updateGridColumns() {
		if (gridView != null) {
			int w = gridView.getWidth();
			int h = gridView.getHeight();
			if (w != 0 && h != 0 && gridView.getVisibility() == View.VISIBLE) {
				// Calc grid images size
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
					display.getRealSize(size);
				else {
					size.x = display.getWidth();
					size.y = display.getHeight();
				}
				int shortSide = size.x < size.y ? size.x : size.y;
				// The cell size comes from the display's short side. On a 1080×1920 display with
				// VIEW_GRID, imgSize is 360; a 1000-pixel-wide grid gets 2 columns, but 500 > 360,
				// so it becomes 3. A 1080-pixel width gets 3 columns of 360, which is left
				// unchanged.
				int imgSize = shortSide / (viewType == VIEW_GRID ? 3 : 2);
				int columns = Math.max(1, w / imgSize);
				int columnWidth = w / columns;
				if (columnWidth > imgSize) // Rounding error
					columns += 1;
				// The grid is changed only when the count differs. The relayout that setNumColumns
				// and notifyDataSetChanged cause calls this method again, and it then finds
				// nothing to change.
				if (gridColumns != columns) {
					int pos = gridView.getFirstVisiblePosition();
					gridView.setNumColumns(columns);
					adapter.notifyDataSetChanged();
					gridColumns = columns;
					scrollToPosition(pos);
				}
			}
		}
	}

	private void showRomNotFoundDialog() {
		// Skipped while finishing, because the dialog would belong to a closing window.
		if (isFinishing())
			return;
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.app_name));
		dialog.setMessage(R.string.msg_rom_not_found);
		dialog.setPositiveButton(R.string.button_ok, null);
		dialog.setNegativeButton(R.string.menu_help, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showHelpDialog();
			}
		});
		dialog.show();
	}

	private void showHelpDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		LinearLayout layout = (LinearLayout)factory.inflate(R.layout.help_dialog, null);
		TextView text = layout.findViewById(R.id.textView_help);
		text.setText(R.string.msg_rom_help);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(layout);
		dialog.setTitle(R.string.menu_help);
		dialog.setPositiveButton(R.string.button_ok, null);
		// Opens a web search for usage help. Any exception, such as no app handling
		// ACTION_WEB_SEARCH, is swallowed.
		dialog.setNeutralButton(R.string.button_romlist_search_usage,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
					intent.putExtra(SearchManager.QUERY,
						getString(R.string.app_name) + " " + getString(R.string.keyword_search_usage));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch (Exception e) {}
			}
		});
		dialog.show();
	}

	private void openPreferences() {
		Intent intent = new Intent(this, EmuPrefActivity.class);
		// The result comes back as REQ_PREFERENCE, which onActivityResult ignores.
		startActivityForResult(intent, REQ_PREFERENCE);
	}

	private void openRomDirectory() {
		if (hasStoragePermission()) {
			Intent intent = new Intent(this, RomDirActivity.class);
			// The picker opens at the current root. Its ResultPath extra comes back through
			// REQ_ROMDIR.
			intent.putExtra("StartPath", romRootDir);
			startActivityForResult(intent, REQ_ROMDIR);
		} else
			Toast.makeText(this, getString(R.string.msg_romlist_no_permission), Toast.LENGTH_SHORT).show();
	}

	private void openSaveDataManager() {
		// Does nothing silently while a game is open. Its result comes back as
		// REQ_SAVEDATA_MANAGER, which reloads the whole list.
		if (!hasStoragePermission())
			Toast.makeText(this, getString(R.string.msg_romlist_no_permission), Toast.LENGTH_SHORT).show();
		else if (!GbaEngine.isOpened()) {
			Intent intent = new Intent(this, SaveDataManageActivity.class);
			startActivityForResult(intent, REQ_SAVEDATA_MANAGER);
		}
	}

	private void showSaveDirError(final String path) {
		// Lets the user start anyway when the save folder is not writable. busy is set here,
		// because startRom returned before setting it.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.title_notice));
		dialog.setMessage(R.string.msg_error_savedir);
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.setPositiveButton(R.string.button_ok,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
				int which) {
				dialog.dismiss();
				busy = true;
				launchRom(path);
			}
		});
		dialog.show();
	}

	private void launchEmulator(String path) {
		// The result returns as REQ_JOHNGBA with a Path extra, which onEmuResult uses to refresh
		// that row.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("Path", path);
		intent.putExtra("AutoLoad", autoLoad);
		startActivityForResult(intent, REQ_JOHNGBA);
	}
	private void initEngine() {
		GbaEngine.loadLib(this);
		EmuService.createNotificationChannel(this);
		EmuActivity.setDefaultPreferences(this);
	}

	private void initViews() {
		// The list view is always set up. The grid, bitmaps and thumbnail cache exist only from
		// HONEYCOMB_MR1, so elsewhere gridView == null marks older devices.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// View
		adapter = new RomListAdapter(this);
		listView = findViewById(R.id.listView_rom);
		listView.setFocusableInTouchMode(true); // request focus for menu
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);

		// Info text
		infoText = findViewById(R.id.textView_list_info);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			defaultBitmap = BitmapUtil.createDefaultBitmap(getResources(), R.drawable.icon);
			blankBitmap = BitmapUtil.createBlankBitmap();
			bitmapCache = new BitmapCache();
			gridView = findViewById(R.id.gridView_rom);
			gridView.setFocusableInTouchMode(true); // request focus for menu
			gridView.setOnItemClickListener(this);
			gridView.setOnCreateContextMenuListener(this);
			gridView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							updateGridColumns(); 
						}
					});
			// Falls back to the older RomList_ShowGrid flag, mapping true to VIEW_GRID2, when no
			// view type is stored.
			viewType = pref.getInt("RomList_ViewType",
				pref.getBoolean("RomList_ShowGrid", false) ? VIEW_GRID2 : VIEW_LIST); // Backwards compatible
		}

		romRootDir = pref.getString("RomList_RomRootDir", EmuEnvironment.getDefaultRomDir());
		// With a stored search it shows the old list. Without one and without permission, it asks
		// with PERMISSION_ROMDIR, so a grant starts a search. With permission and no list,
		// onResume starts the search.
		if (pref.getBoolean("RomList_Search", false)) {
			SaveFileName.setDefRedirectDir(this, false);
			reloadList(); // Show old list
		} else if (!hasStoragePermission()) {
			requestStoragePermission(PERMISSION_ROMDIR);
		}
	}

	private void loadSettings() {
		// Settings are loaded before romInfo is filled. romInfo is cleared first so a reload does
		// not append to the old entries, and the sort is applied after loading.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		lastPosition = pref.getInt("RomList_LastPosition", 0);
		sortType = pref.getInt("RomList_SortType", SORT_NAME);
		sortReverse = pref.getBoolean("RomList_SortReverse", false);
		romInfo.clear();
		ArrayList<String> list = getRomPathList(pref);
		hideDuplicates = pref.getBoolean("RomList_HideDuplicateFiles", true);
		romInfo.load(list, hideDuplicates);
		romInfo.setSortOrder(sortType, sortReverse);
		if (romInfo.size() != 0)
			onRomsLoaded();
	}

	private void toggleHideDuplicates() {
		// Flips and stores the filter, resets the saved position because rows shift, and rebuilds
		// the list through reloadList.
		hideDuplicates = !hideDuplicates;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.edit().putBoolean("RomList_HideDuplicateFiles", hideDuplicates).commit();
		pref.edit().putInt("RomList_LastPosition", 0).commit();
		reloadList();
	}

	/**
	 * Runs on the UI thread for MSG_FINISH. Only a search that was not cancelled is saved and
	 * shown; a cancelled one keeps the previous stored list.
	 */
	private void onSearchFinished() {
		// Stop searching
		if (searchRunnable != null && !searchRunnable.cancelled) {
			saveRomPaths();
			reloadList(); // List is ready
		}
		if (progressDialog != null)
			progressDialog.dismiss();
		// Releases the dialog, the screen-on flag and all search state on every path, so
		// startSearch can run again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		foundRomPaths = null;
		progressDialog = null;
		searchRunnable = null;
		searchThread = null;
	}

	private void scrollToPosition(int position) {
		// Sets the adapter again on the active view before selecting. A grid position is rounded
		// down to its row start, so with 3 columns, position 7 selects 6.
		if (viewType == VIEW_LIST) {
			listView.setAdapter(adapter);
			listView.setSelection(position);
		} else {
			gridView.setAdapter(adapter);
			int sel = position - (position % gridColumns);
			gridView.setSelection(sel);
		}
	}

	@SuppressLint("NewApi")
	private void reloadCachedBitmap(String romPath) {
		if (bitmapCache != null) {
			String bitmapPath = SaveFileName.getAutoSaveBitmapPath(romPath);
			bitmapCache.remove(bitmapPath);
			bitmapCache.loadBitmap(bitmapPath);
		}
	}

	/**
	 * Deletes the file if present, then marks its stored path "/" instead of removing the key.
	 * Later RomList_PathN entries keep their numbers, and getRomPathList skips the marker.
	 */
	private void deleteRomFile(RomInfo.Item item) {
		File file = new File(item.path);
		if (file.exists())
			file.delete();
		replaceRomPath(item.path, "/");
		romInfo.removeItem(item);
		romInfo.refreshIndexer();
		adapter.notifyDataSetChanged();
		// With no games left, RomList_Search is cleared so the next resume searches again.
		if (romInfo.size() == 0) { // All games deleted
			PreferenceManager.getDefaultSharedPreferences(this)
				.edit().putBoolean("RomList_Search", false).commit();
		}
	}

	private void showDeleteRomDialog(final RomInfo.Item item) {
		// OK stays disabled until a choice is made. Checked positions follow
		// R.array.title_array_del_rom: 0 removes only the list entry, 1 also deletes the file, and
		// 2 deletes the file and all its data.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(item.title);
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.setPositiveButton(R.string.button_ok,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int at = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
				switch (at) {
				case 0: removeRomEntry(item); break;
				case 1: deleteRomFile(item); break;
				case 2: deleteRomAndFiles(item); break;
				}
			}
		});
		dialog.setSingleChoiceItems(R.array.title_array_del_rom, 
			-1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE)
					.setEnabled(which != -1);
			}
		});
		dialog.show().getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	} 

	private void showRomInfo(RomInfo.Item item) {
		// Shows both the file size and the engine-reported ROM size. formatFileSize turns -1 into
		// an error text.
		long romSize = GbaEngine.getROMSize(item.path);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.title_romlist_rom_info));
		dialog.setNegativeButton(R.string.button_ok, null);
		dialog.setMessage(String.format(getString(R.string.format_romlist_rom_info),
			item.fileName, // file name
			item.dirPath, // directory
			formatFileSize(item.size), // file size
			formatFileSize(romSize), // ROM size
			formatLastPlayed(item.autoSaveAge, item.autoSaveTime) // last played
		));
		dialog.show();
	}

	private void startRom(int position, boolean autoload) {
		// Ignored while finishing, while a game is open, or while an earlier launch is waiting for
		// its result.
		if (isFinishing())
			return;
		else if (GbaEngine.isOpened()) // Emulator is running
			return;
		if (busy) // Wait result of preceding startRom()
			return;
		// The position is saved even when the file turns out to be missing.
		lastPosition = position;
		PreferenceManager.getDefaultSharedPreferences(this)
			.edit().putInt("RomList_LastPosition", lastPosition).commit();
		RomInfo.Item item = romInfo.getItem(position);
		final File file = new File(item.path);
		if (!file.exists())
			Toast.makeText(this, R.string.msg_main_error_open_file, Toast.LENGTH_SHORT).show();
		else {
			// The save file is imported and GBAManager.start runs before the writability check, so
			// both also happen when the user then cancels the warning.
			SaveFileName.init(this);
			SaveFileName.importSaveFile(item.path);
			GBAManager.start(RomListActivity.this);
			autoLoad = autoload;
			// From KitKat on, an unwritable save folder first shows a warning whose OK button
			// launches anyway. It returns here without setting busy.
			if (EmuEnvironment.isKitkatOrLater()) {
				if (!isSaveDirWritable(file)) {
					showSaveDirError(item.path);
					return;
				}
			}
			// Set before launchRom, so a second tap does nothing until onActivityResult clears it.
			busy = true;
			launchRom(item.path);
		}
	}
	
	private void deleteCheatFile(RomInfo.Item item) {
		// Removes the cheat file derived from the ROM path, if present.
		File file = new File(SaveFileName.getCheatFilePath(item.path));
		if (file.exists())
			file.delete();
	}

	/**
	 * Same bookkeeping as deleteRomFile, but leaves the file on disk.
	 */
	private void removeRomEntry(RomInfo.Item item) {
		// Remove ROM from list
		replaceRomPath(item.path, "/");
		romInfo.removeItem(item);
		romInfo.refreshIndexer();
		adapter.notifyDataSetChanged();
		if (romInfo.size() == 0) { // All games removed
			PreferenceManager.getDefaultSharedPreferences(this)
				.edit().putBoolean("RomList_Search", false).commit();
		}
	}

	/**
	 * Package-visible. It returns at once if a search thread exists. Without permission it asks
	 * with PERMISSION_ROMDIR, so a grant calls this method again.
	 */
	void startSearch() {
		if (searchThread != null) // search is running
			return;
		if (!hasStoragePermission()){
			requestStoragePermission(PERMISSION_ROMDIR);
			return;
		}
		// Start search thread
		foundRomPaths = new ArrayList<String>();
		progressDialog = new ProgressDialog(RomListActivity.this);
		// Back cannot close the dialog. The Cancel button calls cancel, whose listener sets the
		// runnable's cancelled flag, and the thread then ends the search with MSG_FINISH.
		progressDialog.setCancelable(false);
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
			getString(R.string.button_cancel),
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel(); // onCancelListener
			}
		});
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (searchRunnable != null && searchThread != null)
					searchRunnable.cancelled = true;
			}
		});
		updateSearchMessage();
		progressDialog.show();
		// The screen stays on until onSearchFinished clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The runnable gets the handler and the same list object the UI reads, which is how
		// results and progress reach this activity.
		searchRunnable = new SearchRomRunnable(romRootDir, messageHandler, foundRomPaths);
		searchThread = new Thread(searchRunnable);
		searchThread.start();
	}

	private void deleteRomAndFiles(RomInfo.Item item) {
		// Data goes first because deleteAutoSave calls refreshSelection on this item, which looks
		// up its index, and deleteRomFile then removes the item from romInfo.
		deleteAllData(item);
		deleteRomFile(item); // ROM info, adapter, info
	}

	@SuppressLint("NewApi")
	private boolean hasStoragePermission(){
		// Always true below Marshmallow. From Marshmallow on, it checks the runtime grant for
		// WRITE_EXTERNAL_STORAGE.
		return !EmuEnvironment.isMarshmallowOrLater() || checkSelfPermission(
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			== PackageManager.PERMISSION_GRANTED;
	}

	private void showDeleteDataDialog(final RomInfo.Item info) {
		// Checked positions follow R.array.title_array_del_data: 0 autosave, 1 save states, 2 save
		// and RTC files, 3 cheats, 4 everything. OK stays disabled until a choice is made.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(info.title);
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.setPositiveButton(R.string.button_ok,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int at = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
				switch (at) {
				case 0: deleteAutoSave(info); break;
				case 1: deleteSaveStates(info); break;
				case 2: deleteSaveFiles(info); break;
				case 3: deleteCheatFile(info); break;
				case 4: deleteAllData(info); break; 
				}
			}
		});
		dialog.setSingleChoiceItems(R.array.title_array_del_data, 
			-1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE)
					.setEnabled(which != -1);
			}
		});
		dialog.show().getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

	private void deleteSaveStates(RomInfo.Item item) {
		// Checks slots 0 to 9, deleting each state file and its image if they exist.
		for (int i = 0; i < 10; ++i) {
			File file = new File(SaveFileName.getSaveStatePath(item.path, i));
			if (file.exists())
				file.delete();
			File f = new File(SaveFileName.getSaveStateBitmapPath(item.path, i));
			if (f.exists())
				f.delete();
		}
	}

	private void showRenameDialog(final RomInfo.Item item) {
		// Split path
		int dot = item.fileName.lastIndexOf(".");
		final String dir = item.dirPath;
		final String ext = (dot == -1) ? "" : item.fileName.substring(dot);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.menu_romlistctx_rename));
		final EditText editText = new EditText(this);
		editText.setText(item.title);
		editText.setSingleLine();
		dialog.setView(editText);
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.setPositiveButton(R.string.button_ok, null);
		final AlertDialog dia = dialog.show();
		// The OK listener is set on the shown button instead of the builder, so an invalid or
		// failed rename leaves the dialog open. An empty title does nothing.
		dia.getButton(AlertDialog.BUTTON_POSITIVE)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String title = editText.getText().toString();
					if (title.length() == 0)
						;
					else { // Check file name
						// '.' is rejected too, so the title cannot add a second extension. Each
						// character is checked in turn, and the first match shows a toast and
						// stops.
						char[] invalid = {'.', '*', '/', '\\', '"',
							':', '?', '<', '>', '|'};
						for (int i = 0; i < invalid.length; ++i) {
							if (title.contains("" + invalid[i])) {
								Toast.makeText(RomListActivity.this,
									R.string.msg_romlist_error_invalidchar,
									Toast.LENGTH_SHORT).show();
								return;
							}
						}

						// Do rename
						String newPath = dir + title + ext;
						if (renameRom(item, newPath))
							dia.dismiss();
						else
							Toast.makeText(RomListActivity.this,
								R.string.msg_romlist_error_rename,
								Toast.LENGTH_SHORT).show();
					}
				}
			});
	}

	private void refreshSelection(RomInfo.Item selItem) {
		// Takes the item at lastPosition before re-sorting, then stores its new index, so the
		// saved position follows the same game. selItem, when given, is scrolled into view at its
		// new index.
		RomInfo.Item item = romInfo.getItem(lastPosition);
		romInfo.setSortOrder(sortType, sortReverse);
		if (item != null) {
			lastPosition = romInfo.indexOf(item);
			PreferenceManager.getDefaultSharedPreferences(this)
				.edit().putInt("RomList_LastPosition", lastPosition).commit();
		}
		if (selItem != null)
			scrollToPosition(romInfo.indexOf(selItem));
	}

	private void launchRom(String path) {
		// When startDlUlActivity returns true, a transfer activity was started with
		// REQ_DBX_TRANSFER and the emulator is launched from its result. Otherwise the emulator
		// starts now.
		if (!DbxConnect.startDlUlActivity(this, path, REQ_DBX_TRANSFER, false))
			launchEmulator(path);
	}

	private boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Without a RomPath extra nothing is refreshed and false is returned, which makes
		// onActivityResult clear busy.
		if (data == null)
			return false;
		String path = data.getStringExtra("RomPath");
		if (path == null)
			return false;
		reloadCachedBitmap(path);
		romInfo.refreshItem(path);
		adapter.notifyDataSetChanged();
		// Only REQ_DBX_TRANSFER goes on to the emulator, and only with RESULT_OK.
		// REQ_DBX_TRANSFER_ONLY returns true after refreshing the row.
		if (requestCode == REQ_DBX_TRANSFER) {
			if (resultCode != RESULT_OK)
				return false;
			else
				launchEmulator(path);
		}
		return true;
	}

	@SuppressLint("NewApi")
	private void deleteAutoSave(RomInfo.Item item) {
		// Delete save state and save image
		File file = new File(SaveFileName.getAutoSaveStatePath(item.path));
		if (file.exists())
			file.delete();
		// The cached thumbnail is dropped only when its file existed.
		String bitmapPath = SaveFileName.getAutoSaveBitmapPath(item.path);
		file = new File(bitmapPath);
		if (file.exists()) {
			file.delete();
			if (bitmapCache != null)
				bitmapCache.remove(bitmapPath);
		}

		// The item is refreshed and re-sorted, since its play data changed and may move it under
		// the current sort.
		item.refresh();
		refreshSelection(item);
		adapter.notifyDataSetChanged();
	}

	private void deleteSaveFiles(RomInfo.Item item) {
		// Removes the save file and the RTC file derived from the ROM path.
		File file = new File(SaveFileName.getSaveFilePath(item.path));
		if (file.exists())
			file.delete();
		file = new File(SaveFileName.getRtcFilePath(item.path));
		if (file.exists())
			file.delete();
	}
	
	private void onEmuResult(int resultCode, Intent data) {
		// A missing result Intent or extra throws here, and the catch reloads the whole list
		// instead.
		try {
			String path = data.getStringExtra("Path");
			reloadCachedBitmap(path);
			romInfo.refreshItem(path);
			// Only an OK result under SORT_ATIME re-sorts, keeping lastPosition on the played
			// game.
			if(resultCode==RESULT_OK) {
				if (sortType == SORT_ATIME)
					refreshSelection(romInfo.getItem(lastPosition));
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			// Reload everything when the result can't be applied
			reloadList();
		}
	}

	private boolean isSaveDirWritable(File file) {
		// Check save directory
		String dir = SaveFileName.getCurrentSaveDir();
		if (dir != null)
			return isDirWritable(dir);
		else
			return isDirWritable(file.getParent());
	}

	/**
	 * Turns an age in days into stars: 3 up to 3 days, 2 up to 14, 1 below 30, and otherwise 0.
	 * Negative ages and devices below Jelly Bean always get 0. For example, age 10 gives 2.
	 */
	private int getPlayRating(long age) {
		if (EmuEnvironment.isJellyBeanOrLater()) {
			if (age >= 0) {
				if (age <= 3) // 3 days
					return 3;
				if (age <= 14)
					return 2;
				if (age < 30)
					return 1;
			}
		}
		return 0;
	}

	private boolean isDirWritable(String dirPath) {
		// Writable or not
		if (!dirPath.endsWith("/"))
			dirPath += "/";
		File file = new File(dirPath + "test.tmp");
		try {
			file.createNewFile();
			file.delete();
			return true;
		} catch (IOException e) {
			file.delete();
		}
		return false;
	}

	private void deleteAllData(RomInfo.Item item) {
		// Clears the autosave, save and RTC files, the ten save-state slots and the cheat file for
		// one ROM.
		deleteAutoSave(item);
		deleteSaveFiles(item);
		deleteSaveStates(item);
		deleteCheatFile(item);
	}

	/**
	 * Walks the same RomList_PathN sequence as getRomPathList and overwrites the first entry equal
	 * to oldPath, skipping "/" markers. If there is no match, nothing is written. Callers pass "/"
	 * to remove an entry or a new path to rename it.
	 */
	private void replaceRomPath(String oldPath, String newPath) {
		// Replace the stored path of a ROM entry
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		int p = 0;
		while (true) {    
			String str = pref.getString("RomList_Path" + p, "");
			if (str.length() == 0)
				return; // End of list
			else if (!str.equals("/") && str.equals(oldPath))
				break;
			++p;
		}
		pref.edit().putString("RomList_Path" + p, newPath).commit();
	}

	private boolean renameRom(RomInfo.Item item, String newPath) {
		String oldPath = item.path;

		// Files to rename
		ArrayList<String> oldPaths = SaveFileName.createSaveFileList(oldPath);
		ArrayList<String> newPaths = SaveFileName.createSaveFileList(newPath);
		oldPaths.add(0, oldPath);
		newPaths.add(0, newPath);

		// Check paths
		for (int i = 0; i < oldPaths.size(); ++i) {
			File nf = new File(newPaths.get(i));
			File of = new File(oldPaths.get(i));
			if (!nf.equals(of) && nf.exists())
				return false;
		}

		// Rename files
		for (int i = 0; i < oldPaths.size(); ++i) {
			File nf = new File(newPaths.get(i));
			File of = new File(oldPaths.get(i));
			if (!nf.equals(of) && of.exists())
				if (!of.renameTo(nf))
					return false;
		}

		// Update RomInfo
		item.setPath(newPath);

		// Update preference
		replaceRomPath(oldPath, newPath);

		// Refresh adapter
		romInfo.refreshIndexer();
		// After the model and stored path are updated, the list is re-indexed and re-sorted,
		// because the new title can change its place.
		refreshSelection(item);
		adapter.notifyDataSetChanged();
		return true;
	}

	public void openMarketPage() {
		try { // Use market://
			final String packageName = "com.example.gbaemulator";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {}
	}

	/**
	 * Uses powers of 1024, with -1 meaning the size could not be read. For example, 1572864 bytes
	 * falls in the MB branch as 1.5.
	 */
	public String formatFileSize(long size) {
		if (size == -1)
			return getString(R.string.format_romlist_filesize_error);
		else if (size >= 1024 * 1024 * 1024)
			return String.format(getString(R.string.format_romlist_filesize_gb)
				, size / (float)(1024 * 1024 * 1024));
		else if (size >= 1024 * 1024)
			return String.format(getString(R.string.format_romlist_filesize_mb)
				, size / (float)(1024 * 1024));
		else if (size >= 1024)
			return String.format(getString(R.string.format_romlist_filesize_kb)
				, size / (float)1024);
		else
			return String.format(getString(R.string.format_romlist_filesize_b)
				, size);
	}
	/**
	 * A time of -1 means no value: list view shows the not-played text and the grids show nothing.
	 * Otherwise it shows the date plus a relative age: 45 days gives the single-month text with 1,
	 * 200 gives months with 6, 800 gives years with 2, and a negative age uses the future text.
	 */
	private String formatLastPlayed(int age, long lastPlayed) {
		if (lastPlayed != -1) {
			String s = null;
			if (age < 0)
				s = String.format(getString(R.string.format_romlist_future), -age);
			else if (age == 0)
				s = getString(R.string.format_romlist_today);
			else if (age == 1)
				s = getString(R.string.format_romlist_yesterday);
				else if (age < 30)
					s = String.format(getString(R.string.format_romlist_days), age);
				else if (age < 60)
					s = String.format(getString(R.string.format_romlist_month), age / 30);
				else if(age < 365)
					s = String.format(getString(R.string.format_romlist_months), age / 30);
				else if (age < 365 * 2)
					s = String.format(getString(R.string.format_romlist_year), age / 365);
				else
					s = String.format(getString(R.string.format_romlist_years), age / 365);
			return dateFormat.format(lastPlayed) + " (" + s + ")";
		} else
			return viewType == VIEW_LIST ?
				getString(R.string.msg_romlist_not_played) : "";
	}

	@SuppressLint("NewApi")
	private void requestStoragePermission(int id) {
		// Request permission
		String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// The id comes back as onRequestPermissionsResult's requestCode.
		requestPermissions(perm, id);
	}

	/**
	 * Has no body. loadSettings calls it only when romInfo is not empty after a load.
	 */
	@SuppressLint("NewApi")
	private void onRomsLoaded() {}
	
	/**
	 * Loads one thumbnail through the cache off the UI thread. onPostExecute sets the image only
	 * if the view's tag still equals this path, because a recycled row may now show another game;
	 * a null result shows the placeholder.
	 */
	public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
		private BitmapCache cache = null;
		private Bitmap placeholder = null;
		private ImageView imageView = null;
		private String path;

		public BitmapLoadTask(String path, ImageView v, BitmapCache cache, Bitmap placeholder) {
			this.path = path;
			imageView = v;
			this.cache = cache;
			this.placeholder = placeholder; 
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return cache.loadBitmap(path);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// getView sets the tag right after execute on the UI thread, and onPostExecute also
			// runs on that thread, so the tag is always set before this check.
			if (((String)imageView.getTag()).equals(path))
				imageView.setImageBitmap(bitmap != null ? bitmap : placeholder);
		}
	}

	/**
	 * Row count, items and fast-scroll sections all come from romInfo. removeRomEntry,
	 * deleteRomFile and renameRom call refreshIndexer so the sections match the rows. Item ids are
	 * plain positions.
	 */
	public class RomListAdapter extends BaseAdapter implements SectionIndexer  {
		private LayoutInflater inflater = null;

		public RomListAdapter(Context context) {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return romInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return romInfo.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getPositionForSection(int section) {
			return romInfo.getIndexer().getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return romInfo.getIndexer().getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			return romInfo.getIndexer().getSections();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				// Init from layout file
				if (convertView == null)
				convertView = inflater.inflate(
					viewType != VIEW_LIST ? R.layout.romlist_item2 : R.layout.romlist_item , null);

			// A reused view keeps the layout it was first inflated with. View-type changes go
			// through refreshList, which sets the adapter again.
			RomInfo.Item item = romInfo.getItem(position);

			TextView textTitle = convertView.findViewById(R.id.textView_romitem_name);
			// Grid modes shrink the title text. List mode keeps the size set in its layout.
			switch (viewType) {
			case VIEW_GRID:
				textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9); break;
			case VIEW_GRID2:
				textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); break;	
			}
			textTitle.setText(item.title);

			// Set sub info
			TextView textSub = convertView.findViewById(R.id.textView_romitem_subinfo);
			// Only layouts that contain the sub-info view show the last-played text and the file
			// size.
			if (textSub != null)
				textSub.setText(String.format(getString(R.string.format_romlist_sub_info),
					formatLastPlayed(item.autoSaveAge, item.autoSaveTime), formatFileSize(item.size))
				);

			// Set rating
			RatingBar bar = convertView.findViewById(R.id.ratingBar_romitem);
			if (bar != null) {
				// The number of stars equals the rating, so a rating of 2 shows exactly two filled
				// stars. A rating of 0 hides the bar.
				int rating = getPlayRating(item.autoSaveAge);
				if (rating == 0)
					bar.setVisibility(View.GONE);
				else {
					bar.setVisibility(View.VISIBLE);
					bar.setNumStars(rating);
					bar.setRating(rating);
				}
			}

			// Set thumbnail
			ImageView image = convertView.findViewById(R.id.imageView_romitem_image);
			// A cached thumbnail is shown at once. Otherwise the blank image is shown and a load
			// task starts. The tag is updated to this row's path in both cases, so any task still
			// running for the view's previous game is ignored.
			if (bitmapCache != null) {
				String bitmapPath = SaveFileName.getAutoSaveBitmapPath(item.path); 
				Bitmap bitmap = bitmapCache.getBitmap(bitmapPath);
				if (bitmap != null)
					image.setImageBitmap(bitmap);
				else { 
					new BitmapLoadTask(bitmapPath, image, bitmapCache, defaultBitmap).execute();
					image.setImageBitmap(blankBitmap); // blank while loading from disk
				}
				image.setTag(bitmapPath); // Update path for new item
				image.setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.layout_romitem_image).setVisibility(View.GONE);
				image.setVisibility(View.GONE);
			}
			return convertView;
		}

}
}
