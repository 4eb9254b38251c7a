package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.app.database.dao.support.IntRowMapper;
import com.belbeza.lucid.mobile.core.model.State;

import java.sql.SQLException;
import java.util.List;

/**
 * State data access interface implementation.
 */
public class StateDaoImpl extends BaseDaoImpl<State, Integer> implements StateDao {

    public StateDaoImpl(ConnectionSource connectionSource, Class<State> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public StateDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<State> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public List<Integer> getStateIds() throws SQLException {
        QueryBuilder<State, Integer> qb = queryBuilder();
        qb.selectColumns("_id");
        return getIds(qb);
    }

    @Override
    public int getFeatureId(int stateId) throws SQLException {
        // A state without a feature (null feature_id) throws NumberFormatException.
        return Integer.parseInt(getColumn(stateId, "feature_id"));
    }

    @Override
    public List<Integer> getStateIdsForFeature(int featureId) throws SQLException {
        QueryBuilder<State, Integer> qb = queryBuilder();
        qb.selectColumns("_id");
        qb.where().eq("feature_id", new SelectArg());
        qb.orderBy("_id", true);
        return getIds(qb, Integer.toString(featureId));
    }

    @Override
    public List<Integer> getSiblingStateIds(int stateId) throws SQLException {
        return getStateIdsForFeature(getFeatureId(stateId));
    }

    @Override
    public State getState(int id) throws SQLException {
        return queryForId(id);
    }

    @Override
    public String getStateName(int id) throws SQLException {
        return getColumn(id, "name");
    }

    @Override
    public boolean hasFactSheet(int id) throws SQLException {
        // Booleans are stored as 0 or 1 and come back as text.
        return !"0".equals(getColumn(id, "has_fact_sheet"));
    }

    /**
     * Runs the built SELECT of a single Id column as raw SQL with the given arguments, mapping
     * each row to an Integer.
     */
    private List<Integer> getIds(QueryBuilder<State, Integer> qb, String... args) throws SQLException {
        GenericRawResults<Integer> rawResults = queryRaw(qb.prepareStatementString(), new IntRowMapper(), args);
        try {
            return rawResults.getResults();
        } finally {
            rawResults.close();
        }
    }

    /**
     * Text of one column of the state with the given Id.
     */
    private String getColumn(int id, String column) throws SQLException {
        QueryBuilder<State, Integer> qb = queryBuilder();
        qb.selectColumns(column);
        qb.where().eq("_id", new SelectArg());
        // Without a row mapper each row comes back as a String array.
        GenericRawResults<String[]> rawResults = queryRaw(qb.prepareStatementString(), Integer.toString(id));
        try {
            return rawResults.getFirstResult()[0];
        } finally {
            rawResults.close();
        }
    }
}
