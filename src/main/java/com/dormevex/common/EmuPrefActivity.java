/*
 * Builds the preferences screen from R.xml.pref, links its entries to other screens and keeps
 * dependent options consistent. Two entries per orientation open EditLayoutActivity for that
 * orientation, and the gamepad entry opens GamePadDeviceActivity. An easy-settings dialog applies
 * one of three presets to the frame skip, vpad animation and vibrate length preferences. The
 * fullscreen checkbox gates the hide-navbar and clock-battery checkboxes, and hide-navbar is
 * forced off below KitKat.
 */
package com.dormevex.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.solvivan.gba.gameboyadvancedemulator.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmuPrefActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);

		// One listener per orientation is shared by both entries of that orientation, so each pair
		// opens the same editor.
		final Preference.OnPreferenceClickListener editLayoutPortrait = new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				openEditLayout(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return true;
			}
		};
		final Preference.OnPreferenceClickListener editLayoutLandscape = new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				openEditLayout(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return true;
			}
		};

		Preference gamePad = findPreference(getString(R.string.pref_key_input_gamepad_settings));
		// Only the intent is set here; the preference framework starts the activity when the entry
		// is tapped.
		gamePad.setIntent(new Intent(this, GamePadDeviceActivity.class));


		Preference easySettingsPref = findPreference(getString(R.string.pref_key_easy_settings));
		easySettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showEasySettings();
				return true;
			}
		});

		findPreference(getString(R.string.pref_key_input_edit_layout_portrait)).setOnPreferenceClickListener(editLayoutPortrait);
		findPreference(getString(R.string.pref_key_input_edit_layout_portrait2)).setOnPreferenceClickListener(editLayoutPortrait);

		findPreference(getString(R.string.pref_key_input_edit_layout_landscape)).setOnPreferenceClickListener(editLayoutLandscape);
		findPreference(getString(R.string.pref_key_input_edit_layout_landscape2)).setOnPreferenceClickListener(editLayoutLandscape);

        final CheckBoxPreference hideNavbarPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_other_hide_navbar));
        final CheckBoxPreference clockBatteryPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_other_clock_battery));

        // The change listener fires only when the user changes the value, so the current
        // fullscreen state is applied once more below when the screen opens.
        Preference fullscreenPref = findPreference(getString(R.string.pref_key_other_fullscreen));
        fullscreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener runs before the new value is stored, so it reads newValue rather
                // than the checkbox. Turning fullscreen off disables and unchecks both dependent
                // options, while turning it on only re-enables them and leaves them unchecked.
                boolean value = Boolean.valueOf(newValue.toString());

                if (value) {
                    hideNavbarPref.setEnabled(true);
                    clockBatteryPref.setEnabled(true);
                } else {
                    hideNavbarPref.setEnabled(false);
                    hideNavbarPref.setChecked(false);
                    clockBatteryPref.setEnabled(false);
                    clockBatteryPref.setChecked(false);
                }

                // This runs after the fullscreen branch, so on older releases it overrides the
                // re-enable above.
                if (!EmuEnvironment.isKitkatOrLater()) {
                    hideNavbarPref.setChecked(false);
                    hideNavbarPref.setEnabled(false);
                }
                // Returning true lets the new fullscreen value be saved.
                return true;
            }
        });

        // フルスクリーン表示の項目に従う
        if (!((CheckBoxPreference) fullscreenPref).isChecked()) {
            hideNavbarPref.setChecked(false);
            hideNavbarPref.setEnabled(false);
            clockBatteryPref.setChecked(false);
            clockBatteryPref.setEnabled(false);
        }

        // 4.4未満は未対応なのでチェックを外しておく
        if (!EmuEnvironment.isKitkatOrLater()) {
            hideNavbarPref.setChecked(false);
            hideNavbarPref.setEnabled(false);
        }
	}

	/**
	 * The orientation is passed in the "Orientation" extra as an ActivityInfo screen orientation
	 * constant.
	 */
	private void openEditLayout(int orientation) {
		Intent intent = new Intent(this, EditLayoutActivity.class);
		intent.putExtra("Orientation", orientation);
		startActivity(intent);
	}

	/**
	 * The dialog is shown first; the adapter attached afterwards fills the ListView that is
	 * already its content.
	 */
	private void showEasySettings() {
		final ListView view = new ListView(this);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setTitle(R.string.title_easy_settings);
		builder.setNegativeButton(R.string.button_cancel, null);
		final AlertDialog dialog = builder.show();

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		final int nameItems[] = {
				R.string.easy_settings_mode_name_high_quality,
				R.string.easy_settings_mode_name_powersave,
				R.string.easy_settings_mode_name_extreme_powersave
		};

		final int sammaryItems[] = {
				R.string.easy_settings_mode_sammary_high_quality,
				R.string.easy_settings_mode_sammary_powersave,
				R.string.easy_settings_mode_sammary_extreme_powersave
		};

		// These arrays run parallel to nameItems and sammaryItems, and the clicked row's position
		// indexes all five, so they must keep the same length and order.
		final int frameSkip[] = { -1, -2, -2 };
		final boolean animation[] =  { true, true, false };
		final int vibrateLength[] = { 2, 0, 0 };

		for (int i = 0; i < nameItems.length; i++) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("name", getString(nameItems[i]));
			data.put("sammary", getString(sammaryItems[i]));
			list.add(data);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_2, new String[] { "name", "sammary" }, new int [] { android.R.id.text1, android.R.id.text2 });
		view.setAdapter(adapter);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int pos, long id) {
				ListPreference frameSkipPref = (ListPreference) findPreference(getString(R.string.pref_key_graphics_frame_skip));
				// ListPreference values are strings, so the number is written as text, e.g. the
				// second preset stores "-2". Setting values through the preference objects
				// persists them and also updates the visible screen.
				frameSkipPref.setValue("" + frameSkip[pos]);
				((CheckBoxPreference) findPreference(getString(R.string.pref_key_input_vpad_animation))).setChecked(animation[pos]);
				((ListPreference) findPreference(getString(R.string.pref_key_input_vpad_vibrate_length))).setValue("" + vibrateLength[pos]);

				// The toast names the chosen preset through the format string before the dialog
				// closes.
				Toast.makeText(EmuPrefActivity.this,
						String.format(getString(R.string.msg_easy_settings_changed), getString(nameItems[pos])),
						Toast.LENGTH_SHORT
				).show();
				dialog.dismiss();
			}
		});
	}

}
