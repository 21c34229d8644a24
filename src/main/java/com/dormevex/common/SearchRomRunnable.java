/*
 * Walks a directory tree from a root on a worker thread and adds ROM paths to a list it shares
 * with the caller. It posts progress to the handler: MSG_DIR for each directory entered, with its
 * name left in currentDirName, MSG_FILE for each ROM found, and MSG_FINISH when done. Directories
 * that are system paths, the emulated storage root, links, hidden or more than 16 levels deep are
 * skipped. Setting cancelled stops both the listing and the loop.
 */
package com.dormevex.common;

import android.os.Handler;

import com.dormevex.engine.GbaEngine;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

class SearchRomRunnable implements Runnable {
  /**
   * volatile so a cancel set from another thread is seen by the filter and the loop.
   */
  public volatile boolean cancelled = false;
  private Handler handler = null;
  private ArrayList<String> foundRoms = null;
  private String rootPath = null;
  /**
   * The handler reads this after MSG_DIR, but by then the scan may already have moved to another
   * directory.
   */
  public String currentDirName = "";

  public SearchRomRunnable(String rootPath, Handler handler, ArrayList<String> foundRoms) {
    this.rootPath = rootPath;
    this.handler = handler;
    this.foundRoms = foundRoms;
  }

  boolean isHiddenFile(File dirFile) {
    return dirFile.getName().startsWith(".");
  }

  /**
   * Any path whose absolute and canonical forms differ counts as a link, and so does a failure to
   * resolve it.
   */
  boolean isSymbolicLink(File dirFile) {
    try {
      if (dirFile.getAbsolutePath().equals(dirFile.getCanonicalPath()))
        return false;
    }
    catch (Exception e) {
    }
    return true;
  }

  /**
   * Only exact matches count, so "/system" is skipped but "/systemx" is not.
   */
  boolean isSystemDir(File targetFile) {
    String[] systemDirs = { "/system", "/data", "/root", "/proc", "/dev", "/sys", "/cache", "/config", "/sbin", "/acct", "/d", "/etc", "/proc", "/mnt", "/preload", "/vendor" };
    try
    {
      String path = targetFile.getAbsolutePath();
      for (String sysPath : systemDirs) {
        if (path.equals(sysPath))
          return true;
      }
    }
    catch (Exception e) {
      return true;
    }
    return false;
  }

  public void run()
  {
    try {
      // The root is made canonical so isSymbolicLink does not reject it when it is reached through
      // a link.
      File rootTestFile = new File(this.rootPath).getCanonicalFile();
      if ((!rootTestFile.exists()) || (!rootTestFile.isDirectory()))
        this.handler.sendEmptyMessage(RomListActivity.MSG_FINISH);
      else {
        scanDir(rootTestFile, 1);
        this.handler.sendEmptyMessage(RomListActivity.MSG_FINISH);
      }
    }
    catch (Exception e) {
    }
  }

  boolean isStorageRoot(File targetFile) {
    String[] storageRoots = { "/storage/emulated" };
    try
    {
      String path = targetFile.getAbsolutePath();
      for (String storageRoot : storageRoots) {
        if (path.equals(storageRoot))
          return true;
      }
    }
    catch (Exception e) {
      return true;
    }
    return false;
  }

  /**
   * The root is depth 1, so at most 16 levels are scanned. An exception ends the scan of this
   * directory only, and the parent goes on with its next entry.
   */
  void scanDir(File dirFile, int depth)
  {
    if (depth > 16)
      return;
    if (isSystemDir(dirFile))
      return;
    if (isStorageRoot(dirFile))
      return;
    if (isSymbolicLink(dirFile))
      return;
    if (isHiddenFile(dirFile))
      return;
    try
    {
      this.currentDirName = dirFile.getName();
      this.handler.sendEmptyMessage(RomListActivity.MSG_DIR);

      // Keeps directories and ROMs not yet listed. Once cancelled, it rejects everything, so
      // further listings come back empty.
      FileFilter fileFilter = new FileFilter() {
        public boolean accept(File aFile) {
          if (SearchRomRunnable.this.cancelled == true) {
            return false;
          }
          if (aFile.isDirectory()) {
            return true;
          }
          String path = aFile.getPath();
          return (GbaEngine.isROM(path)) && (SearchRomRunnable.this.foundRoms.indexOf(path) == -1);
        }
      };
      File[] files = EmuEnvironment.listFiles(dirFile, fileFilter);
      if (files != null)
        for (int i = 0; (i < files.length) && (this.cancelled == false); i++)
        {
          // The canonical path is stored, but recursion uses the uncanonicalized file so
          // isSymbolicLink can still reject linked subdirectories.
          File romFile = files[i].getCanonicalFile();
          if (romFile.isDirectory()) {
            scanDir(files[i], depth + 1);
          }
          else {
            this.foundRoms.add(romFile.getPath());
            this.handler.sendEmptyMessage(RomListActivity.MSG_FILE);
          }
        }
    }
    catch (Exception e)
    {
    }
  }
}
