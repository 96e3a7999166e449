/*
 * Keeps a local SQLite cache of three lists. HS and WS rows pair a hash with a path or package
 * name, and WHITE_LIST rows hold full scan records. One shared helper comes from getInstance.
 * Every query method first calls openWritableDatabase, which opens the static database handle on
 * first use or after it has been closed. The catch blocks swallow exceptions, so callers see a
 * failure only as the value left in place: -1 for inserts and deletes, false for lookups and a
 * possibly shorter list from getWhiteList.
 */
package com.ixbezo.mobilesecurity.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixbezo.mobilesecurity.database.history.ScanRecord;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class ScanListDatabase extends SQLiteOpenHelper {
    /**
     * Single shared helper; set only by getInstance and read by openWritableDatabase.
     */
    private static ScanListDatabase instance = null;
    /**
     * Handle shared by all methods; it is reopened by openWritableDatabase when it is null or
     * closed.
     */
    private static SQLiteDatabase database;
    /**
     * Methods build SQL from indexes into these arrays rather than literal names, so reordering an
     * array changes which column each method reads or writes.
     */
    public static final String[] HS_COLUMNS = new String[] { "_id", "h1", "n1", "p1" };
    public static final String[] WS_COLUMNS = new String[] { "_id", "h1", "p1" };
    public static final String[] M1_COLUMNS = new String[] { "_id", "m1" };
    public static final String[] SCORE_COLUMNS = new String[] { "_id", "p1", "s1" };

    /**
     * Order must match the projection and cursor indexes 0 to 4 used in getWhiteList.
     */
    public static final String[] WHITE_LIST_COLUMNS = new String[] {"_id", "name", "path", "hash", "package"};

    private ScanListDatabase(Context context) {
        // Opens or creates the database file testcache at schema version 1; onUpgrade is empty, so
        // raising this version runs no migration and leaves existing tables as they are.
        super(context, "testcache", null, 1);
    }

    /**
     * Synchronized so that two threads calling at once cannot create two helpers; only the Context
     * from the first call is kept.
     */
    public synchronized static ScanListDatabase getInstance(Context context) {
        if (null == instance) {
            instance = new ScanListDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All three statements share one try, so a failure on one skips the tables after it.
        try {
            // UNIQUE on h1 and p1 makes an insert fail when either the hash or the path already
            // exists; n1 is never filled by insertHsEntry, and SQLite treats NULLs as distinct, so
            // n1 never blocks an insert.
            db.execSQL("create table if not exists HS (_id integer primary key autoincrement," + HS_COLUMNS[1] + " text UNIQUE," + HS_COLUMNS[2] + " text UNIQUE," + HS_COLUMNS[3] + " text UNIQUE);");
            db.execSQL("create table if not exists WS (_id integer primary key autoincrement," + WS_COLUMNS[1] + " text UNIQUE," + WS_COLUMNS[2] + " text UNIQUE);");
            // Only hash is UNIQUE, so two white-list rows may share a name or path but not a hash.
            db.execSQL("create table if not exists WHITE_LIST (_id integer primary key autoincrement," + WHITE_LIST_COLUMNS[1] + " text," + WHITE_LIST_COLUMNS[2] + " text," + WHITE_LIST_COLUMNS[3] + " text UNIQUE," + WHITE_LIST_COLUMNS[4] + " integer);");
        } catch (Exception e) {

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    protected void finalize() throws Throwable {
        if (null != instance) {
            // Closing the helper closes its database, which openWritableDatabase later detects
            // through isOpen and reopens.
            instance.close();
        }
        super.finalize();
    }

    private static boolean openWritableDatabase() {
        boolean result = false;
        try {
            // Reuses an open handle; only a missing or closed one triggers getWritableDatabase,
            // which also runs onCreate when the file is first created.
            if (null == database || (null != database && !database.isOpen())) {
                database = instance.getWritableDatabase();
            }
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    public long insertHsEntry(String hash, String path) {
        openWritableDatabase();
        long result = -1;
        try {
            final ContentValues values = new ContentValues();
            values.put(HS_COLUMNS[1], hash);
            values.put(HS_COLUMNS[3], path);
            // insertOrThrow raises on a UNIQUE clash, for example a hash already present, and the
            // catch turns that into the -1 result.
            result = database.insertOrThrow("HS", null, values);
        } catch (Exception e) {
        }
        return result;
    }

    public boolean containsHsHash(String hash) {
        boolean result = false;
        openWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("HS", ScanListDatabase.HS_COLUMNS, HS_COLUMNS[1] + " = ?", new String[] { hash }, null, null, null, null);
            // True when at least one row has the given h1; a query failure leaves false.
            if (cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }

    public boolean containsHsPackage(String packageName) {
        boolean result = false;
        openWritableDatabase();
        Cursor cursor = null;
        try {
            // p1 holds whatever insertHsEntry received as its path argument; ListSyncManager
            // passes the package name there, which is what this lookup matches.
            cursor = database.query("HS", ScanListDatabase.HS_COLUMNS, HS_COLUMNS[3] + " = ?", new String[] { packageName }, null, null, null, null);
            if (cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }

    public long insertWsEntry(String hash, String path) {
        openWritableDatabase();
        long result = -1;
        try {
            final ContentValues values = new ContentValues();
            // Keys come from HS_COLUMNS, but h1 and p1 are also the names WS declares, so the
            // values land in WS columns.
            values.put(HS_COLUMNS[1], hash);
            values.put(HS_COLUMNS[3], path);
            result = database.insertOrThrow("WS", null, values);
        } catch (Exception e) {
        }
        return result;
    }

    public boolean containsWsHash(String hash) {
        boolean result = false;
        openWritableDatabase();
        Cursor cursor = null;
        try {
            // Filters on h1 taken from HS_COLUMNS, the same name as WS_COLUMNS[1].
            cursor = database.query("WS", ScanListDatabase.WS_COLUMNS, HS_COLUMNS[1] + " = ?", new String[] { hash }, null, null, null, null);
            if (cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }

    public boolean containsWsPackage(String packageName) {
        boolean result = false;
        openWritableDatabase();
        Cursor cursor = null;
        try {
            // Matches p1, where insertWsEntry stores the package name passed by ListSyncManager.
            cursor = database.query("WS", ScanListDatabase.WS_COLUMNS, HS_COLUMNS[3] + " = ?", new String[] { packageName }, null, null, null, null);
            if (cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }

    public long insertWhiteListEntry(ScanRecord record) {
        openWritableDatabase();
        long result = -1;
        try {
            final ContentValues values = new ContentValues();
            values.put(WHITE_LIST_COLUMNS[1], record.getName());
            values.put(WHITE_LIST_COLUMNS[2], record.getPath());
            values.put(WHITE_LIST_COLUMNS[3], record.getHash());
            // The boolean is stored as 1 or 0 in the integer column, and getWhiteList maps it back
            // by comparing with 1.
            values.put(WHITE_LIST_COLUMNS[4], record.isPackage());
            // A record whose hash is already listed fails the UNIQUE constraint and yields -1.
            result = database.insertOrThrow("WHITE_LIST", null, values);
        } catch (Exception e) {
        }
        return result;
    }

    public long deleteWhiteListEntry(ScanRecord record){
        openWritableDatabase();
        long result = -1;
        try {
            // Removes every row matching either the path or the hash, so one call can delete
            // several rows; returns the number removed, or -1 if the delete throws.
            result = database.delete("WHITE_LIST", "path=? OR hash=?", new String[]{record.getPath(), record.getHash()});
        } catch (Exception e) {
        }
        return result;
    }

    public List<ScanRecord> getWhiteList() {
        List<ScanRecord> list = new ArrayList<ScanRecord>();
        openWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "WHITE_LIST",
                    ScanListDatabase.WHITE_LIST_COLUMNS,
                    null, null, null, null, null, null
            );
            // Cursor indexes follow WHITE_LIST_COLUMNS order: 0 id, 1 name, 2 path, 3 hash and 4
            // package flag; an empty table gives an empty list.
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String name = cursor.getString(1);
                String path = cursor.getString(2);
                String hash = cursor.getString(3);
                boolean isPackage = (cursor.getInt(4) == 1);

                ScanRecord record = new ScanRecord(id, name, path, hash, isPackage);
                list.add(record);
            }
        } catch (Exception e) {
            // After a failure partway through, the rows already read are still returned.
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return list;
    }

    public boolean containsWhiteListEntry(String path, String hash) {
        openWritableDatabase();
        Cursor cursor = null;
        try {
            // Matches on path OR hash, so a listed path counts even with a new hash, and a listed
            // hash counts at any path.
            cursor = database.query(
                    "WHITE_LIST",
                    new String[]{"_id"},
                    "path=? OR hash=?",
                    new String[]{path, hash},
                    null, null, null, null
            );
            if (cursor.getCount() > 0) {
                // Returning inside try still runs the finally block, so the cursor is closed on
                // every path.
                return true;
            }
            return false;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return false;
    }
}
