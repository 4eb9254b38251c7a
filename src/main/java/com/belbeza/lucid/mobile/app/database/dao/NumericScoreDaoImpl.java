/*
 * Fetches numeric-score rows for a feature and one or several entities, lists the entities scored
 * for a feature, and groups rows holding one special value by entity. Both getScores overloads
 * build a where clause with QueryBuilder and rethrow SQLException as DataAccessException, even
 * though they declare SQLException. The other two methods let SQLException propagate, and the raw
 * id query closes its results in a finally block.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import android.util.SparseArray;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.app.database.DataAccessException;
import com.belbeza.lucid.mobile.app.database.dao.support.IntRowMapper;
import com.belbeza.lucid.mobile.core.model.NumericScore;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * NumericScore data access interface implementation.
 */
public class NumericScoreDaoImpl extends BaseDaoImpl<NumericScore, Integer> implements NumericScoreDao {

    /**
     * This constructor leaves the connection source unset, so setConnectionSource and initialize
     * must be called before any query.
     */
    public NumericScoreDaoImpl(Class<NumericScore> dataClass) throws SQLException {
        super(dataClass);
    }

    public NumericScoreDaoImpl(ConnectionSource connectionSource, Class<NumericScore> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public NumericScoreDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<NumericScore> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public List<NumericScore> getScores(int featureId, int entityId) throws SQLException {
        try {
            QueryBuilder<NumericScore, Integer> qb = queryBuilder();
            qb.where()
                    .eq("feature_id", featureId)
                    .and()
                    .eq("entity_id", entityId);
            // Both conditions must hold, so the list contains one feature's numeric scores for one
            // entity and is empty when none exist.
            return query(qb.prepare());
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    @Override
    public List<NumericScore> getScores(int featureId, Set<Integer> entityIds) throws SQLException {
        try {
            QueryBuilder<NumericScore, Integer> qb = queryBuilder();
            qb.where()
                    .eq("feature_id", featureId)
                    .and()
                    .in("entity_id", entityIds);
            // Query failures here reach callers as DataAccessException, never as the SQLException
            // the signature declares.
            return query(qb.prepare());
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    @Override
    public List<Integer> getEntityIdsByFeatureId(int featureId) throws SQLException {
        GenericRawResults<Integer> rawResults = null;
        try {
            QueryBuilder<NumericScore, Integer> qb = queryBuilder();
            qb.selectColumns("entity_id");
            qb.where().eq("feature_id", featureId);
            // Each row yields one entity id. The query has no DISTINCT, so an entity with several
            // scores for the feature appears once per row.
            rawResults = queryRaw(qb.prepareStatementString(), new IntRowMapper());
            return rawResults.getResults();
        } finally {
            if (rawResults != null) rawResults.close();
        }
    }

    @Override
    public SparseArray<Set<Integer>> getNotScopedFeatures() throws SQLException {
        // 32 is the "not scoped" score value
        List<NumericScore> scores = queryForEq("value", (byte) 32);
        // Maps each entity id to the set of feature ids whose score equals the special value. An
        // entity with no such rows has no key, and get returns null for it.
        SparseArray<Set<Integer>> results = new SparseArray<>();
        for (NumericScore score : scores) {
            Set<Integer> values = results.get(score.getEntityId());
            if (values == null) {
                results.put(score.getEntityId(), values = new HashSet<>());
            }
            values.add(score.getFeatureId());
        }
        return results;
    }
}
