package com.ixbezo.mobilesecurity.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixbezo.mobilesecurity.prefs.PreferenceStore;

/**
 * The Class AbstractDatabaseHelper.
 */
public abstract class AbstractDatabaseHelper extends SQLiteOpenHelper {
	
	/** The user Id. */
	protected static String userId;

	/** The database. */
	protected SQLiteDatabase database;
	
	/** The context. */
	protected Context context;

	/**
	 * Instantiates a new abstract database helper.
	 *
	 * @param context the context
	 * @param dbName the db name
	 * @param version the version
	 */
	public AbstractDatabaseHelper(Context context, String dbName, int version) {
		// A null cursor factory means default cursors.
		super(context, dbName, null, version);
		this.context = context;
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Delegates to the subclass. Each subclass decides whether existing rows survive a version
		// bump.
		upgradeTables(db, oldVersion, newVersion);
	}

	/**
	 * Creates the tables.
	 *
	 * @param db the database
	 */
	public abstract void createTables(SQLiteDatabase db);

	/**
	 * Upgrade tables.
	 *
	 * @param db the database
	 * @param oldVersion the old version
	 * @param newVersion the new version
	 */
	public abstract void upgradeTables(SQLiteDatabase db, int oldVersion,
			int newVersion);

	/**
	 * Ensure open.
	 *
	 * @return true, if successful
	 */
	public boolean ensureOpen() {
		// Opens the database lazily and reuses an open handle. Any exception is printed and turns
		// into false, so callers must check the result instead of catching.
		boolean result = true;
		try {
			if (database == null || !database.isOpen()) {
				database = getWritableDatabase();
			}

			result = database.isOpen();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sets the user id.
	 *
	 * @param userId the new user id
	 */
	public static void setUserId(String userId) {
		// userId is static and shared by every helper subclass. Changing it switches whose rows
		// AppLockDatabase reads and writes.
		AbstractDatabaseHelper.userId = userId;
	}
	
	/**
	 * Gets the user id.
	 *
	 * @return the user id
	 */
	public static String getUserId(){
		if(userId == null){
			// On first use the value comes from the "USER_ID" preference, with "123456789" as the
			// fallback. After that it is cached until setUserId is called again.
			setUserId(PreferenceStore.getValue("USER_ID", "123456789"));
		}
		return userId;
	}

}
