/*
 * Maps an entity_image row and lets it travel in a Parcel. The parcel holds Image's id, filename
 * and caption followed by entity_id, so the private Parcel constructor must read them in that same
 * order.
 */
package com.belbeza.lucid.mobile.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.EntityImageDaoImpl;

/**
 * An image of an entity.
 */
@DatabaseTable(tableName = "entity_image", daoClass = EntityImageDaoImpl.class)
public class EntityImage extends Image {

    /**
     * Android looks this public static CREATOR up by name to rebuild EntityImage objects, one at a
     * time or as an array, on the receiving side.
     */
    public static final Parcelable.Creator<EntityImage> CREATOR = new Parcelable.Creator<EntityImage>() {
        @Override
        public EntityImage createFromParcel(Parcel in) {
            return new EntityImage(in);
        }

        @Override
        public EntityImage[] newArray(int size) {
            return new EntityImage[size];
        }
    };

    @DatabaseField(columnName = "entity_id")
    private int entityId;

    public EntityImage() {
        // for ORMLite
    }

    private EntityImage(Parcel in) {
        super(in);
        entityId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(entityId);
    }
}
