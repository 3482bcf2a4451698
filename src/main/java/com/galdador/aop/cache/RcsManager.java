/*
 * Stores RCS records in a local SQLite table and reads them back as RcsInfo objects. Each row
 * holds a package name, title id, version and status. Every method opens the database through the
 * DatabaseHelper made in the constructor, which creates the table on first use. Lookups, full
 * updates and deletes by title id use bound arguments. queryRcsItems and updateRcsStatus instead
 * run a raw where clause supplied by the caller.
 */
package com.galdador.aop.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galdador.aop.cache.data.RcsInfo;
import com.galdador.aop.debug.L;

import java.util.ArrayList;
import java.util.List;

public class RcsManager {
    private static final String TAG = "RcsManager";

    private DatabaseHelper mDbHelper = null;

    public static final String COL_ID = "_id";
    public static final String COL_PACKAGE_NAME = "package_name";
    public static final String COL_TITLE_ID = "title_id";
    public static final String COL_VERSION = "version";
    public static final String COL_RCS_STATUS = "rcs_status";

    private Context mContext;

    // CREATE TABLE IF NOT EXISTS rcs_list (_id INTEGER PRIMARY KEY,
    // package_name TEXT, title_id TEXT, version TEXT, rcs_status INTEGER)
    public static final String DB_SCHEMA_RCS_LIST_TABLE_COLUMNS = " (" + COL_ID
            + " INTEGER PRIMARY KEY, " + COL_PACKAGE_NAME + " TEXT, " + COL_TITLE_ID
            + " TEXT, " + COL_VERSION + " TEXT,"
            + COL_RCS_STATUS + " INTEGER" + ")";

