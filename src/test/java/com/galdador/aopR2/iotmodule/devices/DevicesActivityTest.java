/*
 * Drives the IoT module's device list of a signed-in account, starting each job from a module's
 * row as a user does. open links a simulated sensor's module as Kitchen and waits until the list
 * shows it, setting the client, module, devices and list fields that act and the tests use
 * afterwards. The cloud is changed through CcdCloud (module online or offline, a published
 * firmware) and the list, its dialogs and the cache provider show the effect. The Wi-Fi test
 * instead pairs a simulated Wi-Fi module through EasySetupHelper, moves the phone to another
 * network and runs the switch from the list through its two activities.
 */
package com.galdador.aopR2.iotmodule.devices;

import static com.galdador.airmonitor.TestSupport.await;
import static com.galdador.aopR2.iotmodule.IotScreens.choose;
import static com.galdador.aopR2.iotmodule.IotScreens.message;
import static com.galdador.aopR2.iotmodule.IotScreens.press;
import static com.galdador.aopR2.iotmodule.IotScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;

import com.galdador.airmonitor.DeviceNewActivity;
import com.galdador.airmonitor.Phone;
import com.galdador.airmonitor.R;
import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdCloud;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aopR2.easysetup.EasySetupHelper;
import com.galdador.aopR2.easysetup.ui.SwitchWifiActivity;
import com.galdador.aopR2.easysetup.ui.SwitchWifiPrepareActivity;
import com.galdador.aopR2.iotmodule.IotScreens;
import com.galdador.aopR2.iotmodule.data.CacheProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import hosts.BleSensor;
import hosts.IotWifiModule;

/** The IoT module's device list of a signed-in user, each job started from a device's row as a user does. */
@RunWith(RobolectricTestRunner.class)
public class DevicesActivityTest {
    /**
     * The simulated Wi-Fi module's hotspot name: the easy-setup SSID prefix followed by a suffix.
     */
    private static final String MODULE = EasySetupHelper.IOT_SSID_PREFIX + "_1a2b";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The simulated sensor whose console is on the linked module's UART.
     */
    private final BleSensor sensor = new BleSensor("C0:4A:00:11:22:01", "AM100", -58);
    private CcdiClient client;
    /**
     * The device id that link returns; tests use it to set the module online or offline in the
     * cloud and to find it among the client's devices.
     */
    private long module;
    private DevicesActivity devices;
    private ListView list;

    /** Ann signed in with the sensor's module linked as Kitchen, and the device list showing it. */
    private void open() throws Exception {
        client = TestSupport.signedIn();
        module = IotScreens.link(client, sensor, "Kitchen");
        devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        list = devices.findViewById(R.id.list);
        // A linked, online module shows as exactly two texts, its name and "Online".
        await(() -> Phone.texts(list).equals(List.of("Kitchen", "Online")));
    }

    /** Taps the device's row and picks this action. */
    private void act(String action) throws InterruptedException {
        // The row is found by the name Kitchen, so act serves only before a rename.
        tap(list, "Kitchen");
        choose(action);
    }

