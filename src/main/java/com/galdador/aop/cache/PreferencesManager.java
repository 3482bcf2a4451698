/*
 * Stores key/value preferences as text rows in the SQLite table "dataset" inside prefs.db, and
 * reads them back as strings, longs, ints or booleans. Each getter queries the value column for
 * rows whose key equals the given key and takes the first row. Each typed setter converts its
 * value to a string and goes through putString, which updates existing rows or inserts a new one.
 * All methods share one lazily created DatabaseHelper.
 */
package com.galdador.aop.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galdador.aop.debug.L;

public class PreferencesManager {
	
	private final static String TAG = PreferencesManager.class.getSimpleName();
	
    /*----------------------------------------------------------------------
     *  Preferences keys
     *----------------------------------------------------------------------*/
	public static final String PREFERENCE_BACKGROUND_SYNC_MODE = "com.galdador.aop.pref.BACKGROUND_SYNC_MODE";
	public static final String PREFERENCE_SYNC_DATA_UPDATED = "com.galdador.aop.pref.SYNC_DATA_UPDATED";
	
	private final static String COLUMN_KEY = "key";
	private final static String COLUMN_VALUE = "value";
	
	/**
	 * Built from the Context passed on the first call to getHelper; contexts passed on later calls
	 * are ignored.
	 */
	private static DatabaseHelper sHelper = null;
	
	private static DatabaseHelper getHelper(Context context) {
		if (sHelper == null) {
			sHelper = new DatabaseHelper(context);
		}
		
		return sHelper;
	}
	
    public static String getString(Context context, String key, String defValue) {                
    	
    	// String.valueOf turns a null key into the text "null", so a null key looks up rows keyed
    	// "null" rather than failing.
    	Cursor c = getHelper(context).getReadableDatabase().query(
    			DatabaseHelper.TABLE_NAME, new String[] { COLUMN_VALUE }, 
    			COLUMN_KEY + " = ?", new String[] { String.valueOf(key) }, null, null, null);
    	
        return getString(c, defValue);
    }
    
