/*
 * Turns catalogue JSON text holding a "game" array into a list of ROM objects, one per element,
 * copying id, name, size, score, download URL and icon, and deriving the file name by passing the
 * name through the App's sanitizer. Any malformed element, missing key or wrong value type makes
 * the whole call return null rather than a partial list.
 */
package com.solvivan.advanced.downloader;

import com.solvivan.advanced.App;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RomListParser {
    public static ArrayList<ROM> parseRoms(String jsonString) {
        try {
            JSONObject jObj = new JSONObject(jsonString);
            JSONArray gameItems = jObj.getJSONArray("game");
            if (gameItems == null) return null;

            ArrayList<ROM> roms = new ArrayList<>();
            for (int i = 0; i < gameItems.length(); i++) {
                JSONObject gameItem = gameItems.getJSONObject(i);

                ROM rom = new ROM();
                rom.setId(gameItem.getInt("id"));
                rom.setName(gameItem.getString("name"));
                rom.setSize(gameItem.getLong("size"));
                rom.setRating(gameItem.getLong("score"));
                rom.setDownloadUrl(gameItem.getString("down_url"));
                rom.setIcon(gameItem.getString("icon"));
                // Depends on App.getInstance(); if that returns null, the resulting
                // NullPointerException is caught below and the whole parse yields null.
                rom.setFileName(App.getInstance().sanitizeFileName(gameItem.getString("name")));
                roms.add(rom);
            }

            return roms;
        } catch (JSONException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }
}
