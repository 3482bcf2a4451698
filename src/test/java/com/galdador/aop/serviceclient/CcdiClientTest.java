/*
 * Runs CcdiClient calls end to end, from SDK init through account creation, sign-in, device
 * linking and logout. It also checks a reply too large for one chunk, and a stored title id that
 * makes SDK init fail. setUp calls TestSupport.serviceInstalled before every test.
 */
package com.galdador.aop.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galdador.airmonitor.TestSupport;
import com.galdador.aop.cache.PreferencesManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's calls through the whole chain: CcdiClient, the binder, CcdiService and the daemon. */
@RunWith(RobolectricTestRunner.class)
public class CcdiClientTest {
    private static final String EMAIL = "ann@example.com";

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        TestSupport.serviceInstalled();
    }

    @Test
    public void accountLoginDevicesAndLogout() throws Exception {
        CcdiClient client = new CcdiClient(mApp);
        assertEquals(0, TestSupport.initSdk(client));
        assertEquals(0, client.createAccount("Ann", "Lee", EMAIL, "secret", "US", "en").errCode);
        // A second account with the same email is refused with -30914.
        assertEquals(-30914, client.createAccount("Ann", "Lee", EMAIL, "other", "US", "en").errCode);

        // A wrong password gets -30421 and leaves the client signed out.
        assertEquals(-30421, client.login(EMAIL, "wrong", true));
        assertFalse(client.isLoggedIn());
        assertEquals(0, client.login(EMAIL, "secret", true));
        assertTrue(client.isLoggedIn());
        assertTrue(client.getUserId() > 0);

        List<CcdiClient.DeviceInfo> devices = client.getDevices();
        assertEquals(1, devices.size());
        assertEquals(client.getDeviceId(), devices.get(0).id);
        // The list holds only this device, with status 2.
        assertEquals(2, devices.get(0).status);
        assertTrue(client.isDeviceLinked());

        // Unlinking keeps the user signed in, since the logout below still returns 0.
        assertEquals(0, client.unlinkDevice());
        assertFalse(client.isDeviceLinked());
        assertTrue(client.getDevices().isEmpty());

        assertEquals(0, client.logout());
        assertFalse(client.isLoggedIn());
        // A second logout gets -14118, because nobody is signed in any more.
        assertEquals(-14118, client.logout());
    }

    @Test
    public void replyLongerThanOneChunkIsReassembled() throws Exception {
        CcdiClient client = TestSupport.signedIn();
        // 700 * 1024 = 716,800 characters. The name must come back whole through linkDevice and
        // getDeviceName.
        char[] name = new char[700 * 1024];
        Arrays.fill(name, 'n');
        assertEquals(0, client.linkDevice(new String(name), "Phone", true));
        assertEquals(new String(name), client.getDeviceName());
    }

    @Test
    public void titleOutsideThePartnersRangeIsRefused() throws Exception {
        // A title id stored under "title_id" before init is expected to make initSdk return -2.
        PreferencesManager.putString(mApp, "title_id", "0006000A00000001");
        try {
            assertEquals(-2, TestSupport.initSdk(new CcdiClient(mApp)));
        } finally {
            // PreferencesManager keeps its database across tests
            PreferencesManager.remove(mApp, "title_id");
        }
    }
}
