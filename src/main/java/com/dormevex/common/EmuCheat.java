/*
 * Keeps the cheat codes for one game, stores them as XML in a file whose path is derived from the
 * ROM path, and passes the enabled ones to GbaEngine. loadForGame links the file and parses its
 * item elements into the list, and addCheat validates every non-empty line through the engine and
 * caps the list at 256 entries. applyEnabled clears the engine's cheats, then adds each non-empty
 * line of every enabled entry. Changes stay in memory until saveToFile writes the list, or deletes
 * the file when the list is empty.
 */
package com.dormevex.common;

import android.util.Xml;

import com.dormevex.engine.GbaEngine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

// チートクラス
public class EmuCheat {
    /**
     * List order is both the order shown and the order applied to the engine, with at most 256
     * entries.
     */
    private List<CheatCode> cheats = new ArrayList<>();
    private File cheatFile = null;

    // 指定のゲームのチートファイルをリンク
    public void loadForGame(String romPath, boolean applyEnabledNow) {
        cheatFile = new File(SaveFileName.getCheatFilePath(romPath));
        loadFromFile();
        if (applyEnabledNow) {
            applyEnabled();
        }
    }

    // チート情報を解放
    public void unload(boolean clear) {
        // With clear set, the engine's active cheats are also cleared, through applyEnabled on the
        // empty list.
        clearCheats(clear);
        cheatFile = null;
    }

    // ファイルからロード
    public void loadFromFile() {
        if (cheatFile == null)
            return;
        try {
            // A missing file leaves the list unchanged. Parsed items are appended to whatever the
            // list already holds.
            if (!cheatFile.exists())
                return;
            try (BufferedInputStream inStr = new BufferedInputStream(new FileInputStream(cheatFile))) {
                XmlPullParser xpp = Xml.newPullParser();
                xpp.setInput(inStr, "UTF-8");
                for (int e = xpp.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xpp.next() ) {
                    if (e == XmlPullParser.START_TAG && xpp.getName().equals("item")) {
                        String itemCode = xpp.getAttributeValue(null, "code");
                        String itemName = xpp.getAttributeValue(null, "name");
                        // A missing disabled attribute means enabled, and any value other than
                        // "true" also counts as enabled.
                        String itemDisabled = xpp.getAttributeValue(null, "disabled");
                        boolean itemEnabled = true;
                        if (itemDisabled != null)
                            itemEnabled = !itemDisabled.equals("true");
                        // Invalid or code-less items are dropped by addCheat. A parse error ends
                        // reading but keeps the items already added.
                        addCheat(itemName, itemCode, itemEnabled);
                    }
                }
            } catch (Exception ignored) {
            }
        } catch (Throwable e) {
            return;
        }
    }

    // ファイルへ保存
    public void saveToFile() {
        if (cheatFile == null)
            return;
        try {
            if (cheats.isEmpty()) {
                // An empty list removes the file instead of writing an empty cheats element, so
                // the next load finds nothing.
                cheatFile.delete();
            } else {
                try (BufferedOutputStream outStr = new BufferedOutputStream(new FileOutputStream(cheatFile))) {
                    XmlSerializer xmloutput = Xml.newSerializer();
                    xmloutput.setOutput(outStr, "UTF-8");
                    xmloutput.startDocument(null, null);
                    xmloutput.startTag(null, "cheats");
                    for (int i = 0; i < cheats.size(); i++) {
                        CheatCode item = cheats.get(i);
                        xmloutput.startTag(null, "item");
                        // The disabled attribute is written only for disabled entries, matching
                        // the loader's default of enabled.
                        if (!item.enabled)
                            xmloutput.attribute(null, "disabled", "true");
                        xmloutput.attribute(null, "code", item.code);
                        if (item.name != null && item.name.length() != 0)
                            xmloutput.attribute(null, "name", item.name);
                        xmloutput.endTag(null, "item");
                    }
                    xmloutput.endTag(null, "cheats");
                    xmloutput.endDocument();

                } catch (Exception ignored) {
                }
            }
        } catch (Throwable e) {
            return;
        }
    }

    // 登録数
    public int getCount() { return cheats.size(); }

    // 文字列指定インデックスの文字列を取得(改行区切り)
    static public String getStringLine(String str, int lineIndex) {
        int index = 0;
        while(str != null) {
            int end = str.indexOf("\n");
            if (index == lineIndex) {
                if (end != -1) str = str.substring(0, end);
                str = str.replace("\r", "");
                return str;
            }
            if (end != -1) str = str.substring(end + 1);
            else return null; // 存在しない
            index++;
        }
        return null;
    }

    // 文字列が正しいチートコードか？
    static public boolean isValidCheatCode(String code) {
        int n = 0;
        while(true) {
            String str = getStringLine(code, n++);
            if (str == null) return true;
            // Blank lines are skipped, so an empty or all-blank code counts as valid.
            if (str.length() == 0) continue;
            if (!GbaEngine.isValidCheatCode(str)) return false;
        }
    }

    // チート登録
    public boolean addCheat(String name, String code, boolean enable) {
        // Rejects a null or invalid code and anything past 256 entries, reporting false without
        // changing the list.
        if (code == null || !isValidCheatCode(code) || cheats.size() >= 256)
            return false;
        CheatCode cheat = new CheatCode();
        if (name != null)
            cheat.name = name;
        // Stored in upper case, which is also the form that is saved and applied.
        cheat.code = code.toUpperCase();
        cheat.enabled = enable;
        cheats.add(cheat);
        return true;
    }

    // 登録情報削除
    public void removeCheat(int idx) {
        if (idx < cheats.size())
            cheats.remove(idx);
    }

    // 登録情報リセット
    public void clearCheats(boolean applyNow) {
        cheats.clear();
        if (applyNow)
            applyEnabled();
    }

    // 登録情報を取得
    public CheatCode getCheat(int idx) {
        return (idx < cheats.size()) ? cheats.get(idx) : null;
    }

    // 有効なコードを適用
    public void applyEnabled() {
        // The engine list is rebuilt from scratch, so removed or disabled entries stop taking
        // effect.
        GbaEngine.clearCheatCode();
        for (int i=0; i<cheats.size(); i++) {
            CheatCode item = cheats.get(i);
            if (!item.enabled) continue;
            addCodeLines(item.code);
        }
    }

    // 文字列をコードとしてエンジンへ適用
    public void addCodeLines(String str) {
        int i=0;

        while(true) {
            String line = getStringLine(str, i++);
            if (line == null) break;
            if (line.length() == 0) continue;
            GbaEngine.addCheatCode(line);
        }
    }

    // チートコード管理クラス
    public class CheatCode {
        public String name = null;
        public String code = null;
        public boolean enabled = true;

        @Override
        public String toString() {
            if (code == null)
                return "";
            // A non-null name is put on its own line above the code, and an empty name still
            // yields a leading newline.
            return (name != null) ? name + "\n" + code : code;
        }
    }
}
