/*
 * Holds one downloadable game entry: its id, name, derived file name, size, rating, icon and
 * download URL, plus download-state fields, and lets it cross Android component boundaries as a
 * Parcelable. RomListParser fills the catalogue fields through the setters, and RomAdapter reads
 * them through the getters to draw each row. Within this class, status, progress, downloaded and
 * total have getters but are assigned only by the Parcel constructor. writeToParcel and that
 * constructor must handle all fifteen fields in the same order, and CREATOR is how the platform
 * rebuilds an instance.
 */
package com.solvivan.advanced.downloader;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ROM implements Parcelable {

    private int id;
    private String name;
    private String fileName;
    /**
     * Size copied from the catalogue's "size" value; RomAdapter multiplies it by 1024 before
     * formatting, so a stored 2048 is shown as the formatted size of 2,097,152 bytes.
     */
    private long size;
    private long downloaded;
    private long total;
    private int progress;
    /**
     * Download state code that RomAdapter switches on; a new ROM() starts at 0, the not-downloaded
     * case.
     */
    private int status;
    /**
     * Copied from the catalogue's "score" value and passed straight to a RatingBar, where the long
     * is widened to a float.
     */
    private long rating;
    private String icon;
    private String downloadUrl;
    private String description;
    private Bitmap thumbnail;
    private int priority;
    private int sequence;

    // Default constructor
    public ROM() {
    }

    // Setters
    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setRating(long rating) {
        this.rating = rating;
    }

    // Getters
    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public int getProgress() {
        return progress;
    }

    public long getRating() {
        return rating;
    }

    public long getSize() {
        return size;
    }

    public int getStatus() {
        return status;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public long getTotal() {
        return total;
    }

    public String getIcon() {
        return icon;
    }

    public long getDownloaded() {
        return downloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.fileName);
        dest.writeLong(this.size);
        dest.writeLong(this.downloaded);
        dest.writeLong(this.total);
        dest.writeInt(this.progress);
        dest.writeInt(this.status);
        dest.writeLong(this.rating);
        dest.writeString(this.icon);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.description);
        // A null thumbnail is written as a null marker and comes back as null.
        dest.writeParcelable(this.thumbnail, flags);
        dest.writeInt(this.priority);
        dest.writeInt(this.sequence);
    }

    protected ROM(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.fileName = in.readString();
        this.size = in.readLong();
        this.downloaded = in.readLong();
        this.total = in.readLong();
        this.progress = in.readInt();
        this.status = in.readInt();
        this.rating = in.readLong();
        this.icon = in.readString();
        this.downloadUrl = in.readString();
        this.description = in.readString();
        // Bitmap's class loader lets readParcelable find the Bitmap creator when rebuilding the
        // thumbnail.
        this.thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        this.priority = in.readInt();
        this.sequence = in.readInt();
    }

    /**
     * Factory the platform uses to rebuild ROM objects and arrays of them from a Parcel.
     */
    public static final Parcelable.Creator<ROM> CREATOR = new Parcelable.Creator<ROM>() {
        @Override
        public ROM createFromParcel(Parcel source) {
            return new ROM(source);
        }

        @Override
        public ROM[] newArray(int size) {
            return new ROM[size];
        }
    };


}
