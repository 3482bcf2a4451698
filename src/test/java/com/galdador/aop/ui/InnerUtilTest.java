/*
 * Checks that InnerUtil.sendUserInfoToOrbeManager hands the user's password to the manager package
 * only when that package is signed with the same certificate as this app. A manager with another
 * signature gets no activity started. Once a manager with the matching signature replaces it,
 * DiscoveredOrbePage is started with the password as an extra.
 */
package com.galdador.aop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class InnerUtilTest {

    @Test
    public void theSignInGoesOnlyToAManagerSignedAsThisApp() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // This app's own signing certificate, which the manager's signature is compared against.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
        packages.installPackage(manager(new Signature("0c0d")));
        InnerUtil.sendUserInfoToOrbeManager(app, "ann@example.com", "secret123", true);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Installing the same package name again replaces the manager that had the other
        // signature.
        packages.installPackage(manager(new Signature("0a0b")));
        InnerUtil.sendUserInfoToOrbeManager(app, "ann@example.com", "secret123", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.galdador.orbemanager.ui.DiscoveredOrbePage", intent.getComponent().getClassName());
        assertEquals("secret123", intent.getStringExtra("com.galdador.ccd.extra.EXTRA_USER_PASSWORD"));
    }

    private static PackageInfo manager(Signature signature) {
        // A minimal package for the manager: its name, application info carrying that name, and
        // one signature.
        PackageInfo manager = new PackageInfo();
        manager.packageName = "com.galdador.orbemanager";
        manager.applicationInfo = new ApplicationInfo();
        manager.applicationInfo.packageName = manager.packageName;
        manager.signatures = new Signature[] {signature};
        return manager;
    }
}
