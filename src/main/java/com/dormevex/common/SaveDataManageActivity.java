/*
 * Shows a two-row list of save-data actions: choosing where save data lives, and copying data to
 * the redirect directory. Picking a directory saves the redirect flag through SaveFileName.
 * Switching from off to on opens the DataImporter copy dialog, and switching off on KitKat or
 * later shows a notice. The importer reports a failed copy through the handler, which shows a
 * toast. The static notice method lets other code show the KitKat update notice without this
 * screen.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class SaveDataManageActivity extends Activity implements AdapterView.OnItemClickListener {
  /**
   * The order of these titles must match the positions onItemClick handles: 0 opens the directory
   * chooser and 1 starts the copy.
   */
  private static final int[] titleResIds = { R.string.title_save_data_dir, R.string.title_save_data_copy_to_john_dir };
  private SimpleAdapter adapter = null;
  private DataImporter importer = null;
  /**
   * The importer posts here. A what of 0 reports a failed copy; other codes are ignored.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case 0:
        Toast.makeText(SaveDataManageActivity.this, SaveDataManageActivity.this.getString(R.string.msg_error_copyfile), Toast.LENGTH_SHORT).show();
        break;
      default:
        break;
      }
    }
  };
  private List<Map<String, String>> entries = null;

  private void importData(boolean copyToJohnDir) {
    this.importer.showCopyDialog(copyToJohnDir);
  }

  public static void showKitkatUpdateNoticeDlg(Context context) {
    // Shown only on KitKat or later while saves are not redirected.
    if ((EmuEnvironment.isKitkatOrLater()) && (!SaveFileName.isRedirectDir()))
      showNotice(context, context.getString(R.string.title_notice), context.getString(R.string.msg_kitkat_update_notice));
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.save_data_manage);
    this.importer = new DataImporter(this, this.handler);

    this.entries = new ArrayList();
    for (int id : titleResIds) {
      // The key "Title" must match the from-array passed to the SimpleAdapter, or rows would show
      // no text.
      Map map = new HashMap();
      map.put("Title", getString(id));
      this.entries.add(map);
    }
    this.adapter = new SimpleAdapter(this, this.entries, android.R.layout.simple_list_item_1, new String[] { "Title" }, new int[] { android.R.id.text1 });
    ListView listView = findViewById(R.id.listView_save_data);
    listView.setOnItemClickListener(this);
    listView.setAdapter(this.adapter);
  }

  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    switch (position) {
    case 0:
      showDirChooser();
      break;
    case 1:
      importData(true);
      break;
    }
  }

  /**
   * The old flag is read before saving, so the copy dialog opens only on a switch from off to on.
   * Picking the redirect directory again does not copy again. The notice shows every time off is
   * chosen on KitKat or later.
   */
  private void setRedirect(boolean redirect) {
    boolean oldRedirect = SaveFileName.isRedirectDir();
    SaveFileName.setRedirectDir(this, redirect);
    if ((redirect) && (!oldRedirect)) {
      importData(redirect);
    }
    if ((!redirect) && (EmuEnvironment.isKitkatOrLater()))
      showNotice(this, getString(R.string.title_notice), getString(R.string.msg_kitkat_notice));
  }

  private void showDirChooser() {
    String[] items = { getString(R.string.title_save_data_john_dir), getString(R.string.title_save_data_rom_dir) };

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    dialogBuilder.setTitle(R.string.title_save_data_dir);
    // Row 0 is the redirect directory and row 1 the ROM directory, so the checked row is 0 when
    // redirecting, and which == 0 maps back to redirect true.
    dialogBuilder.setSingleChoiceItems(items, !SaveFileName.isRedirectDir() ? 1 : 0, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        SaveDataManageActivity.this.setRedirect(which == 0);
      }
    });
    // A null listener means Cancel only closes the dialog.
    dialogBuilder.setNegativeButton(R.string.button_cancel, null);
    dialogBuilder.show();
  }

  private static void showNotice(Context context, String title, String message) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
    dialogBuilder.setTitle(title);
    dialogBuilder.setMessage(message);
    dialogBuilder.setPositiveButton(R.string.button_ok, null);
    dialogBuilder.show();
  }
}
