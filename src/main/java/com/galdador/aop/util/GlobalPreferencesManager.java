/*
 * Stores string key/value preferences, with typed wrappers for long, int and boolean, in one of
 * two backends chosen on every call by Utils.isUsePortal: a content provider at URI, or a local
 * SQLite table in preferences.db reached through a lazily created shared DatabaseHelper. Every
 * typed reader and writer goes through the same lookup on the key column, and numbers and booleans
 * are stored as their text forms. On the local path each call first passes through getHelper,
 * which withholds the database until the sync flag in PreferencesManager is set, except for the
 * three login-account keys. While the database is withheld, reads return the caller's default and
 * writes and deletes do nothing. close() drops the shared helper, so the next allowed call opens a
 * fresh one.
 */
package com.galdador.aop.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.R;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.cache.RcsManager;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.belvolia.Utils;

public class GlobalPreferencesManager {
	public static final String TAG = "GlobalPreferencesManager";
	
	public static final String DB_FILE_NAME = "preferences.db";
    /**
     * Content provider address used on the portal path; its authority is the same text as
     * AUTHORITY.
     */
    public static final Uri URI = Uri.parse("content://com.galdador.ccd.providers.GlobalPreferences");
    public static final String AUTHORITY = "com.galdador.ccd.providers.GlobalPreferences";
    /**
     * Column names shared by the provider selections and the local table built in
     * DatabaseHelper.onCreate.
     */
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_VALUE = "value";

    /**
     * Shared helper created by getHelper on the first allowed local access and reused by every
     * caller until close() clears it; it keeps the Context it was first built with.
     */
    private static DatabaseHelper sHelper;

	/**
	 * Key names offered to callers; none of them is read inside this class, and each is stored
	 * like any other key.
	 */
	public static final String PREFERENCE_KEY_USE_PORTAL = "com.galdador.aop.prefs.USE_PORTAL";
	public static final String PREFERENCE_SYNC_CAMERAROLL = "preference_sync_cameraroll";
	public static final String PREFERENCE_REGISTRATION_TOKEN = "azure_registration_token";
	public static final String PREFERENCE_CLOUD_PC_DEVICE_ID = "cloud_pc_device_id";
	public static final String PREFERENCE_CLOUD_PC_USER_ID = "cloud_user_id";
	public static final String PREFERENCE_CLOUD_PC_CONNECTION_STATE = "cloud_pc_device_connection_state";
	public static final String PREFERENCE_MOBILE_NETWORK_SYNCING = "com.galdador.ccd.prefs.PREFERENCE_MOBILE_NETWORK_SYNCING";

