/*
 * Records each backup snapshot's SMS, contact and call-history counts and its time in a SQLite
 * table, tagged with the current user id. The singleton from getInstance opens the database on
 * demand through ensureOpen before every insert.
 */
package com.ixbezo.mobilesecurity.database.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixbezo.mobilesecurity.backup.event.RestoreItem;
import com.ixbezo.mobilesecurity.database.AbstractDatabaseHelper;

public class SyncDatabase extends AbstractDatabaseHelper {

    // Table Name
    private final static String TB_RESTORE = "retore";

    // Column Name
    private final static String COL_ID = "_id";
    private final static String COL_USER_ID = "userId";
    private final static String COL_SMS_COUNT = "smsCount";
    private final static String COL_CONTACT_COUNT = "contactCount";
    private final static String COL_CALL_COUNT = "callHistoryCount";
    private final static String COL_DATE = "date";

    /**
     * Built once on the first getInstance call and shared after that.
     */
    private static SyncDatabase instance;

    public static SyncDatabase getInstance(Context context) {
        if(instance == null) {
            synchronized (SyncDatabase.class) {
                if(instance == null) {
                    instance = new SyncDatabase(context);
                }
            }
        }
        return instance;
    }

    /**
     * Instantiates a new sync database.
     *
     * @param context the context
     */
    public SyncDatabase(Context context) {
        super(context, "sync.sqlite", 1);
    }

    @Override
    public void createTables(SQLiteDatabase db) {
        // IF NOT EXISTS keeps creation harmless when the table is already there; the date column
        // holds the RestoreItem time in milliseconds as an integer.
        String createTable = "CREATE TABLE IF NOT EXISTS " + TB_RESTORE
                + " ( "
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_USER_ID + " TEXT, "
                + COL_SMS_COUNT + " INTEGER, "
                + COL_CONTACT_COUNT + " INTEGER, "
                + COL_CALL_COUNT + " INTEGER, "
                + COL_DATE + " INTEGER) ";
        db.execSQL(createTable);
    }

    /**
     * Empty, so a version change leaves the existing table and its rows as they are.
     */
    @Override
    public void upgradeTables(SQLiteDatabase db, int oldVersion,
                                 int newVersion) {}

    /**
     * Save restore item.
     *
     * @param restoreItem the restore item
     */
    public long saveRestoreItem(RestoreItem restoreItem) {
        // Returns the new row id, or -1 when the database can't open or the insert fails. The
        // item's file path is not stored.
        if (ensureOpen()) {
            ContentValues values = new ContentValues();
            // getUserId falls back to a value in the preference store when no id has been set.
            values.put(COL_USER_ID, getUserId());
            values.put(COL_SMS_COUNT, restoreItem.getSmsCount());
            values.put(COL_CONTACT_COUNT, restoreItem.getContactCount());
            values.put(COL_CALL_COUNT,
                    restoreItem.getCallHistoryCount());
            values.put(COL_DATE, restoreItem.getDate());

            return database.insert(TB_RESTORE, null, values);
        } else {
            return -1;
        }
    }
}
