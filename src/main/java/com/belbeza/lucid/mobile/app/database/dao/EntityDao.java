package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.Entity;

import java.sql.SQLException;
import java.util.List;

/**
 * Entity data access interface.
 */
public interface EntityDao extends Dao<Entity, Integer> {

    /**
     * Get all entity Ids.
     */
    List<Integer> getEntityIds() throws SQLException;

    /**
     * Get entity name by its Id.
     */
    String getEntityName(int id) throws SQLException;

}
