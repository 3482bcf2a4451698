package hosts;

import android.net.Uri;

/**
 * Stand-in for the portal app's (com.galdador.ccd) global preferences provider,
 * content://com.galdador.ccd.providers.GlobalPreferences, which GlobalPreferencesManager uses
 * instead of its own preferences.db where the SDK picks the portal: rows of key and value kept in
 * SQLite. Tests register it with Robolectric.setupContentProvider.
 */
public class PortalPreferencesProvider extends TableProvider {
    public PortalPreferencesProvider() {
        super("preferences", "CREATE TABLE preferences (_id INTEGER PRIMARY KEY, key TEXT, value TEXT)");
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/preference";
    }
}
