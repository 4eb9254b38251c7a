package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.Feature;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * Feature data access interface.
 */
public interface FeatureDao extends Dao<Feature, Integer> {
    /**
     * Get all features.
     */

    List<Feature> getFeatures();

    /**
     * Get features whose Ids are in the given set; matches every Id present in the table.
     */
    List<Feature> getFeatures(Set<Integer> ids);

    /**
     * Get all feature Ids.
     */
    List<Integer> getFeatureIds() throws SQLException;

    /**
     * Get Ids of all features included in BEST.
     */
    List<Integer> getBestFeatureIds() throws SQLException;

    /**
     * Get feature name by its Id.
     */
    String getFeatureName(int id) throws SQLException;

    /**
     * Get feature type by its Id.
     */
    byte getFeatureType(int id) throws SQLException;
}
