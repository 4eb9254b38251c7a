package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.NumericScoreDaoImpl;

/**
 * Score of an entity for a numeric feature: a normal range inside an outside range. Values:
 * 1 scored, 4 uncertain, 8 misinterpreted, 32 not scoped.
 */
@DatabaseTable(tableName = "numeric_score", daoClass = NumericScoreDaoImpl.class)
public class NumericScore extends Score {

    @DatabaseField(columnName = "normal_min")
    private double normalMin;

    @DatabaseField(columnName = "normal_max")
    private double normalMax;

    @DatabaseField(columnName = "outside_min")
    private double outsideMin;

    @DatabaseField(columnName = "outside_max")
    private double outsideMax;

    public NumericScore() {
        // for ORMLite
    }

    public double getNormalMin() {
        return normalMin;
    }

    public double getNormalMax() {
        return normalMax;
    }

    public double getOutsideMin() {
        return outsideMin;
    }

    public double getOutsideMax() {
        return outsideMax;
    }
}
