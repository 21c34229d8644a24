/*
 * Holds one promotional entry, with id, title, target package name, description, image URL and
 * icon URL, filled by SetupParser from one element of the setup "data" array and shipped inside
 * SetupModel as a Parcelable list. writeToParcel and the Parcel constructor must keep the same
 * field order, and CREATOR is the factory SetupModel passes to createTypedArrayList to rebuild the
 * list.
 */
package com.solvivan.advanced.downloader;

import android.os.Parcel;
import android.os.Parcelable;

public class inAds implements Parcelable {
    private int id;
    private String title;
    private String packageName;
    private String description;
    private String imageUrl;
    private String iconUrl;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is the id, then the five strings; changing it on one side only would move
        // every later string into the wrong field.
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.packageName);
        dest.writeString(this.description);
        dest.writeString(this.imageUrl);
        dest.writeString(this.iconUrl);
    }

    protected inAds(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.packageName = in.readString();
        this.description = in.readString();
        this.imageUrl = in.readString();
        this.iconUrl = in.readString();
    }

    public static final Parcelable.Creator<inAds> CREATOR = new Parcelable.Creator<inAds>() {
        @Override
        public inAds createFromParcel(Parcel source) {
            return new inAds(source);
        }

        @Override
        public inAds[] newArray(int size) {
            return new inAds[size];
        }
    };

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Used by SetupParser, which creates an empty entry and then fills each field through the
     * setters.
     */
    public inAds(){}
}