	/**
	 * The portal path puts the key inline in single quotes in the selection, while the local path
	 * binds it as a ? argument. If getHelper withholds the database, the cursor stays null and def
	 * comes back. Nothing makes keys unique, so with several matching rows the first row returned
	 * wins.
	 */
	public static String getString(Context c, String key, String def) {
		Cursor cursor = null;
		if (Utils.isUsePortal(c)) {
			cursor = c.getContentResolver().query(URI, new String[]{COLUMN_VALUE}, COLUMN_KEY + " = '" + key + "'", null, null);
		} else {
			DatabaseHelper helper = getHelper(c, key);
			if (helper != null) {
				cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_NAME, new String[]{COLUMN_VALUE}, COLUMN_KEY + " = ?", new String[]{key}, null, null, null);
			}
		}
		return getString(cursor, def);
	}
    
    /**
     * Takes ownership of the cursor: it reads column 0 of the first row and closes a non-null
     * cursor before returning, so callers must not use it afterwards. A null cursor, no row, or a
     * NULL column value all yield def; for example, a NULL value with def "x" returns "x".
     */
    public static String getString(Cursor cursor, String def){  
        String value = def;          
        if(cursor != null){
            try {
                if(cursor.moveToFirst()){                   
                    String v = cursor.getString(0);                  
                    if(v != null){
                        value = v;
                    }
                }
            } finally {
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }            
        }else{
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return value;
    }
    
    /**
     * Parses the stored text as a long. No row, a withheld database, or unparsable text leaves
     * def. A NULL value makes getString return String.valueOf(def), which parses back to def. For
     * example, a stored "42" gives 42, and a stored "abc" with def 7 gives 7.
     */
    public static long getLong(Context c, String key, long def){
        long value = def;
        Cursor cursor = null;
        if (Utils.isUsePortal(c)) {        	
        	cursor = c.getContentResolver().query(URI, new String[]{COLUMN_VALUE}, COLUMN_KEY + " = '" + key + "'", null, null);
        } else {
        	DatabaseHelper helper = getHelper(c, key);
        	if(helper != null){
        		cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_NAME, new String[]{COLUMN_VALUE}, COLUMN_KEY + " = ?", new String[]{key}, null, null, null);
        	}
        }
        if(cursor != null){
            try {
                if(cursor.moveToFirst()){
                    // getString closes the cursor itself, so the close calls below find it already
                    // closed and skip it.
                    String v = getString(cursor, String.valueOf(def));
                    value = Long.parseLong(v);
                }
            } catch (NumberFormatException e) {
                if(!cursor.isClosed()){
                    cursor.close();
                }
            }finally{
                if(!cursor.isClosed()){
                    cursor.close();
                }
            }
        }
        return value;
    }

	/**
	 * Same flow as getLong, using Integer.parseInt. A stored value outside the int range, such as
	 * "3000000000", throws NumberFormatException and returns def.
	 */
	public static int getInt(Context c, String key, int def)	{
		int value = def;
        Cursor cursor = null;
        if (Utils.isUsePortal(c)) {        	
        	cursor = c.getContentResolver().query(URI, new String[]{COLUMN_VALUE}, COLUMN_KEY + " = '" + key + "'", null, null);
        } else {
        	DatabaseHelper helper = getHelper(c, key);
        	if(helper != null){
        		cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_NAME, new String[]{COLUMN_VALUE}, COLUMN_KEY + " = ?", new String[]{key}, null, null, null);
        	}
        }
        if(cursor != null){
            try {
                if(cursor.moveToFirst()){
                    String v = getString(cursor, String.valueOf(def));
                    value = Integer.parseInt(v);
                }
            } catch (NumberFormatException e) {
                if(!cursor.isClosed()){
                    cursor.close();
                }
            }finally{
                if(!cursor.isClosed()){
                    cursor.close();
                }
            }
        }
        return value;
	}

	/**
	 * When no row is found, the else branch closes the cursor; when a row exists, getString closes
	 * it. A NULL value falls back to "1" or "0" taken from def.
	 */
	public static boolean getBoolean(Context c, String key, boolean def) {
		boolean value = def;
        Cursor cursor = null;
        if (Utils.isUsePortal(c)) {        	
        	cursor = c.getContentResolver().query(URI, new String[]{COLUMN_VALUE}, COLUMN_KEY + " = '" + key + "'", null, null);
        } else {
        	DatabaseHelper helper = getHelper(c, key);
        	if(helper != null){
        		cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_NAME, new String[]{COLUMN_VALUE}, COLUMN_KEY + " = ?", new String[]{key}, null, null, null);
        	}
        }
        if(cursor != null){
            if(cursor.moveToFirst()){
                // Only the exact text "0" reads as false, so "1" from putBoolean, and also a
                // stored "true" or "5", reads as true.
                value = getString(cursor, def?"1":"0").equals("0")? false:true;
            }else{
                cursor.close();
            }
        }
        return value;
	}

	/**
	 * True when at least one row matches the key, even if its value is NULL. It answers false
	 * while getHelper withholds the local database.
	 */
	public static boolean hasKey(Context c, String key)	{
		boolean has = false;
        Cursor cursor = null;
        if (Utils.isUsePortal(c)) {        	
        	cursor = c.getContentResolver().query(URI, new String[]{COLUMN_VALUE}, COLUMN_KEY + " = '" + key + "'", null, null);
        } else {
        	DatabaseHelper helper = getHelper(c, key);
        	if(helper != null){
        		cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_NAME, new String[]{COLUMN_VALUE}, COLUMN_KEY + " = ?", new String[]{key}, null, null, null);
        	}
        }
        if(cursor != null){
            try {
                if(cursor.moveToFirst()){
                    has = true;
                }
            } finally {
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }            
        }
        return has;
	}

    /**
     * Upserts the value. hasKey chooses between update and insert, because the local table does
     * not enforce unique keys and an unconditional insert would add a second row for the same key;
     * the update rewrites every matching row. hasKey makes its own isUsePortal and getHelper
     * checks. When the database is withheld, hasKey is false and the insert is skipped as well.
     */
    public static void putString(Context c, String key, String value) throws IllegalArgumentException{
    	ContentValues cv = new ContentValues();
    	cv.put(COLUMN_KEY, key);
    	cv.put(COLUMN_VALUE, value);
    	boolean usePortal = Utils.isUsePortal(c);
    	if(hasKey(c, key)){
    		if(usePortal){
    			c.getContentResolver().update(URI, cv, COLUMN_KEY + " = '" + key + "'", null);
    		}else{
    			DatabaseHelper helper = getHelper(c, key);
    			if(helper != null){
					helper.getWritableDatabase().update(DatabaseHelper.TABLE_NAME, cv, COLUMN_KEY + " = ?", new String[]{key});
				}
    		}
    	}else{
    		if(usePortal){
    			c.getContentResolver().insert(URI, cv);
    		}else{
    			DatabaseHelper helper = getHelper(c, key);
    			if(helper != null){
					helper.getWritableDatabase().insert(DatabaseHelper.TABLE_NAME, null, cv);
				}
    		}
    	}
    }
    
    /**
     * Stores the decimal text, so -5 becomes "-5". Only IllegalArgumentException is caught and
     * logged; other exceptions reach the caller.
     */
    public static void putLong(Context c, String key, long value) {
    	try {
    		putString(c, key, String.valueOf(value));
    	} catch (IllegalArgumentException e) {
    		L.e(TAG, "putLong for DB failed: " + e.getMessage());
		}
	}

	/**
	 * Same as putLong for an int value.
	 */
	public static void putInt(Context c, String key, int value) {
		try {
			putString(c, key, String.valueOf(value));
		} catch (IllegalArgumentException e) {
			L.e(TAG, "putInt for DB failed: " + e.getMessage());
		}
	}

	/**
	 * Writes "1" for true and "0" for false, the form getBoolean expects.
	 */
	public static void putBoolean(Context c, String key, boolean value) {
		try {
			putString(c, key, String.valueOf(value?"1":"0"));
		} catch (IllegalArgumentException e) {
			L.e(TAG, "putBoolean for DB failed: " + e.getMessage());
		}
	}
    
    /**
     * Returns true only if at least one row was deleted. A null context or key, a withheld
     * database, or a caught IllegalArgumentException all give false.
     */
    public static boolean remove(Context c, String key){
    	boolean success = false;
        try {
        	if (c != null && key != null) {
	    		if(Utils.isUsePortal(c)) {
					success = c.getContentResolver().delete(URI, COLUMN_KEY + " = '" + key + "'", null) > 0;
				} else {
					DatabaseHelper helper = getHelper(c, key);
					if(helper != null){
						success = helper.getWritableDatabase().delete(DatabaseHelper.TABLE_NAME, COLUMN_KEY + " = ?", new String[]{key}) > 0;
					}
				}
        	}
		} catch (IllegalArgumentException e) {
			success = false;
			L.e(TAG, "remove key " + key + " for DB failed: " + e.getMessage());
		}
        return success;
    }
    
    /**
     * Deletes every row except the login account name and the keys in extraKeys. The selection
     * starts non-empty, so each extra key is joined with AND; for example, {"a","b"} gives key !=
     * 'preference_login_account_name' AND key != 'a' AND key != 'b'. On the local path getHelper
     * checks extraKeys[0], so the array needs at least one element there.
     */
    public static void removeAllPreferences(Context c, String[] extraKeys) {
        try {
        	String statment = COLUMN_KEY + " != 'preference_login_account_name'";
        	for(int i=0; i < extraKeys.length; i++){
        		statment += (statment.length()==0? "":" AND ") + COLUMN_KEY + " != '" + extraKeys[i] + "'";
        	}
        	if(Utils.isUsePortal(c)) {
        		c.getContentResolver().delete(URI, statment, null);
        	}else{
        		DatabaseHelper helper = getHelper(c, extraKeys[0]);
        		if(helper != null){
        			helper.getWritableDatabase().delete(DatabaseHelper.TABLE_NAME, statment, null);
        		}
        	}
		} catch (IllegalArgumentException e) {
			L.e(TAG, "removeAllPreferences for DB failed: " + e.getMessage());
		}
	}
    
	/**
	 * A null selection matches all rows. The empty key is not an account key, so on the local path
	 * the delete happens only after the sync flag is set.
	 */
	public static void removeAllPreferences(Context c) {
		try {
			if (Utils.isUsePortal(c)) {
				c.getContentResolver().delete(URI, null, null);
			} else {
				DatabaseHelper helper = getHelper(c, "");
				if (helper != null) {
					helper.getWritableDatabase().delete(DatabaseHelper.TABLE_NAME, null, null);
				}
			}
		} catch (IllegalArgumentException e) {
			L.e(TAG, "removeAllPreferences for DB failed: " + e.getMessage());
		}
	}

	/**
	 * After this call, the next allowed local access through getHelper builds a new helper.
	 */
	public static void close() {
		if (sHelper != null) {
			sHelper.close();
			sHelper = null;
		}
	}
    
    /**
     * Gate for the local database. It returns the shared helper, creating it on first use, when
     * the key is an account key or PreferencesManager reports the sync flag true; otherwise it
     * returns null, which every caller treats as skipping the database. Switching on a null String
     * throws NullPointerException, which remove avoids by checking key first.
     */
    private static DatabaseHelper getHelper(Context c, String key){
    	// account keys are accessible even before sync data has been received
    	boolean noCheckingKey = false;
    	switch(key){
    	case "preference_login_account_name":
    	case "preference_login_account_type":
    	case "preference_login_account_email":
    		noCheckingKey = true;
    		break;
    	}
    	DatabaseHelper helper;
    	if(noCheckingKey || PreferencesManager.getBoolean(c, "com.galdador.aop.pref.SYNC_DATA_UPDATED", false)){
    		if(sHelper == null){
        		sHelper = new DatabaseHelper(c);
        	}
    		helper = sHelper;
    	}else{
    		helper = null;
    		L.w(TAG, "application have received sync data.");
    	}
        return helper;
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public static final String TABLE_NAME = "dataset";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade for existing files; onCreate
         * runs only for a new file.
         */
        private static final int VERSION = 3;
        private Context mContext;
        
        public DatabaseHelper(Context context) {
            super(context, DB_FILE_NAME, null, VERSION);
            mContext = context;
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
        	// Produces CREATE TABLE IF NOT EXISTS dataset(id INTEGER PRIMARY KEY, key TEXT, value
        	// TEXT). Nothing makes key unique, which is why putString checks hasKey before
        	// inserting.
        	StringBuilder sb = new StringBuilder();
        	sb.append("CREATE TABLE IF NOT EXISTS ");
        	sb.append(TABLE_NAME);
        	sb.append("(id INTEGER PRIMARY KEY, ");
        	sb.append(COLUMN_KEY);
        	sb.append(" TEXT, ");
        	sb.append(COLUMN_VALUE);
        	sb.append(" TEXT)");
            db.execSQL(sb.toString());
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        	// No schema is changed, so existing rows survive. Only a target version of 3 triggers
        	// any work; other versions just log.
        	Log.i(TAG, "onUpgrade() oldVersion = " + oldVer + ", newVersion = " + newVer);
			switch (newVer) {
				case 3:
				// The background service request is sent only when running inside the com.galdador.ccd
				// package.
				if ("com.galdador.ccd".equals(mContext.getPackageName())) {
					L.i(TAG, "Portal is upgraded to 3.0, check account has necessory informaion.");
					// setPackage restricts the service intent to this same package; the extras are
					// passed through exactly as given.
					Intent intent = new Intent("com.galdador.ccd.backgroundservice");
					intent.setPackage(mContext.getPackageName());
					intent.putExtra("bundle_process_type", 176);
					intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", "0000000602000001");
					mContext.startService(intent);
				}
					break;
			}
        }
    }
    
    /**
     * A thread that, when run, sends a credential-request broadcast restricted by a permission
     * read from resources.
     */
    private static class NotifyPreferenceDBChangedThread extends Thread {
    	private Context mContext;
    	
    	public NotifyPreferenceDBChangedThread(Context c) {
    		mContext = c;
		}
    	
    	@Override
    	public void run() {
    		// Locking on the TAG string constant serialises concurrent runs of this thread, and of
    		// any other code that locks on the same constant.
    		synchronized (TAG) {
    			RcsManager mRcsManager = new RcsManager(mContext);
    			// Continues only when RcsManager reports this app's own package as the best RCS
    			// one.
    			if(mRcsManager == null || !mRcsManager.isBestRcs(mContext.getApplicationInfo().packageName)){
    				L.i(TAG, "Application is not best RCS, won't notify changes.");
    				return;
    			}
    			String permission = mContext.getString(R.string.aop_data_sync_permission);
    			// An empty permission resource disables the broadcast; otherwise only receivers
    			// holding that permission get it.
    			if (!TextUtils.isEmpty(permission)) {
    				Intent migrateIntent = new Intent("com.galdador.aop.action.REQUEST_CREDENTIAL");
    				migrateIntent.putExtra("com.galdador.aop.extra.EXTRA_RCS_PACKAGE_NAME", mContext.getApplicationInfo().packageName);
    				migrateIntent.putExtra("com.galdador.aop.extra.MIGRATE_OPTION", 64);
    				mContext.sendBroadcast(migrateIntent, permission);
        		}
			}
    	}
    }
}
