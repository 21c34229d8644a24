/*
 * Keeps a list of ROM entries built from file paths, and re-sorts and indexes that list for
 * display. Each Item reads its title, directory, size, first letter and auto-save time from the
 * file system when it is built or refreshed. load appends items, sorts them by name ignoring case
 * and can drop duplicates. setSortOrder picks one of four comparators, re-sorts the shared list
 * with it and rebuilds its sections. The indexers are inner classes that read the outer list
 * through RomInfo.this, so their sections are only current after rebuildSections runs on the
 * sorted list.
 */
package com.dormevex.common;

import android.widget.SectionIndexer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class RomInfo {
  /**
   * Stays null until setSortOrder first runs, so getIndexer can return null and refreshIndexer
   * needs setSortOrder to have been called.
   */
  private BaseIndexer indexer = null;
  private ArrayList<Item> items = new ArrayList();

  // Items are sorted by name, so entries with the same title and size are adjacent.
  private void removeDuplicates() {
    for (int i = 0;i < this.items.size();i++) {
      Item romItem = this.items.get(i);
      for (int j = i + 1;j < this.items.size(); j++)  {
        Item item = this.items.get(j);
        // Removing shifts later items left, so j-- makes the next pass check the same index again.
        // Only an exact, case-sensitive title plus an equal size counts as a match, and the scan
        // stops at the first neighbour whose title differs ignoring case, as the sort does.
        if ((romItem.title.equals(item.title)) && (romItem.size == item.size))
          this.items.remove(j--);
        else if (!romItem.title.equalsIgnoreCase(item.title))
          break;
      }
    }
  }

  /**
   * The catch turns an out-of-range index into a null result instead of an exception.
   */
  public Item getItem(int index) {
    try {
      return this.items.get(index);
    }
    catch (Exception e) {
    }
    return null;
  }

  public void removeItem(Item item) {
    this.items.remove(item);
  }

  public BaseIndexer getIndexer() {
    return this.indexer;
  }

  public int size() {
    return this.items.size();
  }

  /**
   * Adds to any items already held rather than replacing them, so call clear first for a fresh
   * list. The list is always sorted by ascending name here, whatever indexer is set, and duplicate
   * removal depends on that order.
   */
  public void load(ArrayList<String> pathList, boolean hideDuplicates) {
    for (String path : pathList)
      this.items.add(new Item(path));
    Collections.sort(this.items, new NameIndexer(false));
    if (hideDuplicates)
      removeDuplicates();
  }

  public void clear() {
    this.items.clear();
  }

  public int indexOf(Item item) {
    return this.items.indexOf(item);
  }

  /**
   * Only the first item with an equal path is refreshed. The list is not re-sorted and sections
   * are not rebuilt here.
   */
  public void refreshItem(String path) {
    for (int i = 0;i < this.items.size();i++) {
      Item romItem = this.items.get(i);
      if (romItem.path.equals(path)) {
        romItem.refresh();
        break;
      }
    }
  }

  /**
   * Codes are 0 name, 1 directory, 2 size and 3 last played. Any other code keeps the previous
   * indexer and re-sorts with it.
   */
  public void setSortOrder(int sortType, boolean reverse) {
    switch (sortType) {
    case 0:
      this.indexer = new NameIndexer(reverse);
      break;
    case 1:
      this.indexer = new DirIndexer(reverse);
      break;
    case 2:
      this.indexer = new SizeIndexer(reverse);
      break;
    case 3:
      this.indexer = new LastPlayedIndexer(reverse);
    }
    Collections.sort(this.items, this.indexer);
    this.indexer.rebuildSections();
  }

  public void refreshIndexer() {
    this.indexer.rebuildSections();
  }

  /**
   * Missing files have size -1, so they come first in ascending order.
   */
  private class SizeIndexer extends RomInfo.BaseIndexer {

    SizeIndexer(boolean reverse) {
      super(reverse);
    }

    public int compare(RomInfo.Item item1, RomInfo.Item item2) {
      Long l1 = Long.valueOf(item1.size);
      Long l2 = Long.valueOf(item2.size);
      if (this.reverse)
        return l2.compareTo(l1);
      return l1.compareTo(l2);
    }
  }

  /**
   * Only this indexer builds sections: one per distinct upper-cased first letter of the title.
   */
  private class NameIndexer extends RomInfo.BaseIndexer {
    private NameIndex[] sections;

    NameIndexer(boolean reverse) {
      super(reverse);
    }

    public int compare(RomInfo.Item item1, RomInfo.Item item2) {
      if (this.reverse)
        return item2.title.compareToIgnoreCase(item1.title);
      return item1.title.compareToIgnoreCase(item2.title);
    }

    /**
     * An unknown section index, or sections not yet built, gives position 0.
     */
    public int getPositionForSection(int section) {
      try {
        return this.sections[section].position;
      }
      catch (Exception e) {
      }
      return 0;
    }

    /**
     * Searches linearly for the section whose letter matches the item at this position, and gives
     * 0 if none matches.
     */
    public int getSectionForPosition(int position) {
      String sectionLetter = RomInfo.this.getItem(position).sectionLetter;
      for (int i = 0;i < this.sections.length; i++) {
        if (sectionLetter.equals(this.sections[i].item.sectionLetter))
          return i;
      }
      return 0;
    }

    public Object[] getSections() {
      return this.sections;
    }

    /**
     * Walks the list in its current order and records where each letter first appears, so titles
     * apple, Avocado, banana give section A at 0 and B at 2. Each item is checked against every
     * section found so far.
     */
    public void rebuildSections() {
      ArrayList list = new ArrayList();
      for (int i = 0;i < RomInfo.this.size();i++) {
        Item item = RomInfo.this.getItem(i);
        boolean found = false;
        for (int j = 0;j < list.size(); j++) {
          if (item.sectionLetter.equals(((RomInfo.NameIndexer.NameIndex)list.get(j)).item.sectionLetter)) {
            found = true;
            break;
          }
        }
        if (!found) {
          list.add(new NameIndex(item, i));
        }
      }
      this.sections = new NameIndexer.NameIndex[list.size()];
      list.toArray(this.sections);
    }

    /**
     * toString returns the letter, which a list's fast-scroll shows as the section label.
     */
    private class NameIndex {
      int position;
      RomInfo.Item item;

      NameIndex(RomInfo.Item item, int position) {
        this.item = item;
        this.position = position;
      }

      public String toString() {
        return this.item.sectionLetter;
      }
    }
  }

  /**
   * Unreversed order is newest auto-save first, so items without one (time -1) go last. The
   * reverse flag flips this.
   */
  private class LastPlayedIndexer extends RomInfo.BaseIndexer {

    LastPlayedIndexer(boolean reverse) {
      super(reverse);
    }

    public int compare(RomInfo.Item item1, RomInfo.Item item2) {
      Long l1 = Long.valueOf(item1.autoSaveTime);
      Long l2 = Long.valueOf(item2.autoSaveTime);
      if (this.reverse)
        return l1.compareTo(l2);
      return l2.compareTo(l1);
    }
  }

  /**
   * Compares whole directory paths with case. Collections.sort is stable, so items in the same
   * directory keep the order they had before.
   */
  public class DirIndexer extends RomInfo.BaseIndexer {

    DirIndexer(boolean reverse) {
      super(reverse);
    }

    public int compare(RomInfo.Item item1, RomInfo.Item item2) {
      if (this.reverse)
        return item2.dirPath.compareTo(item1.dirPath);
      return item1.dirPath.compareTo(item2.dirPath);
    }
  }

  public class Item {
    String title;
    long size;
    String dirPath;
    String sectionLetter;
    String fileName;
    String path;
    /**
     * -1 means no auto-save file was found.
     */
    long autoSaveTime = -1L;
    int autoSaveAge = -1;

    /**
     * Derives all other fields from the path at once.
     */
    Item(String path) {
      this.path = path;
      refresh();
    }

    /**
     * Only a dot after index 1 is cut: "ab.gba" gives "ab", while "a.gba" and ".gba" stay as they
     * are.
     */
    private String stripExtension(String path) {
      File file = new File(path);
      String fileName = file.getName();
      int pos = fileName.lastIndexOf(".");
      if (pos > 1) {
        fileName = fileName.substring(0, pos);
      }
      return fileName;
    }

    private String getFileName(String path) {
      File file = new File(path);
      return file.getName();
    }

    /**
     * Keeps the trailing separator: "/sd/roms/x.gba" gives "/sd/roms/".
     */
    private String getDirPath(String path) {
      File file = new File(path);
      return path.substring(0, path.length() - file.getName().length());
    }

    public void setPath(String path) {
      this.path = path;
      refresh();
    }

    /**
     * Exceptions are swallowed. If a step throws, for example substring on an empty title, the
     * fields after it keep their old values, or their defaults on the first call.
     */
    public void refresh() {
      try {
        File file = new File(this.path);
        this.title = stripExtension(this.path);
        this.fileName = getFileName(this.path);
        this.sectionLetter = this.title.substring(0, 1).toUpperCase();
        this.dirPath = getDirPath(this.path);
        // A missing file gets size -1.
        this.size = (file.exists() ? file.length() : -1L);
        File autoSaveFile = new File(SaveFileName.getAutoSaveStatePath(this.path));
        if (autoSaveFile.exists()) {
          this.autoSaveTime = autoSaveFile.lastModified();
          this.autoSaveAge = daysSince(this.autoSaveTime);
        } else {
          this.autoSaveTime = -1L;
          this.autoSaveAge = -1;
        }
      }
      catch (Exception exception) {
      }
    }

    // Number of whole calendar days between the given time and today.
    private int daysSince(long lastModifiedMillis) {
      Calendar today = Calendar.getInstance();
      Calendar dayStart = Calendar.getInstance();
      dayStart.clear();
      dayStart.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
      // today is reused here: its date fields were already copied into dayStart, and now it reads
      // the save file's date.
      today.setTimeInMillis(lastModifiedMillis);
      Calendar fileStart = Calendar.getInstance();
      fileStart.clear();
      fileStart.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
      // Both dates are cut to local midnight, so only the day counts: saved yesterday at 23:50 and
      // asked today at 00:10 gives 1. 86400000 is the milliseconds in a day, and the division
      // rounds, so a daylight-saving hour does not cost a day.
      return (int)Math.round((dayStart.getTimeInMillis() - fileStart.getTimeInMillis()) / 86400000.0);
    }
  }

  /**
   * Base class for the indexers. compare returns 0, so a stable sort leaves the order unchanged,
   * and the section methods give an empty index for subclasses that do not override them.
   */
  public class BaseIndexer
      implements Comparator<RomInfo.Item>, SectionIndexer {
    protected boolean reverse;

    BaseIndexer(boolean reverse) {
      // Each subclass decides which way the reverse flag turns its order.
      this.reverse = reverse;
    }

    public int compare(RomInfo.Item item1, RomInfo.Item item2) {
      return 0;
    }

    public void rebuildSections() {
    }

    public int getPositionForSection(int section) {
      return 0;
    }

    public int getSectionForPosition(int position) {
      return 0;
    }

    public Object[] getSections() {
      return new Object[0];
    }
  }
}
