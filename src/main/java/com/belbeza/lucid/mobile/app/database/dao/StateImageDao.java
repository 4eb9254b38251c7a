package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.StateImage;

import java.sql.SQLException;
import java.util.List;

/**
 * StateImage data access interface.
 */
public interface StateImageDao extends Dao<StateImage, Integer> {

    /**
     * Get the images of a state, in Id order.
     */
    List<StateImage> getImagesForState(int stateId) throws SQLException;
}
