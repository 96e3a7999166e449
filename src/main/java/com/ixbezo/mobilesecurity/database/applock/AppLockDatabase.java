/*
 * Keeps, per user id, the set of package names chosen for app locking in one SQLite table. Names
 * are stored with each dot replaced by "$#" and turned back on reading, so adding, removing and
 * counting all encode a name before comparing it. addPackage checks the count first and inserts
 * only when the user and package pair is not yet present; getAllPackages returns the decoded names
 * for the current user id.
 */
package com.ixbezo.mobilesecurity.database.applock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.ixbezo.mobilesecurity.database.AbstractDatabaseHelper;

import java.util.ArrayList;

public class AppLockDatabase extends AbstractDatabaseHelper {

	// Table Name
	private final static String TB_APP_LOCK = "AppLock";
	private final static String COL_ID = BaseColumns._ID;
	private final static String COL_USER_ID = "userId";
	private final static String COL_PKG = "pkg";

	/**
	 * One shared helper, built on the first getInstance call with the context passed then.
	 */
	private static AppLockDatabase instance;

	/**
	 * Instantiates a new app lock database.
	 * 
	 * @param context
	 *            the context
	 */
	public AppLockDatabase(Context context) {
		super(context, "AppLock.sqlite", 1);
	}

	/**
	 * Gets the single instance of AppLockDatabase.
	 * 
	 * @param context
	 *            the context
	 * @return single instance of AppLockDatabase
	 */
	public static AppLockDatabase getInstance(Context context) {
		if (instance == null) {
			synchronized (AppLockDatabase.class) {
				if (instance == null) {
					instance = new AppLockDatabase(context);
				}
			}
		}
		return instance;
	}

	@Override
	public void createTables(SQLiteDatabase db) {
		// The user id and package are plain text columns; _id is the auto-increment key.
		String createTable = String
				.format("create table %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT,%s TEXT)",
						TB_APP_LOCK, COL_ID, COL_USER_ID, COL_PKG);
		db.execSQL(createTable);
	}

	@Override
	public void upgradeTables(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// An upgrade drops the table and recreates it, so every stored package is lost on a
		// version change.
		db.execSQL("DROP TABLE IF EXISTS " + TB_APP_LOCK);
		onCreate(db);
	}

	/**
	 * Adds the package.
	 * 
	 * @param packageName
	 *            the package name
	 */
	public boolean addPackage(String packageName) {
		boolean result = false;
		// getUserId falls back to a stored preference value, so this throws only when that value
		// is empty too.
		if (TextUtils.isEmpty(getUserId())) {
			throw new NullPointerException(
					"Insert Package. But Phone Number is null.");
		}

		if (TextUtils.isEmpty(packageName)) {
			throw new NullPointerException(
					"Insert Package. But Package Name is null.");
		}

		packageName = encodePackageName(packageName);

		// countPackage opens the database and returns 0 only after that succeeded, so the insert
		// below can use the database field directly; a duplicate (count 1 or more) or a database
		// that would not open (count -1) both leave the result false.
		if (countPackage(packageName) == 0) {
			ContentValues values = new ContentValues();
			values.put(COL_PKG, packageName);
			values.put(COL_USER_ID, getUserId());
			if (database.insert(TB_APP_LOCK, null, values) > 0){
				result = true;
			}
		}
		return result;
	}

	private String encodePackageName(String packageName) {
		// For example "a.b.c" becomes "a$#b$#c".
		return packageName.replace(".", "$#");
	}
	
	private String decodePackageName(String encoded_pkg){
		return encoded_pkg.replace("$#", ".");
	}

	/**
	 * Removes the package.
	 * 
	 * @param packageName
	 *            the package name
	 */
	public boolean removePackage(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			throw new NullPointerException(
					"Delete Package. But Package Name is null.");
		} else {
			packageName = encodePackageName(packageName);
			// The delete matches both user id and package, so entries under other user ids are
			// left alone; the result is true only if at least one row was removed.
			if (ensureOpen()) {
				String where = String.format("%s = ? AND %s = ?", COL_USER_ID,
						COL_PKG);
				int deleted = database.delete(TB_APP_LOCK, where, new String[] {
						getUserId(), packageName });

				if (deleted > 0){
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Gets the all packages.
	 * 
	 * @return the all packages
	 */
	public synchronized ArrayList<String> getAllPackages() {
		if (TextUtils.isEmpty(getUserId())) {
			throw new NullPointerException(
					"Get All Package. But Phone Number is null.");
		}

		ArrayList<String> packages = new ArrayList<String>();
		if (ensureOpen()) {
			Cursor cursor = database.query(TB_APP_LOCK, new String[] { COL_PKG },
					COL_USER_ID + " = ?", new String[] { getUserId() }, null,
					null, null);

			// An empty result leaves the list empty rather than null.
			if (cursor.moveToFirst()) {
				do {
					packages.add(decodePackageName(cursor.getString(0)));

				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		return packages;
	}

	/**
	 * Count package.
	 *
	 * @param packageName the package name
	 * @return the int
	 */
	private int countPackage(String packageName) {
		if (TextUtils.isEmpty(getUserId())) {
			throw new NullPointerException(String.format(
					"Count package : %s. But UserId is null.", packageName));
		}

		int numRows = 0;
		Cursor cursor = null;

		if (ensureOpen()) {
			try {
				String sql = String.format(
						"SELECT COUNT(*) FROM %s WHERE %s = ? AND %s = ?",
						TB_APP_LOCK, COL_USER_ID, COL_PKG);
				cursor = database.rawQuery(sql,
						new String[] { getUserId(), packageName });

				if (cursor.moveToFirst()) {
					numRows = cursor.getInt(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			// -1 marks a database that could not be opened, distinct from 0 matches.
			numRows = -1;
		}

		return numRows;
	}
}
