package com.belbeza.lucid.mobile.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

/**
 * Columns shared by entity, feature and state images. Images are Parcelable so a list of them
 * can travel in an intent; subclasses add their owner's Id and a CREATOR.
 */
public abstract class Image implements Parcelable {

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    // file name under the key's images folder
    @DatabaseField(columnName = "filename")
    private String filename;

    @DatabaseField(columnName = "caption")
    private String caption;

    protected Image() {
        // for ORMLite
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Image(Parcel in) {
        id = in.readInt();
        filename = in.readString();
        caption = in.readString();
    }

    public String getFilename() {
        return filename;
    }

    public String getCaption() {
        return caption;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(filename);
        dest.writeString(caption);
    }
}
