/*
 * Checks the first-run screen as the launcher opens it. Its setup button starts DeviceNewActivity,
 * its web-site button sends a VIEW intent for the product site, and its account button finishes
 * the screen and starts HomeActivity, which then opens the account sign-in and stays open itself.
 * Once the GLOBAL preference OOBE is false, launching goes straight to HomeActivity. Started
 * activities are read one by one from Robolectric's queue through Phone.
 */
package com.galdador.airmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher's first-run screen and where its buttons lead. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private OOBEActivity launch() {
        // Uses the package manager's launch intent so the activity receives what the launcher
        // sends.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return (OOBEActivity) Robolectric.buildActivity(OOBEActivity.class, launcher).setup().get();
    }

    @Test
    public void buttonsLeadToSetupWebSiteAndAccount() {
        OOBEActivity oobe = launch();
        oobe.findViewById(R.id.buttonSetupDevice).performClick();
        assertEquals(DeviceNewActivity.class.getName(), Phone.nextClass());

        oobe.findViewById(R.id.buttonWebSite).performClick();
        Intent web = Phone.next();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(context.getString(R.string.product_web_site), web.getDataString());

        oobe.findViewById(R.id.buttonAop).performClick();
        Intent home = Phone.next();
        // The account button hands HomeActivity the gotoAopAccount extra; building HomeActivity
        // with that intent makes it start AopAccountActivity with login true.
        assertTrue(home.getBooleanExtra("gotoAopAccount", false));
        assertTrue(oobe.isFinishing());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        Intent account = Phone.next();
        assertEquals(AopAccountActivity.class.getName(), account.getComponent().getClassName());
        assertTrue(account.getBooleanExtra("login", false));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void launcherGoesHomeOnceOobeIsCleared() {
        // commit writes the flag synchronously, so it is stored before the screen reads it on
        // launch.
        context.getSharedPreferences("GLOBAL", 0).edit().putBoolean("OOBE", false).commit();
        OOBEActivity oobe = launch();
        assertEquals(HomeActivity.class.getName(), Phone.nextClass());
        assertTrue(oobe.isFinishing());
    }
}
