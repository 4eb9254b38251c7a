package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.FeatureDaoImpl;

/**
 * A feature (character) of the key.
 */
@DatabaseTable(tableName = "feature", daoClass = FeatureDaoImpl.class)
public class Feature extends Item {

    // 1 multistate, 2 numeric, 3 group (a divider row)
    @DatabaseField(columnName = "feature_type")
    private byte featureType;

    // the group feature this one sits under, if any
    @DatabaseField(columnName = "group_id")
    private Integer groupId;

    @DatabaseField(columnName = "include_in_best")
    private boolean includeInBest;

    @DatabaseField(columnName = "units")
    private String units;

    public Feature() {
        // for ORMLite
    }

    public byte getFeatureType() {
        return featureType;
    }

    public String getUnits() {
        return units;
    }

    @Override
    public String toString() {
        return "Feature[" + super.toString() + ",featureType=" + featureType + ",groupId=" + groupId
                + ",includeInBest=" + includeInBest + ",units=" + units + "]";
    }
}
