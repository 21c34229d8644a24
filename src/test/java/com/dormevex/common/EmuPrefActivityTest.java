package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solvivan.gba.gameboyadvancedemulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmuPrefActivityTest {
	/** Opens the preferences as the ROM list's menu does. */
	static EmuPrefActivity openPreferences() {
		RomListActivity romList = Robolectric.buildActivity(RomListActivity.class).setup().get();
		romList.onOptionsItemSelected(new RoboMenuItem(R.id.menu_romlist_preferences));
		Intent intent = shadowOf(romList).getNextStartedActivity();
		assertEquals(EmuPrefActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(EmuPrefActivity.class, intent).setup().get();
	}

	/** Taps the row of a preference on the screen. */
	@SuppressWarnings("deprecation")
	static Preference click(EmuPrefActivity activity, int keyRes) {
		Preference pref = activity.findPreference(activity.getString(keyRes));
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				list.performItemClick(null, i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return pref;
			}
		}
		throw new AssertionError("no row for " + pref.getKey());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void easySettingsAndFullscreen() {
		EmuPrefActivity activity = openPreferences();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String[] frameSkip = { "-1", "-2", "-2" };
		boolean[] animation = { true, true, false };
		String[] vibrate = { "2", "0", "0" };
		int[] names = { R.string.easy_settings_mode_name_high_quality, R.string.easy_settings_mode_name_powersave,
				R.string.easy_settings_mode_name_extreme_powersave };
		for (int i = 0; i < 3; i++) {
			click(activity, R.string.pref_key_easy_settings);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ListView presets = (ListView) shadowOf(dialog).getView();
			presets.performItemClick(null, i, i);
			assertFalse(dialog.isShowing());
			assertEquals(frameSkip[i], prefs.getString(activity.getString(R.string.pref_key_graphics_frame_skip), null));
			assertEquals(animation[i], prefs.getBoolean(activity.getString(R.string.pref_key_input_vpad_animation), !animation[i]));
			assertEquals(vibrate[i], prefs.getString(activity.getString(R.string.pref_key_input_vpad_vibrate_length), null));
			assertEquals(String.format(activity.getString(R.string.msg_easy_settings_changed), activity.getString(names[i])),
					ShadowToast.getTextOfLatestToast());
		}

		CheckBoxPreference navbar = (CheckBoxPreference) activity.findPreference(activity.getString(R.string.pref_key_other_hide_navbar));
		CheckBoxPreference clock = (CheckBoxPreference) activity.findPreference(activity.getString(R.string.pref_key_other_clock_battery));
		assertTrue(navbar.isEnabled() && clock.isEnabled());
		click(activity, R.string.pref_key_other_fullscreen);
		assertFalse(navbar.isEnabled() || navbar.isChecked() || clock.isEnabled() || clock.isChecked());
		click(activity, R.string.pref_key_other_fullscreen);
		assertTrue(navbar.isEnabled() && clock.isEnabled());
	}
}
