package com.belbeza.lucid.mobile.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.belbeza.lucid.mobile.app.database.dao.DependencyScoreDao;
import com.belbeza.lucid.mobile.app.database.dao.EntityDao;
import com.belbeza.lucid.mobile.app.database.dao.EntityImageDao;
import com.belbeza.lucid.mobile.app.database.dao.FeatureDao;
import com.belbeza.lucid.mobile.app.database.dao.FeatureImageDao;
import com.belbeza.lucid.mobile.app.database.dao.NormalScoreDao;
import com.belbeza.lucid.mobile.app.database.dao.NumericScoreDao;
import com.belbeza.lucid.mobile.app.database.dao.StateDao;
import com.belbeza.lucid.mobile.app.database.dao.StateImageDao;
import com.belbeza.lucid.mobile.core.model.DependencyScore;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.model.EntityImage;
import com.belbeza.lucid.mobile.core.model.Feature;
import com.belbeza.lucid.mobile.core.model.FeatureImage;
import com.belbeza.lucid.mobile.core.model.NormalScore;
import com.belbeza.lucid.mobile.core.model.NumericScore;
import com.belbeza.lucid.mobile.core.model.State;
import com.belbeza.lucid.mobile.core.model.StateImage;
import com.belbeza.lucid.mobile.core.utils.L;

import java.sql.SQLException;

/**
 * Database helper class used to manage the database. This class also
 * provides the DAOs used by the other classes.
 */
public class DatabaseHelper extends AssetDatabaseHelper {

    // the cached DAO objects
    private EntityDao entityDao;
    /**
     * DAOs are cached per helper; a new helper starts with all of them null, matching the cache
     * clearing in DatabaseHelperManager.
     */
    private EntityImageDao entityImageDao;
    private FeatureDao featureDao;
    private FeatureImageDao featureImageDao;
    private NormalScoreDao normalScoreDao;
    private NumericScoreDao numericScoreDao;
    private DependencyScoreDao dependencyScoreDao;
    private StateDao stateDao;
    private StateImageDao stateImageDao;

    private final String LOG_TAG = DatabaseHelper.class.getSimpleName();

    public DatabaseHelper(Context context, String name, int version) {
        // A null factory makes the opened databases use the default cursors.
        super(context, name, /* cursorFactory */null, version);
    }

    /**
     * Called when the database is first created; only logs the call.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // The schema and data arrive with the asset copy, and the open paths in
        // AssetDatabaseHelper never call this.
        L.d(LOG_TAG, "onCreate");
    }

    /**
     * Called when the database has a higher version number; only logs the call.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
            int newVersion) {
        // Version changes are handled by recopying the asset in AssetDatabaseHelper, not here.
        L.d(LOG_TAG, "onUpgrade");
    }

    /**
     * Returns the Dao for the Entity class. It will create it or just give
     * the cached value.
     */
    public EntityDao getEntityDao() throws SQLException {
        // The first call asks ORMLite for the DAO; the assignment holds only if the DAO it builds
        // for Entity is an EntityDao. Later calls reuse it.
        if (entityDao == null) {
            entityDao = getDao(Entity.class);
        }
        return entityDao;
    }

    /**
     * Returns the Dao for the EntityImage class. It will create it or just
     * give the cached value.
     */
    public EntityImageDao getEntityImageDao() throws SQLException {
        if (entityImageDao == null) {
            entityImageDao = getDao(EntityImage.class);
        }
        return entityImageDao;
    }

    /**
     * Returns the Dao for the Feature class. It will create it or just give
     * the cached value.
     */
    public FeatureDao getFeatureDao() throws SQLException {
        if (featureDao == null) {
            featureDao = getDao(Feature.class);
        }
        return featureDao;
    }

    /**
     * Returns the Dao for the FeatureImage class. It will create it or just
     * give the cached value.
     */
    public FeatureImageDao getFeatureImageDao() throws SQLException {
        if (featureImageDao == null) {
            featureImageDao = getDao(FeatureImage.class);
        }
        return featureImageDao;
    }

    /**
     * Returns the Dao for the NormalScore class. It will create it or just
     * give the cached value.
     */
    public NormalScoreDao getNormalScoreDao() throws SQLException {
        if (normalScoreDao == null) {
            normalScoreDao = getDao(NormalScore.class);
        }
        return normalScoreDao;
    }

    /**
     * Returns the Dao for the NumericScore class. It will create it or just
     * give the cached value.
     */
    public NumericScoreDao getNumericScoreDao() throws SQLException {
        if (numericScoreDao == null) {
            numericScoreDao = getDao(NumericScore.class);
        }
        return numericScoreDao;
    }

    /**
     * Returns the Dao for the DependencyScore class. It will create it or
     * just give the cached value.
     */
    public DependencyScoreDao getDependencyScoreDao() throws SQLException {
        if (dependencyScoreDao == null) {
            dependencyScoreDao = getDao(DependencyScore.class);
        }
        return dependencyScoreDao;
    }

    /**
     * Returns the Dao for the State class. It will create it or just give
     * the cached value.
     */
    public StateDao getStateDao() throws SQLException {
        if (stateDao == null) {
            stateDao = getDao(State.class);
        }
        return stateDao;
    }

    /**
     * Returns the Dao for the StateImage class. It will create it or just
     * give the cached value.
     */
    public StateImageDao getStateImageDao() throws SQLException {
        if (stateImageDao == null) {
            stateImageDao = getDao(StateImage.class);
        }
        return stateImageDao;
    }

}
