package com.belbeza.lucid.mobile.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.belbeza.lucid.mobile.core.utils.IOUtils;
import com.belbeza.lucid.mobile.core.utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A helper that opens an android database which is shipped as a zip archive
 * in the assets. The database is copied from the assets if it cannot be
 * opened, and copied again when its version is older than the expected one.
 */
public abstract class AssetDatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_PATH = "databases";
	private static final String LOG_TAG = AssetDatabaseHelper.class
			.getSimpleName();
	private SQLiteDatabase mDatabase = null;
	private boolean mInitializing = false;
	private final String mName;
	private final SQLiteDatabase.CursorFactory mFactory;
	private final int mVersion;
	private final Context mContext;
	private String mDatabasePath;

	/**
	 * Create a helper object to open and/or manage a database. The
	 * underlying database is not opened until you call
	 * getWritableDatabase() or getReadableDatabase().
	 * 
	 * @param context
	 *            the context to use to open or create the database
	 * @param name
	 *            of the database, must not be null
	 * @param factory
	 *            to use for creating cursor objects, can be null for default
	 * @param version
	 *            number of the database (starting at 1)
	 * @throws IllegalArgumentException
	 *             if version is less than 1 or name is null
	 */
	public AssetDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		if (version < 1) {
			throw new IllegalArgumentException("version must be >= 1");
		}
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null");
		}
		mContext = context;
		mName = name;
		mFactory = factory;
		mVersion = version;
		// Where database files live, e.g. dataDir "/data/x" gives "/data/x/databases".
		mDatabasePath = context.getApplicationInfo().dataDir + "/"
				+ DATABASE_PATH;
	}

	/**
	 * Return the name of the SQLite database being opened, as given to the
	 * constructor.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Close any open database object.
	 */
	@Override
	public synchronized void close() {
		// Closing while initializing would drop the database being set up out from under the open
		// call.
		if (mInitializing)
			throw new IllegalStateException("close called during db init!");
		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
			mDatabase = null;
		}
	}

	/**
	 * Create and/or open a database that will be used for reading and writing.
	 * Once opened successfully, the database is cached, so you can call this
	 * method every time you need to write to the database. Make sure to call
	 * close() when you no longer need the database.
	 * 
	 * @return a read/write database object valid until close()
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = null;

		// if we have a database and it's writable, just return that
		if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
			db = mDatabase;
		} else {
			// The methods are synchronized and therefore reentrant, so a callback such as onOpen
			// calling back in would recurse; this flag turns that into an exception.
			if (mInitializing)
				throw new IllegalStateException("getWritableDatabase called during init!");

			// let's create or open the database..
			String dbName = mName + ".db";
			try {
				mInitializing = true;
				// Only IOException is caught below; a SQLiteException escapes to
				// getReadableDatabase, which relies on it to fall back to read-only.
				db = createOrOpenDatabase(dbName, false);
				int currentVersion = db.getVersion();
				L.d(LOG_TAG, "db.version: " + currentVersion);
				// if the database exists but its version is less than
				// what we expect it to be, then copy it again now...
				if (currentVersion < mVersion) {
					L.i(LOG_TAG, "expected db.version: " + mVersion
							+ ", upgrading...");
					// close the db as we're about to overwrite and open it again
					if (db != null)
						db.close();
					db = createOrOpenDatabase(dbName, true);
					// Stamps the expected version so later opens skip the copy even when the
					// packaged file carries a lower version.
					db.setVersion(mVersion);
				}
				onOpen(db);
				L.d(LOG_TAG, "opened read-write database: " + dbName);
			} catch (IOException ioe) {
				// some exception happened, log it...
				L.e(LOG_TAG,
						"exception opening database: " + ioe.getMessage(), ioe);
				if (db != null)
					db.close();
				throw new SQLiteException("unable to copy database: " + dbName, ioe);
			} finally {
				mInitializing = false;
				// close the previous database - if any
				if (mDatabase != null)
					mDatabase.close();
				mDatabase = db;
			}
		}
		return db;
	}

	/**
	 * Create and/or open a database. This will be the same object returned by
	 * getWritableDatabase() unless some problem requires the database to be
	 * opened read-only. In that case, a read-only database object will be
	 * returned. If the problem is fixed, a future call to
	 * {@link #getWritableDatabase()} may succeed, in which case the read-only
	 * database object will be closed and the read/write object will be returned
	 * in the future.
	 * 
	 * @return a database object valid until {@link #getWritableDatabase()} or
	 *         {@link #close()} is called.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db;

		if (mDatabase != null && mDatabase.isOpen()) {
			// Database is already open for business
			db = mDatabase;
		} else {
			if (mInitializing)
				throw new IllegalStateException("getReadableDatabase called during init!");

			try {
				// try for a read-write database...
				db = getWritableDatabase();
			} catch (SQLiteException e) {
				L.e(LOG_TAG,
						"unable to open read-write database, will try read-only..");
				// can't open it as a read-write DB, open it
				// in read-only mode....
				String dbName = mName + ".db";
				db = null;
				try {
					mInitializing = true;
					db = openDatabase(dbName, SQLiteDatabase.OPEN_READONLY);
					// A read-only handle cannot be recopied or stamped, so any version mismatch is
					// an error here.
					if (db.getVersion() != mVersion)
						throw new SQLiteException(
								"unable to upgrade read-only database: "
										+ dbName);
					onOpen(db);
					L.d(LOG_TAG, "opened read-only database: " + dbName);
				} finally {
					mInitializing = false;
					// Skips closing when the stored handle is the one just opened.
					if (mDatabase != null && mDatabase != db) {
						mDatabase.close();
					}
					mDatabase = db;
				}
			}
		}
		return db;
	}

	/**
	 * Helper method that checks if the given database exists on the phone.
	 * 
	 * @param dbName
	 *            database name to be checked
	 * @return boolean true if exists, otherwise false
	 */
	private boolean checkExists(String dbName) {
		SQLiteDatabase checkDB = null;
		try {
			String myPath = mDatabasePath + "/" + dbName;
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			L.e(LOG_TAG, "exception opening db: " + e.getMessage());
			return false;
		} finally {
			if (checkDB != null) {
				checkDB.close();
			}
		}

		return checkDB != null;
	}

	/**
	 * Helper method that either creates or opens the given database
	 * 
	 * @param dbName
	 *            database name to be created/opened
	 * @param isUpgrade
	 *            flag to indicate whether the given database is an upgrade or
	 *            not
	 * @return SQLiteDatabase instance; SQLiteException if the copy does not open
	 */
	private SQLiteDatabase createOrOpenDatabase(String dbName, boolean isUpgrade)
			throws IOException {
		// Without an upgrade, an existing file is kept as is; only a failed open triggers the
		// copy.
		if (!isUpgrade) {
			// if the existing database opens, use it as it is
			SQLiteDatabase db = openDatabase(dbName,
					SQLiteDatabase.OPEN_READWRITE);
			if (db != null)
				return db;
		}
		// this will either create a new or overwrite
		// with upgrade over an existing db...
		copyDatabaseFromAssets(dbName);
		SQLiteDatabase db = openDatabase(dbName,
				SQLiteDatabase.OPEN_READWRITE);
		if (db == null)
			throw new SQLiteException("unable to open database: " + dbName);
		return db;
	}

	/**
	 * Helper method that opens the given database
	 * 
	 * @param dbName
	 *            database name to be opened
	 * @param mode
	 *            mode to open database as i.e. read-only or read-write
	 * @return SQLiteDatabase instance if successful, otherwise null
	 */
	private SQLiteDatabase openDatabase(String dbName, int mode) {
		// Open failures are logged and returned as null rather than thrown, so callers must check
		// for null.
		SQLiteDatabase db = null;
		try {
			String dbPath = mDatabasePath + "/" + dbName;
			db = SQLiteDatabase.openDatabase(dbPath, mFactory, mode);
			L.d(LOG_TAG, "opened database " + dbName);
		} catch (SQLiteException e) {
			L.e(LOG_TAG, "error opening database " + dbName + ": "
					+ e.getMessage());
		}
		return db;
	}

	/**
	 * Helper method that copies the given database from the android assets
	 * directory.
	 * 
	 * @param dbName
	 *            database name to copy the file from assets directory
	 * @throws IOException
	 *             if a problem occurred during the interaction with the asset
	 *             storage
	 */
	private void copyDatabaseFromAssets(final String dbName) throws IOException {
		L.d(LOG_TAG, "copying database from assets: " + dbName);

		String path = DATABASE_PATH + "/" + dbName + ".zip";
		InputStream is = null;
		OutputStream os = null;

		try {
			is = mContext.getAssets().open(path);

			// make sure the databases directory exists
			File outFile = new File(mDatabasePath + "/");
			if (!outFile.exists())
				outFile.mkdirs();

			// open the output stream to the database file, overwriting it
			os = new FileOutputStream(new File(outFile, dbName));

			// copy the file to the location that was just opened for output
			IOUtils.copy(getFileFromZip(is, dbName), os);

			L.d(LOG_TAG, "database copy complete");
		} catch (IOException e) {
			// Rethrown with the asset path in the message, keeping the original as the cause.
			throw new IOException("Unable to copy database from archive: "
					+ path + ", : " + e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * Helper method that extracts the given database from the zip file
	 * 
	 * @param is
	 *            input stream containing the database
	 * @param dbName
	 *            database name to be extracted
	 * @return InputStream pointing at the database extracted from the zip
	 *         archive
	 * @throws IOException
	 *             if the database was not found in the zip file
	 */
	private InputStream getFileFromZip(InputStream is, final String dbName)
			throws IOException {
		ZipInputStream zis = new ZipInputStream(is);
		ZipEntry ze;

		while ((ze = zis.getNextEntry()) != null) {
			// Exact, case-sensitive match on the full entry name; an entry inside a folder such as
			// "sub/keys.db" does not match, and the first match wins.
			if (ze.getName().equals(dbName)) {
				L.d(LOG_TAG, "extracting database: '" + ze.getName());
				return zis;
			}
		}

		throw new IOException("database " + dbName + " not found in archive..");
	}

}