    /**
     * Takes ownership of the cursor, which is closed on every path, including when no row exists.
     * Returns defValue when there is no row or the stored value is SQL NULL.
     */
    public static String getString(Cursor c, String defValue) {

        // get the value
        try {
            if (c != null && c.moveToFirst()) {

                String val = c.getString(0);
                return (val != null) ? val : defValue;
            }
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return defValue;
    }
    
    public static long getLong(Context context, String key, long defValue) {
    	Cursor c = getHelper(context).getReadableDatabase().query(
    			DatabaseHelper.TABLE_NAME, new String[] { COLUMN_VALUE }, 
    			COLUMN_KEY + " = ?", new String[] { String.valueOf(key) }, null, null, null);
    	
        // When a row exists, getString(c, ...) reads and closes the cursor; only the no-row branch
        // closes it here. A stored NULL comes back as String.valueOf(defValue) and parses to
        // defValue; a stored "12x" throws NumberFormatException and also yields defValue.
        if (c != null && c.moveToFirst()) {
            String val = getString(c, String.valueOf(defValue));

            try {
                return Long.parseLong(val);
            } catch (NumberFormatException e) {
                // Nothing to do
            }
        } else if (c != null) {
            c.close();
        }

        return defValue;
    }

    public static int getInt(Context context, String key, int defValue) {
    	Cursor c = getHelper(context).getReadableDatabase().query(
    			DatabaseHelper.TABLE_NAME, new String[] { COLUMN_VALUE }, 
    			COLUMN_KEY + " = ?", new String[] { String.valueOf(key) }, null, null, null);
        // Follows the same flow as getLong; a stored "2147483648" overflows int, so parseInt
        // throws and defValue is returned.
        if (c != null && c.moveToFirst()) {
            final String val = getString(c, String.valueOf(defValue));

            try {
                return Integer.parseInt(val);
            } catch (NumberFormatException e) {
                // Nothing to do
            }
        } else if (c != null) {
            c.close();
        }

        return defValue;
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
    	Cursor c = getHelper(context).getReadableDatabase().query(
    			DatabaseHelper.TABLE_NAME, new String[] { COLUMN_VALUE }, 
    			COLUMN_KEY + " = ?", new String[] { String.valueOf(key) }, null, null, null);
    	if (c != null) {
    		if (c.moveToFirst()) {
    			// Booleans are stored as "1" or "0", and any value other than "0" reads as true,
    			// so a stored "yes" gives true. A NULL value becomes def and keeps defValue.
    			final String def = defValue ? "1" : "0";
    			defValue = !getString(c, def).equals("0");
    		} else {
    			c.close();
    		}
    	}

    	return defValue;
    }
    
    /**
     * True when at least one row has this key, even if its value is NULL.
     */
    public static boolean hasKey(Context context, String key) {
    	Cursor c = getHelper(context).getReadableDatabase().query(
    			DatabaseHelper.TABLE_NAME, new String[] { COLUMN_VALUE }, 
    			COLUMN_KEY + " = ?", new String[] { String.valueOf(key) }, null, null, null);
    	if (c != null) {
    		try {
    			if (c.moveToFirst()) {
    				return true;
    			}
    		} finally {
    			c.close();
    		}
    	}
    	return false;
    }
    
    private static boolean hasKeyDBOnly(Context context, String key) {
    	Cursor c = getHelper(context).getReadableDatabase().query(
    			DatabaseHelper.TABLE_NAME, new String[] { COLUMN_VALUE }, 
    			COLUMN_KEY + " = ?", new String[] { String.valueOf(key) }, null, null, null);
    	if (c != null) {
    		try {
    			if (c.moveToFirst()) {
    				return true;
    			}
    		} finally {
    			c.close();
    		}
    	}

    	return false;
    }

    /**
     * There is no unique constraint on the key column, so the existence check chooses between
     * update and insert. An update rewrites every row with the key, while the getters read only
     * the first. A null val is stored as SQL NULL, which the getters treat as missing.
     */
    public static void putString(Context context, String key, String val) throws IllegalArgumentException {
    	ContentValues values = new ContentValues();
    	values.put(COLUMN_KEY, key);
    	values.put(COLUMN_VALUE, val);
    	
    	if (hasKeyDBOnly(context, key)) {
	    	getHelper(context).getWritableDatabase().update(DatabaseHelper.TABLE_NAME, values, 
	    			COLUMN_KEY + " = ?", new String[] { String.valueOf(key) });
    	} else {
    		getHelper(context).getWritableDatabase().insert(DatabaseHelper.TABLE_NAME, null, values);
    	}
    	
    }

    public static void putLong(Context context, String key, long val) {
    	try {
    		// Stored as decimal text, so 42L becomes "42", which getLong parses back.
    		putString(context, key, String.valueOf(val));
    	} catch (IllegalArgumentException e) {
    		L.e(TAG, "putLong for DB failed: " + e.getMessage());
    	}
    }

    public static void putInt(Context context, String key, int val) {
    	try {
    		putString(context, key, String.valueOf(val));
    	} catch (IllegalArgumentException e) {
    		L.e(TAG, "putInt for DB failed: " + e.getMessage());
    	}
    }

    public static void putBoolean(Context context, String key, boolean val) {
    	// "1" and "0" are the forms getBoolean expects; String.valueOf on data leaves it
    	// unchanged.
    	final String data = val ? "1" : "0";

    	try {
    		putString(context, key, String.valueOf(data));
    	} catch (IllegalArgumentException e) {
    		L.e(TAG, "putBoolean for DB failed: " + e.getMessage());
    	}
    }
    
    public static boolean remove(Context context, String key) {
    	int delCount;
    	// A null context or key skips the database and reports false; otherwise the result is true
    	// when at least one row was deleted.
    	if (context != null && key != null) {
	    	try {
	    		delCount = getHelper(context).getWritableDatabase().delete(
	    				DatabaseHelper.TABLE_NAME, COLUMN_KEY + " = ?", new String[] { key });
	    	} catch (IllegalArgumentException e) {
	    		delCount = 0;
	    		L.e(TAG, "remove key " + key + " for DB failed: " + e.getMessage());
	    	}
    	} else {
    		delCount = 0;
    	}
    	return delCount > 0;
    }
    
    public static void removeAllPreferences(Context context) {
    	try {
    		// A null whereClause deletes every row in the table but keeps the table itself.
    		getHelper(context).getWritableDatabase().delete(
    				DatabaseHelper.TABLE_NAME, null, null);
    	} catch (IllegalArgumentException e) {
    		L.e(TAG, "removeAllPreferences for DB failed: " + e.getMessage());
    	}
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	public static final String TABLE_NAME = "dataset";
    	
    	private static final String DB_FILE_NAME = "prefs.db";
    	
    	private static final int VERSION = 1;

    	public DatabaseHelper(Context context) {
			super(context, DB_FILE_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The id INTEGER PRIMARY KEY is filled automatically on insert, since putString
			// supplies only key and value.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + "id INTEGER PRIMARY KEY, " 
					+ COLUMN_KEY + " TEXT, " + COLUMN_VALUE + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
