/*
 * Shares one DatabaseHelper among callers and counts how many of them hold it. getHelper creates
 * the helper from the application context, clears ORMLite's cached DAOs and internal objects, and
 * increments the count. releaseHelper decrements the count and, at zero, closes the helper and
 * drops it, so the next getHelper builds a new one. Both methods synchronize on the class, so the
 * helper and the count change together.
 */
package com.belbeza.lucid.mobile.app.database;

import android.content.Context;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.belbeza.lucid.mobile.core.utils.L;

/**
 * Manages a shared, reference-counted DatabaseHelper instance. Each call to
 * <code>DatabaseHelperManager.getHelper()</code> should be matched by a call
 * to <code>DatabaseHelperManager.releaseHelper()</code>.
 */
public class DatabaseHelperManager {

    private static final String LOG_TAG = DatabaseHelperManager.class.getSimpleName();

    private static volatile DatabaseHelper helper = null;
    private static boolean closed = false;
    private static int instances = 0;

    public static synchronized DatabaseHelper getHelper(Context context, String dbName, int dbVer) {
        if (helper == null) {
            if (closed) {
            }
            if (context == null) {
                throw new IllegalArgumentException("null context!");
            }

            try {
                helper = new DatabaseHelper(context.getApplicationContext(), dbName, dbVer);
            } catch (Exception e) {
                throw new IllegalStateException("unable to create helper: " + e.getMessage(), e);
            }

            // clear the cached ORMLite objects and DAOs
            BaseDaoImpl.clearAllInternalObjectCaches();
            DaoManager.clearDaoCache();
            // The count restarts for a new helper, and the increment below makes the first caller
            // count as one.
            instances = 0;
        }

        instances++;
        return helper;
    }

    public static synchronized void releaseHelper() {
        instances--;
        // For example, after two getHelper calls and two releases the count is 0 and the helper is
        // closed. An extra release drives the count negative, which is only logged. The next
        // getHelper then resets it.
        if (instances <= 0) {
            if (helper != null) {
                helper.close();
                helper = null;
                closed = true;
            }
            if (instances < 0) {
                L.w(LOG_TAG, "releaseHelper, releases exceeds instances: " + instances);
            }
        }
    }
}
