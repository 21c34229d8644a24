/*
 * Shows and edits the key bindings of one gamepad profile. onCreate loads the profile for the
 * "SaveID" slot, or starts a blank one, and lists its buttons under a header row that shows the
 * profile name. Tapping a button row, or choosing Edit in its context menu, launches
 * GamePadKeyDetectActivity. onActivityResult takes the pressed key, records the device identity on
 * first use, moves the key to that button and saves. Every change to a key, a clearing, the name
 * or the player goes through saveDevice, which stores nothing until the profile has a device key
 * or a descriptor.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvivan.gba.gameboyadvancedemulator.R;

public class GamePadKeyMapActivity extends Activity implements OnItemClickListener,
	OnCreateContextMenuListener
{
	private LayoutInflater inflater;
	private KeyMapAdapter adapter = null;
	private GamePadDevice device = null;
	private ListView listView = null;
	private View headerView = null;
	private View footerView = null;
	
	/**
	 * Rows reuse the two-line system layout, with the button title on top and the readable name of
	 * its bound key below.
	 */
	private class KeyMapAdapter extends ArrayAdapter<GamePadDevice.Button>
	{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			GamePadDevice.Button btn;
			if (v == null)
				v = inflater.inflate(android.R.layout.simple_list_item_2, null);
			btn = getItem(position);
			((TextView)v.findViewById(android.R.id.text1)).setText(getString(btn.titleResId));
			((TextView)v.findViewById(android.R.id.text2)).setText(KeyName.getKeyName(GamePadKeyMapActivity.this,
					btn.keyCode));
			return v;
		}
		
		private KeyMapAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
		}
	}
	
	private void updateFooterText() {
		if (footerView != null)
			((TextView)footerView.findViewById(android.R.id.text2)).setText(device.getPlayerName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int keyCode;
		int pos;
		String deviceName;
		if (data == null || resultCode != RESULT_OK)
			return;
		pos = data.getIntExtra("Position", -1);
		deviceName = data.getStringExtra("DeviceName");
		// If the "Moga" extra is missing, the device keeps its current flag.
		boolean isMoga = data.getBooleanExtra("Moga", device.isMoga());
		keyCode = data.getIntExtra("KeyCode", 0);
		String descriptor = data.getStringExtra("Descriptor");
		if (pos == -1 || ((deviceName.isEmpty() && descriptor.isEmpty()) || keyCode == 0))
			return;
		// Identity fields are filled only while they are empty, so the first device that reports a
		// key names the profile and later results do not overwrite it.
		if (device.getDeviceKey().isEmpty()) {
			device.setDeviceKey(deviceName);
			updateHeaderText();
		}
		if (device.getDescriptor().isEmpty()) {
			device.setDescriptor(descriptor);
		}
		if (device.getName().isEmpty()) {
			device.setName(deviceName);
			updateHeaderText();
		}
		
		// a key code is bound to one button only
		for(int i = 0; i < adapter.getCount(); i++) {
			GamePadDevice.Button button = adapter.getItem(i);
			if (button.keyCode == keyCode)
				button.keyCode = 0;
		}
		// pos is the adapter index that startKeyDetect sent, so it indexes the adapter directly
		// with no header offset.
		adapter.getItem(pos).keyCode = keyCode;
		device.setMoga(isMoga);
		saveDevice();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Uses info.id rather than the list position, because the header occupies list position 0.
		// The id comes from the wrapped ArrayAdapter, which uses its own index as the id, so it
		// matches the adapter item.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		switch(item.getItemId()) {
		case R.id.menu_gamepad_keymap_edit:
			startKeyDetect(((int)info.id));
			break;
		case R.id.menu_gamepad_keymap_clear:
			clearKey((int)info.id);
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamepad_keymap);
				
		inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Intent intent = getIntent();
		// A slot saved in the instance state wins over the launch extra, so a profile that got a
		// slot during this session reloads after recreation. A value of -1 leaves a blank new
		// profile.
		int slotId = intent.getIntExtra("SaveID", -1);
		if (savedInstanceState != null)
			slotId = savedInstanceState.getInt("SaveID", -1);
		
		device = new GamePadDevice(this);
		if (slotId != -1)
			device.load(this, slotId);
		
		initViews();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		// The header row has no key to edit or clear, so it gets no menu.
		if (info.targetView == headerView || info.targetView == footerView)
			return;
		
		getMenuInflater().inflate(R.menu.gamepad_keymap_ctx, menu);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (v == headerView)
			showNameDialog();
		else if (v == footerView)
			showPlayerDialog();
		else
			startKeyDetect((int)id);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("SaveID", device.getSaveSlot());
	}
	
	/**
	 * The header is added before setAdapter, which older platform versions require. Adapter order
	 * follows device.getButtons(), and that order is the position sent to and returned from key
	 * detection.
	 */
	private void initViews() {
		listView = findViewById(R.id.listView_keymap);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
		
		headerView = inflater.inflate(android.R.layout.simple_list_item_2, null);
		((TextView)headerView.findViewById(android.R.id.text1)).setText(R.string.title_gamepad_name);
		listView.addHeaderView(headerView);
		
		adapter = new KeyMapAdapter(this);
		for(int i = 0; i < device.getButtons().size(); i++) {
			adapter.add(device.getButtons().get(i));
		}
		listView.setAdapter(adapter);
		
		updateHeaderText();
		updateFooterText();
	}
	
	private void startKeyDetect(int position) {
		Intent intent = new Intent(this, GamePadKeyDetectActivity.class);
		intent.putExtra("Position", position);
		// onActivityResult reads these same extra names back from the detect screen's result.
		intent.putExtra("DeviceName", device.getDeviceKey());
		intent.putExtra("Moga", device.isMoga());
		intent.putExtra("Descriptor", device.getDescriptor());
		startActivityForResult(intent, 0);
	}
	
	private void showPlayerDialog() {
		// The checked index is stored as the player value: 0 is auto, 1 is player 1 and 2 is
		// player 2.
		String[] playerList = {
				getString(R.string.title_gamepad_player_auto),
				getString(R.string.title_gamepad_player1),
				getString(R.string.title_gamepad_player2),
		};
		
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_gamepad_player);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setSingleChoiceItems(playerList, device.getPlayer(), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				device.setPlayer(which);
				saveDevice();
				updateFooterText();
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	private void saveDevice() {
		// A profile with neither a device key nor a descriptor stays in memory only, until key
		// detection supplies one. After that, a missing name falls back to the device key, or to
		// the "new" title when only a descriptor is known.
		if (device.getDeviceKey().isEmpty() && device.getDescriptor().isEmpty())
			return;
		if (device.getName().isEmpty()) {
			device.setName(device.getDeviceKey().isEmpty() ?
					getString(R.string.title_gamepad_name_new) : device.getDeviceKey());
			updateHeaderText();
		}
		device.save(this);
	}
	
	private void updateHeaderText() {
		TextView textView = headerView.findViewById(android.R.id.text2);
		String name = device.getName().isEmpty() ? getString(R.string.title_gamepad_name_new) : device.getName();
		// For example, name "Pad" with device key "usb1" shows "Pad (usb1)"; with no device key it
		// shows just "Pad".
		String deviceName = (device.getDeviceKey().isEmpty()) ? name : name + " (" + device.getDeviceKey() + ")";
		textView.setText(deviceName);
	}
	
	private void showNameDialog() {
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_gamepad_name));
		
		final EditText editText = new EditText(this);
		editText.setText(device.getName());
		editText.setSingleLine();
		
		builder.setView(editText);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, null);
		final AlertDialog dialog = builder.show();
		
		// The positive button's listener is replaced after show(), so rejected input keeps the
		// dialog open instead of it closing on its own. Empty input is ignored with no message,
		// and a name that contains any listed character gets a toast.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String name = editText.getText().toString();
				if (name.length() == 0)
					return;
				char[] invalidChars = {'.', '*', '/', '\\', '"', ':', '?', '<', '>', '|'};
				for (int i = 0; i < invalidChars.length; i++) {
					if (name.contains("" + invalidChars[i])) {
						Toast.makeText(GamePadKeyMapActivity.this, R.string.msg_gamepad_error_invalidchar,
							Toast.LENGTH_SHORT).show();
						return;
					}
				}
				device.setName(name);
				saveDevice();
				updateHeaderText();
				dialog.dismiss();
			}
		});
	}

	private void clearKey(int position) {
		// Key code 0 marks the button as unbound, and the change is saved like any other binding.
		adapter.getItem(position).keyCode = 0;
		adapter.notifyDataSetChanged();
		saveDevice();
	}
}
