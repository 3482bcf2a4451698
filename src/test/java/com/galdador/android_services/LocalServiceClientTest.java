/*
 * Calls LocalServiceClient, which ServiceRig.local() builds on the binder that CcdiService.onBind
 * returns, after Ann has signed in. One test reads the ACP credential JSON and checks its user,
 * its cluster and the cloud session its header opens. The other deletes the push registration
 * token saved in the global preferences. It checks the returned status against whether the token
 * is kept or cleared: 500 with no hub, 200 after a real registration, and 404 once the hub no
 * longer holds it.
 */
package com.galdador.android_services;

import static org.junit.Assert.assertEquals;

import com.galdador.aop.util.GlobalPreferencesManager;

import hosts.VendorServers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's own client of the daemon: its HTTP through HttpServiceApi's natives, and the push hub. */
@RunWith(RobolectricTestRunner.class)
public class LocalServiceClientTest {

    @Test
    public void theUserInfoRequestGoesThroughTheDaemonsHttpCarrier() throws Exception {
        ServiceRig rig = new ServiceRig("ann@example.com");
        JSONObject info = new JSONObject(rig.local().getAcpCredential());
        assertEquals(rig.client.getUserId(), info.getLong("userId"));
        // The cluster id must equal the fixed cluster of the test datasets.
        assertEquals(CcdDatasets.CLUSTER, info.getLong("clusterId"));
        // the credential that the cloud's API host takes for this user
        assertEquals(rig.client.getUserId(), CcdCloud.of(rig.app).session(info.getString("acpCredentialHeader")).user.id);
    }

    @Test
    public void aRegistrationThatTheHubRefusesToDeleteIsKeptForALaterTry() throws Exception {
        ServiceRig rig = new ServiceRig("ann@example.com");
        LocalServiceClient local = rig.local();
        // no hub reachable: the token stays
        GlobalPreferencesManager.putString(rig.app, "azure_registration_token", "reg 1");
        assertEquals(500, local.deleteRegisterToken());
        VendorServers servers = VendorServers.start();
        try {
            assertEquals(0, rig.client.updateRegisterToken("gcm-handle", "AirMonitor"));
            // This is the registration the hub actually created for the handle. It is kept so it
            // can be stored again below.
            String registration = GlobalPreferencesManager.getString(rig.app, "azure_registration_token", null);
            // A 200 result must clear the stored token and leave the hub with no registrations for
            // the handle.
            assertEquals(200, local.deleteRegisterToken());
            assertEquals(null, GlobalPreferencesManager.getString(rig.app, "azure_registration_token", null));
            assertEquals(0, servers.push.registrations("gcm-handle"));

            // a registration that the hub no longer holds
            GlobalPreferencesManager.putString(rig.app, "azure_registration_token", registration);
            assertEquals(404, local.deleteRegisterToken());
            // After a 404 the token is expected to stay as it was.
            assertEquals(registration, GlobalPreferencesManager.getString(rig.app, "azure_registration_token", null));
        } finally {
            servers.stop();
        }
    }
}
