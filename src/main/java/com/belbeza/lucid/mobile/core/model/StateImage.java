/*
 * Maps a state_image row and carries it through a Parcel. The state Id is written after Image's
 * fields and is read back from the same place.
 */
package com.belbeza.lucid.mobile.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.StateImageDaoImpl;

/**
 * An image of a state.
 */
@DatabaseTable(tableName = "state_image", daoClass = StateImageDaoImpl.class)
public class StateImage extends Image {

    /**
     * Parcel reading looks CREATOR up by name, so it must stay public, static and typed to
     * StateImage; newArray serves arrays of these images.
     */
    public static final Parcelable.Creator<StateImage> CREATOR = new Parcelable.Creator<StateImage>() {
        @Override
        public StateImage createFromParcel(Parcel in) {
            return new StateImage(in);
        }

        @Override
        public StateImage[] newArray(int size) {
            return new StateImage[size];
        }
    };

    @DatabaseField(columnName = "state_id")
    private int stateId;

    public StateImage() {
        // for ORMLite
    }

    private StateImage(Parcel in) {
        super(in);
        stateId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(stateId);
    }
}
