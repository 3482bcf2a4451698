package com.galdador.android_services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galdador.airmonitor.TestSupport;
import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.util.GlobalPreferencesManager;

import hosts.VendorServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The service's background tasks, each started as Utils.launchBackgroundTask starts it. */
@RunWith(RobolectricTestRunner.class)
public class InnerBackgroundTaskTest {

    @Test
    public void logoutSignsOutUnlinksAndDropsThePushRegistration() throws Exception {
        VendorServers servers = VendorServers.start();
        try {
            ServiceRig rig = new ServiceRig("ann@example.com");
            String registration = servers.hub.register("aop_evaluation", "gcm-handle", List.of("ann@example.com"));
            GlobalPreferencesManager.putString(rig.app, "azure_registration_token", registration);
            long phone = rig.client.getDeviceId();
            CcdCloud cloud = CcdCloud.of(rig.app);

            assertEquals(0, new AccountApi(rig.app).logout());
            rig.deliver();
            TestSupport.await(() -> !rig.local().isLoggedIn());
            TestSupport.await(() -> shadowOf(rig.app).getBroadcastIntents().stream()
                    .anyMatch(i -> "com.galdador.ccd.action.ACTION_ACERCLOUD_REMOVED_ACCOUNT".equals(i.getAction())));
            Intent removed = shadowOf(rig.app).getBroadcastIntents().stream()
                    .filter(i -> "com.galdador.ccd.action.ACTION_ACERCLOUD_REMOVED_ACCOUNT".equals(i.getAction())).findFirst().get();
            assertTrue(removed.getBooleanExtra("com.galdador.ccd.extra.EXTRA_LOGOUT_STATUS", false));
            assertTrue(removed.getBooleanExtra("com.galdador.ccd.extra.EXTRA_UNLINK_STATUS", false));
            assertFalse(servers.hub.registrations.containsKey(registration));
            CcdCloud.Session tablet = cloud.login(belvolia.gvm.pb.CcdiRpc.LoginInput.newBuilder()
                    .setUserName("ann@example.com").setPassword("secret123").build(), 0);
            assertTrue(cloud.devices(tablet).stream().noneMatch(d -> d.getDeviceId() == phone));
            assertFalse(new AccountApi(rig.app).isLoggedIn());
        } finally {
            servers.stop();
        }
    }
}
