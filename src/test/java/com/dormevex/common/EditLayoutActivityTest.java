package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.solvivan.gba.gameboyadvancedemulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditLayoutActivityTest {
	private EditLayoutActivity editor;
	private View layoutView;

	/** What the emulator screen loads for a view of the editor's size. */
	private EmuLayout loadLayout() {
		FrameLayout frame = editor.findViewById(R.id.FrameLayout_main);
		EmuLayout layout = new EmuLayout(editor, 5);
		layout.setScale(editor.getResources().getDisplayMetrics().density);
		layout.onSizeChanged(editor, frame.getWidth(), frame.getHeight());
		return layout;
	}

	private void open(Intent intent) {
		editor = Robolectric.buildActivity(EditLayoutActivity.class, intent).setup().visible().get();
		layoutView = ((FrameLayout) editor.findViewById(R.id.FrameLayout_main)).getChildAt(0);
	}

	private void touch(int action, int x, int y) {
		layoutView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Back opens the editor's popup menu; picks one of its items. */
	private void menu(int id) {
		editor.onBackPressed();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an entry of the size context menu. */
	private static void chooseSize(int index) {
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
	}

	@Test
	public void editMoveResizeItemsResetSave() {
		// a phone: its controls are shown until the items dialog hides them
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		EmuPrefActivity prefs = Robolectric.buildActivity(EmuPrefActivity.class).setup().get();
		EmuPrefActivityTest.click(prefs, R.string.pref_key_input_edit_layout_landscape);
		open(shadowOf(prefs).getNextStartedActivity());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, editor.getRequestedOrientation());
		EmuPrefActivityTest.click(prefs, R.string.pref_key_input_edit_layout_portrait);
		Intent portrait = shadowOf(prefs).getNextStartedActivity();
		open(portrait);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, editor.getRequestedOrientation());

		EmuLayout before = loadLayout();
		Rect dpad = before.getRect(0);
		Rect a = before.getRect(1);
		int step = 3 * before.getGridSize();
		touch(MotionEvent.ACTION_DOWN, dpad.centerX(), dpad.centerY());
		touch(MotionEvent.ACTION_MOVE, dpad.centerX() + step, dpad.centerY() - step);
		touch(MotionEvent.ACTION_UP, dpad.centerX() + step, dpad.centerY() - step);
		int half = ViewConfiguration.getLongPressTimeout() / 2 + 10;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(half));
		// a long press on A opens the size menu, timed from A's own press
		touch(MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
		Dialog shown = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(half));
		assertEquals(shown, ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(half));
		chooseSize(4);
		touch(MotionEvent.ACTION_UP, a.centerX(), a.centerY());
		menu(R.id.menu_editlayout_menu_button_size);
		chooseSize(0);
		menu(R.id.menu_editlayout_items);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // quick save off
		menu(R.id.menu_editlayout_save);
		assertTrue(editor.isFinishing());

		EmuLayout after = loadLayout();
		Rect moved = new Rect(dpad);
		moved.offset(step, -step);
		assertEquals(moved, after.getRect(0));
		assertTrue(after.getRect(1).width() > a.width());
		assertTrue(after.getRect(8).width() < before.getRect(8).width());
		assertFalse(after.isButtonVisible(10));
		assertTrue(after.isButtonVisible(11));

		// reset to the largest size: default places for that size, every item shown again
		open(portrait);
		menu(R.id.menu_editlayout_reset);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		menu(R.id.menu_editlayout_save);
		EmuLayout reset = loadLayout();
		assertEquals(2, reset.getCurrentSize());
		assertTrue(reset.getRect(0).width() > dpad.width());
		assertEquals(reset.getRect(0).left, dpad.left);
		assertTrue(reset.isButtonVisible(10));
	}
}
