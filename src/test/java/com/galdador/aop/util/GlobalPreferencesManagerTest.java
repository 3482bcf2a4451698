/*
 * Sets up the case the class comment names: a title id, a signed-in account of the cloud type, and
 * a portal package with its preferences provider. It then checks where GlobalPreferencesManager
 * reads and writes. Until the use-portal key is stored in the provider, values stay in the app's
 * own store and the provider holds no row. After that, reads come from the provider, repeated
 * writes leave one row with the latest value, and remove clears the key.
 */
package com.galdador.aop.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.galdador.aop.cache.PreferencesManager;

import hosts.PortalPreferencesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The SDK's global preferences: its own preferences.db, or the portal app's provider where the SDK picks the portal. */
@RunWith(RobolectricTestRunner.class)
public class GlobalPreferencesManagerTest {

    @Test
    public void preferencesGoToThePortalWhenThePortalIsChosen() {
        Application app = RuntimeEnvironment.getApplication();
        // Closing the global store and clearing PreferencesManager's static helper drops cached
        // state, so the setup below is read fresh.
        GlobalPreferencesManager.close();
        ReflectionHelpers.setStaticField(PreferencesManager.class, "sHelper", null);
        PreferencesManager.putBoolean(app, "com.galdador.aop.pref.SYNC_DATA_UPDATED", true);
        // an app of the group, signed in, beside a portal that keeps the choice in its provider
        PreferencesManager.putString(app, "title_id", "0000000602000001");
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.galdador.accounts.ACERCLOUD"));
        PackageInfo portal = new PackageInfo();
        portal.packageName = "com.galdador.ccd";
        portal.versionCode = 3000001;
        shadowOf(app.getPackageManager()).installPackage(portal);
        // The provider is registered under the SDK's own AUTHORITY, so queries on
        // GlobalPreferencesManager.URI reach it.
        Robolectric.setupContentProvider(PortalPreferencesProvider.class, GlobalPreferencesManager.AUTHORITY);
        try {
            GlobalPreferencesManager.putString(app, "azure_registration_token", "own");
            assertEquals("own", GlobalPreferencesManager.getString(app, "azure_registration_token", null));
            // Before the switch, the written value is local only, and the provider holds no row
            // for the key.
            assertNull(portalValue(app, "azure_registration_token"));

            ContentValues usePortal = new ContentValues();
            usePortal.put("key", GlobalPreferencesManager.PREFERENCE_KEY_USE_PORTAL);
            usePortal.put("value", "1");
            // The use-portal key is stored through the provider directly, not through the manager,
            // and later calls then go to the portal.
            app.getContentResolver().insert(GlobalPreferencesManager.URI, usePortal);
            // After the switch, the locally stored value is no longer visible.
            assertNull(GlobalPreferencesManager.getString(app, "azure_registration_token", null));
            GlobalPreferencesManager.putString(app, "azure_registration_token", "portal");
            // Two writes to the same key must leave a single row, because portalValue asserts at
            // most one, and that row must hold the second value.
            GlobalPreferencesManager.putString(app, "azure_registration_token", "portal 2");
            assertEquals("portal 2", portalValue(app, "azure_registration_token"));
            assertTrue(GlobalPreferencesManager.remove(app, "azure_registration_token"));
            assertFalse(GlobalPreferencesManager.hasKey(app, "azure_registration_token"));
        } finally {
            // Removing title_id in finally keeps a failed assertion from leaving the app set up
            // this way for later tests.
            PreferencesManager.remove(app, "title_id");
        }
    }

    /**
     * Reads a key straight from the provider, without going through the manager, and returns null
     * when no row exists.
     */
    private static String portalValue(Application app, String key) {
        try (Cursor rows = app.getContentResolver().query(GlobalPreferencesManager.URI, new String[] {"value"}, "key = ?", new String[] {key}, null)) {
            assertTrue(rows.getCount() <= 1);
            return rows.moveToFirst() ? rows.getString(0) : null;
        }
    }
}
