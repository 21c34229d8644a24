/*
 * Holds the app's remote setup: four feature flags, a package name, URL and version string, and a
 * list of inAds promotion entries, carried between components as a Parcelable. SetupParser builds
 * it from JSON through the setters, and other code reads it through the getters. writeToParcel and
 * the Parcel constructor must keep the same order: four booleans as single bytes, three strings,
 * then the typed list, whose elements are rebuilt with inAds.CREATOR.
 */
package com.solvivan.advanced.downloader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SetupModel implements Parcelable {
    /**
     * These defaults remain whenever SetupParser stops before reaching a key, so a setup string
     * that cannot be parsed at all keeps ads and the emulator on and in-app ads and updates off.
     */
    private boolean adsEnabled = true;
    private boolean emulatorEnabled = true;
    private boolean inAdsEnabled = false;
    private boolean updateEnabled = false;
    private String packageName;
    private String url;
    private String version;
    /**
     * Left null when parsing fails before the whole "data" array has been read.
     */
    private ArrayList<inAds> adItems;


    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    public void setEmulatorEnabled(boolean emulatorEnabled) {
        this.emulatorEnabled = emulatorEnabled;
    }

    public void setInAdsEnabled(boolean inAdsEnabled) {
        this.inAdsEnabled = inAdsEnabled;
    }

    public boolean getEmulatorEnabled() {
        return emulatorEnabled;
    }

    public boolean getInAdsEnabled() {
        return inAdsEnabled;
    }

    public boolean getUpdateEnabled() {
        return updateEnabled;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean becomes one byte, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte(this.adsEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.emulatorEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.inAdsEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.updateEnabled ? (byte) 1 : (byte) 0);
        dest.writeString(this.packageName);
        dest.writeString(this.url);
        dest.writeString(this.version);
        // writeTypedList accepts a null list and createTypedArrayList then returns null, so a null
        // adItems survives the round trip.
        dest.writeTypedList(this.adItems);
    }

    public ArrayList<inAds> getAdItems() {
        return adItems;
    }


    public String getPackageName() {
        return packageName;
    }

    public String getUrl() {
        return url;
    }

    public void setUpdateEnabled(boolean updateEnabled) {
        this.updateEnabled = updateEnabled;
    }

    public void setAdItems(ArrayList<inAds> adItems) {
        this.adItems = adItems;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public SetupModel() {
    }

    protected SetupModel(Parcel in) {
        this.adsEnabled = in.readByte() != 0;
        this.emulatorEnabled = in.readByte() != 0;
        this.inAdsEnabled = in.readByte() != 0;
        this.updateEnabled = in.readByte() != 0;
        this.packageName = in.readString();
        this.url = in.readString();
        this.version =  in.readString();
        // Uses inAds.CREATOR to rebuild each element in the order it was written.
        this.adItems = in.createTypedArrayList(inAds.CREATOR);
    }

    public static final Parcelable.Creator<SetupModel> CREATOR = new Parcelable.Creator<SetupModel>() {
        @Override
        public SetupModel createFromParcel(Parcel source) {
            return new SetupModel(source);
        }

        @Override
        public SetupModel[] newArray(int size) {
            return new SetupModel[size];
        }
    };
}
