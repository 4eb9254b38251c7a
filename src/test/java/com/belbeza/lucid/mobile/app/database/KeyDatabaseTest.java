/*
 * Robolectric tests for the key list, the copying of a key's zipped database asset into SQLite,
 * and the shared database helper's release counting. The first test reads both keys and opens one
 * after the other. The second opens the "trees" database through DatabaseHelper three times, using
 * an extra table to tell a kept copy from a fresh one. The third takes and releases helpers from
 * DatabaseHelperManager. All tests use the LucidPlayer singleton.
 */
package com.belbeza.lucid.mobile.app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.app.model.Key;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The key list from assets/keys.xml and the key databases copied from their zipped assets.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyDatabaseTest {

    /**
     * Returns 1 while the marker table made in assetCopiedFirstAndOnNewerVersion survives in the
     * file, and 0 once the file has been replaced by a new copy.
     */
    private static final String MARKER = "select count(*) from sqlite_master where name = 'marker'";

    private final LucidPlayer app = LucidPlayer.getInstance();

    @Test
    public void keysFromKeysXml() {
        assertEquals(2, app.getKeys().size());
        Key birds = app.getKeyById(2);
        assertEquals("[2, birds, 1, Garden Birds]",
                Arrays.asList(birds.getId(), birds.getName(), birds.getVersion(), birds.getTitle()).toString());
        assertEquals("trees", app.getKeys().get(0).getName());
        // An unknown id gives null rather than an exception.
        assertNull(app.getKeyById(3));

        // the second key opens its own database after the first
        app.initKey(app.getKeyById(1));
        app.initKey(birds);
        // Birds has entities 1 to 4, while trees has 8, so this set shows that the player key now
        // reads the second database.
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3, 4)), app.getPlayerKey().getEntitiesRemainingIdSet());
    }

    @Test
    public void assetCopiedFirstAndOnNewerVersion() {
        SQLiteDatabase db = new DatabaseHelper(app, "trees", 1).getWritableDatabase();
        assertEquals(8, count(db, "select count(*) from entity"));
        assertEquals(1, db.getVersion());
        // The marker exists only in this copy, so it shows whether a later open reused the file.
        db.execSQL("create table marker (id integer)");
        db.close();

        db = new DatabaseHelper(app, "trees", 1).getWritableDatabase();
        assertEquals("same version keeps the copy", 1, count(db, MARKER));
        db.close();

        // Version 2 is above the stored version 1, so the asset is copied again: the marker
        // disappears and the database version becomes 2.
        db = new DatabaseHelper(app, "trees", 2).getWritableDatabase();
        assertEquals(2, db.getVersion());
        assertEquals("copied again", 0, count(db, MARKER));
        assertEquals(8, count(db, "select count(*) from entity"));
        db.close();
    }

    @Test
    public void helperClosedByLastRelease() {
        // The same name and version return the same instance, and each call counts as one take, so
        // two releases are needed below.
        DatabaseHelper helper = DatabaseHelperManager.getHelper(app, "trees", 1);
        assertSame(helper, DatabaseHelperManager.getHelper(app, "trees", 1));
        SQLiteDatabase db = helper.getWritableDatabase();
        // One take is still outstanding, so the database stays open.
        DatabaseHelperManager.releaseHelper();
        assertTrue(db.isOpen());
        DatabaseHelperManager.releaseHelper();
        assertFalse(db.isOpen());

        // After the last release, a new helper instance is created.
        DatabaseHelper next = DatabaseHelperManager.getHelper(app, "trees", 1);
        assertNotSame(helper, next);
        assertTrue(next.getWritableDatabase().isOpen());
        // Balances this take so that no helper stays open into the next test.
        DatabaseHelperManager.releaseHelper();
    }

    /**
     * Reads the first column of the first row, which suits the count(*) queries passed in because
     * they always return exactly one row. The finally block closes the cursor even if getInt
     * throws.
     */
    private static int count(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }
}
