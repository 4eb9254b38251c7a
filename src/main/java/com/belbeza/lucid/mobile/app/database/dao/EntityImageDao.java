package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.EntityImage;

import java.sql.SQLException;
import java.util.List;

/**
 * EntityImage data access interface.
 */
public interface EntityImageDao extends Dao<EntityImage, Integer> {

    /**
     * Get the images of an entity, in Id order.
     */
    List<EntityImage> getImagesForEntity(int entityId) throws SQLException;
}