    /**
     * Waits for a message with exactly this text and dismisses it, so the next action starts with
     * no dialog showing.
     */
    private static void answered(String text) throws InterruptedException {
        await(() -> text.equals(message()));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void listsTheLinkedIotDevicesAndCachesThem() throws Exception {
        client = TestSupport.signedIn();
        ActivityController<DevicesActivity> first = Robolectric.buildActivity(DevicesActivity.class).setup();
        devices = first.get();
        list = devices.findViewById(R.id.list);
        // With nothing linked yet, the empty view shows once loading is done.
        await(() -> devices.findViewById(R.id.empty).isShown());

        // The module is linked while the list is already open, and the list picks it up without
        // being reopened.
        module = IotScreens.link(client, sensor, "Kitchen");
        await(() -> Phone.texts(list).equals(List.of("Kitchen", "Online")));
        assertFalse(devices.findViewById(R.id.empty).isShown());
        // Marking the module offline in the cloud changes only the state text of its row.
        CcdCloud.of(app).moduleOnline(module, false);
        await(() -> Phone.texts(list).equals(List.of("Kitchen", "Offline")));

        // The list's devices are written to the cache provider: one row holding the module's id,
        // its name and a STATUS of 1.
        Cursor cached = app.getContentResolver().query(Uri.withAppendedPath(CacheProvider.CONTENT_URI, "devicelist"), null, null, null, null);
        assertTrue(cached.moveToFirst());
        assertEquals(module, cached.getLong(CacheProvider.DevicelistsTable.ColumnIdx.ID));
        assertEquals("Kitchen", cached.getString(CacheProvider.DevicelistsTable.ColumnIdx.DEVICE_NAME));
        assertEquals(1, cached.getInt(CacheProvider.DevicelistsTable.ColumnIdx.STATUS));
        assertEquals(1, cached.getCount());
        cached.close();

        // closed, the list hears nothing; opened again, it shows the cache and then the module's state now
        first.pause().stop().destroy();
        // The module comes back online while the first list is destroyed, so a new list can only
        // learn that by asking again.
        CcdCloud.of(app).moduleOnline(module, true);
        list = Robolectric.buildActivity(DevicesActivity.class).setup().get().findViewById(R.id.list);
        await(() -> Phone.texts(list).equals(List.of("Kitchen", "Online")));
    }

    @Test
    public void readsTheFirmwareVersionAndInstallsAnUpdate() throws Exception {
        open();
        act("Firmware version");
        // The version read back is the one the module was linked with.
        answered("Firmware version " + IotScreens.FIRMWARE);

        // Publishing a newer firmware makes the check offer an optional update, and the positive
        // button installs it.
        CcdCloud.of(app).publishModuleFirmware("1.01.2017.0101");
        act("Check for firmware updates");
        await(() -> devices.getString(R.string.firmware_update_optional_description).equals(message()));
        press(DialogInterface.BUTTON_POSITIVE);
        answered("Kitchen has the new firmware.");
        act("Firmware version");
        answered("Firmware version 1.01.2017.0101");
        act("Check for firmware updates");
        // Once the new firmware is installed, the check finds no update.
        answered(devices.getString(R.string.firmware_update_no_update_description));
    }

    @Test
    public void readsAndSetsTheBaudRate() throws Exception {
        open();
        act("Read the baud rate");
        // The module starts at 115200; setting 9600 from the offered list is confirmed, and
        // reading again returns it.
        answered("Baud rate: 115200");
        act("Set the baud rate");
        choose("9600");
        answered("The baud rate is set.");
        act("Read the baud rate");
        answered("Baud rate: 9600");
    }

    @Test
    public void renamesAndUnlinksADevice() throws Exception {
        open();
        act("Rename");
        // The rename dialog's field is the one with the hint "Name".
        IotScreens.field("Name").setText("Bedroom");
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> Phone.texts(list).equals(List.of("Bedroom", "Online")));
        // The new name reaches the cloud: the client's device with the module's id carries it.
        assertEquals("Bedroom", client.getDevices().stream().filter(device -> device.id == module).findFirst().get().name);

        tap(list, "Bedroom");
        choose("Unlink");
        // Unlinking first asks for confirmation, naming the device.
        assertEquals("Unlink Bedroom from your account?", message());
        press(DialogInterface.BUTTON_POSITIVE);
        answered("The device is unlinked.");
        // After unlinking, the list is empty, its empty view shows and the client no longer lists
        // the module.
        assertTrue(Phone.texts(list).isEmpty());
        assertTrue(devices.findViewById(R.id.empty).isShown());
        assertFalse(client.getDevices().stream().anyMatch(device -> device.id == module));
    }

    @Test
    public void addDeviceOpensTheAppsSensorSetup() throws Exception {
        open();
        devices.findViewById(R.id.add_device).performClick();
        // Add device starts the app's sensor setup, checked by the class of the next activity
        // started.
        assertEquals(DeviceNewActivity.class.getName(), Phone.nextClass());
    }

    @Test
    public void anOfflineDeviceOrNoNetworkIsReported() throws Exception {
        open();
        // With the network off, the firmware check and the confirmed unlink report a connection
        // error, while Switch Wi-Fi reports no connection.
        TestSupport.network(false);
        act("Check for firmware updates");
        answered(devices.getString(R.string.connection_error_message));
        act("Unlink");
        press(DialogInterface.BUTTON_POSITIVE);
        answered(devices.getString(R.string.connection_error_message));
        act("Switch Wi-Fi");
        answered(devices.getString(R.string.no_connection_description));

        TestSupport.network(true);
        // With the network back but the module offline, setting the baud rate and renaming report
        // the device as offline.
        CcdCloud.of(app).moduleOnline(module, false);
        await(() -> Phone.texts(list).equals(List.of("Kitchen", "Offline")));
        act("Set the baud rate");
        answered(devices.getString(R.string.message_byoc_device_offline));
        act("Rename");
        answered(devices.getString(R.string.message_byoc_device_offline));
    }

