package com.galdador.airmonitor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.beltaria.ui.R2Activity;

/**
 * App settings opened from HomeActivity's drawer: the temperature unit, the push notification
 * criteria and the help pages. The preferences live in the default SharedPreferences, where the
 * screens and BeltariaService.syncSettings read them.
 */
public class R2PreferenceActivity extends R2Activity {

    /**
     * The settings screen is a single PreferenceFragment placed over the whole content area.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // replace rather than add, so a recreated activity doesn't stack a new fragment over the
        // one the system restored.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new R2PreferenceFragment()).commit();
    }

    public static class R2PreferenceFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_r2);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered only while the fragment is resumed and removed in
            // onPause, so only changes made on this screen set the sync flag.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // New criteria reach the server only through syncSettings, which sends them while
            // SyncPushNotification is set (HomeActivity runs it on resume).
            if ("PushNotification".equals(key) || "BatteryPushNotification".equals(key)) {
                // apply() updates the in-memory preferences at once, so HomeActivity sees the flag
                // on its next resume even before the disk write finishes.
                sharedPreferences.edit().putBoolean("SyncPushNotification", true).apply();
            }
        }
    }
}
