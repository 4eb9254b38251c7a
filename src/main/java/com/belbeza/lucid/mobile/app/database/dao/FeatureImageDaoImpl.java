package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.core.model.FeatureImage;

import java.sql.SQLException;
import java.util.List;

/**
 * FeatureImage data access interface implementation.
 */
public class FeatureImageDaoImpl extends BaseDaoImpl<FeatureImage, Integer> implements FeatureImageDao {

    public FeatureImageDaoImpl(ConnectionSource connectionSource, Class<FeatureImage> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public FeatureImageDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<FeatureImage> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public List<FeatureImage> getImagesForFeature(int featureId) throws SQLException {
        QueryBuilder<FeatureImage, Integer> qb = queryBuilder();
        qb.where().eq("feature_id", new SelectArg(featureId));
        qb.orderBy("_id", true);
        return query(qb.prepare());
    }
}
