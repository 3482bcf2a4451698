/*
 * Builds SoftwareResultActivity with a package-name extra and checks its two outcomes. For a real
 * package, the OK button launches that package's OOBEActivity and finishes. The literal
 * PACKAGENAME_FROM_LIST instead makes the screen show its install title and summary strings.
 */
package com.galdador.aop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.galdador.aop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoftwareResultActivityTest {
    /**
     * This is the extra the activity reads to learn the package it reports on.
     */
    private static final String EXTRA_PACKAGE = "com.galdador.ccd.extra.UPDATE_PACKAGENAME";

    @Test
    public void okRelaunchesTheUpdatedAppAndCloses() {
        // The test's own package plays the updated app, so the launch target is derived from it: a
        // package p gives p.OOBEActivity.
        String app = RuntimeEnvironment.getApplication().getPackageName();
        SoftwareResultActivity activity = Robolectric.buildActivity(SoftwareResultActivity.class,
                new Intent().putExtra(EXTRA_PACKAGE, app)).setup().get();
        activity.findViewById(R.id.update_ok_button).performClick();

        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(app + ".OOBEActivity", launched.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installsFromTheListShowTheInstallTexts() {
        SoftwareResultActivity activity = Robolectric.buildActivity(SoftwareResultActivity.class,
                new Intent().putExtra(EXTRA_PACKAGE, "PACKAGENAME_FROM_LIST")).setup().get();
        assertEquals(activity.getString(R.string.install_title_1),
                ((TextView) activity.findViewById(R.id.update_title_bar)).getText().toString());
        assertEquals(activity.getString(R.string.install_subtitle_4),
                ((TextView) activity.findViewById(R.id.update_result_summary)).getText().toString());
    }
}
