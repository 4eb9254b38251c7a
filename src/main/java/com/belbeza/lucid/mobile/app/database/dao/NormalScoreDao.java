package com.belbeza.lucid.mobile.app.database.dao;

import android.util.SparseArray;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.NormalScore;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * NormalScore data access interface.
 */
public interface NormalScoreDao extends Dao<NormalScore, Integer> {
    /**
     * Get normal scores by their state Id.
     *
     * @param stateId search criteria.
     */
    List<NormalScore> getByStateId(int stateId);

    /**
     * Get normal scores by their state Id and entity Ids.
     *
     * @param stateId   search criteria.
     * @param entityIds set of Ids of entities
     */
    List<NormalScore> getByStateId(int stateId, Set<Integer> entityIds);

    /**
     * Get Ids of entities whose score for the state shares any bit with the mask.
     */
    List<Integer> getEntityIdsByStateWithMask(Integer stateId, Integer mask) throws SQLException;

    /**
     * Map from entity Id to the Ids of features scored "not scoped" for it.
     */
    SparseArray<Set<Integer>> getNotScopedFeatures() throws SQLException;
}
