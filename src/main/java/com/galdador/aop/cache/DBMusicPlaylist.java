/*
 * Describes the music playlist table: its name, content URI, column names, the SQL to create and
 * drop it, and two read projections with matching index enums. getProjection picks the 30-column
 * PROJECTION or the 25-column PROJECTION_223 based on InnerUtil.isMusicBeyond2_3. That check is
 * true when the music package it looks up is absent or at version code 2320000 or above. The enum
 * ordinals follow projection order, which differs from the column order in CREATE_TABLE_SQL, so
 * the indexes are valid only on cursors queried with one of these projections.
 */
package com.galdador.aop.cache;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Final with a private constructor, so it serves only as a holder of constants and static helpers;
 * BaseColumns contributes _ID.
 */
public final class DBMusicPlaylist implements BaseColumns {
    
    public static final String URI_TAIL = "DBMusicPlaylist";
    
    /**
     * Appends URI_TAIL to DBManager.mBaseUri once, when this class is initialised; URI_TAIL and
     * TABLE_NAME hold the same text.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(DBManager.mBaseUri, URI_TAIL);
    
    public static final String TABLE_NAME = "DBMusicPlaylist";
    
    /**
     * The string values are the real column names; for example, DEVICE_ID is stored as
     * "_divice_id", so queries and raw SQL must use these constants rather than retyped names.
     */
    public static final String UID = "_uid";
    public static final String PLAYLIST_ID = "_playlist_id"; 
    public static final String PLAYLIST_NAME = "_playlist_name"; 
    public static final String PLAYLIST_VERSION = "_playlist_version"; 
    public static final String PLAYLIST_COUNT = "_playlist_count"; 
    public static final String IS_PLAYLIST = "_is_playlist"; 
    public static final String TITLE = "_title"; 
    public static final String LOCATION = "_location"; 
    public static final String URL = "_url"; 
    public static final String DURATION = "_duration";
    public static final String DESCRIPTION = "_description";
    public static final String FILE_SIZE = "_file_size";
    public static final String PROTOCOL_NAME = "_protocol_name";
    public static final String GUID = "_guid"; 
    public static final String ALBUM_NAME = "_album_name";
    public static final String ALBUM_ARTIST = "_album_artist";
    public static final String ARTIST = "_artist"; 
    public static final String GENRE = "_genre"; 
    public static final String DATE = "_date"; 
    public static final String DEVICE_ID = "_divice_id"; 
    public static final String SOURCE = "_source";
    public static final String TRACK_NUMBER = "_track_number";
    public static final String YEAR = "_year";
    public static final String COMPOSER = "_composer";
    public static final String DISC_NUMBER = "_disc_number";
    public static final String ALBUM_URL = "_album_url";
    public static final String PARENTCONTAINERID = "_parentcontainerid";
    public static final String SOURCEDMSID = "_sourcedmsid";
    public static final String PREVITEMID = "_previtemid";
    public static final String ORDER_BY_ID_ASC = "_id ASC";
    
    private DBMusicPlaylist() {
        
    }
    
    /**
     * Index n of this array is column n of a cursor queried with it, and equals ColumnName ordinal
     * n. ALBUM_ARTIST sits at 25 here, although the table declares it right after ALBUM_NAME.
     */
    public static final String[] PROJECTION = new String[] {
        _ID,                         // 0 Integer
        UID,                         // 1 String
	    PLAYLIST_ID,                 // 2 Integer
	    PLAYLIST_NAME,               // 3 String
	    PLAYLIST_VERSION,            // 4 String
	    PLAYLIST_COUNT,              // 5 String 
	    IS_PLAYLIST,                 // 6 String
	    TITLE,                       // 7 String
	    LOCATION,                    // 8 String
	    URL,                         // 9 String
	    DURATION,                    // 10 Integer
	    DESCRIPTION,                 // 11 Integer
	    FILE_SIZE,                   // 12 Integer
	    PROTOCOL_NAME,               // 13 String
	    GUID,                        // 14 String
	    ALBUM_NAME,                  // 15 String
	    ARTIST,                      // 16 String
	    GENRE,                       // 17 String
	    DATE,                        // 18 String
	    DEVICE_ID,                   // 19 String
	    SOURCE,                      // 20 Integer
	    ALBUM_URL,                   // 21 String
	    PARENTCONTAINERID,           // 22 String
	    SOURCEDMSID,                 // 23 String
	    PREVITEMID,                  // 24 Integer
	    ALBUM_ARTIST,                // 25 String
	    TRACK_NUMBER,                // 26 String
	    YEAR,                        // 27 String
	    COMPOSER,                    // 28 String
	    DISC_NUMBER                  // 29 String
    };
    
