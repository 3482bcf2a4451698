package com.galdador.aopR2.easysetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.galdador.android_services.CcdiServiceHost;
import com.galdador.aop.serviceclient.CcdiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import hosts.IotWifiModule;

@RunWith(RobolectricTestRunner.class)
public class EasySetupHelperTest {
    private static final String MODULE = EasySetupHelper.IOT_SSID_PREFIX + "_1A2B";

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
        home.setCapabilities("[WPA2-PSK-CCMP][ESS]");
    }

    @After
    public void tearDown() {
        helper.stopDiscoverIotDevices();
        module.stop();
    }

    @Test
    public void setsUpAndPairsTheModule() throws Exception {
        helper.connectToWifiNetwork(home, "secret12", wifiListener(), 5000);
        assertEquals("wifi connected", next());
        assertEquals(EasySetupHelper.WifiInfo.ENCRYPT_WPA, helper.getCurrentConnectedWifi().getEncryptType());

        EasySetupHelper.IotDeviceInfo hotSpot = discover(true);
        helper.connectToIotDevice(hotSpot, deviceListener(), 5000);
        assertEquals("device connected", next());
        assertEquals(MODULE, helper.getCurrentConnectedWifi().SSID);

        List<EasySetupHelper.WifiInfo> list = helper.queryWifiListFromIotDevice(5000);
        assertEquals("HomeNet", list.get(0).SSID);
        assertTrue(list.get(0).needPassword);
        assertFalse(list.get(1).needPassword);
        assertEquals(200, helper.setWifiProfileOfIotDevice(home, "secret12", 5000));

        helper.connectToWifiNetwork(home, "secret12", wifiListener(), 5000);
        assertEquals("wifi connected", next());
        EasySetupHelper.IotDeviceInfo service = discover(false);
        helper.connectToIotDevice(service, deviceListener(), 5000);
        assertEquals("device connected", next());
        String hardwareId = helper.getHardwareInfoOfIotDevice(5000).id;
        assertEquals("HW-0042", hardwareId);
        CcdiClient client = signedIn();
        String token = client.getPairingTokenOfIotDevice(hardwareId, null);
        assertTrue(helper.setPairingTokeOfIotDevice("partner", client.getUserName(), token, "Living room", 5000));
        assertTrue(helper.getInternetAvailableOfIotDevice(5000));
        assertTrue(client.getDevices().stream().anyMatch(device -> "Living room".equals(device.name)));
    }

    @Test
    public void reportsWrongKeysAndAbsentDevices() throws Exception {
        assertEquals(-1, helper.setWifiProfileOfIotDevice(home, "secret12", 1000));

        EasySetupHelper.IotDeviceInfo absent = new EasySetupHelper.IotDeviceInfo();
        absent.name = EasySetupHelper.IOT_SSID_PREFIX + "_FFFF";
        absent.isHotSpot = true;
        helper.connectToIotDevice(absent, deviceListener(), 2000);
        assertEquals("error " + EasySetupHelper.Error.NOT_FOUND, next());

        helper.connectToWifiNetwork(home, "wrong-key", wifiListener(), 1000);
        assertEquals("wifi timed out", next());
        assertNull(helper.getCurrentConnectedWifi());

        helper.connectToIotDevice(discover(true), deviceListener(), 5000);
        assertEquals("device connected", next());
        assertEquals(101, helper.setWifiProfileOfIotDevice(home, "wrong-key", 5000));
        assertEquals(100, helper.setWifiProfileOfIotDevice(ssid("Elsewhere"), "x", 5000));

        // a saved network is joined again without its key, but no more once it is forgotten
        helper.connectToWifiNetwork(home, "secret12", wifiListener(), 5000);
        assertEquals("wifi connected", next());
        helper.connectToWifiNetwork(ssid(MODULE), null, wifiListener(), 5000);
        assertEquals("wifi connected", next());
        helper.connectToWifiNetwork(home, null, wifiListener(), 5000);
        assertEquals("wifi connected", next());
        helper.forgetConnectedDevice("HomeNet");
        helper.connectToWifiNetwork(ssid(MODULE), null, wifiListener(), 5000);
        assertEquals("wifi connected", next());
        helper.connectToWifiNetwork(home, null, wifiListener(), 1000);
        assertEquals("wifi timed out", next());
    }

    private CcdiClient signedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CcdiServiceHost.install(app);
        CcdiClient client = new CcdiClient(app);
        client.initSDK(result -> events.add("sdk " + result), false);
        for (int i = 0; i < 1000 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("sdk 0", next());
        assertEquals(0, client.createAccount("Ann", "Lee", "ann@example.com", "secret", "US", "en").errCode);
        assertEquals(0, client.login("ann@example.com", "secret", true));
        return client;
    }

    private EasySetupHelper.IotDeviceInfo discover(final boolean hotSpot) throws InterruptedException {
        helper.startDiscoverIotDevices(new EasySetupHelper.OnDiscoveryListener() {
            @Override
            public void onFound(EasySetupHelper.IotDeviceInfo deviceInfo) {
                if (deviceInfo.isHotSpot == hotSpot && MODULE.equals(deviceInfo.name)) {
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

    private static EasySetupHelper.WifiInfo ssid(String name) {
        EasySetupHelper.WifiInfo wifi = new EasySetupHelper.WifiInfo();
        wifi.SSID = name;
        return wifi;
    }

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
