package hosts;

import android.content.ContentValues;
import android.net.Uri;

import com.galdador.aop.cache.DBMusicPlaylist;

/**
 * Stand-in for the music app's content provider (com.galdador.c5music.provider.DBProvider),
 * another app whose playlists the SDK's DBManager reads and writes: the DBMusicPlaylist table,
 * playlist rows and their songs in one table (DBMusicPlaylist's contract), kept in SQLite. A bulk
 * insert chains the songs: each row that names no previous item follows the row inserted before
 * it. The tests and the start register it with Robolectric.setupContentProvider.
 */
public class MusicProvider extends TableProvider {
    public MusicProvider() {
        super(DBMusicPlaylist.TABLE_NAME, DBMusicPlaylist.CREATE_TABLE_SQL);
    }

    @Override
    void check(Uri uri) {
        if (!DBMusicPlaylist.URI_TAIL.equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("unknown URI " + uri);
        }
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
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + DBMusicPlaylist.TABLE_NAME;
    }
}
