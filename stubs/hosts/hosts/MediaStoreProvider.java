package hosts;

import android.net.Uri;

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric does not run: the
 * images of the external volume (content://media/external/images/media), each a row with its
 * file's path in _data, kept in SQLite. The tests and the start register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends TableProvider {
    public MediaStoreProvider() {
        super("images", "CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT)");
    }

    @Override
    void check(Uri uri) {
        // Only external images are served here, and any other URI throws; Android's media provider
        // also serves audio, video and files.
        if (!uri.getPath().startsWith("/external/images/media")) {
            throw new IllegalArgumentException("unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/image";
    }
}
