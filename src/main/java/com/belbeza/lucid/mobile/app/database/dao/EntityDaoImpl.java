/*
 * Reads entity ids and names from the entity table through ORMLite. Each lookup builds its query
 * with a QueryBuilder, runs it raw so only the needed column is fetched, and closes the raw
 * results in a finally block. SQL errors reach the caller as SQLException.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.app.database.dao.support.IntRowMapper;
import com.belbeza.lucid.mobile.core.model.Entity;

import java.sql.SQLException;
import java.util.List;

/**
 * Entity data access interface implementation.
 */
public class EntityDaoImpl extends BaseDaoImpl<Entity, Integer> implements EntityDao {

    public EntityDaoImpl(ConnectionSource connectionSource, Class<Entity> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public EntityDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<Entity> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public List<Integer> getEntityIds() throws SQLException {
        GenericRawResults<Integer> rawResults = null;
        try {
            QueryBuilder<Entity, Integer> qb = queryBuilder();
            qb.selectColumns("_id");
            // The builder only renders the SQL text. IntRowMapper turns each one-column row into
            // an Integer, and getResults reads every row into a list, which is empty when the
            // table has no rows.
            rawResults = queryRaw(qb.prepareStatementString(), new IntRowMapper());
            return rawResults.getResults();
        } finally {
            // rawResults stays null if building or running the query throws, so close is called
            // only on results that were actually opened.
            if (rawResults != null) rawResults.close();
        }
    }

    @Override
    public String getEntityName(int id) throws SQLException {
        GenericRawResults<String[]> rawResults = null;
        try {
            QueryBuilder<Entity, Integer> qb = queryBuilder();
            qb.selectColumns("name");
            qb.where().eq("_id", id);
            rawResults = queryRaw(qb.prepareStatementString());
            String[] row = rawResults.getFirstResult();
            // Without a row mapper, each row comes back as a String array holding only the name
            // column. An id with no row returns null.
            return row != null ? row[0] : null;
        } finally {
            if (rawResults != null) rawResults.close();
        }
    }
}
