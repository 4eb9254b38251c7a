package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.State;

import java.sql.SQLException;
import java.util.List;

/**
 * State data access interface.
 */
public interface StateDao extends Dao<State, Integer> {

    /**
     * Get all state Ids.
     */
    List<Integer> getStateIds() throws SQLException;

    /**
     * Get the Id of the feature a state belongs to.
     */
    int getFeatureId(int stateId) throws SQLException;

    /**
     * Get Ids of the states of a feature, in Id order.
     */
    List<Integer> getStateIdsForFeature(int featureId) throws SQLException;

    /**
     * Get Ids of every state of the given state's feature, the given state included.
     */
    List<Integer> getSiblingStateIds(int stateId) throws SQLException;

    /**
     * Get state by its Id.
     */
    State getState(int id) throws SQLException;

    /**
     * Get state name by its Id.
     */
    String getStateName(int id) throws SQLException;

    /**
     * Whether the state has a fact sheet.
     */
    boolean hasFactSheet(int id) throws SQLException;
}
