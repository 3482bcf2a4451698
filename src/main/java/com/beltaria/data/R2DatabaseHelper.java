/*
 * Runs SQLite work for the app off the main thread through one shared R2Database, built lazily
 * from the first usable Context. Each public async method hands its arguments to an AsyncTask in a
 * fixed order. doInBackground then performs the query, batch insert or statement and packs the
 * outcome into an array of a done flag, the callback and an optional result. onPostExecute unpacks
 * that array to call success or failure. The boolean each method returns tells only whether the
 * task was started, not whether the database work succeeded. logHelper writes each message both to
 * logcat and to the slf4j logger.
 */
package com.beltaria.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class R2DatabaseHelper {
    static final Logger LOG = LoggerFactory.getLogger(R2DatabaseHelper.class);

    private static final String TAG = "R2DatabaseHelper";
    /**
     * Static state shared by every call: the Context is read only when the database helper is
     * built, so a different context passed in after that is ignored.
     */
    private static Context mContext = null;
    private static R2Database mDatabase = null;

    /**
     * Builds the shared helper once; a non-null context replaces the stored one only while no
     * helper exists yet.
     */
    private static void init(Context context) {
        if (mDatabase == null) {
            if (context != null)
                mContext = context;
            mDatabase = new R2Database(mContext);
        }
    }

    /**
     * Same lazy creation as init, but also returns the shared helper to the caller.
     */
    public static R2Database getR2Database(Context context) {
        if (mDatabase == null) {
            if (context != null)
                mContext = context;
            mDatabase = new R2Database(mContext);
        }
        return mDatabase;
    }

    /**
     * Builds a comma-joined list of parameter markers, such as for an IN (...) list, with capacity
     * 2*len-1: len 3 gives "?,?,?". Zero or a negative length still yields a single "?", so the
     * SQL stays valid but needs exactly one bound argument.
     */
    public static String makePlaceholders(int len) {
        if (len < 1) {
            return "?";
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * success gets the live cursor; returning false leaves it open, so the callback then owns it
     * and must close it itself.
     */
    public interface AsyncQueryCursorCallback {
        void failure();
        boolean success(Cursor successCursor);
    }
    /**
     * Arguments mirror SQLiteDatabase.query and are passed to the task in this order, then read
     * back by index 0 to 9 in doInBackground, so both sides must change together.
     */
    public static boolean asyncQuery(Context context, final String table, final String[] columns, final String selection, final String[] selectionArgs,
                                     final String groupBy, final String having, final String orderBy, final String limit, final AsyncQueryCursorCallback asyncQueryCallback) {
        boolean result = false;
        LOG.info("asyncQuery");
        init(context);
        if (mDatabase != null) {

            // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main
            // thread, so both callback methods run on the main thread.
            new AsyncTask<Object, Void, Object[]>() {
                @Override
                protected void onPostExecute(Object[] objects) {
                    if (objects != null && objects.length >= 2) {
                        // objects is {done, callback, cursor}; a failed query arrives as {false,
                        // callback, null} and goes to failure.
                        Boolean done = (boolean) objects[0];
                        AsyncQueryCursorCallback asyncQueryCallback = (AsyncQueryCursorCallback) objects[1];
                        if (asyncQueryCallback != null) {
                            if (done && objects.length >= 3) {
                                final Cursor results = (Cursor) objects[2];
                                // the callback returns true when the cursor may be closed here
                                if (asyncQueryCallback.success(results)&&results!=null)
                                    results.close();

                            } else {
                                asyncQueryCallback.failure();
                            }
                        }
                    }
                }

                @Override
                protected Object[] doInBackground(Object... params) {
                    LOG.info("asyncQuery:doInBackground");
                    Object[] output;
                    if (params.length < 3) {
                        output = new Object[]{false, null, null};
                    } else {
                        final R2Database database = (R2Database) params[0];
                        final String table = (String)params[1];
                        final String[] columns = (String[])params[2];
                        final String selection = (String)params[3];
                        final String[] selectionArgs = (String[])params[4];
                        final String groupBy = (String)params[5];
                        final String having = (String)params[6];
                        final String orderBy = (String)params[7];
                        final String limit = (String)params[8];

                        final AsyncQueryCursorCallback asyncQueryCallback = (AsyncQueryCursorCallback) params[9];
                        Cursor cursor;
                        try {
                            // The cursor is returned unread, so its rows are fetched when the
                            // callback first moves it, which happens on the main thread.
                            cursor = database.getReadableDatabase().query(table,columns,selection,selectionArgs,groupBy,having,orderBy,limit );
                        } catch (Exception ex) {
                            if(ex!=null)
                                LOG.error("asyncQuery--Exceptioon:" + ex.toString());
                            return new Object[]{false, asyncQueryCallback, null};
                        }

                        output = new Object[]{true, asyncQueryCallback, cursor};
                    }
                    return output;
                }
            }.execute(mDatabase, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, asyncQueryCallback);
            result = true;
        }
        return result;
    }

    /**
     * success receives one JSONObject per row, mapping column name to its value as text.
     */
    public interface AsyncQueryCallback {
        void failure();
        void success(JSONArray dataJSONArray);
    }
    /**
     * Same argument order and index mapping as the cursor variant, but every row is copied into
     * JSON in the background and the cursor is closed before any callback runs.
     */
    public static boolean asyncQuery(Context context, final String table, final String[] columns, final String selection, final String[] selectionArgs,
                                     final String groupBy, final String having, final String orderBy, final String limit, final AsyncQueryCallback asyncQueryCallback) {
        boolean result = false;
        LOG.info("asyncQuery");
        init(context);
        if (mDatabase != null) {

            new AsyncTask<Object, Void, Object[]>() {
                @Override
                protected void onPostExecute(Object[] objects) {
                    if (objects != null && objects.length >= 2) {
                        Boolean done = (boolean) objects[0];
                        AsyncQueryCallback asyncQueryCallback = (AsyncQueryCallback) objects[1];
                        if (asyncQueryCallback != null) {
                            if (done && objects.length >= 3) {
                                final JSONArray results = (JSONArray) objects[2];
                                asyncQueryCallback.success(results);

                            } else {
                                asyncQueryCallback.failure();
                            }
                        }
                    }
                }

                @Override
                protected Object[] doInBackground(Object... params) {
                    LOG.info("asyncQuery:doInBackground");
                    Object[] output;
                    if (params.length < 3) {
                        output = new Object[]{false, null, null};
                    } else {
                        final R2Database database = (R2Database) params[0];
                        final String table = (String)params[1];
                        final String[] columns = (String[])params[2];
                        final String selection = (String)params[3];
                        final String[] selectionArgs = (String[])params[4];
                        final String groupBy = (String)params[5];
                        final String having = (String)params[6];
                        final String orderBy = (String)params[7];
                        final String limit = (String)params[8];

                        final AsyncQueryCallback asyncQueryCallback = (AsyncQueryCallback) params[9];
                        Cursor cursor = null;
                        JSONArray jsonArray=new JSONArray();
                        try {
                            SQLiteDatabase db = database.getReadableDatabase();
                            cursor = db.query(table,columns,selection,selectionArgs,groupBy,having,orderBy,limit );
                            // An empty result gives an empty array.
                            if (cursor.moveToFirst()) do {
                                JSONObject jsonObject = new JSONObject();

                                // Keys are the result's column names: all columns when columns is
                                // null, and the alias of an "expr AS alias" column.
                                for (String option:cursor.getColumnNames()
                                     ) {
                                    try {
                                        // getString turns numbers into text, so 3 arrives as "3".
                                        // A NULL column gives null, and putting null removes the
                                        // key, so NULL fields are absent from the object. A column
                                        // that fails is logged and skipped while the rest of the
                                        // row is kept.
                                        jsonObject.put(option, cursor.getString(cursor.getColumnIndex(option)));
                                    }catch (Exception ex){
                                        if(ex!=null)
                                            LOG.error("asyncQuery--Exceptioon:" + ex.toString());

                                    }

                                }
                                jsonArray.put(jsonObject);

                            } while (cursor.moveToNext());
                        } catch (Exception ex) {
                            if(ex!=null)
                                LOG.error("asyncQuery--Exceptioon:" + ex.toString());
                            // Any failure, including opening the database, discards the rows built
                            // so far and reports failure; the finally block still closes the
                            // cursor before this return completes.
                            return new Object[]{false, asyncQueryCallback, null};
                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }

                        output = new Object[]{true, asyncQueryCallback, jsonArray};
                    }
                    return output;
                }
            }.execute(mDatabase, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, asyncQueryCallback);
            result = true;
        }
        return result;
    }


    public interface AsyncPersistanceCallback {
        void failure();
        void success();
    }
    public interface AsyncCommendCallback {
        void failure();
        boolean success();
    }

    /**
     * success receives the largest tick found in the saved batch.
     */
    public interface AsyncSaveHistoryCallback {
        void failure();
        void success(int ticket);
    }

    /**
     * Inserts the whole batch in one transaction and reports its newest tick.
     */
    public static boolean saveHistory(Context context, final String macAddress,  final JSONArray jsonHistories, final AsyncSaveHistoryCallback callback){
        boolean result = false;
        logHelper(Log.DEBUG, "persistentAsync");
        init(context);
        mDatabase = getR2Database(context);
        if (mDatabase != null) {
            new AsyncTask<Object, Void, Object[]>() {
                @Override
                protected void onPostExecute(Object[] objects) {
                    if (objects != null && objects.length >= 2) {
                        // On success objects is {true, callback, ticket}; failure arrays have only
                        // two elements, which is why objects[2] is read only when done is true.
                        Boolean done = (boolean) objects[0];
                        AsyncSaveHistoryCallback callback = (AsyncSaveHistoryCallback) objects[1];
                        if (callback != null) {
                            if (done) {

                                callback.success((Integer) objects[2]);
                            } else
                                callback.failure();
                        }
                    }
                }

                @Override
                protected Object[] doInBackground(Object... params) {
                    logHelper(Log.DEBUG, "saveHistory--doInBackground");

                    Object[] output;
                    // A short parameter array yields {false, null}, which onPostExecute drops
                    // because the callback is null.
                    if (params.length < 4) {
                        output = new Object[]{false, null};
                    } else {
                        final R2Database db = (R2Database) params[0];
                        final String _macAddress = (String) params[1];
                        final JSONArray _jsonHistories = (JSONArray) params[2];
                        final AsyncSaveHistoryCallback callback = (AsyncSaveHistoryCallback) params[3];
                        // newest tick of the batch, -1 if it is empty
                        int ticket=-1;
                        SQLiteDatabase database = null;
                        try{
                            database = db.getWritableDatabase();
                            database.beginTransaction();
                            for(int i=0; i<_jsonHistories.length();i++ ){
                                // Every entry needs tick and all seven readings as numbers; a
                                // missing or non-numeric key throws JSONException and fails the
                                // whole batch.
                                JSONObject object = _jsonHistories.getJSONObject(i);
                                ContentValues cValues = new ContentValues();
                                // The one address given to saveHistory is stored on every row of
                                // the batch.
                                cValues.put("macAddress", _macAddress);
                                cValues.put("tick",object.getInt("tick"));
                                cValues.put("pm100",object.getDouble("pm100"));
                                cValues.put("pm25",object.getDouble("pm25"));
                                cValues.put("co2",object.getDouble("co2"));
                                cValues.put("voc",object.getDouble("voc"));
                                cValues.put("lux",object.getDouble("lux"));
                                cValues.put("temperature",object.getDouble("temperature"));
                                cValues.put("humidity",object.getDouble("humidity"));

                                // insertOrThrow throws on any insert error instead of returning
                                // -1, so the catch below sees the error and the batch is rolled
                                // back.
                                database.insertOrThrow("tblAQXHistory", null, cValues);

                                // Keeps the maximum, not the last value: ticks 5, 9, 7 give 9.
                                if(object.getInt("tick")>ticket)
                                    ticket = object.getInt("tick");

                            }

                            // Marked successful only after all rows are inserted. endTransaction
                            // in the finally block then commits, while any earlier exception skips
                            // this line so endTransaction rolls back every row.
                            database.setTransactionSuccessful();

                        }catch (Exception ex)
                        {
                            LOG.error(ex.toString());
                            // The finally block runs before this return, so the rollback is done
                            // before failure is reported.
                            return new Object[]{false, callback};
                        }
                        finally {
                            // a batch is saved whole or not at all
                            if (database != null && database.inTransaction())
                                database.endTransaction();
                        }

                        // An empty array never enters the loop and reports success with -1.
                        output = new Object[]{true, callback,ticket};
                    }
                    return output;
                }
            }.execute(mDatabase, macAddress, jsonHistories, callback);
            result = true;
        }
        return result;
    }


    /**
     * Runs one SQL statement that returns no rows, such as INSERT, UPDATE, DELETE or a schema
     * change, on the writable database.
     */
    public static boolean asyncSQLCommand(Context context, final String sqlCommend, final AsyncCommendCallback asyncActionCallback) {
        boolean result = false;
        logHelper(Log.INFO, "asyncSQLCommand");
        init(context);
        if (mDatabase != null) {
            new AsyncTask<Object, Void, Object[]>() {
                @Override
                protected void onPostExecute(Object[] objects) {
                    logHelper(Log.INFO, "asyncSQLCommand--onPostExecute");
                    if (objects != null && objects.length >= 2) {
                        Boolean done = (boolean) objects[0];
                        AsyncCommendCallback asyncActionCallback = (AsyncCommendCallback) objects[1];
                        if (asyncActionCallback != null) {
                            if (done)
                                asyncActionCallback.success();
                            else
                                asyncActionCallback.failure();
                        }
                    }
                }

                @Override
                protected Object[] doInBackground(Object... params) {
                    logHelper(Log.INFO, "asyncSQLCommand--doInBackground");
                    Object[] output;
                    if (params.length < 3) {
                        output = new Object[]{false, null};
                    } else {
                        final R2Database database = (R2Database) params[0];
                        final String sqlCommend = (String) params[1];
                        final AsyncCommendCallback asyncActionCallback = (AsyncCommendCallback) params[2];
                        logHelper(Log.INFO, "asyncSQLCommand--doInBackground"+sqlCommend);
                        try {
                            // execSQL runs a single statement and returns nothing, so the callback
                            // learns only whether it threw.
                            database.getWritableDatabase().execSQL(sqlCommend);
                        } catch (Exception ex) {
                            if(ex!=null)
                                logHelper(Log.ERROR, "asyncSQLCommand--Exceptioon:" + ex.toString());
                            return new Object[]{false, asyncActionCallback};
                        }

                        output = new Object[]{true, asyncActionCallback};
                    }
                    return output;
                }
            }.execute(mDatabase, sqlCommend, asyncActionCallback);
            result = true;
        }
        return result;
    }

    /**
     * option takes android.util.Log priority constants. VERBOSE maps to slf4j trace and the others
     * to the matching level. Any other value, such as Log.ASSERT, logs nothing.
     */
    public static void logHelper(int option,String logText)
    {
        switch (option)
        {
            case Log.VERBOSE:
                android.util.Log.v(TAG, logText);
                LOG.trace(logText);
                break;
            case Log.DEBUG:
                android.util.Log.d(TAG, logText);
                LOG.debug(logText);
                break;
            case Log.INFO:
                android.util.Log.i(TAG, logText);
                LOG.info(logText);
                break;
            case Log.WARN:
                android.util.Log.w(TAG, logText);
                LOG.warn(logText);
                break;
            case Log.ERROR:
                android.util.Log.e(TAG, logText);
                LOG.error(logText);
                break;

            default:
                break;
        }
    }

}
