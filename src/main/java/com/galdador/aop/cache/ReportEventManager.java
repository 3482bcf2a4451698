/*
 * Keeps report events in a local SQLite table, each row holding an event string and a numeric
 * source. Events can be read back and removed one at a time within a source. Every instance shares
 * one DatabaseHelper, created on first use from the application context. A caller inserts events
 * and reads a source's rows through a cursor it must close. It can then delete each row by id and
 * source. New files get the source column when the table is created, and version 1 files gain it
 * on upgrade with a default of 0.
 */
package com.galdador.aop.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galdador.aop.debug.L;

public class ReportEventManager {
    private static final String TAG = ReportEventManager.class.getSimpleName();

    private DatabaseHelper mDbHelper = null;

    public static final String COL_ID = "_id";
    public static final String COL_EVENT = "event";
    public static final String COL_SOURCE = "source";

    private Context mContext;

    // CREATE TABLE IF NOT EXISTS report_events (_id INTEGER PRIMARY KEY,
    // event TEXT, source INTEGER)
    public static final String DB_SCHEMA_REPORT_EVENTS_TABLE_COLUMNS = " (" + COL_ID
            + " INTEGER PRIMARY KEY, " + COL_EVENT + " TEXT, " + COL_SOURCE + " INTEGER" + ")";

    /**
     * Each instance receives the same singleton helper, so all of them share one database
     * connection.
     */
    public ReportEventManager(Context context) {
        mContext = context;
        if (mDbHelper == null) {
            mDbHelper = DatabaseHelper.getInstance(mContext);
        }
    }

    public enum REPORT_EVENTS_TABLE_COLUMN {
        ID_INDEX, EVENT_INDEX, SOURCE_INDEX
    }

    private DatabaseHelper getDbHelper() {
        if (mDbHelper != null) {
            return mDbHelper;
        } else {
            return new DatabaseHelper(mContext);
        }
    }

    /**
     * Adds an event row and returns its row id, or -1 if the insert fails; a null event returns 0
     * with nothing written.
     */
    public long insertReportEvent(String event, int source) {
        if (event == null) {
            L.e(TAG, "error, invalid input event");
            return 0;
        }

        ContentValues values = new ContentValues();
        values.put(ReportEventManager.COL_EVENT, event);
        values.put(ReportEventManager.COL_SOURCE, source);

        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        return db.insert(DatabaseHelper.TABLE_REPORT_EVENTS, null, values);
    }

    /**
     * Returns a cursor over all columns of one source's rows, in no fixed order; source 2 gives
     * the selection source=2. The caller owns the cursor and must close it.
     */
    public Cursor getAllEvents(int source) {
        final String selection = COL_SOURCE + "=" + source;
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        Cursor queryResult = db.query(DatabaseHelper.TABLE_REPORT_EVENTS, null, selection, null, null, null, null);
        if (queryResult != null) {
            return queryResult;
        } else {
            return null;
        }
    }

    /***
     * delete event with the given event id
     */
    public boolean deleteEvent(int eventsId, int source) {
        // Both id and source must match, e.g. id 5 and source 1 give _id = 5 AND source=1, so the
        // same id under another source is kept. Result is true once a row is removed.
        boolean result = false;
        final String selection = COL_ID + " = " + eventsId + " AND " + COL_SOURCE + "=" + source;

        try {
            SQLiteDatabase db = getDbHelper().getWritableDatabase();
            result = db.delete(DatabaseHelper.TABLE_REPORT_EVENTS, selection, null) > 0;
        } catch (IllegalArgumentException e) {
            L.e(TAG, "removing id " + eventsId + " from DB is failed: " + e.getMessage());
        }

        return result;
    }

    /**
     * Helper class to manage our on database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Files still at version 1 get the source column through onUpgrade.
         */
        private static final int VERSION = 2;

        public static final String TABLE_REPORT_EVENTS = "report_events";
        private static final String DB_FILE_NAME = "report_events.db";
        private static DatabaseHelper mInstance = null;

        private DatabaseHelper(Context context) {
            super(context, DB_FILE_NAME, null, VERSION);
        }

        public static DatabaseHelper getInstance(Context context) {
            if (mInstance == null) {
                // The application context keeps the cached helper from holding a shorter-lived
                // context such as an activity.
                mInstance = new DatabaseHelper(context.getApplicationContext());
            }
            return mInstance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // New files get the source column here directly, so onUpgrade runs only for existing
            // version 1 files.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_REPORT_EVENTS
                    + DB_SCHEMA_REPORT_EVENTS_TABLE_COLUMNS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            L.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);
            switch (oldVersion) {
                // When the upgrade succeeds, control falls through to default. On failure, the
                // exception is rethrown, so the version is not raised and the ALTER is rolled back.
                case 1:
                    if (newVersion > 1) {
                        db.beginTransaction();
                        try {
                            upgradeDatabaseToVersion2(db);
                            db.setTransactionSuccessful();
                        } catch (Throwable ex) {
                            L.e(TAG, ex.getMessage(), ex);
                            // Rethrowing aborts the open, leaving the file at version 1 so the
                            // upgrade runs again on the next open.
                            throw new RuntimeException(ex);
                        } finally {
                            try {
                                db.endTransaction();
                            } catch (SQLException e) {
                                // A failure to end the transaction is only logged, so it cannot
                                // replace an exception already thrown from the try.
                                Log.e(TAG, "endTransaction SQLException!");
                                e.printStackTrace();
                            }
                        }
                    }
                default:
                    break;
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        private void upgradeDatabaseToVersion2(SQLiteDatabase db) {
            // Rows already in the table receive source 0 from the default.
            db.execSQL("ALTER TABLE report_events ADD COLUMN source INTEGER DEFAULT 0");
        }
    }// end of internal class DatabaseHelper

}