    /**
     * Holds exactly the first 25 entries of PROJECTION, so a cursor built from it has indexes 0 to
     * 24 only.
     */
    public static final String[] PROJECTION_223 = new String[] {
        _ID,                         // 0 Integer
        UID,                         // 1 String
	    PLAYLIST_ID,                 // 2 Integer
	    PLAYLIST_NAME,               // 3 String
	    PLAYLIST_VERSION,            // 4 String
	    PLAYLIST_COUNT,              // 5 String 
	    IS_PLAYLIST,                 // 6 String
	    TITLE,                       // 7 String
	    LOCATION,                    // 8 String
	    URL,                         // 9 String
	    DURATION,                    // 10 Integer
	    DESCRIPTION ,                // 11 Integer
	    FILE_SIZE,                   // 12 Integer
	    PROTOCOL_NAME,               // 13 String
	    GUID,                        // 14 String
	    ALBUM_NAME,                  // 15 String
	    ARTIST,                      // 16 String
	    GENRE,                       // 17 String
	    DATE,                        // 18 String
	    DEVICE_ID,                   // 19 String
	    SOURCE,                      // 20 Integer
	    ALBUM_URL,                   // 21 String
	    PARENTCONTAINERID,           // 22 String
	    SOURCEDMSID,                 // 23 String
	    PREVITEMID                   // 24 Integer
    };
    
    /**
     * Example: with the checked package installed at version code 2310000, 2310000 < 2320000 gives
     * false and this returns PROJECTION_223. With the package missing or at 2320000, the check
     * gives true and this returns PROJECTION. Callers then need the enum that matches the returned
     * array.
     */
    public static String[] getProjection(Context context) {
        if (InnerUtil.isMusicBeyond2_3(context)) {
            return PROJECTION;
        } else {
            return PROJECTION_223;
        }
    }

    /**
     * Ordinals match PROJECTION_223 and coincide with the first 25 of ColumnName, so indexes 0 to
     * 24 mean the same column under either enum.
     */
    public enum ColumnName_223 {
        COL_ID,                    // 0 Integer
        COL_UID,                   // 1 String
	    COL_PLAYLIST_ID,           // 2 Integer
	    COL_PLAYLISTNAME,          // 3 String
	    COL_PLAYLIST_VER,          // 4 String
	    COL_PLAYLIST_COUNT,        // 5 String 
	    COL_ISPLAYLIST,            // 6 String
	    COL_TITLE,                 // 7 String
	    COL_LOCATION,              // 8 String
	    COL_URL,                   // 9 String
	    COL_DURATION,              // 10 Integer
	    COL_DESCRIPTION,           // 11 Integer
	    COL_FILESIZE,              // 12 Integer
	    COL_PROTOCOLNAME,          // 13 String
	    COL_GUID,                  // 14 String
	    COL_ALBUM_NAME,            // 15 String
	    COL_ARTIST,                // 16 String
	    COL_GENRE,                 // 17 String
	    COL_DATE,                  // 18 String
	    COL_DEVICE_ID,             // 19 String
	    COL_SOURCE,                // 20 Integer
	    COL_ALBUMURL,              // 21 String
	    COL_PARENTCONTAINERID,     // 22 String
	    COL_SOURCEDMSID,           // 23 String
	    COL_PREVITEMID             // 24 Integer
    }
    
