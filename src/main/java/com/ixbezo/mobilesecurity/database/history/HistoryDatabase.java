/*
 * Stores scan history in SQLite: one row per scan in TBL_SCAN and one row per flagged app or file
 * in TBL_SCAN_RECORD, linked by log_id. Every read and write first calls openDatabase, which
 * reuses or reopens a static writable handle taken from the singleton, so getInstance must have
 * run before any of them. Errors are caught inside each method and turned into -1, an empty list
 * or null instead of being thrown. When scan records are read, the package manager or the file
 * system decides whether each finding still exists.
 */
package com.ixbezo.mobilesecurity.database.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixbezo.mobilesecurity.antimalware.AppUsageTracker;

import java.util.ArrayList;
import java.util.List;

public class HistoryDatabase extends SQLiteOpenHelper{

	/**
	 * Shared by all calls; openDatabase reopens it whenever it is null or closed.
	 */
	private static SQLiteDatabase myWritableDB;
	private static HistoryDatabase instance = null;

	public static final String[] SCAN_COLUMNS = new String[]{"_id", "type", "time", "total_app", "total_file", "infected_app", "infected_file"};
	public static final String[] SCAN_RECORD_COLUMNS = new String[]{"_id", "log_id", "name", "path", "hash", "solved", "is_package"};

	private HistoryDatabase(Context context) {
		super(context, "history.db", null, 1);
	}

