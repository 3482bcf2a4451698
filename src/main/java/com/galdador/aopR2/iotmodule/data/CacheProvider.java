package com.galdador.aopR2.iotmodule.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class CacheProvider  extends ContentProvider {
    private static final String TAG = CacheProvider.class.getSimpleName();

    /**
     * Both CONTENT_URI and the matcher patterns are built from this string.
     */
    private static final String AUTHORITY = "com.galdador.aop.iotmodule.data.CacheProvider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final String COMMANDS_TABLE = "commands";

    /**
     * Match codes returned by URI_MATCHER; the values only need to differ from each other and from
     * UriMatcher.NO_MATCH, which is -1.
     */
    private static final int COMMANDS = 2;

    public static final String DEVICELIST_TABLE = "devicelist";

    private static final int DEVICELIST = 3;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, COMMANDS_TABLE, COMMANDS);
        URI_MATCHER.addURI(AUTHORITY, DEVICELIST_TABLE, DEVICELIST);
    }

    public static class CommandsTable {

        public static String NAME = "commands";

        /**
         * Column order here sets cursor positions on fresh installs, and ColumnIdx must follow it.
         */
        public static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + NAME + " ("
                + Column.ID + " INTEGER, "
                + Column.DEVICE_ID + " INTEGER, "
                + Column.TITLE + " TEXT, "
                + Column.DATA + " TEXT, "
                + Column.CREATE_DATE + " INTEGER, "
                + Column.IS_ACK + " BOOLEAN, "
                + Column.IS_HEX + " BOOLEAN, "
                + Column.TYPE + " INTEGER)";

        /**
         * Used by deleteAllTables, which onUpgrade runs before it recreates the schema.
         */
        public static String DELETE_TABLE_SQL = "DROP TABLE IF EXISTS " + NAME;

        public static class Column {

            public static final String ID = "_id";
            public static final String DEVICE_ID = "deviceId";
            public static final String TITLE = "title";
            public static final String DATA = "data";
            public static final String IS_ACK = "isAck";
            public static final String IS_HEX = "isHex";
            public static final String CREATE_DATE = "createDate";
            public static final String TYPE = "type";
        }

        /**
         * Positions of each column when all columns are selected in table order, as with a null
         * projection. TYPE is 7 both on fresh tables and on tables upgraded from version 1,
         * because ALTER TABLE ADD appends the new column last.
         */
        public static class ColumnIdx {

            public static final int ID = 0;
            public static final int DEVICE_ID = 1;
            public static final int TITLE = 2;
            public static final int DATA = 3;
            public static final int CREATE_DATE = 4;
            public static final int IS_ACK = 5;
            public static final int IS_HEX = 6;
            public static final int TYPE = 7;
        }
    }

    public static class DevicelistsTable {

        public static String NAME = "devicelist";

        /**
         * Runs both in createAllTables and in the version 3 upgrade step; IF NOT EXISTS makes the
         * second run a no-op when the table is already there.
         */
        public static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + NAME + " ("
                + Column.ID + " INTEGER, "
                + Column.DEVICE_NAME + " TEXT, "
                + Column.STATUS + " INTEGER, "
                + Column.LANSTATUS + " INTEGER, "
                + Column.OPERATION + " INTEGER)";

        public static String DELETE_TABLE_SQL = "DROP TABLE IF EXISTS " + NAME;

        public static class Column {
            public static final String ID = "_id";
            public static final String DEVICE_NAME = "deviceName";
            public static final String STATUS = "status";
            public static final String LANSTATUS = "lanStatus";
            public static final String OPERATION = "operation";
        }

        /**
         * Follows the CREATE column order, so these indices hold for full-row queries.
         */
        public static class ColumnIdx {
            public static final int ID = 0;
            public static final int DEVICE_NAME = 1;
            public static final int STATUS = 2;
            public static final int LANSTATUS = 3;
            public static final int OPERATION = 4;
        }

    }

    /**
     * Set in onCreate; every CRUD method opens the database through it.
     */
    private SQLiteOpenHelper mDatabase = null;

    private class DBHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "cache.db";

        // Version 1 - initial database
        // Version 2 - add CommandsTable.TYPE
        // Version 3 - add DevicelistsTable
        private static final int DATABASE_VERSION = 3;

        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh database gets the full current schema at once, so the upgrade steps never
            // run on it.
            createAllTables(db);
        }

        /**
         * Each case falls through into the next, so an old version runs every later step in order.
         * When every step succeeds the upgraded tables are kept. A failed step breaks out early and
         * ends in dropping and recreating all tables, which clears all cached rows.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " +
                    newVersion);

            // Trace from 1 to 3: case 1 adds TYPE, falls into case 2, which adds devicelist, and
            // then returns with the data kept. From 2 to 3 only case 2 runs. Any other old version
            // reaches default and ends in drop and recreate.
            int version = oldVersion;
            switch (version) {
                case 1:
                    // If newVersion is not above 1, this break skips the steps and also lands on
                    // the drop and recreate below.
                    if (newVersion <= 1) {
                        break;
                    }

                    db.beginTransaction();
                    try {
                        upgradeDatabaseToVersion2(db);
                        db.setTransactionSuccessful();
                    } catch (Throwable ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                        // This break leaves the switch, but the finally block still ends the
                        // transaction. Without setTransactionSuccessful the step is rolled back
                        // before the tables are dropped.
                        break; // force to destroy all old data;
                    } finally {
                        try {
                            db.endTransaction();
                        } catch (SQLException e) {
                            Log.e(TAG, "endTransaction SQLException!");
                            e.printStackTrace();
                        }
                    }

                // Reached by fall-through from a successful case 1, or directly when the stored
                // version is 2.
                case 2:
                    if (newVersion <= 2) {
                        break;
                    }
                    db.beginTransaction();
                    try {
                        upgradeDatabaseToVersion3(db);
                        db.setTransactionSuccessful();
                    } catch (Throwable ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                        break; // force to destroy all old data;
                    } finally {
                        try {
                            db.endTransaction();
                        } catch (SQLException e) {
                            Log.e(TAG, "endTransaction SQLException!");
                            e.printStackTrace();
                        }
                    }
                    // Only a completed upgrade returns here, and only this path keeps the existing
                    // rows.
                    return;
                default:
                    break;
            }
            // destroy all old data
            deleteAllTables(db);
            createAllTables(db);
        }

        private void upgradeDatabaseToVersion3(SQLiteDatabase db) {
            db.execSQL(DevicelistsTable.CREATE_TABLE_SQL);
        }

        private void upgradeDatabaseToVersion2(SQLiteDatabase db) {
            // Existing rows get type 0, which equals Command.TYPE_REMOTE, so old commands read
            // back as remote commands.
            db.execSQL("ALTER TABLE " + CommandsTable.NAME + " ADD " +
                    CommandsTable.Column.TYPE + " INTEGER DEFAULT 0");
        }

        private void createAllTables(SQLiteDatabase db) {
            Log.d(TAG, "createAllTables()");
            db.execSQL(CommandsTable.CREATE_TABLE_SQL);
            db.execSQL(DevicelistsTable.CREATE_TABLE_SQL);
        }

        /**
         * IF EXISTS in both statements lets this run on a partly built schema.
         */
        private void deleteAllTables(SQLiteDatabase db) {
            Log.d(TAG, "deleteAllTables()");
            db.execSQL(CommandsTable.DELETE_TABLE_SQL);
            db.execSQL(DevicelistsTable.DELETE_TABLE_SQL);
        }
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "CacheProvider, onCreate()");

        // Only the helper is built here; the database file is opened on the first query or write.
        mDatabase = new DBHelper(getContext());

        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String tableName = null;
        Cursor cursor = null;

        int whichTable = URI_MATCHER.match(uri);
        // An unknown URI throws here, unlike the SQL errors below, which only yield null.
        if (whichTable == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        SQLiteDatabase db;
        switch (whichTable) {
            case COMMANDS:
                Log.i(TAG, "query commands");
                tableName = CommandsTable.NAME;
                break;
            case DEVICELIST:
                Log.i(TAG, "query devicelist");
                tableName = DevicelistsTable.NAME;
                break;
            default:
                break;
        }
        if (null != tableName) {
            try {
                db = mDatabase.getReadableDatabase();
                // No grouping or having clause is used; the selection and sort order come straight
                // from the caller. A SQLException leaves cursor null, so callers must handle a
                // null return.
                cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
            } catch (SQLException e) {
                Log.e(TAG, "query SQLException! uri = " + uri);
                e.printStackTrace();
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertUri = null;
        String tableName = null;
        long insertLong = -1;

        int whichTable = URI_MATCHER.match(uri);
        if (whichTable == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        switch (whichTable) {
            case COMMANDS:
                Log.i(TAG, "insert into commands");
                tableName = CommandsTable.NAME;
                break;
            case DEVICELIST:
                Log.i(TAG, "insert into devicelist");
                tableName = DevicelistsTable.NAME;
                break;
            default:
                break;
        }

        if(null != tableName) {
            try {
                SQLiteDatabase db = mDatabase.getWritableDatabase();
                // db.insert returns the new row id, or -1 on failure; the catch blocks also leave
                // it at -1.
                insertLong = db.insert(tableName, null, values);
            } catch (SQLException e) {
                Log.e(TAG, "insert SQLException! uri = " + uri);
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, "insert error");
                e.printStackTrace();
            }
        }
        if (insertLong != -1) {
            insertUri = Uri.withAppendedPath(uri, Long.toString(insertLong));
        }
        return insertUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName = null;
        int result = 0;
        SQLiteDatabase db = null;

        int whichTable = URI_MATCHER.match(uri);
        if (whichTable == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        switch (whichTable) {
            case COMMANDS:
                Log.i(TAG, "insert into commands");
                tableName = CommandsTable.NAME;
                break;
            case DEVICELIST:
                Log.i(TAG, "insert into devicelist");
                tableName = DevicelistsTable.NAME;
                break;
            default:
                break;
        }

        if(null != tableName) {
            try {
                db = mDatabase.getWritableDatabase();
                // One transaction wraps all the rows, so the batch commits together instead of
                // once per insert.
                db.beginTransaction();

                for (ContentValues item : values) {
                    // Null entries are skipped and a row that fails to insert is logged; neither
                    // stops the rest, and the count includes only inserted rows.
                    if(item == null) {
                        Log.e(TAG, "values is null");
                        continue;
                    }
                    long insertLong = db.insert(tableName, null, item);
                    if (insertLong >= 0) {
                        result++;
                    } else {
                        Log.e(TAG, "bulkInsert() : Insert data to database failed.");
                    }
                }
                // Reached only if the loop completes. An exception skips it, so endTransaction in
                // finally rolls back every row of the batch.
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.e(TAG, "bulkInsert SQLException! uri = " + uri);
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, "bulkInsert error");
                e.printStackTrace();
            } finally {
                // db stays null if getWritableDatabase threw, and in that case no transaction was
                // begun.
                if(db != null){
                    db.endTransaction();
                }
            }
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleteCount = 0;
        String tableName = null;

        int whichTable = URI_MATCHER.match(uri);
        if (whichTable == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        switch (whichTable) {
            case COMMANDS:
                Log.i(TAG, "delete from commands");
                tableName = CommandsTable.NAME;
                break;
            case DEVICELIST:
                Log.i(TAG, "delete from devicelist");
                tableName = DevicelistsTable.NAME;
                break;
            default:
                break;
        }

        if(null != tableName) {
            try {
                SQLiteDatabase db = mDatabase.getWritableDatabase();
                // A null selection deletes every row of the table; an error leaves the count at 0.
                deleteCount = db.delete(tableName, selection, selectionArgs);
            } catch (SQLException e) {
                Log.e(TAG, "delete SQLException! uri = " + uri);
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, "delete error");
                e.printStackTrace();
            }
        }
        return deleteCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updateCount = 0;
        String tableName = null;

        int whichTable = URI_MATCHER.match(uri);
        if (whichTable == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        switch(whichTable) {
            case COMMANDS:
                Log.i(TAG, "update commands");
                tableName = CommandsTable.NAME;
                break;
            case DEVICELIST:
                Log.i(TAG, "update devicelist");
                tableName = DevicelistsTable.NAME;
                break;
            default:
                break;
        }

        if (null!=tableName) {
            try {
                SQLiteDatabase db = mDatabase.getWritableDatabase();
                // Returns the number of rows changed; errors are logged and give 0, the same
                // result as matching no rows.
                updateCount = db.update(tableName, values, selection, selectionArgs);
            } catch (SQLException e) {
                Log.e(TAG, "update SQLException! uri = " + uri);
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, "update error");
                e.printStackTrace();
            }
        }
        return updateCount;
    }
}
