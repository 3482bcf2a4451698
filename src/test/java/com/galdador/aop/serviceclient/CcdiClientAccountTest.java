/*
 * Each test starts signed in through TestSupport.signedIn while the Servers rule runs. It then
 * calls CcdiClient's account, device, infra HTTP, power mode and firmware methods, and checks both
 * their return codes and what later calls read back. Depending on the call, results are HTTP
 * statuses (200, 401, 403, 404), 0 for success, negative codes, or an exception.
 */
package com.galdador.aop.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdCloud;
import com.galdador.aop.exception.AcerCloudIOException;

import belvolia.gvm.pb.CcdiRpc;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account and device calls of CcdiClient that no screen makes, through the daemon and its cloud. */
@RunWith(RobolectricTestRunner.class)
public class CcdiClientAccountTest {
    private static final String EMAIL = "ann@example.com";

    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();

    private CcdiClient mClient;

    @Before
    public void signIn() throws Exception {
        mClient = TestSupport.signedIn();
    }

    @Test
    public void aChangedPasswordHoldsAtTheNextSignIn() throws Exception {
        // A wrong old password gets 403 and leaves the password unchanged, since the next call
        // with the right old one succeeds.
        assertEquals(403, mClient.changePassword("wrong", "secret2"));
        assertEquals(0, mClient.changePassword("secret", "secret2"));
        assertEquals(0, mClient.logout());
        // The old password is now refused, with the same -30421 that a refused sign-in gets in the
        // other tests.
        assertEquals(-30421, mClient.login(EMAIL, "secret", true));
        assertEquals(0, mClient.login(EMAIL, "secret2", true));
    }

    @Test
    public void aPairingTokenSignsInOnce() throws Exception {
        // The token is taken while signed in, with an empty first argument.
        String token = mClient.getPairingTokenOfIotDevice("", "secret");
        assertEquals(0, mClient.logout());
        assertEquals(0, mClient.loginWithToken(EMAIL, token, true, false));
        assertTrue(mClient.isLoggedIn());
        assertTrue(mClient.isDeviceLinked());
        assertEquals(0, mClient.logout());
        // Reusing the token is refused with -30421, so a token is good for one sign-in only.
        assertEquals(-30421, mClient.loginWithToken(EMAIL, token, true, false));
    }