	public static synchronized HistoryDatabase getInstance(Context ctx){
		if (instance ==null) {
			instance = new HistoryDatabase(ctx);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// The column order here fixes the cursor indexes used by the readers: infected_app is
			// index 4 and total_file is index 5.
			db.execSQL("create table if not exists TBL_SCAN (_id integer primary key autoincrement,type integer,time long,total_app integer,infected_app integer,total_file integer,infected_file integer);");
			db.execSQL("create table if not exists TBL_SCAN_RECORD (_id integer primary key autoincrement,log_id integer,name text,path text,hash text,is_package integer,solved integer);");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	@Override
	protected void finalize() throws Throwable {
		if (instance != null) {
			instance.close();
		}		
		super.finalize();
	}

	private static boolean openDatabase() {
		try {
			// Uses the static instance, so this ends in the catch if getInstance has not been
			// called; callers ignore the returned flag.
			if (myWritableDB == null ||(myWritableDB != null && !myWritableDB.isOpen())) {
				myWritableDB = instance.getWritableDatabase();
			}
			return true;
		} catch (Exception e) {
			return false;
		}		
	}

	public boolean release() {
		try {
			// Closes the shared helper through finalize and returns true even when closing throws.
			finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return true;
	}

	public long insertScanLog(ScanLog log) {
		openDatabase();
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("type", log.getType());
			initialValues.put("time", log.getTime());
			initialValues.put("total_app", log.getTotalApp());
			initialValues.put("infected_app", log.getInfectedApp());
			initialValues.put("total_file", log.getTotalFile());
			initialValues.put("infected_file", log.getInfectedFile());
			// insertOrThrow lets a failed insert reach the catch, so the caller gets either the
			// new row id or -1.
			return myWritableDB.insertOrThrow("TBL_SCAN", null, initialValues);
		} catch (Exception e) {
			Log.w("Error DB ",e.getMessage());
			return -1;
		}
	}

	public List<ScanLog> getScanLogs() {
		openDatabase();
		List<ScanLog> logs = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Newest scan first; with all columns selected, indexes 0 to 6 follow the create
			// statement's order.
			cursor = myWritableDB.query("TBL_SCAN", null, null, null, null, null, "_id DESC");
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				int type = cursor.getInt(1);
				long time = cursor.getLong(2);
				int totalApp = cursor.getInt(3);
				int infectedApp = cursor.getInt(4);
				int totalFile = cursor.getInt(5);
				int infectedFile = cursor.getInt(6);
				logs.add(new ScanLog(id, type, time, totalApp, infectedApp, totalFile, infectedFile));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return logs;
	}

	public long insertScanRecord(ScanRecord scanRecord) {
		openDatabase();
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("log_id", scanRecord.getLogId());
			initialValues.put("name", scanRecord.getName());
			initialValues.put("path", scanRecord.getPath());
			initialValues.put("hash", scanRecord.getHash());
			// Booleans are stored as 1 or 0; the readers treat only 1 as true.
			initialValues.put("is_package", scanRecord.isPackage() ? 1 : 0);
			initialValues.put("solved", scanRecord.isSolved() ? 1 : 0);

			return myWritableDB.insertOrThrow("TBL_SCAN_RECORD", null, initialValues);
		} catch (Exception e) {
			Log.w("err  ",e.getMessage());
			return -1;
		}
	}

	public long deleteScanRecord(ScanRecord scanRecord) {
		openDatabase();
		long result = -1;
		try {
			// Matches on log id, path and hash together; returns the number of rows removed, 0
			// when none match, or -1 if the delete throws.
			result = myWritableDB.delete("TBL_SCAN_RECORD",
					"log_id=? AND path=? AND hash=?",
					new String[]{String.valueOf(scanRecord.getLogId()), scanRecord.getPath(), scanRecord.getHash()});
		} catch (Exception e) {

		}
		return result;
	}

	public List<ScanRecord> getScanRecords(Context context, int logId, boolean isForDisplay) {
		openDatabase();
		List<ScanRecord> records = new ArrayList<>();
		try {
			Cursor cursor = myWritableDB.query("TBL_SCAN_RECORD", null, "log_id=?", new String[]{String.valueOf(logId)}, null, null, "_id DESC");
			while (cursor.moveToNext()) {
				try {
					int id = cursor.getInt(0);
					int recordLogId = cursor.getInt(1);
					String name = cursor.getString(2);
					String path = cursor.getString(3);
					String hash = cursor.getString(4);
					boolean isPackage = cursor.getInt(5) == 1;
					ScanRecord record = new ScanRecord(id, recordLogId, name, path, hash, isPackage);
					boolean solved = cursor.getInt(6) == 1;
					record.setSolved(solved);

					// For display, only findings whose package is still installed, or whose file
					// still exists, are returned; otherwise all are returned and any that are gone
					// are marked solved. For packages the path column is passed as the package
					// name.
					if (record.isPackage()) {
						if (isForDisplay) {
							if (AppUsageTracker.isPackageInstalled(context, record.getPath())) {
								records.add(record);
							}
							continue;
						}

						if (!AppUsageTracker.isPackageInstalled(context, record.getPath()))
							record.setSolved(true);
						records.add(record);
						continue;
					}
					if (isForDisplay) {
						// A file's full path is its folder and name joined by a slash, so path
						// "/sdcard/Download" with name "a.apk" checks "/sdcard/Download/a.apk".
						if (AppUsageTracker.fileExists(record.getPath() + "/" + record.getName())) {
							records.add(record);
						}
						continue;
					}
					if (!AppUsageTracker.fileExists(record.getPath() + "/" + record.getName()))
						record.setSolved(true);
					records.add(record);
					continue;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return records;
	}

	public ScanLog getLatestScanLog() {
		openDatabase();
		Cursor c;
		try {
			// Reads only the row with the highest _id; the method returns null when the table is
			// empty or the query fails.
			c = myWritableDB.rawQuery("SELECT * FROM TBL_SCAN ORDER BY _id DESC LIMIT 1", null);

			while (c.moveToNext()) {
				int id = c.getInt(0);
				int type = c.getInt(1);
				long time = c.getLong(2);
				int totalApp = c.getInt(3);
				int infectedApp = c.getInt(4);
				int totalFile = c.getInt(5);
				int infectedFile = c.getInt(6);
				c.close();
				return new ScanLog(id, type, time, totalApp, infectedApp, totalFile, infectedFile);				 
			} 
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
