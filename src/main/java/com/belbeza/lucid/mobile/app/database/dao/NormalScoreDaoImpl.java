/*
 * Reads normal-score rows filtered by state, entity and feature, and regroups them for callers.
 * The list lookups use ORMLite's mapped queries and convert SQLException to DataAccessException.
 * getNotScopedFeatures builds an entity-to-features map from rows holding one special value, and
 * getEntityIdsByStateWithMask runs a hand-written SQL bitmask test.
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
import com.belbeza.lucid.mobile.core.model.NormalScore;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * NormalScore data access interface implementation.
 */
public class NormalScoreDaoImpl extends BaseDaoImpl<NormalScore, Integer> implements NormalScoreDao {

    /**
     * This constructor leaves the connection source unset, so ORMLite needs setConnectionSource
     * and initialize called before this DAO can run queries.
     */
    public NormalScoreDaoImpl(Class<NormalScore> dataClass)
            throws SQLException {
        super(dataClass);
    }

    public NormalScoreDaoImpl(ConnectionSource connectionSource, Class<NormalScore> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public NormalScoreDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<NormalScore> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public List<NormalScore> getByStateId(int stateId) {
        try {
            return queryForEq("state_id", stateId);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    @Override
    public List<NormalScore> getByStateId(int stateId, Set<Integer> entityIds) {
        try {
            QueryBuilder<NormalScore, Integer> qb = queryBuilder();
            qb.where()
                    .eq("state_id", stateId)
                    .and()
                    .in("entity_id", entityIds);
            // Both conditions must hold: rows are limited to the given state and restricted to
            // entities in the set.
            return query(qb.prepare());
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    @Override
    public SparseArray<Set<Integer>> getNotScopedFeatures() throws SQLException {
        // 32 is the "not scoped" score value
        List<NormalScore> scores = queryForEq("value", (byte) 32);
        // Groups feature ids by entity id. For example, rows (entity 7, feature 2), (7, 5) and (9,
        // 2) give {7: {2, 5}, 9: {2}}. The HashSet drops a repeated feature for the same entity.
        SparseArray<Set<Integer>> results = new SparseArray<>();
        for (NormalScore score : scores) {
            Set<Integer> values = results.get(score.getEntityId());
            if (values == null) {
                // The assignment inside put both stores the new set and keeps it in values, so the
                // add below goes into the stored set.
                results.put(score.getEntityId(), values = new HashSet<>());
            }
            values.add(score.getFeatureId());
        }
        return results;
    }

    @Override
    public List<Integer> getEntityIdsByStateWithMask(Integer stateId, Integer mask) throws SQLException {
        GenericRawResults<Integer> rawResults = null;
        try {
            // Both arguments are bound as strings to the placeholders. In SQLite, & binds tighter
            // than !=, so the test keeps rows sharing any bit with the mask: value 5 with mask 4
            // matches (5 & 4 = 4), while mask 2 does not (5 & 2 = 0).
            rawResults = queryRaw(
                    "select entity_id from normal_score where state_id = ? and value & ? != 0",
                    new IntRowMapper(),
                    stateId.toString(),
                    mask.toString());
            return rawResults.getResults();
        } finally {
            if (rawResults != null) rawResults.close();
        }
    }
}
