/*
 * Runs one GBA game session: it opens the ROM named in the launching intent, builds the view,
 * audio, key pad, cheat and frame-skip helpers, and drives frames on an EmuThread that calls back
 * into runStep. The UI thread and the emulation thread share held, pendingHeld and lock;
 * requestHeld blocks the UI thread until runStep has applied the new hold state. Messages from the
 * emulation thread and the views are posted to handler and handled in dispatchMessage on the UI
 * thread. onCreate opens the ROM and builds the components before any state is loaded. onResume
 * starts the thread through MSG_START_EMULATION, and onPause stops it after flushing save RAM and
 * writing a pending auto save. Auto saves are backed up at a fresh start, and on exit the backup
 * is either discarded or restored.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dormevex.engine.EmuEngine;
import com.dormevex.engine.GBAManager;
import com.dormevex.engine.GbaEngine;
import com.solvivan.gba.gameboyadvancedemulator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Implements the EmuThread.Callback hooks onEmulationThreadStart, onEmulationThreadStop and
 * runStep, which EmuThread calls on its own thread.
 */
public class EmuActivity extends Activity implements EmuThread.Callback {
	/**
	 * Intent extra keys read in onCreate; KEY_PATH is also copied into the result intent by
	 * setResultCode.
	 */
	static private final String KEY_PATH = "Path";
	static private final String KEY_AUTO_LOAD = "AutoLoad";
	/**
	 * runFrame posts MSG_FINISH when the engine returns -1 and MSG_MESSAGE when it returns -100;
	 * MSG_START_EMULATION is posted by resumeEmulation.
	 */
	static private final int MSG_FINISH = -2;
	static private final int MSG_MESSAGE = -1;
	static private final int MSG_SIZE_CHANGED = 2;
	static private final int MSG_START_EMULATION = 3;
	static private final int MSG_UPDATE = 4;
	/**
	 * Handled by hiding the virtual pad when autoHideVirtualPad is set.
	 */
	static protected final int MSG_TOUCH_PAD = 200;

	/**
	 * In dispatchMessage, each of the 100 to 103 actions runs between pauseForFocusLoss and
	 * resumeForFocus, and MSG_SHOW_MENU is ignored while held.
	 */
	static protected final int MSG_SCREENSHOT = 100;
	static protected final int MSG_QUICK_SAVE = 101;
	static protected final int MSG_QUICK_LOAD = 102;
	static protected final int MSG_TOGGLE_SPEED = 103;
	static protected final int MSG_SHOW_MENU = 104;

	/**
	 * Request codes for startActivityForResult, routed back in onActivityResult.
	 */
	static private final int REQUEST_PREFERENCES = 1;
	static private final int REQUEST_LOAD_STATE = 2;
	static private final int REQUEST_SAVE_STATE = 3;
	static private final int REQUEST_CHEAT = 4;

	/**
	 * SLOT_NONE is the default when a result has no "state_id" extra, and it makes load and save
	 * do nothing. SLOT_UNDO and SLOT_AUTO select the undo file and the previous auto save in
	 * loadStateSlot. SLOT_1 is the quick-save slot.
	 */
	static private final int SLOT_NONE = -100;
	static private final int SLOT_UNDO = -2;
	static private final int SLOT_AUTO = -1;
	static private final int SLOT_1 = 0;

	/**
	 * Upper bound on attempts for state saves, file deletes and renames.
	 */
	static private final int FILE_MAX_RETRY_COUNT = 3;

	/**
	 * Frame counts at 60 frames per second: 60 * 60 * 60 = 216000 frames per hour and 60 * 60 =
	 * 3600 per minute.
	 */
	static private final long FRAMES_PER_HOUR = 216000L;
	static private final long FRAMES_PER_MINUTE = 3600L;
	static private final long FRAMES_PER_SECOND = 60L;

	/**
	 * Indexed in parallel with R.array.title_array_speed: showSpeedDialog maps the chosen row to
	 * speedSteps[which], and setSpeed takes the label at the same index.
	 */
	protected final float[] speedSteps = new float[]{
			0.25f, 0.5f, 1.0f, 2.0f, 4.0f, 8.0f, 16.0f
	};
	
	protected EmuView view = null;
	protected EmuAudio audio = null;
	
	/**
	 * True while the emulation thread idles instead of running frames. It is written by
	 * applyPendingHeld on the emulation thread, or by requestHeld directly when that thread is not
	 * alive.
	 */
	protected boolean held = true;
	protected boolean autoHideVirtualPad = true;
	/**
	 * Set after every emulated frame in runFrame and cleared once autoSaveIfPending has written
	 * the auto save.
	 */
	protected boolean autoSavePending = false;
	protected EmuCheat cheat = null;
	protected DisplayMetrics metrics = new DisplayMetrics();
	protected boolean cheatEnabled = true;
	protected float fastForwardSpeed = 2.0f;
	protected EmuKeyPad keyPad = null;
	protected boolean exiting;
	protected FrameLayout frameLayout = null;
	protected FrameSkipHelper frameSkip = null;
	protected boolean fullscreen = true;
	/**
	 * Created with no Looper argument during construction on the UI thread, so messages posted
	 * from the emulation thread are handled on the UI thread.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			EmuActivity.this.dispatchMessage(msg);
		}
	};
	protected boolean hideNavBar = true;
	protected boolean vPadHidden = false;
	protected InfoViews infoViews = null;
	protected EmuLayout layout = null;
	protected int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	protected boolean pad2Enabled = false;
	/**
	 * Hold state requested by the UI thread; it is read and written only under lock.
	 */
	protected boolean pendingHeld = true;
	protected PopupMenu popupMenu = null;
	protected boolean showClock = true;
	protected Toast toast = null;
	protected Object lock = new Object();
	protected EmuThread thread = null;
	protected boolean toggleLR = false;
	/**
	 * Incremented once per emulated frame and reset to 0 when a ROM is opened; formatPlayTime
	 * turns it into the play time shown in the exit dialog.
	 */
	protected long playFrames = 0;

