package com.belbeza.lucid.mobile.app.database.dao;

import android.util.SparseArray;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.NumericScore;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * Numeric score data access interface.
 */
public interface NumericScoreDao extends Dao<NumericScore, Integer> {
    /**
     * Get numeric scores by their featureId and entityId.
     */
    List<NumericScore> getScores(int featureId, int entityId) throws SQLException;

    /**
     * Get numeric scores of the feature for the given set of entities.
     */
    List<NumericScore> getScores(int featureId, Set<Integer> entityIds) throws SQLException;

    /**
     * Get entity Ids that have numeric score for the feature.
     *
     * @param featureId search criteria.
     */
    List<Integer> getEntityIdsByFeatureId(int featureId) throws SQLException;

    /**
     * Map from entity Id to feature Ids whose numeric score holds the "not scoped" value 32.
     */
    SparseArray<Set<Integer>> getNotScopedFeatures() throws SQLException;
}