    public RcsManager(Context context) {
        mContext = context;
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mContext);
        }
    }

    /**
     * Ordinals 0 to 4 follow the schema's column order, so queryRcsItems reads each field by
     * position; reordering or adding columns in one place but not the other shifts every read.
     */
    public enum RCS_LIST_TABLE_COLUMN {
        ID_INDEX, PACKAGE_NAME_INDEX, TITLE_ID_INDEX, VERSION_INDEX, RCS_STATUS_INDEX
    }

    /**
     * Returns the helper set in the constructor, so calls share one helper.
     */
    private DatabaseHelper getDbHelper() {
        if (mDbHelper != null) {
            return mDbHelper;
        } else {
            return new DatabaseHelper(mContext);
        }
    }

    /**
     * Runs the caller's where clause as raw SQL, where null selects every row, and maps each row
     * to an RcsInfo. Versions sort descending as text, so 9 comes before 10. With no rows the
     * result is an empty list. If a read fails, the error is printed and the rows read so far are
     * returned. Null is returned only when no cursor comes back.
     */
    public List<RcsInfo> queryRcsItems(String query) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        Cursor queryResult = db.query(DatabaseHelper.TABLE_RCS_LIST, null, query, null,
                null, null, COL_VERSION + " DESC");
        if (queryResult != null) {
            List<RcsInfo> retCards = new ArrayList<RcsInfo>();
            try {
                if (queryResult.moveToFirst()) {
                    do {
                        RcsInfo card = new RcsInfo();
                        card.setId(queryResult.getInt(RCS_LIST_TABLE_COLUMN.ID_INDEX
                                .ordinal()));
                        card.setPackageName(queryResult
                                .getString(RCS_LIST_TABLE_COLUMN.PACKAGE_NAME_INDEX
                                        .ordinal()));
                        card.setTitleId(queryResult
                                .getString(RCS_LIST_TABLE_COLUMN.TITLE_ID_INDEX
                                        .ordinal()));
                        card.setVersion(queryResult
                                .getString(RCS_LIST_TABLE_COLUMN.VERSION_INDEX
                                        .ordinal()));
                        card.setRcsStatus(queryResult
                                .getInt(RCS_LIST_TABLE_COLUMN.RCS_STATUS_INDEX
                                        .ordinal()));
                        retCards.add(card);
                    } while (queryResult.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                queryResult.close();
            }
            return retCards;
        } else {
            return null;
        }
    }

    /**
     * Adds a row with package name, title id and version, and returns the new row id, or -1 if the
     * insert fails. Null input returns 0 without writing. Status is not written here. Title id has
     * no unique constraint, so a repeated insert adds another row.
     */
    public long insertRcsItem(RcsInfo rcsInfo) {
        if (rcsInfo == null) {
            L.e(TAG, "error, invalid input RcsInfo");
            return 0;
        }

        ContentValues values = new ContentValues();
        values.put(RcsManager.COL_PACKAGE_NAME, rcsInfo.getPackageName());
        values.put(RcsManager.COL_TITLE_ID, rcsInfo.getTitleId());
        values.put(RcsManager.COL_VERSION, rcsInfo.getVersion());

        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        return db.insert(DatabaseHelper.TABLE_RCS_LIST, null, values);
    }

    /**
     * True when at least one row has this title id. String.valueOf turns a null id into the text
     * null, so a null id matches only rows storing that text. A read error is printed and reported
     * as false.
     */
    public boolean isRcsItemExist(String titleId) {
        final String query = COL_TITLE_ID + " = ?";
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        Cursor queryResult = db.query(DatabaseHelper.TABLE_RCS_LIST, new String[] {
                COL_TITLE_ID
        }, query, new String[] {
                String.valueOf(titleId)
        }, null, null, null);
        if (queryResult != null) {
            try {
                if (queryResult.moveToFirst()) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                queryResult.close();
            }
        }
        return false;
    }

    /**
     * Counts every row by reading the cursor's row count over just the title id column; gives 0
     * when no cursor comes back or counting throws.
     */
    public int getCount() {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        Cursor queryResult = db.query(DatabaseHelper.TABLE_RCS_LIST, new String[] {
                COL_TITLE_ID
        }, null, null, null, null, null);
        if (queryResult != null) {
            try {
                return queryResult.getCount();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            } finally {
                queryResult.close();
            }
        }
        return 0;
    }

    // TODO for rcs
    public String getBestRcsPackage() {
        // Names this application's own package as the best RCS package.
        L.i(TAG, "rcs sync is not enabled");
        return mContext.getApplicationInfo().packageName;
    }

    // TODO for rcs
    public boolean isBestRcs(String pkgName) {
        // Reports any package, null included, as the best one.
        L.i(TAG, "rcs sync is not enabled");
        return true;
    }

    /**
     * Overwrites all four fields on each row whose title id equals rcsInfo's and returns how many
     * rows changed; 0 means no match or null input.
     */
    public int updateRcsItem(RcsInfo rcsInfo) {
        if (rcsInfo == null) {
            L.e(TAG, "error, invalid input RcsInfo");
            return 0;
        }

        ContentValues values = new ContentValues();
        values.put(RcsManager.COL_PACKAGE_NAME, rcsInfo.getPackageName());
        values.put(RcsManager.COL_TITLE_ID, rcsInfo.getTitleId());
        values.put(RcsManager.COL_VERSION, rcsInfo.getVersion());
        values.put(RcsManager.COL_RCS_STATUS, rcsInfo.getRcsStatus());

        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        return db.update(DatabaseHelper.TABLE_RCS_LIST, values, COL_TITLE_ID + " = ?",
                new String[] { String.valueOf(rcsInfo.getTitleId()) });
    }

    /**
     * Sets only the status on rows matched by a raw where clause with no bound arguments; a null
     * where updates every row. Returns the count of rows changed.
     */
    public int updateRcsStatus(int rcsStatus, String where) {
        ContentValues values = new ContentValues();
        values.put(RcsManager.COL_RCS_STATUS, rcsStatus);

        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        return db.update(DatabaseHelper.TABLE_RCS_LIST, values, where, null);
    }

    /***
     * delete items with the given title id
     */
    public boolean deleteRcsItem(String titleId) {
        // Stays false for a null id, when no row matches, or when delete throws
        // IllegalArgumentException, which is logged; true once a row is removed.
        boolean result = false;
        if (titleId == null) {
            return result;
        }

        try {
            SQLiteDatabase db = getDbHelper().getWritableDatabase();
            result = db.delete(DatabaseHelper.TABLE_RCS_LIST, COL_TITLE_ID + " = ?",
                    new String[] { titleId }) > 0;
        } catch (IllegalArgumentException e) {
            L.e(TAG, "removing titleId " + titleId + " from DB is failed: "
                    + e.getMessage());
        }

        return result;
    }

    /**
     * Values written to the rcs_status column.
     */
    public static final int RCS_STATUS_NONE = 0;
    public static final int RCS_STATUS_BEST_SERV = 1;

    public static final boolean ENABLE_RCS_SYNC = false;
    public static final boolean ENABLE_RCS_FEATURE = false;

    /**
     * Helper class to manage our on database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final int VERSION = 1;

        public static final String TABLE_RCS_LIST = "rcs_list";
        private static final String DB_FILE_NAME = "rcs_info.db";

        public DatabaseHelper(Context context) {
            super(context, DB_FILE_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RCS_LIST
                    + DB_SCHEMA_RCS_LIST_TABLE_COLUMNS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        /**
         * The empty override replaces SQLiteOpenHelper's default downgrade, which throws, so a
         * newer file still opens.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }// end of internal class DatabaseHelper

}
