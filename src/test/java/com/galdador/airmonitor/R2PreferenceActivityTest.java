/*
 * Drives the settings screen of R2PreferenceActivity through the PreferenceFragment it puts in
 * android.R.id.content, and reads back what each change writes to the default shared preferences.
 * A click turns TemperaturUnit off. Setting either of the two push-notification lists also turns
 * SyncPushNotification on. The Help row starts HelpActivity.
 */
package com.galdador.airmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class R2PreferenceActivityTest {

    @Test
    public void settingsWriteTheKeysTheAppReadsAndOpenHelp() {
        R2PreferenceActivity activity = Robolectric.setupActivity(R2PreferenceActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // performClick with the screen toggles the preference; the default true makes the check
        // fail if the click stored nothing.
        fragment.findPreference("TemperaturUnit").performClick(screen);
        assertFalse(prefs.getBoolean("TemperaturUnit", true));

        ((ListPreference) fragment.findPreference("BatteryPushNotification")).setValue("0");
        assertEquals("0", prefs.getString("BatteryPushNotification", "1"));
        assertTrue(prefs.getBoolean("SyncPushNotification", false));
        prefs.edit().putBoolean("SyncPushNotification", false).apply();
        ((ListPreference) fragment.findPreference("PushNotification")).setValue("1");
        assertEquals("1", prefs.getString("PushNotification", "0"));
        assertTrue(prefs.getBoolean("SyncPushNotification", false));

        fragment.findPreference("Help").performClick(screen);
        // getNextStartedActivity takes the intent that the Help click started off the activity's
        // queue.
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
