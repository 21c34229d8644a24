/*
 * Builds the paths of every per-ROM file: battery save, RTC, cheats, numbered save states with
 * bitmaps, and the auto-save state with its bitmap. Each path starts from GbaEngine's save base
 * path. When redirecting, that base is replaced by one of four fixed folders under external
 * storage plus the base's file name, and then a type extension is added. The static redirectDir
 * flag is shared by all public getters, while the private build methods take the flag as an
 * argument so createSaveFileList can list either layout. init loads the flag from preferences and
 * should run before the getters.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dormevex.engine.GbaEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SaveFileName {
  private static String saveDir = Environment.getExternalStorageDirectory() + "/Dormevex/GBA/save/";
  private static String stateDir = Environment.getExternalStorageDirectory() + "/Dormevex/GBA/state/";
  private static String cheatDir = Environment.getExternalStorageDirectory() + "/Dormevex/GBA/cheat/";
  private static String autoStateDir = Environment.getExternalStorageDirectory() + "/Dormevex/GBA/autostate/";

  /**
   * Defaults to true until init reads the stored preference.
   */
  private static boolean redirectDir = true;

  /**
   * If the engine returned "/x/roms/Game", dirtype 1 with redirect gives stateDir + "Game".
   * Without redirect the base is returned unchanged.
   */
  private static String resolveRomPath(String id, int dirtype, boolean bRedirect)
  {
    String ROMSaveBasePath = GbaEngine.getROMSaveBasePath(id);
    if (bRedirect) {
      ROMSaveBasePath = buildDirPath(ROMSaveBasePath, dirtype);
    }
    return ROMSaveBasePath;
  }

  private static String buildAutoSaveStatePath(String id, boolean bRedirect) {
    if (id == null) {
      return null;
    }
    String basePath = resolveRomPath(id, 3, bRedirect);
    if (basePath != null) {
      return basePath + ".jga";
    }
    return null;
  }

  /**
   * The slot number is added as decimal text, so slot 3 gives "Game.jg3" and its bitmap
   * "Game.js3".
   */
  private static String buildSaveStatePath(String id, int stateNo, boolean bRedirect) {
    if (id == null) {
      return null;
    }
    String basePath = resolveRomPath(id, 1, bRedirect);
    if (basePath != null) {
      return basePath + ".jg" + stateNo;
    }
    return null;
  }

  public static ArrayList<String> createSaveFileList(String id) {
    return createSaveFileList(id, redirectDir);
  }

  private static String buildRtcFilePath(String id, boolean bRedirect) {
    if (id == null) {
      return null;
    }
    String romSaveBasePath = resolveRomPath(id, 0, bRedirect);
    if (romSaveBasePath != null) {
      return romSaveBasePath + ".rtc";
    }
    return null;
  }

  private static String buildSaveFilePath(String id, boolean bRedirect) {
    if (id == null) {
      return null;
    }
    String basePath = resolveRomPath(id, 0, bRedirect);
    if (basePath != null) {
      return basePath + ".sav";
    }
    return null;
  }

  public static String getAutoSaveBitmapPath(String id) {
    return buildAutoSaveBitmapPath(id, redirectDir);
  }

  public static ArrayList<String> getAutoSaveStateFileList(String id) {
    ArrayList<String> list = new ArrayList<String>();
    list.add(getAutoSaveStatePath(id));
    list.add(getAutoSaveBitmapPath(id));
    list.add(getSaveFilePath(id));
    list.add(getRtcFilePath(id));
    return list;
  }

  public static String getAutoSaveStatePath(String id) {
    return buildAutoSaveStatePath(id, redirectDir);
  }

  public static String getCheatFilePath(String id) {
    return buildCheatFilePath(id, redirectDir);
  }

  /**
   * Null when not redirecting, since saves then sit beside the ROM.
   */
  public static String getCurrentSaveDir() {
    return redirectDir ? saveDir : null;
  }

  /**
   * Codes are 0 save, 1 state, 2 cheat and 3 auto-state. Any other code gives null, which makes
   * buildDirPath and the path builders return null.
   */
  public static String getDir(int dirtype) {
    switch (dirtype) {
    case 0:
      return saveDir;
    case 1:
      return stateDir;
    case 2:
      return cheatDir;
    case 3:
      return autoStateDir;
    }
    return null;
  }

  public static String getPrevAutoSaveBitmapPath(String id) {
    return getPrevAutoSaveStateFileList(id).get(1);
  }

  /**
   * These are the current auto-save files with '0' appended, for example "Game.jga0". The order
   * matches getAutoSaveStateFileList, so index 0 is the state and 1 is the bitmap.
   */
  public static ArrayList<String> getPrevAutoSaveStateFileList(String id) {
    ArrayList<String> list = new ArrayList<String>();
    list.add(getAutoSaveStatePath(id) + '0');
    list.add(getAutoSaveBitmapPath(id) + '0');
    list.add(getSaveFilePath(id) + '0');
    list.add(getRtcFilePath(id) + '0');
    return list;
  }

  public static String getPrevAutoSaveStatePath(String id) {
    return getPrevAutoSaveStateFileList(id).get(0);
  }

  public static String getRtcFilePath(String id) {
    return buildRtcFilePath(id, redirectDir);
  }

  public static String getSaveFilePath(String id) {
    return buildSaveFilePath(id, redirectDir);
  }

  public static String getSaveStateBitmapPath(String id, int stateNo) {
    return buildSaveStateBitmapPath(id, stateNo, redirectDir);
  }

  public static String getSaveStatePath(String id, int stateNo) {
    return buildSaveStatePath(id, stateNo, redirectDir);
  }

  /**
   * Undo files always go in the app's cache directory, whatever the redirect flag says, and are
   * named after the base path's file name.
   */
  public static String getUndoSaveStateBitmapPath(Context context, String id) {
    return context.getCacheDir() + "/" + getFileNameOf(GbaEngine.getROMSaveBasePath(id)) + ".undo.jsa";
  }

  public static String getUndoSaveStatePath(Context context, String id) {
    return context.getCacheDir() + "/" + getFileNameOf(GbaEngine.getROMSaveBasePath(id)) + ".undo.jga";
  }

  public static void importSaveFile(String id) {
    if (!redirectDir);
  }

  /**
   * Reads the flag with a default of true. Folders are created only when redirecting.
   */
  public static void init(Context context) {
    redirectDir = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SaveFileName_RedirectDir", true);

    if (redirectDir)
      makeDirs();
  }

  public static boolean isRedirectDir() {
    return redirectDir;
  }

  /**
   * Creates the root folder, a .nomedia file in it so media scanners skip its contents, and the
   * four type folders. Failures of mkdirs are not checked, and an IOException from createNewFile
   * is ignored.
   */
  public static void makeDirs() {
    String dirPath;
    File dir;
    if ((dirPath = Environment.getExternalStorageDirectory() + "/Dormevex/") != null) {
      dir = new File(dirPath);
      if (!dir.exists())
        dir.mkdirs();
      try {
        dir = new File(dirPath + ".nomedia");
        dir.createNewFile();
      }
      catch (IOException e)
      {
      }
    }if (saveDir != null) {
      dir = new File(saveDir);
      if (!dir.exists())
        dir.mkdirs();
    }
    if (stateDir != null) {
      dir = new File(stateDir);
      if (!dir.exists())
        dir.mkdirs();
    }
    if (cheatDir != null) {
      dir = new File(cheatDir);
      if (!dir.exists())
        dir.mkdirs();
    }
    if (autoStateDir != null) {
      dir = new File(autoStateDir);
      if (!dir.exists())
        dir.mkdirs();
    }
  }

  /**
   * Writes the default only when no value is stored yet, so a user's choice is never overwritten.
   * That first write also triggers the KitKat notice.
   */
  public static void setDefRedirectDir(Context context, boolean redirect) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    if (!sharedPreferences.contains("SaveFileName_RedirectDir")) {
      sharedPreferences.edit().putBoolean("SaveFileName_RedirectDir", redirect).commit();
      redirectDir = redirect;
      SaveDataManageActivity.showKitkatUpdateNoticeDlg(context);
    }
  }

  /**
   * commit writes the preference synchronously before the in-memory flag changes.
   */
  public static void setRedirectDir(Context context, boolean redirect) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SaveFileName_RedirectDir", redirect).commit();
    redirectDir = redirect;
  }

  /**
   * The list holds 25 entries in order: auto-state, auto-state bitmap, cheat, save and RTC, then a
   * state and bitmap pair for each slot 0 to 9. Null is returned only for a null id.
   */
  public static ArrayList<String> createSaveFileList(String id, boolean bRedirect) {
    if (id == null) {
      return null;
    }
    ArrayList<String> list = new ArrayList<String>();
    list.add(buildAutoSaveStatePath(id, bRedirect));
    list.add(buildAutoSaveBitmapPath(id, bRedirect));
    list.add(buildCheatFilePath(id, bRedirect));
    list.add(buildSaveFilePath(id, bRedirect));
    list.add(buildRtcFilePath(id, bRedirect));
    for (int i = 0; i < 10; i++) {
      list.add(buildSaveStatePath(id, i, bRedirect));
      list.add(buildSaveStateBitmapPath(id, i, bRedirect));
    }
    return list.size() != 0 ? list : null;
  }

  /**
   * Null for a null basePath or an unknown dirtype.
   */
  private static String buildDirPath(String basePath, int dirtype) {
    if (basePath == null) {
      return null;
    }
    String dir = getDir(dirtype);
    if (dir != null) {
      return dir + getFileNameOf(basePath);
    }
    return null;
  }

  private static String buildSaveStateBitmapPath(String id, int stateNo, boolean bRedirect) {
    if (id == null) {
      return null;
    }
    String basePath = resolveRomPath(id, 1, bRedirect);
    if (basePath != null) {
      return basePath + ".js" + stateNo;
    }
    return null;
  }

  private static String buildCheatFilePath(String id, boolean bRedirect) {
    if (id == null) {
      return null;
    }
    String basePath = resolveRomPath(id, 2, bRedirect);
    if (basePath != null) {
      return basePath + ".cht";
    }
    return null;
  }

  private static String buildAutoSaveBitmapPath(String id, boolean bRedirect) {
    if (id == null) {
      return null;
    }
    String basePath = resolveRomPath(id, 3, bRedirect);
    if (basePath != null) {
      return basePath + ".jsa";
    }
    return null;
  }

  /**
   * Takes the text after the last '/', or the whole string if there is none: "/a/b/Game" gives
   * "Game".
   */
  private static String getFileNameOf(String ROMSaveBasePath)
  {
    int i = ROMSaveBasePath.lastIndexOf('/');
    if (i != -1) {
      ROMSaveBasePath = ROMSaveBasePath.substring(i + 1, ROMSaveBasePath.length());
    }
    return ROMSaveBasePath;
  }
}
