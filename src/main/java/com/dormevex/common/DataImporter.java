/*
 * Copies the save files of every ROM path stored in preferences from one save location to the
 * other, with the direction chosen by toJohnDir. showCopyDialog gathers the overwrite and
 * delete-source options, and its OK button loads the paths and calls startCopy. startCopy shows a
 * progress dialog and runs copyAll on a worker thread. The worker reports progress and its final
 * result as messages to progressHandler on the UI thread, where finish tears down the dialog and
 * passes 1 or 0 on to resultHandler. The cancelled and progress fields are shared between the UI
 * thread and the worker.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.dormevex.engine.EmuEngine;
import com.dormevex.engine.GbaEngine;
import com.solvivan.gba.gameboyadvancedemulator.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class DataImporter {
	/**
	 * Set by the progress dialog's cancel listener and read by copyAll before each ROM, so a
	 * cancel takes effect only between ROMs.
	 */
	private boolean cancelled = false;
	private Context context = null;
	
	/**
	 * When true, files go from the createSaveFileList(romPath, false) paths to the
	 * createSaveFileList(romPath, true) paths; when false, the other way.
	 */
	private boolean toJohnDir = true;
	
	/**
	 * Index of the ROM the worker is on; the worker writes it and the handler reads it when
	 * message 2 arrives.
	 */
	private int progress = 0;
	/**
	 * Only the checkbox listeners in showCopyDialog write this field and overwriteDst.
	 */
	private boolean deleteSource = false;
	private Handler progressHandler = null;
	private boolean overwriteDst = false;
	/**
	 * Gets 1 when the copy completes or is cancelled, and 0 when a copy fails.
	 */
	private Handler resultHandler = null;
	
	private Window window = null;
	private ProgressDialog progressDialog = null;
	private ArrayList<String> romPaths = null;
	private Thread worker = null;
	
	
	public DataImporter(Activity activity, Handler resultHandler) {
		context = activity;
		this.resultHandler = resultHandler;
		window = activity.getWindow();
	}	
	
	/**
	 * Copies the whole file with one transferTo call and returns true only if the bytes moved
	 * equal the source size. For example, an 8192-byte save returns true when transferTo reports
	 * 8192, and an empty file gives 0 == 0, which is also true. Any exception leaves result false.
	 */
	public static boolean copyFile(File srcFile, File dstFile) {
		boolean result = false;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		
		try {
			inChannel = new FileInputStream(srcFile).getChannel();
			outChannel = new FileOutputStream(dstFile).getChannel();
			result = inChannel.size() == inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (Exception e) {
		} finally {
			if (inChannel != null) try { inChannel.close(); } catch (IOException e) {}
			if (outChannel != null) try { outChannel.close(); } catch (IOException e) {}

			// Runs for every false result, so a short or aborted copy leaves no partial
			// destination behind.
			if (!result) dstFile.delete();
		}

		return result;
	}
	
	/**
	 * Reads RomList_Path0, RomList_Path1 and so on, stopping at the first empty or missing key, so
	 * a gap in the numbering hides every later entry.
	 */
	private void loadRomPaths() {
		romPaths = new ArrayList<String>();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		int i = 0;
		while (true) {
			String path = pref.getString("RomList_Path" + i, "");
			if (path.length() == 0) break;
			// A "/" entry is skipped but still counted, so the scan carries on past it.
			if (!path.equals("/")) romPaths.add(path); // root is excluded.
			i++;
		}
	}

	/**
	 * Needs romPaths loaded first, because the bar's maximum is the number of ROMs.
	 */
	private void startCopy() {
		cancelled = false;
		progress = 0;

		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(romPaths.size());
		progressDialog.setTitle(R.string.title_copy_data);
		progressDialog.setMessage(context.getString(R.string.msg_copy_data_progress));
		// This overrides the earlier setCancelable(false), so the back key also cancels and fires
		// the cancel listener below.
		progressDialog.setCancelable(true);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});		
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
			}
        });
		progressDialog.setProgress(progress);

		// Codes: 0 means the copy failed, 1 means it finished or was cancelled, and 2 means the
		// progress changed.
		progressHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 0:
					finish(false);					
					break;
				case 1:
					finish(true);
					break;
				case 2:
					progressDialog.setProgress(progress);
					break;
				}
			}
		};

		worker = new Thread(new Runnable() {
			public void run(){
				boolean result = copyAll();
				// Sending the result as the worker's last step lets finish run on the UI thread,
				// and join there returns almost at once.
				progressHandler.sendEmptyMessage(result ? 1 : 0); 
			}
		});
		
		progressDialog.show();
		// Keeps the screen on for the whole copy; finish clears the flag.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		worker.start();
		
	}
	
	public void showCopyDialog(boolean toJohnDir) {
		this.toJohnDir = toJohnDir;
		
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.save_data_copy_dlg, null);
		CheckBox ckbox = view.findViewById(R.id.checkBox_overwrite_dst);
		ckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				overwriteDst = isChecked;				
			}
		});
		ckbox = view.findViewById(R.id.checkBox_delete_src);
		ckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				deleteSource = isChecked;				
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.title_copy_data);
		builder.setMessage(toJohnDir ? R.string.msg_copy_data_to_john_dir : R.string.msg_copy_data_from_john_dir);
		builder.setView(view);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The paths are read at confirm time, so they reflect the preferences as they are
				// then.
				loadRomPaths();				
				startCopy();
			}
		});
		builder.setNegativeButton(R.string.button_cancel,null);
		builder.show();
	}
	
	/**
	 * Waits for the worker, dismisses the dialog, clears keep-screen-on, then forwards the result.
	 */
	private void finish(boolean result) {
		if (worker != null) {
			try {
				worker.join();
			} catch (InterruptedException e){
			}
			worker = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		resultHandler.sendEmptyMessage(result ? 1 : 0);		
	}	
	
	/**
	 * The bar shows the index of the ROM being started. With 3 ROMs it shows 0, 1 and 2 and never
	 * reaches its maximum of 3 before it is dismissed. The loop stops at the first ROM whose copy
	 * fails.
	 */
	private boolean copyAll() {
		// make sure the save directories exist
		SaveFileName.makeDirs();
		
		for (int i=0; i<romPaths.size(); i++) {
			// A cancel counts as success, and ROMs already handled keep their copied files.
			if (cancelled) return true; // cancelled
			progress = i;
			progressHandler.sendEmptyMessage(2);
			if (!copySaves(romPaths.get(i))) return false; // failed
		}
		return true; // success
	}
	
	private boolean copySaves(String romPath) {
		// The save files of the ROM currently open in the engine are left untouched.
		if (GbaEngine.isOpened() && romPath.equals(EmuEngine.getROMFullPath())) {
			// skip if this ROM is opened.
			return true; 
		}
		
		ArrayList<String> src_list = SaveFileName.createSaveFileList(romPath, false);
		ArrayList<String> dst_list = SaveFileName.createSaveFileList(romPath, true);
		
		// Entry i of each list is treated as the same save file in the two locations, so both
		// lists are indexed by the same i.
		for (int i=0; i<src_list.size(); i++) {
			File srcFile = null;
			File dstFile = null;
			if (toJohnDir) {
				srcFile = new File(src_list.get(i));
				dstFile = new File(dst_list.get(i));
			} else {
				srcFile = new File(dst_list.get(i));
				dstFile = new File(src_list.get(i));
			}

			// A missing source file is skipped without error.
			if (srcFile.exists()) {
				boolean success = false;
				// A move tries rename first, unless it would replace a destination that overwrite
				// keeps. If that fails, for example across filesystems, it falls back to copy then
				// delete.
				if (deleteSource && (overwriteDst || !dstFile.exists())) success = srcFile.renameTo(dstFile);
				if (!success) {
					// If the destination exists and overwrite is off, the destination is kept, and
					// with delete-source on the source is still deleted.
					if (overwriteDst || !dstFile.exists()) {
						if (!copyFile(srcFile, dstFile)) return false;
						// Gives the copy the source's modification time, so it looks no newer than
						// the original.
						dstFile.setLastModified(srcFile.lastModified());
						if (deleteSource) srcFile.delete();
					} else {
						if (deleteSource) srcFile.delete();
					}				
				}
			}
		}

		return true;
	}
	
}
