package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.core.model.StateImage;

import java.sql.SQLException;
import java.util.List;

/**
 * StateImage data access interface implementation.
 */
public class StateImageDaoImpl extends BaseDaoImpl<StateImage, Integer> implements StateImageDao {

    public StateImageDaoImpl(ConnectionSource connectionSource, Class<StateImage> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public StateImageDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<StateImage> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public List<StateImage> getImagesForState(int stateId) throws SQLException {
        QueryBuilder<StateImage, Integer> qb = queryBuilder();
        qb.where().eq("state_id", new SelectArg(stateId));
        qb.orderBy("_id", true);
        return query(qb.prepare());
    }
}
