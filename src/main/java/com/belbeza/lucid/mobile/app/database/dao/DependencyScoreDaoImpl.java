package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.core.model.DependencyScore;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * DependencyScore data access interface implementation.
 */
public class DependencyScoreDaoImpl extends BaseDaoImpl<DependencyScore, Integer> implements DependencyScoreDao {

    public DependencyScoreDaoImpl(ConnectionSource connectionSource, Class<DependencyScore> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public DependencyScoreDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<DependencyScore> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public List<DependencyScore> getByStateIds(Set<Integer> stateIds, byte value) throws SQLException {
        QueryBuilder<DependencyScore, Integer> qb = queryBuilder();
        // The Ids go into the IN clause as literals: one parameter each would pass SQLite's
        // limit on parameters for a key with many states.
        qb.where()
                .in("state_id", stateIds)
                .and()
                .eq("value", new SelectArg(value));
        return query(qb.prepare());
    }

    @Override
    public List<DependencyScore> getByStateId(int stateId, byte value) throws SQLException {
        return query(byStateId(stateId, value).prepare());
    }

    @Override
    public long countByStateId(int stateId, byte value) throws SQLException {
        return byStateId(stateId, value).countOf();
    }

    /**
     * A query for the rows of the state with the given value.
     */
    private QueryBuilder<DependencyScore, Integer> byStateId(int stateId, byte value) throws SQLException {
        QueryBuilder<DependencyScore, Integer> qb = queryBuilder();
        qb.where()
                .eq("state_id", new SelectArg(stateId))
                .and()
                .eq("value", new SelectArg(value));
        return qb;
    }
}
