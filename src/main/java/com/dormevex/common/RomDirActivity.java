/*
 * Lets the user browse to a directory and returns it to the caller. Browsing starts at the
 * "StartPath" extra, or at the external storage root if that extra is missing or empty. Each
 * refreshList call rebuilds the shared entries list that RomDirAdapter displays. Tapping a row
 * enters that directory and Back moves to the parent. Select Here and Default finish with
 * RESULT_OK and the chosen path in "ResultPath".
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.solvivan.gba.gameboyadvancedemulator.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RomDirActivity extends Activity implements OnItemClickListener, OnClickListener
{
	private ImageButton backButton;
	private Button selectHereButton;
	private Button defaultButton;
	private TextView pathView;
	private ListView dirList;

	private RomDirAdapter adapter;

	/**
	 * Sorts case-insensitively, so "games" comes before "Roms" instead of every capitalized name
	 * sorting first.
	 */
	private class FileNameComparator implements Comparator<String>
	{
		@Override
		public int compare(String lhs, String rhs) {
			return lhs.compareToIgnoreCase(rhs);
		}
	}
	
	private FileNameComparator comparator;

	private class RomDirAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			TextView tv;
			if (v == null)
				v = inflater.inflate(R.layout.romdir_item, null);
			tv = v.findViewById(R.id.textView_dir_name);
			tv.setText(entries.get(position));
			return v;
		}

		private RomDirAdapter(Context context) {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	/**
	 * Shared with RomDirAdapter. refreshList replaces its contents in place and then notifies the
	 * adapter.
	 */
	ArrayList<String> entries = null;
	private File currentDir;

	/**
	 * Lists only subdirectories; plain files are skipped. A null listing goes to the catch block
	 * and shows the directory empty.
	 */
	private void refreshList() {
		entries.clear();

		try {
			File[] files = EmuEnvironment.listFiles(currentDir, null);
			if (files == null)
				throw new Exception();
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				if (files[i].isDirectory())
					entries.add(name);
			}
			Collections.sort(entries, comparator);
		}
		catch (Exception e) {

		}

		pathView.setText(currentDir.getPath());
		// getParent returns null only at the filesystem root, where Back is disabled and goUp also
		// does nothing.
		backButton.setEnabled((currentDir.getParent() != null));
		adapter.notifyDataSetChanged();
		// Each new listing starts scrolled to the top.
		dirList.setSelection(0);
	}

	private void goUp() {
		File parent = currentDir.getParentFile();
		if (parent != null) {
			currentDir = parent;
			refreshList();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBack:
			goUp();
			break;
		case R.id.buttonSelectHere:
			// The shown path text is currentDir's path, so this returns the directory being
			// viewed.
			returnSelectedPath(pathView.getText().toString());
			break;
		case R.id.buttonDefault:
			returnSelectedPath(EmuEnvironment.getDefaultRomDir());
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.romdir);

		// entries, adapter and comparator must exist before refreshList runs at the end of
		// onCreate.
		entries = new ArrayList<String>();
		adapter = new RomDirAdapter(this);
		comparator = new FileNameComparator();

		Intent intent = getIntent();
		String path = intent.getStringExtra("StartPath");
		if (path != null && path.length() != 0) 
			currentDir = new File(path);
		else
			currentDir = Environment.getExternalStorageDirectory();
		
		backButton = findViewById(R.id.buttonBack);
		selectHereButton = findViewById(R.id.buttonSelectHere);
		defaultButton = findViewById(R.id.buttonDefault);
		pathView = findViewById(R.id.textView_path);
		dirList = findViewById(R.id.listView_dir);

		backButton.setOnClickListener(this);
		selectHereButton.setOnClickListener(this);
		defaultButton.setOnClickListener(this);
		
		dirList.setAdapter(adapter);
		dirList.setOnItemClickListener(this);
		
		refreshList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The list has no header rows, so the position indexes entries directly. The child path
		// joins the current path and the entry name with the platform separator.
		String name = (String)((ListView)parent).getItemAtPosition(position);
		currentDir = new File(currentDir.getPath() + File.separator + name);
		refreshList();
	}
	
	private void returnSelectedPath(String path)
	{
		Intent intent = new Intent();
		intent.putExtra("ResultPath", path);
		setResult(RESULT_OK, intent);
		finish();
	}
}
