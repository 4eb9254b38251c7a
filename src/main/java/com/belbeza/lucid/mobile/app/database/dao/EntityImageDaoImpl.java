package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.core.model.EntityImage;

import java.sql.SQLException;
import java.util.List;

/**
 * EntityImage data access interface implementation.
 */
public class EntityImageDaoImpl extends BaseDaoImpl<EntityImage, Integer> implements EntityImageDao {

    public EntityImageDaoImpl(ConnectionSource connectionSource, Class<EntityImage> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public EntityImageDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<EntityImage> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public List<EntityImage> getImagesForEntity(int entityId) throws SQLException {
        QueryBuilder<EntityImage, Integer> qb = queryBuilder();
        qb.where().eq("entity_id", new SelectArg(entityId));
        qb.orderBy("_id", true);
        return query(qb.prepare());
    }
}