    /**
     * Ordinals match PROJECTION; COL_ALBUM_ARTIST through COL_DISC_NUMBER (25 to 29) lie beyond
     * the last column of a PROJECTION_223 cursor, which ends at index 24.
     */
    public enum ColumnName {
        COL_ID,                    // 0 Integer
        COL_UID,                   // 1 String
	    COL_PLAYLIST_ID,           // 2 Integer
	    COL_PLAYLISTNAME,          // 3 String
	    COL_PLAYLIST_VER,          // 4 String
	    COL_PLAYLIST_COUNT,        // 5 String 
	    COL_ISPLAYLIST,            // 6 String
	    COL_TITLE,                 // 7 String
	    COL_LOCATION,              // 8 String
	    COL_URL,                   // 9 String
	    COL_DURATION,              // 10 Integer
	    COL_DESCRIPTION,           // 11 Integer
	    COL_FILESIZE,              // 12 Integer
	    COL_PROTOCOLNAME,          // 13 String
	    COL_GUID,                  // 14 String
	    COL_ALBUM_NAME,            // 15 String
	    COL_ARTIST,                // 16 String
	    COL_GENRE,                 // 17 String
	    COL_DATE,                  // 18 String
	    COL_DEVICE_ID,             // 19 String
	    COL_SOURCE,                // 20 Integer
	    COL_ALBUMURL,              // 21 String
	    COL_PARENTCONTAINERID,     // 22 String
	    COL_SOURCEDMSID,           // 23 String
	    COL_PREVITEMID,            // 24 Integer
	    COL_ALBUM_ARTIST,          // 25 String
	    COL_TRACK_NUMBER,          // 26 String
	    COL_YEAR,                  // 27 String
	    COL_COMPOSER,              // 28 String
	    COL_DISC_NUMBER            // 29 String
    }
    
    /**
     * The column order here differs from PROJECTION: a SELECT * cursor would put ALBUM_ARTIST at
     * index 16 and shift ARTIST and every later column, so the enum indexes would not fit it.
     * DESCRIPTION is declared INTEGER; under SQLite type affinity, text that does not look numeric
     * is still stored as text.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER primary key,  " +
            UID + " text, " +
            PLAYLIST_ID + " INTEGER, " +
            PLAYLIST_NAME + " text, " +
            PLAYLIST_VERSION + " text, " +
            PLAYLIST_COUNT + " text, " +
            IS_PLAYLIST + " text, " +
            TITLE + " text, " +
            LOCATION + " text, " +
            URL + " text, " + 
            DURATION + " INTEGER, " +
            DESCRIPTION + " INTEGER, " +
            FILE_SIZE + " INTEGER, " +
            PROTOCOL_NAME + " text, " +
            GUID + " text, " + 
            ALBUM_NAME + " text, " +
            ALBUM_ARTIST + " text, " +
            ARTIST + " text, " +
            GENRE + " text, " +
            DATE + " text, " +
            DEVICE_ID + " text, " +
            SOURCE + " INTEGER, " +
            ALBUM_URL + " text, " +
            PARENTCONTAINERID + " text, " +
            SOURCEDMSID + " text, " + 
            PREVITEMID + " INTEGER, " +
            TRACK_NUMBER + " text, " +
            YEAR + " text, " +
            COMPOSER + " text, " +
            DISC_NUMBER + " text" + 
            ")";
    
    /**
     * IF EXISTS makes this a no-op when the table is absent, so it can run before CREATE_TABLE_SQL
     * on either a fresh or an existing database.
     */
    public static final String DELETE_TABLE_SQL =
            "DROP TABLE IF EXISTS " + TABLE_NAME;
    
}
