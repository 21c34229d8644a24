/*
 * Builds a SetupModel from setup JSON, reading the flags and strings first and then the "data"
 * array of ad entries into inAds objects. Keys are read one at a time in a fixed order, and a JSON
 * or null-pointer failure returns the model as filled so far, with defaults for everything after
 * the failing key, never null.
 */
package com.solvivan.advanced.downloader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupParser {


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
            // Because "inads" is read after "version", a missing "version" key leaves inAdsEnabled
            // at its false default even when the JSON sets it to true.
            setupModel.setInAdsEnabled(jObj.getBoolean("inads"));
            JSONArray adArray = jObj.getJSONArray("data");
            if (adArray == null) return setupModel;

            ArrayList<inAds> adItems = new ArrayList<>();
            for (int i = 0; i < adArray.length(); i++) {
                JSONObject adJson = adArray.getJSONObject(i);

                inAds adItem = new inAds();
                adItem.setId(adJson.getInt("id"));
                adItem.setTitle(adJson.getString("title"));
                adItem.setPackageName(adJson.getString("package"));
                adItem.setDescription(adJson.getString("desc"));
                adItem.setImageUrl(adJson.getString("image"));
                adItem.setIconUrl(adJson.getString("icon"));
                adItems.add(adItem);
            }
            // The list is attached only after every element has parsed, so one bad ad element
            // leaves adItems null while all flags and strings stay set.
            setupModel.setAdItems(adItems);

            return setupModel;
        } catch (JSONException e) {
            return setupModel;
        } catch (NullPointerException e) {
            return setupModel;
        }
    }
}
