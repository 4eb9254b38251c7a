/*
 * Maps a feature_image row to an Image tied to its feature, and packs it into a Parcel as the
 * shared image fields followed by featureId.
 */
package com.belbeza.lucid.mobile.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.FeatureImageDaoImpl;

/**
 * An image of a feature.
 */
@DatabaseTable(tableName = "feature_image", daoClass = FeatureImageDaoImpl.class)
public class FeatureImage extends Image {

    public static final Parcelable.Creator<FeatureImage> CREATOR = new Parcelable.Creator<FeatureImage>() {
        @Override
        public FeatureImage createFromParcel(Parcel in) {
            return new FeatureImage(in);
        }

        @Override
        public FeatureImage[] newArray(int size) {
            return new FeatureImage[size];
        }
    };

    @DatabaseField(columnName = "feature_id")
    private int featureId;

    public FeatureImage() {
        // for ORMLite
    }

    /**
     * Reading must mirror writeToParcel: super(in) takes the three Image fields, and then
     * featureId is the last int in the parcel; swapping these steps would misread every value.
     */
    private FeatureImage(Parcel in) {
        super(in);
        featureId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(featureId);
    }
}
