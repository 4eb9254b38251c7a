/*
 * Looks up features in two ways: whole Feature objects through ORMLite's mapped queries, and
 * single columns (id, name, type) through raw queries rendered by a QueryBuilder. The object
 * queries wrap SQLException in DataAccessException, which must be unchecked because those methods
 * declare no checked exception. The column lookups let SQLException through and close their raw
 * results in finally blocks.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.app.database.DataAccessException;
import com.belbeza.lucid.mobile.app.database.dao.support.IntRowMapper;
import com.belbeza.lucid.mobile.core.model.Feature;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * Feature data access interface implementation.
 */
public class FeatureDaoImpl extends BaseDaoImpl<Feature, Integer> implements FeatureDao {

    public FeatureDaoImpl(ConnectionSource connectionSource, Class<Feature> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public FeatureDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<Feature> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public List<Feature> getFeatures() {
        try {
            return queryForAll();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    @Override

    public List<Feature> getFeatures(Set<Integer> ids) {
        try {
            QueryBuilder<Feature, Integer> qb = queryBuilder();
            // The where clause becomes an IN over the given ids. Each matching id yields one
            // Feature, and ids with no row are simply absent from the result.
            qb.where().in("_id", ids);
            return query(qb.prepare());
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    @Override
    public List<Integer> getFeatureIds() throws SQLException {
        GenericRawResults<Integer> rawResults = null;
        try {
            QueryBuilder<Feature, Integer> qb = queryBuilder();
            qb.selectColumns("_id");
            rawResults = queryRaw(qb.prepareStatementString(), new IntRowMapper());
            // IntRowMapper turns each one-column row into an Integer. getResults drains all rows
            // into a list before the finally block closes the results.
            return rawResults.getResults();
        } finally {
            if (rawResults != null) rawResults.close();
        }
    }

    @Override
    public List<Integer> getBestFeatureIds() throws SQLException {
        GenericRawResults<Integer> rawResults = null;
        try {
            QueryBuilder<Feature, Integer> qb = queryBuilder();
            qb.selectColumns("_id");
            // Only rows whose include_in_best column equals true are selected, so the result is a
            // subset of what getFeatureIds returns.
            qb.where().eq("include_in_best", true);
            rawResults = queryRaw(qb.prepareStatementString(), new IntRowMapper());
            return rawResults.getResults();
        } finally {
            if (rawResults != null) rawResults.close();
        }
    }

    @Override
    public String getFeatureName(int id) throws SQLException {
        GenericRawResults<String[]> rawResults = null;
        try {
            QueryBuilder<Feature, Integer> qb = queryBuilder();
            qb.selectColumns("name");
            qb.where().eq("_id", id);
            rawResults = queryRaw(qb.prepareStatementString());
            String[] row = rawResults.getFirstResult();
            // Rows come back as String arrays holding just the name column. An unknown id yields
            // no row, and the method returns null.
            return row != null ? row[0] : null;
        } finally {
            if (rawResults != null) rawResults.close();
        }
    }

    @Override
    public byte getFeatureType(int id) throws SQLException {
        GenericRawResults<String[]> rawResults = null;
        try {
            QueryBuilder<Feature, Integer> qb = queryBuilder();
            qb.selectColumns("feature_type");
            qb.where().eq("_id", id);
            rawResults = queryRaw(qb.prepareStatementString());
            // The feature_type text is parsed as a decimal byte, so "3" gives 3. Text that is not
            // numeric or lies outside -128..127 makes Byte.valueOf throw NumberFormatException.
            return Byte.valueOf(rawResults.getFirstResult()[0]);
        } finally {
            if (rawResults != null) rawResults.close();
        }
    }
}
