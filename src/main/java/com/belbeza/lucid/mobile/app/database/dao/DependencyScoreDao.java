package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.DependencyScore;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * DependencyScore data access interface.
 */
public interface DependencyScoreDao extends Dao<DependencyScore, Integer> {

    /**
     * Get dependency scores of the given value for any of the given states.
     *
     * @param stateIds set of Ids of states
     * @param value    1 negative, 2 positive
     */
    List<DependencyScore> getByStateIds(Set<Integer> stateIds, byte value) throws SQLException;

    /**
     * Get dependency scores of the given value for a state.
     */
    List<DependencyScore> getByStateId(int stateId, byte value) throws SQLException;

    /**
     * Count dependency scores of the given value for a state.
     */
    long countByStateId(int stateId, byte value) throws SQLException;
}
