package com.solvivan.advanced.downloader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupParser {


    /**
     * Never returns null. Keys are read in order, and the first missing or mistyped one stops
     * parsing. For example, a missing "update" leaves package, url, version, inads and the ad
     * items at their defaults.
     */
    public static SetupModel parse(String jsonString){
        SetupModel setupModel = new SetupModel();
        try {
            JSONObject jObj = new JSONObject(jsonString);
            setupModel.setAdsEnabled( jObj.getBoolean("ads"));
            setupModel.setEmulatorEnabled( jObj.getBoolean("emu"));
            setupModel.setUpdateEnabled( jObj.getBoolean("update"));
            setupModel.setPackageName( jObj.getString("package"));
            setupModel.setUrl( jObj.getString("url"));
            setupModel.setVersion( jObj.getString("version"));
            setupModel.setInAdsEnabled(jObj.getBoolean("inads"));
            JSONArray gameItems = jObj.getJSONArray("data");
            if (gameItems == null) return setupModel;

            ArrayList<inAds> roms = new ArrayList<>();
            for (int i = 0; i < gameItems.length(); i++) {
                JSONObject gameItem = gameItems.getJSONObject(i);

                inAds rom = new inAds();
                rom.setId(gameItem.getInt("id"));
                rom.setTitle(gameItem.getString("title"));
                rom.setPackageName(gameItem.getString("package"));
                rom.setDescription(gameItem.getString("desc"));
                rom.setImageUrl(gameItem.getString("image"));
                rom.setIconUrl(gameItem.getString("icon"));
                roms.add(rom);
            }
            // Assigned only after every entry parses. A bad entry leaves adItems null rather than
            // holding a partial list.
            setupModel.setAdItems(roms);

            return setupModel;
        } catch (JSONException e) {
            return setupModel;
        } catch (NullPointerException e) {
            return setupModel;
        }
    }
}
