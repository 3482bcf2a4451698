/*
 * Builds AboutActivity and taps the logo and the version text to reach two hidden switches. Both
 * switches are stored in default SharedPreferences and shown as suffixes on the version text.
 */
package com.galdador.airmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About: the version, and the taps that turn on debug mode and file OTA. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private static void tap(View view, int times) {
        // Clicks are synchronous and back to back, so they count as one quick run.
        for (int i = 0; i < times; i++) view.performClick();
    }

    @Test
    public void tenQuickTapsTurnOnDebugModeAndSixOnTheVersionFileOta() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(about);
        View image = about.findViewById(R.id.imageView_about);
        TextView version = about.findViewById(R.id.about_version);
        assertEquals("1.0", version.getText().toString());

        tap(image, 9);
        // A 400 ms pause after nine taps breaks the run, so the one tap that follows starts a new
        // count and debug mode stays off.
        Phone.idle(400);
        tap(image, 1);
        assertFalse(prefs.getBoolean("debugMode", false));
        // That tap plus nine more make ten quick taps, which turns debug mode on.
        tap(image, 9);
        assertTrue(prefs.getBoolean("debugMode", false));
        assertEquals("1.0 (DEBUG MODE)", version.getText().toString());

        tap(version, 7);
        // Seven taps followed by a 700 ms pause leave file OTA off; the count is only judged once
        // the taps stop.
        Phone.idle(700);
        assertFalse(prefs.getBoolean("fileOTAMode", false));
        // Six taps and the same pause turn it on, and the suffix is added after the debug one.
        tap(version, 6);
        Phone.idle(700);
        assertTrue(prefs.getBoolean("fileOTAMode", false));
        assertEquals("1.0 (DEBUG MODE) (FILE OTA)", version.getText().toString());
    }
}