    @Test
    public void profileAccountIdAndTheInfraRequests() throws Exception {
        long userId = mClient.getUserId();
        CcdiClient.UserProfile profile = mClient.getUserProfile();
        assertEquals("Ann", profile.firstName);
        assertEquals(EMAIL, profile.userEmail);
        // The account id is the user id written as decimal text.
        assertEquals(String.valueOf(userId), mClient.getAccountId());
        assertEquals(EMAIL, mClient.getUserName());

        // The arguments are path, form-style body and method. The response's body is JSON that
        // holds the profile.
        CcdiClient.HttpBaseResponse answer = mClient.sendInfraHttpRequest("json/getuserprofile", "userId=" + userId, "POST");
        assertEquals(200, answer.httpResponseCode);
        assertEquals("Lee", new JSONObject(answer.httpResponse).getString("lastName"));
        // An unknown operation comes back as status 404 in the response rather than as an
        // exception.
        assertEquals(404, mClient.sendInfraHttpRequest("json/noSuchOperation", "userId=" + userId, "POST").httpResponseCode);

        String url = mClient.getResetPasswordUrl("en-US", EMAIL);
        String prefix = "https://biw.cloud.vendor.example/resetPassword/welcome/#/";
        assertTrue(url, url.startsWith(prefix));
        // The part after the prefix is Base64 of a JSON object that holds the user name and the
        // locale.
        JSONObject token = new JSONObject(new String(Base64.decode(url.substring(prefix.length()), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals(EMAIL, token.getString("username"));
        assertEquals("en-US", token.getString("locale"));
    }

    @Test
    public void devicesAreRenamedAndListed() throws Exception {
        long userId = mClient.getUserId();
        long deviceId = mClient.getDeviceId();
        // renameDevice returns 0 on success, while updateDeviceName below returns an HTTP status.
        assertEquals(0, mClient.renameDevice("Ann's phone"));
        assertEquals("Ann's phone", mClient.getDeviceName());

        assertEquals(200, mClient.updateDeviceName(deviceId, "Kitchen phone"));
        // The rename done through updateDeviceName shows both in the linked device list and in
        // getDeviceName.
        List<CcdiRpc.LinkedDeviceInfo> devices = mClient.getLinkedDevices(userId, false, false);
        assertEquals(1, devices.size());
        assertEquals("Kitchen phone", devices.get(0).getDeviceName());
        assertEquals("Kitchen phone", mClient.getDeviceName());
        // the phone shares a drive, so it is a storage node too
        assertEquals(deviceId, mClient.getLinkedDevices(userId, true, false).get(0).getDeviceId());

        // An unknown device id gets 404. An empty name is refused with -10005 instead of an HTTP
        // status.
        assertEquals(404, mClient.updateDeviceName(deviceId + 1000, "Nobody's"));
        assertEquals(-10005, mClient.updateDeviceName(deviceId, ""));
    }

    @Test
    public void powerModeFollowsTheSyncSettingsAndTheNetwork() throws Exception {
        // A baseline of the three sync flags and a network that is not only mobile, which gives
        // normal power mode.
        assertEquals(0, mClient.updateAllSyncSettings(true, true, false));
        assertEquals(0, mClient.updateMobileNetworkState(false));
        assertEquals(CcdiRpc.PowerMode_t.POWER_MODE_NORMAL_VALUE, mClient.getPowerMode());
        assertFalse(mClient.getMobileNetworkSyncSettings());

        // only the mobile network, and syncing over it not allowed
        assertEquals(0, mClient.updateMobileNetworkState(true));
        assertEquals(CcdiRpc.PowerMode_t.POWER_MODE_NO_SYNC_VALUE, mClient.getPowerMode());
        // Allowing sync over mobile brings the mode back to normal. Turning background data sync
        // off then drops it to no-sync again.
        assertEquals(0, mClient.updateMobileNetworkSyncSettings(true));
        assertTrue(mClient.getMobileNetworkSyncSettings());
        assertEquals(CcdiRpc.PowerMode_t.POWER_MODE_NORMAL_VALUE, mClient.getPowerMode());
        assertEquals(0, mClient.updateBackgroudDataSyncSettings(false));
        assertEquals(CcdiRpc.PowerMode_t.POWER_MODE_NO_SYNC_VALUE, mClient.getPowerMode());

        // Both stream power mode and background sync mode read back as they were set.
        assertEquals(0, mClient.updateStreamPowerMode(true));
        assertTrue(mClient.getStreamPowerMode());
        assertEquals(0, mClient.updateBackgroundSyncMode(true));
        assertTrue(mClient.getBackgroundSyncMode());
    }

    @Test
    public void aRemoteSoftwareUpdateInstallsTheModulesNewestFirmware() throws Exception {
        long userId = mClient.getUserId();
        CcdCloud cloud = CcdCloud.of(RuntimeEnvironment.getApplication());
        // Joins a module with a fresh pairing token, giving the model and its starting firmware
        // version. A newer firmware is then published, which the update must install.
        long module = cloud.joinModule(mClient.getPairingTokenOfIotDevice("", "secret"), "2203", "1.01.2020.2001");
        cloud.publishModuleFirmware("1.01.2020.2005");
        assertEquals(0, mClient.remoteSwUpdate(userId, module));
        FirmwareUpdateStatus status = new FirmwareUpdateStatus();
        RemoteControl remote = mClient.getRemoteControl();
        // The call runs on its own thread while the test thread polls. Integer.MIN_VALUE marks
        // that it has not returned yet.
        int[] result = {Integer.MIN_VALUE};
        new Thread(() -> result[0] = remote.getFirmwareVersion(module, status, 10)).start();
        TestSupport.await(() -> result[0] != Integer.MIN_VALUE);
        assertEquals(0, result[0]);
        assertEquals("1.01.2020.2005", status.currentFirmwareVersion);

        // An unknown module id is refused with -10011.
        assertEquals(-10011, mClient.remoteSwUpdate(userId, module + 1000));
    }

    @Test
    public void callsThatNeedASignedInUserAreRefused() throws Exception {
        // After logout, daemon calls get -14118, the HTTP call gets 401, and getUserProfile throws
        // AcerCloudIOException.
        assertEquals(0, mClient.logout());
        assertEquals(-14118, mClient.renameDevice("Ann's phone"));
        assertEquals(401, mClient.updateDeviceName(1, "Kitchen phone"));
        assertEquals(-14118, mClient.remoteSwUpdate(0, 1));
        try {
            mClient.getUserProfile();
            fail("a profile without a user");
        } catch (AcerCloudIOException expected) {
        }
    }
}
