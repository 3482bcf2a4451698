/*
 * Checks how LAN discovery changes a module's LAN status in the daemon. A module is joined to the
 * rig's account, and the shadowed NsdManager then calls the discovery and resolve listeners the
 * daemon registered, as a module answering on the LAN would. The status read from the client's
 * device list is 1 before discovery, still 1 after the service is only found, 2 once it is
 * resolved with a host and port, and 1 again after it is lost.
 */
package com.galdador.vpl.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.galdador.android_services.CcdCloud;
import com.galdador.android_services.ServiceRig;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aopR2.easysetup.EasySetupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;

/** The daemon discovers its account's IoT modules on the LAN through NsdUtilityListener. */
@RunWith(RobolectricTestRunner.class)
public class NsdUtilityListenerTest {

    @Test
    public void aModuleFoundOnTheLanIsOnlineThereUntilItIsLost() throws Exception {
        ServiceRig rig = new ServiceRig("ann@example.com");
        // The module is joined without a UART, so it is known to the cloud before anything is seen
        // on the LAN.
        CcdCloud.of(rig.app).joinModule(rig.client.getPairingTokenOfIotDevice("", "secret123"), "Kitchen module", "1.0");
        assertEquals(1, lanStatus(rig.client, "Kitchen module"));

        // the module on the LAN answers the discovery as a module does
        ShadowNsdManager nsd = shadowOf((NsdManager) rig.app.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo module = new NsdServiceInfo();
        module.setServiceName("Kitchen module");
        module.setServiceType(EasySetupHelper.SERVICE_TYPE);
        // Every discovery listener registered for the easy-setup service type is told the module
        // was found.
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(EasySetupHelper.SERVICE_TYPE)) {
            listener.onServiceFound(module);
        }
        // Being found alone leaves the status at 1; resolving is needed before it changes.
        assertEquals(1, lanStatus(rig.client, "Kitchen module"));
        module.setHost(InetAddress.getLoopbackAddress());
        module.setPort(8080);
        // The resolve listeners are those registered for this service info, called after it has a
        // host and port.
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(module)) {
            listener.onServiceResolved(module);
        }
        assertEquals(2, lanStatus(rig.client, "Kitchen module"));

        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(EasySetupHelper.SERVICE_TYPE)) {
            listener.onServiceLost(module);
        }
        assertEquals(1, lanStatus(rig.client, "Kitchen module"));
    }

    /**
     * Returns the LAN status of the first device with this name, and fails with an AssertionError
     * when none has it.
     */
    private static int lanStatus(CcdiClient client, String name) throws Exception {
        for (CcdiClient.DeviceInfo device : client.getDevices()) {
            if (device.name.equals(name)) {
                return device.lanStatus;
            }
        }
        throw new AssertionError("no device " + name);
    }
}
