package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.FeatureImage;

import java.sql.SQLException;
import java.util.List;

/**
 * FeatureImage data access interface.
 */
public interface FeatureImageDao extends Dao<FeatureImage, Integer> {

    /**
     * Get the images of a feature, in Id order.
     */
    List<FeatureImage> getImagesForFeature(int featureId) throws SQLException;
}
