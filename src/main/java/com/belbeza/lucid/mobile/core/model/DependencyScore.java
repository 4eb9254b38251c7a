package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.DependencyScoreDaoImpl;

/**
 * Dependency of a feature on a state.
 */
@DatabaseTable(tableName = "dependency_score", daoClass = DependencyScoreDaoImpl.class)
public class DependencyScore {

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField(columnName = "state_id")
    private int stateId;

    @DatabaseField(columnName = "feature_id")
    private int featureId;

    // 1 negative (the state discards the feature), 2 positive (the feature waits for the state)
    @DatabaseField(columnName = "value")
    private byte value;

    public DependencyScore() {
        // for ORMLite
    }

    public int getFeatureId() {
        return featureId;
    }
}
