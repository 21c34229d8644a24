/*
 * Subclasses supply only the add and edit dialog. The ROM's codes are loaded into an EmuCheat and
 * mirrored in an ArrayAdapter for a multiple-choice ListView, and the list is written back in
 * onPause. A tap sets the code's enabled flag directly. The long-press menu either edits through
 * showCheatDialog or deletes from both lists. updateChecks redraws every checkbox from the enabled
 * flags whenever rows shift.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvivan.gba.gameboyadvancedemulator.R;

/**
 * Lists the cheats of the ROM in the "path" extra; a tap enables or disables one, a long press edits
 * or deletes it. The list is written to the ROM's cheat file when the screen is left.
 */
public abstract class CheatListActivity extends Activity {
	private static final int MENU_ADD = 1;
	private static final int MENU_HELP = 2;

	protected EmuCheat emuCheat = new EmuCheat();
	// Holds the same CheatCode objects as emuCheat, in the same order, so a row index is a code index.
	protected ArrayAdapter<EmuCheat.CheatCode> cheatAdapter;
	private ListView listView;

	/**
	 * Receives null for a new cheat from the Add menu, or the existing code to edit it.
	 */
	protected abstract void showCheatDialog(EmuCheat.CheatCode cheat);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cheat_list);
		emuCheat.loadForGame(getIntent().getStringExtra("path"), false);
		cheatAdapter = new ArrayAdapter<EmuCheat.CheatCode>(this, android.R.layout.simple_list_item_multiple_choice);
		for (int i = 0; i < emuCheat.getCount(); i++)
			cheatAdapter.add(emuCheat.getCheat(i));
		listView = findViewById(R.id.listView_cheat);
		listView.setAdapter(cheatAdapter);
		// Must come after setAdapter, since checked states are kept by row index against the
		// adapter's rows.
		updateChecks();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list toggles the row's check before calling this listener, so the new check
				// state is copied into the code itself.
				cheatAdapter.getItem(position).enabled = listView.isItemChecked(position);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showEditMenu(position);
				return true;
			}
		});
		// Set up front so the caller gets RESULT_OK however the screen is closed.
		setResult(RESULT_OK);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause also writes changes made through the dialogs, not only taps.
		emuCheat.saveToFile();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.menu_add);
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ADD:
				showCheatDialog(null);
				return true;
			case MENU_HELP:
				showHelp();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void showHelp() {
		new AlertDialog.Builder(this).setTitle(R.string.menu_help).setMessage(R.string.msg_cheat_help)
				.setPositiveButton(R.string.button_close, null).show();
	}

	// 0 edits the cheat, 1 deletes it
	private void showEditMenu(final int position) {
		final EmuCheat.CheatCode cheat = cheatAdapter.getItem(position);
		CharSequence[] items = { getString(R.string.menu_edit), getString(R.string.menu_delete) };
		new AlertDialog.Builder(this).setTitle(cheat.name).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					showCheatDialog(cheat);
				} else {
					// The code is removed by index from emuCheat and by identity from the adapter,
					// which keeps both lists aligned. updateChecks then re-checks the rows, since
					// checked positions would otherwise stay at the old indexes.
					emuCheat.removeCheat(position);
					cheatAdapter.remove(cheat);
					updateChecks();
				}
			}
		}).show();
	}

	private void updateChecks() {
		listView.clearChoices();
		for (int i = 0; i < cheatAdapter.getCount(); i++)
			listView.setItemChecked(i, cheatAdapter.getItem(i).enabled);
	}
}
