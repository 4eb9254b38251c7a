/*
 * ORMLite maps each row of the entity table to this class, with the id, name and fact-sheet
 * columns inherited from Item. toString wraps Item's fields together with the two columns added
 * here.
 */
package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.EntityDaoImpl;

/**
 * An entity (taxon) of the key.
 */
@DatabaseTable(tableName = "entity", daoClass = EntityDaoImpl.class)
public class Entity extends Item {

    @DatabaseField(columnName = "other_name")
    private String otherName;

    // file name under the key's thumbs folder
    @DatabaseField(columnName = "thumbnail_path")
    private String thumbnailPath;

    public Entity() {
        // for ORMLite
    }

    public String getOtherName() {
        return otherName;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    @Override
    public String toString() {
        // super.toString() returns its fields without a prefix of its own, so here they sit inside
        // the Entity[...] brackets.
        return "Entity[" + super.toString() + ",otherName=" + otherName + ",thumbnailPath=" + thumbnailPath + "]";
    }
}
