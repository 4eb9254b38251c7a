package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.NormalScoreDaoImpl;

/**
 * Score of an entity for a state of a multistate feature. Values: 1 common, 2 rare, 4 uncertain,
 * 8 misinterpreted, 16 misinterpreted rare, 32 not scoped.
 */
@DatabaseTable(tableName = "normal_score", daoClass = NormalScoreDaoImpl.class)
public class NormalScore extends Score {

    @DatabaseField(columnName = "state_id")
    private Integer stateId;

    public NormalScore() {
        // for ORMLite
    }
}
