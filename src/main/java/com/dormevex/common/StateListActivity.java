package com.dormevex.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvivan.gba.gameboyadvancedemulator.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Lists the state slots of the ROM in "path" with thumbnail and date. The load list ("save" false)
 * also holds the undo (-2) and start-of-session auto save (-1) entries, and only existing files can
 * be chosen. Returns "state_id" and "state_name".
 */
public class StateListActivity extends Activity {
	private int[] ids;
	private String[] names;
	private File[] files;
	private Bitmap[] thumbnails;
	private boolean save;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		save = getIntent().getBooleanExtra("save", false);
		String path = getIntent().getStringExtra("path");
		setTitle(save ? R.string.menu_main_save_state : R.string.menu_main_load_state);

		int first = save ? 0 : -2;
		int count = 10 - first;
		ids = new int[count];
		names = new String[count];
		files = new File[count];
		thumbnails = new Bitmap[count];
		for (int i = 0; i < count; i++) {
			int id = first + i;
			String statePath;
			String bitmapPath;
			if (id == -2) {
				names[i] = getString(R.string.title_state_undo);
				statePath = SaveFileName.getUndoSaveStatePath(this, path);
				bitmapPath = SaveFileName.getUndoSaveStateBitmapPath(this, path);
			} else if (id == -1) {
				names[i] = getString(R.string.title_state_auto);
				statePath = SaveFileName.getPrevAutoSaveStatePath(path);
				bitmapPath = SaveFileName.getPrevAutoSaveBitmapPath(path);
			} else {
				names[i] = id == 0 ? getString(R.string.title_state_slot1)
						: String.format(getString(R.string.format_state_slot), id + 1);
				statePath = SaveFileName.getSaveStatePath(path, id);
				bitmapPath = SaveFileName.getSaveStateBitmapPath(path, id);
			}
			ids[i] = id;
			files[i] = new File(statePath);
			try (FileInputStream in = new FileInputStream(bitmapPath)) {
				thumbnails[i] = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
			}
		}

		ListView listView = new ListView(this);
		listView.setAdapter(new StateAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("state_id", ids[position]);
				intent.putExtra("state_name", names[position]);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		setContentView(listView);
	}

	private class StateAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return ids.length;
		}

		@Override
		public Object getItem(int position) {
			return names[position];
		}

		@Override
		public long getItemId(int position) {
			return ids[position];
		}

		@Override
		public boolean isEnabled(int position) {
			return save || files[position].exists();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = new TextView(StateListActivity.this);
			float density = getResources().getDisplayMetrics().density;
			int padding = (int) (8 * density);
			view.setPadding(padding, padding, padding, padding);
			view.setCompoundDrawablePadding(padding);
			view.setTextSize(18);

			String date = files[position].exists()
					? DateFormat.getDateTimeInstance().format(new Date(files[position].lastModified()))
					: getString(R.string.msg_state_empty);
			view.setText(names[position] + "\n" + date);
			view.setEnabled(isEnabled(position));

			if (thumbnails[position] != null) {
				Drawable thumbnail = new BitmapDrawable(getResources(), thumbnails[position]);
				thumbnail.setBounds(0, 0, (int) (96 * density), (int) (64 * density));
				view.setCompoundDrawables(thumbnail, null, null, null);
			}
			return view;
		}
	}
}
