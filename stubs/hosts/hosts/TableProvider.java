package hosts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * What the stand-in providers of other apps and of Android share (MusicProvider,
 * MediaStoreProvider, PortalPreferencesProvider): one table kept in SQLite, queried, inserted,
 * updated and deleted as the resolver asks, each URI checked by the provider first.
 */
abstract class TableProvider extends ContentProvider {
    private final String mTable;
    private final String mCreateSql;
    SQLiteDatabase mDb;

    TableProvider(String table, String createSql) {
        mTable = table;
        mCreateSql = createSql;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL(mCreateSql);
        return true;
    }

    /** Throws IllegalArgumentException for a URI that the provider does not serve. */
    void check(Uri uri) {
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        return mDb.query(mTable, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long id = mDb.insert(mTable, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        check(uri);
        return mDb.update(mTable, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        return mDb.delete(mTable, selection, selectionArgs);
    }
}