    /** The module of the Wi-Fi easy setup: on the home network, paired to Ann as Kitchen; the phone then on the office network. */
    @Test
    public void switchesTheDevicesWifiToThePhonesNetwork() throws Exception {
        client = TestSupport.signedIn();
        // The simulated module sees two networks, each given with its security capabilities,
        // signal level and key.
        IotWifiModule wifi = new IotWifiModule(app, MODULE, "HW-0042").network("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50, "secret12")
                .network("Office", "[WPA2-PSK-CCMP][ESS]", -60, "office99");
        wifi.start();
        try {
            // The helper is obtained with a bare Activity as its context.
            EasySetupHelper helper = EasySetupHelper.getInstance(Robolectric.buildActivity(Activity.class).get());
            EasySetupHelper.IotDeviceInfo hotspot = new EasySetupHelper.IotDeviceInfo();
            hotspot.name = MODULE;
            hotspot.isHotSpot = true;
            BlockingQueue<Object> connected = new LinkedBlockingQueue<>();
            // The listener queues either the device info or the error code, so the poll below
            // returns whichever callback came first.
            helper.connectToIotDevice(hotspot, new EasySetupHelper.OnConnectToIotDeviceListener() {
                @Override
                public void onConnected(EasySetupHelper.IotDeviceInfo deviceInfo) {
                    connected.add(deviceInfo);
                }

                @Override
                public void onError(EasySetupHelper.IotDeviceInfo deviceInfo, int error) {
                    connected.add(error);
                }
            }, 10000);
            // poll waits up to ten seconds and gives null if nothing came; the same hotspot object
            // means onConnected was called.
            assertEquals(hotspot, connected.poll(10, TimeUnit.SECONDS));
            EasySetupHelper.WifiInfo home = new EasySetupHelper.WifiInfo();
            home.SSID = "HomeNet";
            // Giving the module the home network's profile is answered with status 200.
            assertEquals(200, helper.setWifiProfileOfIotDevice(home, "secret12", 5000));
            // The pairing token pairs the module to the signed-in account as Kitchen.
            assertTrue(helper.setPairingTokeOfIotDevice("aop_evaluation", "ann@example.com", client.getPairingTokenOfIotDevice("", "secret"),
                    "Kitchen", 5000));
            // The phone lets go of the module's hotspot and moves to the office network, so the
            // module and the phone are now on different networks.
            helper.forgetConnectedDevice();
            join("Office", "office99");

            devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
            list = devices.findViewById(R.id.list);
            act("Switch Wi-Fi");
            // Switch Wi-Fi starts SwitchWifiPrepareActivity for a result.
            ShadowActivity.IntentForResult prepare = shadowOf(devices).getNextStartedActivityForResult();
            // The prepare screen is run from the intent the list sent; it finishes by itself with
            // RESULT_OK.
            SwitchWifiPrepareActivity found = Robolectric.buildActivity(SwitchWifiPrepareActivity.class, prepare.intent).setup().get();
            await(found::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(found).getResultCode());
            // Its result is handed back to the list as the system would, which makes the list
            // start SwitchWifiActivity.
            shadowOf(devices).receiveResult(prepare.intent, shadowOf(found).getResultCode(), shadowOf(found).getResultIntent());
            // A one-element array lets the lambda keep the intent it finds.
            Intent[] next = {null};
            await(() -> (next[0] = Phone.next(SwitchWifiActivity.class)) != null);
            SwitchWifiActivity password = Robolectric.buildActivity(SwitchWifiActivity.class, next[0]).setup().get();
            // The SSID field is filled in with the phone's current network, Office.
            assertEquals("Office", ((EditText) password.findViewById(R.id.wifi_ssid)).getText().toString());
            ((EditText) password.findViewById(R.id.wifi_password)).setText("office99");
            password.findViewById(R.id.connect_btn).performClick();
            await(() -> password.getString(R.string.switch_wifi_success).equals(message()));
            // After the switch the simulated module is on the office network.
            assertEquals("Office", wifi.network());
        } finally {
            // Stopped in finally so the simulated module does not outlive a failed test.
            wifi.stop();
        }
    }

    /** The phone joins this network, as a user does in the system's settings. */
    private void join(String ssid, String key) throws InterruptedException {
        WifiManager manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes the SSID and key inside double quotes, and getSSID reports a
        // known UTF-8 SSID quoted the same way, so the wait below can compare it with config.SSID.
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + key + "\"";
        manager.enableNetwork(manager.addNetwork(config), true);
        await(() -> config.SSID.equals(manager.getConnectionInfo().getSSID()));
    }
}
