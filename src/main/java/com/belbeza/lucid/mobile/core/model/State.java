package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.StateDaoImpl;

/**
 * A state of a multistate feature.
 */
@DatabaseTable(tableName = "state", daoClass = StateDaoImpl.class)
public class State extends Item {

    // may be null
    @DatabaseField(columnName = "feature_id")
    private Integer featureId;

    // file name under the key's thumbs folder
    @DatabaseField(columnName = "thumbnail_path")
    private String thumbnailPath;

    public State() {
        // for ORMLite
    }

    public Integer getFeatureId() {
        return featureId;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
