/*
 * Runs EasySetupHelper against an IotWifiModule host whose hotspot knows two networks, the secured
 * HomeNet and the open Cafe. A single test walks through the cases in order, because each step
 * depends on the connection the previous one left. It sets a profile with no device joined, joins
 * an absent device, and joins home with a wrong key. It then discovers and joins the module, sets
 * profiles, lists its networks, and rejoins saved networks. Listener callbacks go as strings into
 * one blocking queue and are read back with a ten-second timeout.
 */
package com.galdador.aopR2.easysetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import hosts.IotWifiModule;

@RunWith(RobolectricTestRunner.class)
public class EasySetupHelperTest {
    /**
     * The name is built from the helper's hotspot prefix, and discover matches the module by this
     * exact name.
     */
    private static final String MODULE = EasySetupHelper.IOT_SSID_PREFIX + "_1A2B";

    /**
     * All listeners share this queue. A poll that times out returns null, which fails the equality
     * checks.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private IotWifiModule module;
    private EasySetupHelper helper;
    private EasySetupHelper.WifiInfo home;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        module = new IotWifiModule(activity.getApplicationContext(), MODULE, "HW-0042")
                .network("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50, "secret12")
                .network("Cafe", "[ESS]", -70, null);
        module.start();
        helper = EasySetupHelper.getInstance(activity);
        home = new EasySetupHelper.WifiInfo();
        home.SSID = "HomeNet";
        // home copies the module's HomeNet entry, both its name and its capabilities.
        home.setCapabilities("[WPA2-PSK-CCMP][ESS]");
    }

    @After
    public void tearDown() {
        helper.stopDiscoverIotDevices();
        module.stop();
    }

    @Test
    public void reportsWrongKeysAbsentDevicesAndUnseenNetworks() throws Exception {
        // With no module joined yet, the call fails with -1 within its 1000 ms timeout.
        assertEquals(-1, helper.setWifiProfileOfIotDevice(home, "secret12", 1000));

        EasySetupHelper.IotDeviceInfo absent = new EasySetupHelper.IotDeviceInfo();
        absent.name = EasySetupHelper.IOT_SSID_PREFIX + "_FFFF";
        absent.isHotSpot = true;
        // An unknown hotspot is reported through onError with NOT_FOUND, never through
        // onConnected.
        helper.connectToIotDevice(absent, deviceListener(), 2000);
        assertEquals("error " + EasySetupHelper.Error.NOT_FOUND, next());

        // With the wrong key the phone never joins, so the listener times out and no network
        // counts as current.
        helper.connectToWifiNetwork(home, "wrong-key", wifiListener(), 1000);
        assertEquals("wifi timed out", next());
        assertNull(helper.getCurrentConnectedWifi());

        // discover scans for the module's hotspot and stops discovery before the join starts.
        helper.connectToIotDevice(discover(), deviceListener(), 5000);
        assertEquals("device connected", next());
        // Once joined, a wrong key for a network the module sees gives 101.
        assertEquals(101, helper.setWifiProfileOfIotDevice(home, "wrong-key", 5000));
        // a network that the module does not see: the user picks one from the module's list
        assertEquals(100, helper.setWifiProfileOfIotDevice(ssid("Elsewhere"), "x", 5000));
        // Here HomeNet comes first and Cafe second. needPassword follows each network's
        // capabilities: true for the WPA2 entry and false for the bare ESS entry.
        List<EasySetupHelper.WifiInfo> list = helper.queryWifiListFromIotDevice(5000);
        assertEquals("HomeNet", list.get(0).SSID);
        assertTrue(list.get(0).needPassword);
        assertFalse(list.get(1).needPassword);

        // a saved network is joined again without its key, but no more once it is forgotten
        helper.connectToWifiNetwork(home, "secret12", wifiListener(), 5000);
        assertEquals("wifi connected", next());
        assertEquals(EasySetupHelper.WifiInfo.ENCRYPT_WPA, helper.getCurrentConnectedWifi().getEncryptType());
        // Moving to the module's hotspot takes the phone off HomeNet, so the next call really
        // tests a rejoin with a null key.
        helper.connectToWifiNetwork(ssid(MODULE), null, wifiListener(), 5000);
        assertEquals("wifi connected", next());
        helper.connectToWifiNetwork(home, null, wifiListener(), 5000);
        assertEquals("wifi connected", next());
        // Once HomeNet is forgotten, its key is gone, so after moving away again a null-key rejoin
        // times out within 1000 ms.
        helper.forgetConnectedDevice("HomeNet");
        helper.connectToWifiNetwork(ssid(MODULE), null, wifiListener(), 5000);
        assertEquals("wifi connected", next());
        helper.connectToWifiNetwork(home, null, wifiListener(), 1000);
        assertEquals("wifi timed out", next());
    }

    /**
     * Starts discovery, waits up to ten seconds for the module's hotspot, stops discovery, and
     * returns the entry, or null if it never showed up.
     */
    private EasySetupHelper.IotDeviceInfo discover() throws InterruptedException {
        helper.startDiscoverIotDevices(new EasySetupHelper.OnDiscoveryListener() {
            @Override
            public void onFound(EasySetupHelper.IotDeviceInfo deviceInfo) {
                // Only the module's own hotspot is queued, so other found devices cannot reach the
                // queue.
                if (deviceInfo.isHotSpot && MODULE.equals(deviceInfo.name)) {
                    events.add(deviceInfo);
                }
            }

            @Override
            public void onLost(EasySetupHelper.IotDeviceInfo deviceInfo) {
            }
        });
        Object found = events.poll(10, TimeUnit.SECONDS);
        helper.stopDiscoverIotDevices();
        return (EasySetupHelper.IotDeviceInfo) found;
    }

    private Object next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Builds a WifiInfo that holds only an SSID, with no capabilities set.
     */
    private static EasySetupHelper.WifiInfo ssid(String name) {
        EasySetupHelper.WifiInfo wifi = new EasySetupHelper.WifiInfo();
        wifi.SSID = name;
        return wifi;
    }

    /**
     * Turns both outcomes into fixed strings that the test compares with the values it takes from
     * the queue.
     */
    private EasySetupHelper.OnConnectWifiListener wifiListener() {
        return new EasySetupHelper.OnConnectWifiListener() {
            @Override
            public void onConnected() {
                events.add("wifi connected");
            }

            @Override
            public void onTimedOut() {
                events.add("wifi timed out");
            }
        };
    }

    /**
     * Queues a fixed string on connect, and on error the string carries the error code for
     * comparison.
     */
    private EasySetupHelper.OnConnectToIotDeviceListener deviceListener() {
        return new EasySetupHelper.OnConnectToIotDeviceListener() {
            @Override
            public void onConnected(EasySetupHelper.IotDeviceInfo deviceInfo) {
                events.add("device connected");
            }

            @Override
            public void onError(EasySetupHelper.IotDeviceInfo deviceInfo, int error) {
                events.add("error " + error);
            }
        };
    }
}
