package com.dormevex.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvivan.gba.gameboyadvancedemulator.R;

/**
 * Lists the saved gamepad profiles under an "add" row; a row opens GamePadKeyMapActivity for
 * that profile (SaveID = its slot, -1 for a new one).
 */
public class GamePadDeviceActivity extends Activity implements OnItemClickListener {
	private ListView listView = null;
	private ArrayAdapter<GamePadDevice> adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = new ListView(this);
		View headerView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
		((TextView)headerView.findViewById(android.R.id.text1)).setText(R.string.title_gamepad_add);
		listView.addHeaderView(headerView);

		adapter = new ArrayAdapter<GamePadDevice>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				GamePadDevice device = getItem(position);
				((TextView)v.findViewById(android.R.id.text1)).setText(device.getName());
				((TextView)v.findViewById(android.R.id.text2)).setText(device.getDeviceKey());
				return v;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	/**
	 * Reloads the list, also on return from the key map.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		adapter.clear();
		adapter.addAll(GamePadDevice.loadPreferences(this));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		int index = position - listView.getHeaderViewsCount();
		Intent intent = new Intent(this, GamePadKeyMapActivity.class);
		intent.putExtra("SaveID", index < 0 ? -1 : adapter.getItem(index).getSaveSlot());
		startActivity(intent);
	}
}
