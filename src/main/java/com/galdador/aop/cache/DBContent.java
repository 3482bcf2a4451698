/*
 * Names the columns of a media-item table, gives the column list for creating it, and enumerates
 * column positions. ColumnName's ordinals follow the order of CREATE_TABLE_SCHEMA, not the order
 * in which the name constants are declared; for example, ALBUM comes before DATE_TAKEN in the
 * schema. So a cursor over all columns in table order can be read with ColumnName.X.ordinal().
 */
package com.galdador.aop.cache;

import android.provider.BaseColumns;

/**
 * Abstract and holding only constants, so it is used for its names; BaseColumns supplies _ID as
 * "_id".
 */
public abstract class DBContent implements BaseColumns {

	/**
	 * The string values, not the constant names, are the stored column names. Editing a value
	 * renames the column for new tables, and the new name no longer matches tables that already
	 * exist.
	 */
	public static final String MEDIA_TYPE = "_media_type";
	public static final String URL = "_url";
	public static final String TITLE = "_title";
	public static final String CREATOR = "_creator";
	public static final String DESCRIPTION = "_description";
	public static final String PUBLISHER = "_pubilsher";
	public static final String DATE_TAKEN = "_date_taken";
	public static final String ALBUM = "_album";
	public static final String FORMAT = "_format";
	public static final String FILE_SIZE = "_file_size";
	public static final String ALBUM_URL = "_album_url";
	public static final String DEVICE_NAME = "_device_name";
	public static final String DEVICE_UUID = "_device_uuid";
	public static final String GENRE = "_genre";
	public static final String ACTOR = "_actor";
	public static final String ARTIST = "_artist";
	public static final String TRACK_NO = "_track_no";
	public static final String RESOLUTION = "_resolution";
	public static final String DURATION = "_druation";
	public static final String BIT_RATE = "_bit_rate";
	public static final String CONTAINER_ID = "_container_id";
	public static final String PROTOCOL_NAME = "_protocol_name";
	public static final String CHILD_COUNT = "_child_count";
	public static final String THUMBNAIL_URL = "_thumbnail_url";
	public static final String PARENT_CONTAINER_ID = "_parent_container_id";
	

	/**
	 * The literal "_title" must stay equal to TITLE's value; LOWER makes the sort ignore letter
	 * case, so "apple" and "Apple" sort together before "banana".
	 */
	public static final String ORDER_BY_NAME_ASC = "LOWER(_title) ASC";

    /**
     * Adding a column means inserting it at the same position here and in CREATE_TABLE_SCHEMA;
     * otherwise every later ordinal points at the wrong column.
     */
    public enum ColumnName {
    	COL_ID,					// 0 Integer
    	COL_MEDIA_TYPE,			// 1 String	
    	COL_URL,				// 2 String
    	COL_TITLE,				// 3  String
    	COL_CREATOR,			// 4 String
    	COL_DESCRIPTION,		// 5 String
    	COL_PUBLISHER,			// 6 String
    	COL_ALBUM,				// 7 String
    	COL_DATE_TAKEN,			// 8 String
    	COL_FILE_SIZE,			// 9 Integer
    	COL_FORMAT,				// 10 String
        COL_ALBUMURL,			// 11 String
        COL_DEVICE_NAME,		// 12 String
        COL_DEVICE_UUID,		// 13 String
        COL_GENRE,				// 14 String
        COL_ARTIST,				// 15 String
        COL_RESOLUTION,			// 16 String
        COL_DURATION,			// 17 Integer
        COL_TRACK_NO,			// 18 String
        COL_ACTOR,				// 19 String
        COL_BIT_RATE,			// 20 String
        COL_CONTAINERID,		// 21 String
        COL_PROTOCOLNAME,		// 22 String
        COL_CHILDCOUNT,			// 23 String
        COL_THUMBNAILURL,		// 24 String
        COL_PARENTCONTAINERID,	// 25 String
    }
    
    /**
     * Holds only the parenthesised column list, with no CREATE TABLE keyword or table name, so a
     * caller must put those in front itself. Declaring _ID as INTEGER primary key makes it the
     * SQLite rowid.
     */
    public static final String CREATE_TABLE_SCHEMA =
        		" (" +
        		DBContent._ID + " INTEGER primary key, " +
		  		DBContent.MEDIA_TYPE + " text, " +
		        DBContent.URL + " text, " +
		        DBContent.TITLE + " text, " +
		        DBContent.CREATOR + " text, " +
		        DBContent.DESCRIPTION + " text, " +
		        DBContent.PUBLISHER + " text, " +
		        DBContent.ALBUM + " text, " +
		        DBContent.DATE_TAKEN + " text, " +
		        DBContent.FILE_SIZE + " INTEGER, " +
		        DBContent.FORMAT + " text, " +
		        DBContent.ALBUM_URL + " text, " +
		        DBContent.DEVICE_NAME + " text, " +
		        DBContent.DEVICE_UUID + " text, " +
		        DBContent.GENRE + " text, " +
		        DBContent.ARTIST + " text, " +
		        DBContent.RESOLUTION + " text, " +
		        DBContent.DURATION + " INTEGER, " +
		        DBContent.TRACK_NO + " text, " +
		        DBContent.ACTOR + " text, " +
		        DBContent.BIT_RATE + " text, " +
		        DBContent.CONTAINER_ID + " text, " +
		        DBContent.PROTOCOL_NAME + " text, " +
		        DBContent.CHILD_COUNT + " text, " +
		        DBContent.THUMBNAIL_URL + " text, " +
		        DBContent.PARENT_CONTAINER_ID + " text" +
		        ")";
}
