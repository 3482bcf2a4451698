/*
 * Checks push registration and delivery against a push host that records each token's
 * registrations and delivered messages. Each test signs in the default account.
 * updateRegisterToken stores the token in the cloud's record for this device. The pushNotification
 * calls address a user by email, by an array of strings, or everyone, and return 0 or an
 * HTTP-style status.
 */
package com.galdador.aop.serviceclient;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdCloud;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hosts.PushHost;

/** The device's push token registered with the cloud and the push host, and messages sent through it to a user. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private static final String EMAIL = "ann@example.com";
    private static final String APP = "AirMonitor";

    /**
     * The rule supplies the servers for each test, and signIn takes its push host.
     */
    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();

    private Application mApp;
    private CcdiClient mClient;
    private PushHost mPush;

    @Before
    public void signIn() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mClient = TestSupport.signedIn();
        mPush = servers.servers.push;
    }

    @Test
    public void aMessageToTheUserReachesTheRegisteredDevice() throws Exception {
        assertEquals(0, mClient.updateRegisterToken("token-1", APP));
        // Confirms the token reached the cloud's account record for this device, not only the push
        // host.
        assertEquals("token-1", CcdCloud.of(mApp).accounts.registrationToken(mClient.getDeviceId()));

        assertEquals(0, mClient.pushNotification(APP, EMAIL, "Filter needs cleaning"));
        assertEquals(0, mClient.pushNotificationToAll(APP, "New firmware"));
        // Both the message addressed by email and the broadcast arrive on token-1, in the order
        // they were sent.
        assertEquals(Arrays.asList("Filter needs cleaning", "New firmware"), mPush.messages("token-1"));

        // a new token replaces the registration of the old one
        assertEquals(0, mClient.updateRegisterToken("token-2", APP, new String[] {"kitchen"}));
        // After the replacement, token-1 has no registration left at the push host.
        assertEquals(0, mPush.registrations("token-1"));
        // Addressed by the "kitchen" array given when token-2 was registered, the message reaches
        // token-2.
        assertEquals(0, mClient.pushNotification(APP, new String[] {"kitchen"}, "CO2 is high"));
        assertEquals(Collections.singletonList("CO2 is high"), mPush.messages("token-2"));
    }

    @Test
    public void messagesWithoutARecipientAreRefused() throws Exception {
        // A recipient the cloud does not know yields 404, and an empty recipient array yields 412.
        assertEquals(404, mClient.pushNotification(APP, "bob@example.com", "Hello"));
        assertEquals(412, mClient.pushNotification(APP, new String[0], "Hello"));
    }

    @Test
    public void aTokenNeedsASignedInUser() throws Exception {
        // After logout, registering a token is refused with 401.
        assertEquals(0, mClient.logout());
        assertEquals(401, mClient.updateRegisterToken("token-1", APP));
    }
}
