package hosts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galdador.aop.cache.DBMusicPlaylist;

/**
 * Stand-in for the music app's content provider (com.galdador.c5music.provider.DBProvider),
 * another app whose playlists the SDK's DBManager reads and writes: the DBMusicPlaylist table,
 * playlist rows and their songs in one table (DBMusicPlaylist's contract), kept in SQLite. A bulk
 * insert chains the songs: each row that names no previous item follows the row inserted before
 * it. The tests and the start register it with Robolectric.setupContentProvider.
 */
public class MusicProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL(DBMusicPlaylist.CREATE_TABLE_SQL);
        return true;
    }

    private static void check(Uri uri) {
        if (!DBMusicPlaylist.URI_TAIL.equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        return mDb.query(DBMusicPlaylist.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long id = mDb.insert(DBMusicPlaylist.TABLE_NAME, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] rows) {
        check(uri);
        int inserted = 0;
        long previous = -1;
        mDb.beginTransaction();
        try {
            for (ContentValues row : rows) {
                ContentValues values = new ContentValues(row);
                if (!values.containsKey(DBMusicPlaylist.PREVITEMID) && previous >= 0) {
                    values.put(DBMusicPlaylist.PREVITEMID, previous);
                }
                previous = mDb.insert(DBMusicPlaylist.TABLE_NAME, null, values);
                inserted += previous < 0 ? 0 : 1;
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        check(uri);
        return mDb.update(DBMusicPlaylist.TABLE_NAME, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        return mDb.delete(DBMusicPlaylist.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + DBMusicPlaylist.TABLE_NAME;
    }
}