	/**
	 * Turbo level handed to setTurboLevel; resetEmulationState sets it back to 0.
	 */
	protected int turbo = 0;

	/**
	 * Called on exit with saving: the backups made by backupAutoSaves are no longer needed once
	 * the current auto saves are kept. Each delete has its own try block, so one failure does not
	 * stop the others.
	 */
	private void deletePrevAutoSaves() {
		// 直前の自動セーブファイル削除
		if (GbaEngine.isOpened() == false) return;
		ArrayList<String> prevAutoSaveStateFiles = SaveFileName.getPrevAutoSaveStateFileList(EmuEngine.getROMFullPath());
		for (int i = 0; i < prevAutoSaveStateFiles.size(); i++) {
			try {
				new File(prevAutoSaveStateFiles.get(i)).delete();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Counts at 60 frames per second. Example: 230000 frames gives 1 hour,
	 * minutes = 14000 / 3600 = 3, seconds = 3200 / 60 = 53, so "1:03:53". 7500 frames gives
	 * "2:05", with no hour field.
	 */
	private String formatPlayTime() {
		// The hour field has no upper bound: 21600000 frames gives 100 hours and prints
		// "100:00:00".
		long minutes = playFrames % FRAMES_PER_HOUR / FRAMES_PER_MINUTE;
		long seconds = playFrames % FRAMES_PER_HOUR % FRAMES_PER_MINUTE / FRAMES_PER_SECOND;
		String str;

		if (playFrames / FRAMES_PER_HOUR > 0) {
			str = String.format("%1$d:%2$02d:%3$02d", playFrames / FRAMES_PER_HOUR, minutes, seconds);
		} else {
			str = String.format("%1$d:%2$02d", minutes, seconds);
		}
		return str;
	}

	/**
	 * Used on exit without saving to put back the auto saves that backupAutoSaves set aside when
	 * the session started.
	 */
	private void rotateAutoSaves() {
		// 直前の自動セーブファイルを自動セーブファイルに戻す
		if (GbaEngine.isOpened() == false) return;
		String romPath = EmuEngine.getROMFullPath();

		// 先にポーズする
		pauseEmulation();
		// Pausing first lets autoSaveIfPending write its file before the rename below replaces it.
		// Closing the ROM afterwards keeps anything from rewriting the auto save once it has been
		// restored.
		closeRom();

		// Both lists are walked with the same index, so the i-th previous file replaces the i-th
		// auto save file, and the previous list sets the count.
		ArrayList<String> prevAutoSaveStateFiles = SaveFileName.getPrevAutoSaveStateFileList(romPath);
		ArrayList<String> autoSaveStateFiles = SaveFileName.getAutoSaveStateFileList(romPath);
		for (int i = 0; i < prevAutoSaveStateFiles.size(); i++) {
			try {
				File PrevState = new File(prevAutoSaveStateFiles.get(i));
				File Stat = new File(autoSaveStateFiles.get(i));
				// すでに同名のファイルが存在する場合は削除する
				if (Stat.exists()) {
					// The existing target is removed first so the rename below has a free
					// destination; each step is tried up to FILE_MAX_RETRY_COUNT times.
					boolean res = false;
					for (int j = 0; j < FILE_MAX_RETRY_COUNT; j++) {
						res = Stat.delete();
						if (res) break;
					}
				}
				// リネームする
				if (PrevState.exists()) {
					boolean res = false;
					for (int j = 0; j < FILE_MAX_RETRY_COUNT; j++) {
						res = PrevState.renameTo(Stat);
						if (res) break;
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Static so it can run before any EmuActivity exists. The default values match the fallbacks
	 * used in loadPreferences, and each component class then sets its own defaults.
	 */
	public static void setDefaultPreferences(Context context) {
		// オプション
		EmuPreferences.setDefBoolean(context, R.string.pref_key_other_fullscreen, true);
		EmuPreferences.setDefInt(context, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		EmuPreferences.setDefBoolean(context, R.string.pref_key_other_auto_load_state, true);
		EmuPreferences.setDefBoolean(context, R.string.pref_key_other_enable_cheat, true);
		EmuPreferences.setDefFloat(context, R.string.pref_key_other_ff_speed2, 2.0f);
		EmuPreferences.setDefBoolean(context, R.string.pref_key_input_auto_hide_vpad, true);
		EmuPreferences.setDefBoolean(context, R.string.pref_key_other_hide_navbar, true);
		EmuPreferences.setDefBoolean(context, R.string.pref_key_other_clock_battery, true);

		EmuLayout.setDefaultPreferences(context);
		EmuView.setDefaultPreferences(context);
		EmuVirtualPad.setDefaultPreferences(context);
		EmuAudio.setDefaultPreferences(context);
		FrameSkipHelper.setDefaultPreferences(context);
	}
	
	protected void openPreferences() {
		Intent intent = new Intent(this, EmuPrefActivity.class);
		startActivityForResult(intent, REQUEST_PREFERENCES);
	}
	
	/**
	 * Does nothing when no ROM is open; confirming calls resetGame, which stores an undo state
	 * before resetting.
	 */
	protected void confirmReset() {
		if (GbaEngine.isOpened()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_main_reset);
			builder.setMessage(R.string.msg_main_reset);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					resetGame();
				}
			});
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.show();
		}
	}

	/**
	 * Preselects the row that matches the current speed. If the speed is not one of speedSteps,
	 * row 0 is preselected. Picking any step other than 1.0 also becomes the persisted
	 * fastForwardSpeed: for example, choosing 4.0 makes a later toggleSpeed at 1.0 jump to 4.0.
	 */
	protected void showSpeedDialog() {
		if (GbaEngine.isOpened()) {
			float speed = frameSkip.getSpeed();
			int index = 0;

			for (int i = 0; i < speedSteps.length; i++) {
				if (speed == speedSteps[i]) {
					index = i;
					break;
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_main_speed);
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.setSingleChoiceItems(R.array.title_array_speed, index, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setSpeed(speedSteps[which]);
					if (speedSteps[which] != 1.0f) {
						fastForwardSpeed = speedSteps[which];

						EmuPreferences.setFloat(EmuActivity.this, R.string.pref_key_other_ff_speed2, fastForwardSpeed);
					}
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	/**
	 * Returns false when no ROM is open or the thread is already started. Preferences load first
	 * because orientation, fullscreen and cheatEnabled feed the steps below, and audio starts
	 * before frameSkip.initialize receives it. The thread itself starts when MSG_START_EMULATION
	 * is handled, after a forced updateLayout.
	 */
	protected boolean resumeEmulation() {
		// GBAがロードできない（されていない）場合は中断
		if (GbaEngine.isOpened() == false || thread.isStarted()) {
			return false;
		}

		loadPreferences();
		
		setRequestedOrientation(orientation);
		
		refreshMetrics();
		
		audio.start(this);

		keyPad.reloadAndReset(this);

		frameSkip.initialize(this, audio);

		applyCheatsForRom();

		applyFullscreen(true);
		applySystemUi(true);

		view.resetBuffers();
		view.setKeepScreenOn(true);

		handler.sendEmptyMessage(MSG_START_EMULATION);
		
		return true;
	}

	/**
	 * The thread stops before save RAM is flushed and the auto save written, so no frame runs
	 * while they are written. Teardown of rendering, cheats, audio and input follows, and the
	 * window leaves fullscreen and immersive mode.
	 */
	protected void pauseEmulation() {
		// GBAがロードできない（されていない）場合は中断
		if (GbaEngine.isOpened() == false || thread.isStarted() == false) {
			return;
		}
		
		thread.stop();

		// アクティブ時処理(セーブRAMの書き込み、オートセーブ)
		flushSaveRam();
		autoSaveIfPending();

		shutdownRendering();

		cheat.unload(true);
		audio.close();
		keyPad.release();
		frameSkip.hideStats();

		applyFullscreen(false);
		applySystemUi(false);

		view.setKeepScreenOn(false);
	}

	/**
	 * Called by the emulation thread at the top of every step. It is the only place that copies
	 * pendingHeld into held while the thread runs, and it wakes the UI thread waiting in
	 * requestHeld.
	 */
	protected boolean applyPendingHeld() {
		synchronized (lock) {
			if (held == pendingHeld) {
				return false;
			}
			held = pendingHeld;
			lock.notify();
			return true;
		}
	}

	/**
	 * Called from pauseEmulation and again from onDestroy.
	 */
	protected void shutdownRendering() {
		view.stopVirtualPad();
		layout.release();
	}

	protected View navSpacer = null;

	/**
	 * navSpacer is a zero-size view pinned at the top right. Its right margin equals the
	 * navigation bar width only on KitKat or later with a right-side bar and hideNavBar set, and
	 * otherwise it is 0. showMenu anchors the popup to it in landscape. Removing it first lets
	 * this run on every layout change without adding the spacer twice.
	 */
	protected void updateNavBarMargin() {
		int navBarWidth = EmuEnvironment.getNavigationBarWidth(this);
		boolean hasNavBar = EmuEnvironment.hasRightNavigationBar(this);

		frameLayout.removeView(navSpacer);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		params.rightMargin = (EmuEnvironment.isKitkatOrLater() && hasNavBar && hideNavBar) ? navBarWidth : 0;
		frameLayout.addView(navSpacer, params);
	}

	/**
	 * Any request code other than REQUEST_SAVE_STATE opens the list in load mode.
	 */
	protected void openStateList(int requestCode) {
		// GBAがロードできない（されていない）場合は中断
		if (GbaEngine.isOpened() == false) return;

		boolean save = false;

		if (requestCode == REQUEST_LOAD_STATE) {
			save = false;
		} else if (requestCode == REQUEST_SAVE_STATE) {
			save = true;
		}

		final Intent intent = new Intent(this, StateListActivity.class);
		intent.putExtra("save", save);
		intent.putExtra("path", EmuEngine.getROMFullPath());
		startActivityForResult(intent, requestCode);
	}

	protected void openControllerSettings() {
	}

	/**
	 * The ROM path is read before EmuService.closeROM, so it can still be passed to the sync
	 * service once the ROM is closed.
	 */
	protected void closeRom() {
		// GBAがロードできない（されていない）場合は中断
		if (GbaEngine.isOpened() == false) return;

		deleteUndoFiles();

		String path = EmuEngine.getROMFullPath();

		EmuService.closeROM(this);

		DbxConnect.startDlUlService(this, path, true);
	}

	/**
	 * Metrics are read first because InfoViews takes the density, and navSpacer must exist before
	 * updateNavBarMargin adds it.
	 */
	@SuppressLint("NewApi")
	protected void initViews() {
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		frameLayout = findViewById(R.id.FrameLayout_main);

		layout = new EmuLayout(this, 4);
		view = new EmuView(this, frameLayout, handler, layout, false);
		audio = new EmuAudio(this);
		keyPad = new EmuKeyPad(this, handler);
		cheat = new EmuCheat();
		thread = new EmuThread(this);
		frameSkip = new FrameSkipHelper(this, frameLayout);
		infoViews = new InfoViews(this, metrics.density, frameLayout);
		navSpacer = new View(this);
		updateNavBarMargin();
		
		if (EmuEnvironment.isHoneycombOrLater()) {
			// When the system bars come back while the emulation is running, the fullscreen and
			// immersive flags are applied again.
			frameLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if (visibility == View.SYSTEM_UI_FLAG_VISIBLE &&
							thread != null &&
							!held)
					{
						applySystemUi(true);
					}
				}
			});
		}
	}
	
	@SuppressLint("NewApi")
	protected void updateLayout(boolean force) {
		if (!force) {
			try {
				if (!layout.hasSizeChanged(frameLayout)) {
					return;
				}
			} catch (Exception e) {
				return;
			}
		}
			
		layout.onSizeChanged(this, frameLayout.getWidth(), frameLayout.getHeight());
		view.layoutDisplay();
		frameSkip.showStats();
		updateNavBarMargin();
			
		if (held) {
			handler.sendEmptyMessage(MSG_UPDATE);
		}
			
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
		closeOptionsMenu();
	}
	
	/**
	 * After this, dispatchMessage skips messages that need thread or view because it checks them
	 * for null. layout and infoViews are kept.
	 */
	protected void releaseComponents() {
		view = null;
		audio = null;
		keyPad = null;
		cheat = null;
		thread = null;
		frameSkip = null;
	}
	
	public void flushSaveRam() {
		// GBAがロードできない（されていない）場合は中断
		if (GbaEngine.isOpened() == false) return;

		GbaEngine.flushSaveRAM();
	}
	
	/**
	 * If the ROM failed to open, the activity finishes with a failure result. Otherwise turbo, L/R
	 * toggle and second pad are switched off and pushed to the view and key pad.
	 */
	protected void resetEmulationState() {
		// GBAがロードできない（されていない）場合は中断
		if (GbaEngine.isOpened() == false) {
			// 自動的にエラーにしてActivityを終了する
			finishWithResult(false);
			return;
		}

		loadPreferences();
		
		turbo = 0;
		setTurboLevel(turbo);
		toggleLR = false;
		view.setEnableToggleLR(toggleLR);
		pad2Enabled = false;
		view.setPad2Enabled(pad2Enabled);
	}
	
	/**
	 * Re-reads the display metrics and rescales the layout before the view applies its settings.
	 */
	protected void refreshMetrics() {
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
		view.stopVirtualPad();
		layout.setScale(metrics.density);
		view.applySettings(this);
	}
	
	protected void loadAutoSave() {
		loadStateFile(SaveFileName.getAutoSaveStatePath(EmuEngine.getROMFullPath()));
	}
	
	protected void loadPreferences() {
		// オプション
		fullscreen = EmuPreferences.getBoolean(this, R.string.pref_key_other_fullscreen, true);
		orientation = EmuPreferences.getInt(this, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		cheatEnabled = EmuPreferences.getBoolean(this, R.string.pref_key_other_enable_cheat, true);
		fastForwardSpeed = EmuPreferences.getFloat(this, R.string.pref_key_other_ff_speed2, 2.0f);
		autoHideVirtualPad = EmuPreferences.getBoolean(this, R.string.pref_key_input_auto_hide_vpad, true);
		hideNavBar = EmuPreferences.getBoolean(this, R.string.pref_key_other_hide_navbar, true);
		showClock = EmuPreferences.getBoolean(this, R.string.pref_key_other_clock_battery, true);
	}
	
	/**
	 * Switches to fastForwardSpeed when the speed is exactly 1.0, and to 1.0 for any other speed.
	 */
	protected void toggleSpeed() {
		setSpeed((frameSkip.getSpeed() == 1.0f) ? fastForwardSpeed : 1.0f);
	}
	
	protected void loadSlot1() {
		loadStateSlot(getString(R.string.title_state_slot1), SLOT_1);
	}
	
	protected void saveSlot1() {
		saveStateSlot(getString(R.string.title_state_slot1), SLOT_1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_LOAD_STATE:
			case REQUEST_SAVE_STATE:
				handleStateResult(requestCode, resultCode, data);
				break;
			case REQUEST_CHEAT:
				onCheatResult(resultCode, data);
				break;
			case REQUEST_PREFERENCES:
				onPreferencesResult(resultCode, data);
				break;
			default:
				break;
		}
	}

	protected void onCheatResult(int resultCode, Intent data) {
	}

	protected void onPreferencesResult(int resultCode, Intent data) {
	}

	/**
	 * On a fresh start the current auto saves are backed up before the ROM opens. On recreation
	 * that step is skipped and auto load is forced, so play resumes from the auto save.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// Raises the priority of the UI thread; onEmulationThreadStart gives the emulation thread
		// NORM_PRIORITY + 1.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		// 起動するROMのファイルパスを取得
		Intent intent = getIntent();
		String path = intent.getStringExtra(KEY_PATH);

		Boolean autoLoadEnabled = intent.getBooleanExtra(KEY_AUTO_LOAD, true);

		if (savedInstanceState == null) {
			backupAutoSaves(path);
			openRom(path);
		} else {
			// Activityが再生成された時は、オートセーブファイルから強制起動
			autoLoadEnabled = true;
			openRom(path);
		}

		initViews();
		resetEmulationState();
		// Must come after initViews and resetEmulationState: loadStateFile calls
		// applyCheatsForRom, which needs the cheat object created in initViews and cheatEnabled
		// read by loadPreferences.
		if (autoLoadEnabled) loadAutoSave();

		infoViews.start(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * pauseEmulation runs before releaseComponents because it uses thread, view, audio and keyPad.
	 * The ROM is closed last.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		pauseEmulation();
		shutdownRendering();
		keyPad.stopMoga();
		releaseComponents();
		infoViews.unregister(this);

		closeRom();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyPad.onKeyDown(keyCode, event)) {
			return true;
		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (EmuEnvironment.isExistTouchScreen(this)) {
					// Back key works as "Exit".
					confirmExit();
				} else {
					// Back key works as "Menu".
					showMenu();
				}

				return false;
			default:
				return super.onKeyDown(keyCode, event);
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyPad.onKeyUp(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Resumes when the window mode changes while the window still has focus.
	 */
	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		// フォーカスがある場合は再開する
		if (hasWindowFocus()) {
			resumeForFocus();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_main_load_state:
				openStateList(REQUEST_LOAD_STATE);
				break;
			case R.id.menu_main_save_state:
				openStateList(REQUEST_SAVE_STATE);
				break;
			case R.id.menu_main_fastforward:
				showSpeedDialog();
				break;
			case R.id.menu_main_screenshot:
				takeScreenshot();
				break;
			case R.id.menu_main_cheat:
				openCheats();
				break;
			case R.id.menu_main_reset:
				confirmReset();
				break;
			case R.id.menu_main_preferences:
				openPreferences();
				break;
			case R.id.menu_main_controller:
				openControllerSettings();
				break;
			case R.id.menu_main_exit:
				confirmExit();
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		pauseEmulation();
		view.onPause();
		keyPad.pauseMoga();
	}

	/**
	 * The menu is rebuilt on every call, and the cheat item is shown only when cheats are enabled.
	 * showMenu also uses this to fill its popup.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.main, menu);
		menu.findItem(R.id.menu_main_cheat).setVisible(cheatEnabled);
		return true;
	}
	
	/**
	 * resumeEmulation comes after the view and controller are resumed, because it resets the view
	 * buffers and reloads the key pad.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		view.onResume();

		keyPad.resumeMoga();

		resumeEmulation();
	}
	
	/**
	 * On gaining focus the view buffers and key masks are reset before resuming, so no stale frame
	 * or held key carries over.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			view.resetBuffers();
			keyPad.resetMasks();
			resumeForFocus();
		} else {
			pauseForFocusLoss();
		}
	}

	/**
	 * Returns at once unless the thread exists and is running, so requestHeld(true) is only sent
	 * for a real change. While held, save RAM is flushed and a pending auto save is written.
	 */
	protected void pauseForFocusLoss() {
		if (thread == null || held) {
			return;
		}

		requestHeld(true);
		audio.pause();
		flushSaveRam();
		autoSaveIfPending();
		applySystemUi(false);
		view.setKeepScreenOn(false);
	}

	/**
	 * Cheats are unloaded and then loaded again for the current ROM; loadStateFile calls this
	 * after each successful load.
	 */
	protected void applyCheatsForRom() {
		cheat.unload(true);
		cheat.loadForGame(EmuEngine.getROMFullPath(), cheatEnabled);
	}

	/**
	 * The undo state is written before the reset, so loading SLOT_UNDO can return to the state
	 * before the reset.
	 */
	protected void resetGame() {
		saveUndoState();
		view.resetBuffers();
		audio.flush();
		keyPad.resetMasks();
		frameSkip.resetPattern();
		GbaEngine.reset();
	}

	/**
	 * Returns unless the thread exists and is held; audio resumes and the frame-skip pattern
	 * restarts before the thread is released.
	 */
	protected void resumeForFocus() {
		if (thread == null || !held) {
			return;
		}

		view.setKeepScreenOn(true);
		applySystemUi(true);
		audio.resume();
		frameSkip.resetPattern();
		requestHeld(false);
	}

	/**
	 * Writes the auto save state and its JPEG thumbnail, then broadcasts EmuService.syncAction. It
	 * does nothing unless a frame has run since the last auto save.
	 */
	protected void autoSaveIfPending() {
		// GBAがロードできない（されていない）場合は中断
		if (GbaEngine.isOpened() == false || autoSavePending == false) return;

		saveStateFile(SaveFileName.getAutoSaveStatePath(EmuEngine.getROMFullPath()));
		saveBitmap(SaveFileName.getAutoSaveBitmapPath(EmuEngine.getROMFullPath()), true);

		autoSavePending = false;

		// 同期処理
		Intent intent = new Intent();
		intent.setAction(EmuService.syncAction);
		sendBroadcast(intent);
	}

	/**
	 * Saves to a single-level "screenshot" folder under external storage. The name is
	 * ROMName-N.png with the first unused N, counting from 1: if -1 and -2 exist, it writes -3. A
	 * saved file is passed to the media scanner.
	 */
	protected void takeScreenshot() {
		if (GbaEngine.isOpened() == false) return;

		boolean result = false;
		String fileName = null;
		String folderPath = Environment.getExternalStorageDirectory() + "/screenshot";
		File folder = new File(folderPath);
		if (!folder.exists()) {
			if (!folder.mkdir()) {
				Toast.makeText(this, getString(R.string.msg_main_error_screenshot), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// 存在しない連番のファイル名を探す
		int i = 1;
		while (true) {
			fileName = GbaEngine.getROMName() + "-" + i + ".png";
			File file = new File(folderPath + "/" + fileName);

			if (file.exists()) {
				i++;
				continue;
			} else {
				// ファイル保存(成功フラグ)
				result = saveBitmap(folderPath + "/" + fileName, false);
				break;
			}
		}

		if (result == true) {
			// スクリーンショットを保存するとメディアライブラリに自動で追加し他のアプリから使えるようにする
			scanMedia(folderPath + "/" + fileName, false);
			Toast.makeText(this, String.format(getString(R.string.msg_main_format_save_screenshot), fileName), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getString(R.string.msg_main_error_screenshot), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Used before resets and before most state loads; the thumbnail is saved as JPEG.
	 */
	protected void saveUndoState() {
		saveStateFile(SaveFileName.getUndoSaveStatePath(this, EmuEngine.getROMFullPath()));
		saveBitmap(SaveFileName.getUndoSaveStateBitmapPath(this, EmuEngine.getROMFullPath()), true);
	}

	protected void openCheats() {
		// GBAがロードできない（されていない）場合は中断
		if (GbaEngine.isOpened() == false || cheatEnabled == false) return;

		Intent intent = new Intent(this, com.dormevex.johngba.GbaCheatListActivity.class);
		intent.putExtra("path", EmuEngine.getROMFullPath());
		startActivityForResult(intent, REQUEST_CHEAT);
	}
	
	/**
	 * Shows play time and three choices. Exit with save keeps the current auto saves and deletes
	 * the backups, and the result is success. Exit without save restores the backups through
	 * rotateAutoSaves, and the result is failure. With no ROM open it finishes at once with
	 * failure.
	 */
	protected void confirmExit() {
		if (GbaEngine.isOpened()) {
			String playTime = formatPlayTime();

			// 終了確認ダイアログ
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(getString(R.string.msg_main_exit) + " " + playTime);
			builder.setPositiveButton(R.string.button_main_exit_with_save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exiting = true;
					deletePrevAutoSaves();
					GBAManager.exit(EmuActivity.this);

					finishWithResult(true);
				}
			});
			builder.setNeutralButton(R.string.button_main_exit_without_save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exiting = true;
					rotateAutoSaves();
					GBAManager.exit(EmuActivity.this);

					finishWithResult(false);
				}
			});
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.show();
		} else {
			finishWithResult(false);
		}
	}

	/**
	 * The emulation is held first. Without a menu button view, or before Honeycomb, a menu key
	 * event is sent instead. Otherwise a popup is anchored to navSpacer in landscape or to the
	 * button in portrait. On Ice Cream Sandwich or later, popupMenu tracks the open popup so
	 * updateLayout can dismiss it, and it is cleared on dismiss.
	 */
	@SuppressLint("NewApi")
	protected void showMenu() {
		View button = view.getMenuButton();

		pauseForFocusLoss();

		if (button == null || !EmuEnvironment.isHoneycombOrLater()) {
			(new MenuKeyEventSender()).execute();
		} else {
			View anchor = layout.isLandscape() ? navSpacer : button;
			PopupMenu menu = new PopupMenu(this, anchor);
			if (EmuEnvironment.isMarshmallowOrLater()) {
				menu.setGravity(Gravity.RIGHT);
			}
			onPrepareOptionsMenu(menu.getMenu());
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
			if (EmuEnvironment.isIceCreamSandwichOrLater()) {
				popupMenu = menu;
				menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu menu) {
						popupMenu = null;
					}
				});
			}
			menu.show();
		}
	}
	
	/**
	 * Returns true without touching playFrames when a ROM is already open. A successful open
	 * deletes leftover undo files and restarts the play time; a failed one shows a toast and
	 * returns false.
	 */
	protected boolean openRom(String path) {
		// GBAがロードできていた場合は中断
		if (GbaEngine.isOpened()) return true;

		if (EmuService.openROM(getApplicationContext(), path, SaveFileName.getCurrentSaveDir())) {
			deleteUndoFiles();
		} else {
			Toast.makeText(this, R.string.msg_main_error_open_file, Toast.LENGTH_SHORT).show();
			return false;
		}

		playFrames = 0;

		return true;
	}
	
	/**
	 * Runs on the UI thread through handler. Cases that use thread or view check them for null,
	 * because messages can arrive after releaseComponents.
	 */
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case MSG_FINISH:
			Toast.makeText(EmuActivity.this, R.string.msg_main_error_emulation, Toast.LENGTH_SHORT).show();
			finishWithResult(false);
			break;
		case MSG_SIZE_CHANGED:
			if (thread != null)
				updateLayout(false);
			break;
		case MSG_START_EMULATION:
			if (thread != null) {
				updateLayout(true);
				thread.start();
			}
			break;
		case MSG_UPDATE:
			if (view != null) {
				view.requestRender();
			}
			break;
		case MSG_TOUCH_PAD:
			if (autoHideVirtualPad) {
				// Only hides the pad; nothing in this method makes it visible again.
				vPadHidden = true;
				setVPadVisible(!vPadHidden);
			}
			break;
		case MSG_QUICK_LOAD:
			pauseForFocusLoss();
			loadSlot1();
			resumeForFocus();
			break;
		case MSG_QUICK_SAVE:
			pauseForFocusLoss();
			saveSlot1();
			resumeForFocus();
			break;
		case MSG_SCREENSHOT:
			pauseForFocusLoss();
			takeScreenshot();
			resumeForFocus();
			break;
		case MSG_TOGGLE_SPEED:
			pauseForFocusLoss();
			toggleSpeed();
			resumeForFocus();
			break;
		case MSG_SHOW_MENU:
			if (held == false) {
				showMenu();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * GbaEngine.saveState is tried up to FILE_MAX_RETRY_COUNT times, and the result of the last
	 * try is returned.
	 */
	protected boolean saveStateFile(String path) {
		boolean ret = false;

		// 失敗した場合は3回までリトライする
		for (int i = 0; i < FILE_MAX_RETRY_COUNT ; i++) {
			ret = GbaEngine.saveState(path);
			if (ret == true) break;
		}

		return ret;
	}
	
	/**
	 * The result always carries the ROM path from the launching intent, whether or not it
	 * succeeded.
	 */
	protected void setResultCode(boolean succeed) {
		Intent intent = getIntent();
		String path = intent.getStringExtra(KEY_PATH);
		intent = new Intent();
		intent.putExtra(KEY_PATH, path);
		setResult(succeed ? RESULT_OK : RESULT_CANCELED, intent);
	}
	
	private void finishWithResult(boolean succeed) {
		setResultCode(succeed);
		finish();
	}
	
	/**
	 * Returns false when the view gives no bitmap. It returns true once compress and flush finish
	 * without an exception, and the bitmap is recycled in both cases.
	 */
	protected boolean saveBitmap(String path, boolean jpeg) {
		boolean retVal = false;
		Bitmap bitmap = view.captureBitmap();
		if (bitmap == null) {
			return false;
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// jpeg selects lossy JPEG at quality 80 for state and auto-save thumbnails;
			// screenshots use lossless PNG.
			if (jpeg) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			} else {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			out.flush();
			retVal = true;
		} catch (Exception e) {
		}
		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
		bitmap.recycle();

		return retVal;
	}
	
	/**
	 * Runs on the emulation thread itself, so the engine is told which thread drives it.
	 */
	@Override
	public void onEmulationThreadStart() {
		GbaEngine.setEmulationThread();
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);
	}
	
	@Override
	public void onEmulationThreadStop() {
	}
	
	protected static boolean isAutoLoadEnabled(Context context) {
		return (EmuPreferences.getBoolean(context, R.string.pref_key_other_auto_load_state, true));
	}

	/**
	 * Disabling always clears fullscreen and hides the clock views. Enabling sets fullscreen only
	 * when the preference is on, and shows the clock views only when showClock is also set.
	 */
	protected void applyFullscreen(boolean enable) {
		if (!enable) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			infoViews.setViewsVisibility(View.INVISIBLE);
		} else if (fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			infoViews.setViewsVisibility(showClock ? View.VISIBLE : View.INVISIBLE);
		} else {
			infoViews.setViewsVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each existing auto save is renamed to its previous-save name and then copied back. Both
	 * files end with the same content, and the previous copy keeps the state from session start.
	 * It is skipped when a ROM is already open.
	 */
	private void backupAutoSaves(String romPath) {
		// GBAがロードできていた場合は中断
		if (GbaEngine.isOpened()) return;

		ArrayList<String> autoSaveStateFiles = SaveFileName.getAutoSaveStateFileList(romPath);
		ArrayList<String> prevAutoSaveStateFiles = SaveFileName.getPrevAutoSaveStateFileList(romPath);
		for (int i = 0; i < autoSaveStateFiles.size(); i++) {
			try {
				File Stat = new File(autoSaveStateFiles.get(i));
				if (Stat.exists() == false) continue;
				File PrevState = new File(prevAutoSaveStateFiles.get(i));
				if (PrevState.exists()) PrevState.delete();

				boolean res = false;
				for (int j = 0; j < FILE_MAX_RETRY_COUNT; j++) {
					res = Stat.renameTo(PrevState);
					if (res) break;
				}
				DataImporter.copyFile(PrevState, Stat);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes the undo state and its thumbnail for the current ROM.
	 */
	protected void deleteUndoFiles() {
		// Undo用の自動セーブファイル削除
		new File(SaveFileName.getUndoSaveStatePath(this, EmuEngine.getROMFullPath())).delete();
		new File(SaveFileName.getUndoSaveStateBitmapPath(this, EmuEngine.getROMFullPath())).delete();
	}

	/**
	 * Saving to SLOT_AUTO or SLOT_NONE is refused. The thumbnail is written only after the state
	 * file saved, and a toast at the top reports the result either way.
	 */
	protected void saveStateSlot(String stateName, int stateSlot) {
		String statePath = null;
		String stateBitmapPath = null;

		// ステートセーブ
		if (stateSlot == SLOT_AUTO || stateSlot == SLOT_NONE) return;

		statePath = SaveFileName.getSaveStatePath(EmuEngine.getROMFullPath(), stateSlot);
		stateBitmapPath = SaveFileName.getSaveStateBitmapPath(EmuEngine.getROMFullPath(), stateSlot);

		// ファイル保存
		if (saveStateFile(statePath) == true) {
			// 成功時処理
			saveBitmap(stateBitmapPath, true);
			Toast toast = Toast.makeText(this, String.format(getString(R.string.msg_format_state_save), stateName), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		} else {
			// 失敗時処理(エラーメッセージ)
			Toast toast = Toast.makeText(this, String.format(getString(R.string.msg_format_state_save_error), stateName), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		}
	}

	/**
	 * A forced layout pass follows because the pad's visibility changes the screen layout.
	 */
	public void setVPadVisible(boolean visible) {
		view.setVPadEnabled(visible);
		updateLayout(true);
	}

	/**
	 * Hands a new hold state to the emulation thread and blocks until runStep has taken it through
	 * applyPendingHeld. applyPendingHeld only notifies when the value changes, so a request
	 * equal to the current state would never be answered. pauseForFocusLoss and resumeForFocus
	 * guard against that. If the thread is not alive, nobody would notify, so both fields are set
	 * directly.
	 */
	protected void requestHeld(boolean nextHeld) {
		// The wait is released by applyPendingHeld on the emulation thread, which notifies on
		// lock.
		synchronized (lock) {
			if (thread.isAlive()) try {
				pendingHeld = nextHeld;
				lock.wait();
			} catch (Exception e) {}
			else {
				pendingHeld = nextHeld;
				held = nextHeld;
			}
		}
	}

	/**
	 * isJPEG only picks the MIME type handed to the media scanner.
	 */
	protected void scanMedia(String path, boolean isJPEG) {
		String paths[] = { path };
		String exts[] = { isJPEG? "image/jpeg" : "image/png" };
		MediaScannerConnection.scanFile(getApplicationContext(), paths, exts, null);
	}

	/**
	 * Ignores cancelled results, results with no ROM open and results without a slot id.
	 */
	protected void handleStateResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) return;
		// GBAがロードできない（されていない）場合は中断
		if (GbaEngine.isOpened() == false) return;

		String stateName = data.getStringExtra("state_name");
		int stateSlot = data.getIntExtra("state_id", SLOT_NONE);

		if (stateSlot == SLOT_NONE) return;

		switch (requestCode) {
			case REQUEST_LOAD_STATE:
				loadStateSlot(stateName, stateSlot);
				break;
			case REQUEST_SAVE_STATE:
				saveStateSlot(stateName, stateSlot);
				break;
			default:
				break;
		}
	}

	/**
	 * The same level goes to the key pad's extra mask and to the view.
	 */
	public void setTurboLevel(int level) {
		keyPad.setExtraMask(level);
		view.setTurbo(level);
	}

	/**
	 * SLOT_UNDO loads the undo file without writing a new one, so the undo point is kept.
	 * SLOT_AUTO loads the previous auto save. Other slots load their numbered file. In both of
	 * those cases the undo state is written first, even if the load then fails.
	 */
	protected boolean loadStateSlot(String stateName, int stateSlot) {
		if (stateSlot == SLOT_NONE) return false;

		String statePath = null;

		// ステートロード
		switch (stateSlot) {
			case SLOT_UNDO: // Undo用ファイルをロード(書き込み無し)
				statePath = SaveFileName.getUndoSaveStatePath(this, EmuEngine.getROMFullPath());
				break;
			case SLOT_AUTO: // 直前の自動セーブファイルをロード
				statePath = SaveFileName.getPrevAutoSaveStatePath(EmuEngine.getROMFullPath());
				saveUndoState();
				break;
			default:
				statePath = SaveFileName.getSaveStatePath(EmuEngine.getROMFullPath(), stateSlot);
				saveUndoState();
				break;
		}

		// ロードに失敗したらメッセージを出す
		if (!loadStateFile(statePath)) {
			// 失敗時処理(エラーメッセージ)
			Toast toast = Toast.makeText(this, String.format(getString(R.string.msg_format_state_load_error), stateName), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
			return false;
		}

		return true;
	}

	/**
	 * Cheats are applied again only after a successful load.
	 */
	protected boolean loadStateFile(String path) {
		if(GbaEngine.loadState(path) == false) return false;
		applyCheatsForRom();
		return true;
	}

	/**
	 * Each step first picks up any pending hold change. While held, it sleeps briefly and keeps
	 * the thread running. Otherwise it runs one frame with the touch keys ORed with the key pad
	 * state, and any negative engine result makes it return false.
	 */
	@Override
	public boolean runStep() {
		applyPendingHeld();

		if (held) {
			frameSkip.sleepNanos(10L);
			return true;
		}

		frameSkip.onFrameStart();
		int keyState = view.getKeyState();
		int vsyncRequest = runFrame(keyState | keyPad.pollState());
		frameSkip.onFrameDone(vsyncRequest);

		return vsyncRequest >= 0;
	}

	/**
	 * A frame that the frame-skip helper does not render gets a null video buffer. Audio buffers
	 * are passed only when audio is active and the speed is a normal step. The low-latency path
	 * gets a ByteBuffer, the other a byte array.
	 */
	protected int runFrame(int keyState) {
		boolean skipVideo = !frameSkip.shouldRenderFrame();
		byte[] audioBytes = null;
		ByteBuffer videoBuffer = skipVideo ? null : view.getTexBuf();
		ByteBuffer audioBuffer = null;
		int audioLength = 0;

		if (audio.isActive() && frameSkip.isAtSpeedStep()) {
			audioBytes = audio.getSoundBytes();
			audioBuffer = audio.getBuffer();
			audioLength = audio.getBufferLength();
		}

		int vsyncRequest = audio.isLowLatencyActive()
				? GbaEngine.doFrameDirect2(keyState, videoBuffer, audioBuffer, audioLength)
				: GbaEngine.doFrameDirect(keyState, videoBuffer, audioBytes, audioLength);

		// On -1 the activity is told to finish and the frame is not counted. On -100 a message is
		// posted and the frame is processed as usual.
		if (vsyncRequest < 0) {
			switch (vsyncRequest) {
				case -1:
					handler.sendEmptyMessage(MSG_FINISH);
					return vsyncRequest;
				case -100:
					handler.sendEmptyMessage(MSG_MESSAGE);
					break;
				default:
					break;
			}
		}

		// ビット1: 音声出力あり
		if (frameSkip.isAtSpeedStep() && (vsyncRequest & 2) == 2) {
			audio.writeBuffer();
		}

		// ビット0: 画面更新あり
		if ((vsyncRequest & 1) == 1) {
			view.requestRenderFrame();
		}

		playFrames++;
		autoSavePending = true;
		return vsyncRequest;
	}

	@SuppressLint("NewApi")
	protected void applySystemUi(boolean enable) {
		if (!EmuEnvironment.isHoneycombOrLater()) {
			return;
		}

		if (!EmuEnvironment.isKitkatOrLater()) {
			if (!enable) {
				frameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			} else if (fullscreen) {
				frameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
			return;
		}

		if (enable) {
			int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			if (hideNavBar && fullscreen) {
				flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				if (!fullscreen) {
					flags = 0;
				}
			}
			frameLayout.setSystemUiVisibility(flags);
		} else if (!hideNavBar) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			frameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

	/**
	 * A value in speedSteps shows a toast with the matching label, and the previous toast is
	 * cancelled so fast toggles do not queue. Any value is then applied to the frame-skip helper
	 * and the view.
	 */
	public void setSpeed(float value) {
		for (int i = 0; i < speedSteps.length; i++) {
			if (value == speedSteps[i]) {
				String[] array = getResources().getStringArray(R.array.title_array_speed);
				if (toast != null) {
					toast.cancel();
					toast = null;
				}
				toast = Toast.makeText(this, getString(R.string.menu_main_speed) + ": " + array[i], Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 0);
				toast.show();

				frameSkip.setSpeed(value);
				view.setSpeed(value);
			}
		}
		frameSkip.setSpeed(value);
		view.setSpeed(value);
	}
}
