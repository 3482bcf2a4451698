/*
 * Runs the unbind flow for a sensor through the device centre list and the device settings screen.
 * The first test builds the list activity and clicks its single row. It then builds the settings
 * activity from the intent that click started, taps the unbind preference, accepts the warning and
 * resumes the list, which should now be empty. The second test registers a Wi-Fi sensor and saves
 * it on the server first. It then checks that the cloud, the server record and the local
 * preferences all drop the sensor.
 */
package com.galdador.airmonitor;

import static com.galdador.airmonitor.SensorRig.MAC;
import static com.galdador.airmonitor.SensorRig.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.galdador.aop.serviceclient.CcdiClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Removing a sensor, from the device centre's list and its settings. */
@RunWith(RobolectricTestRunner.class)
public class UnbindTest {
    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();
    /**
     * JUnit makes a new instance of the class for each test method, so each test gets its own
     * SensorRig.
     */
    private final SensorRig rig = new SensorRig();

    @Test
    public void anUnboundSensorLeavesTheDeviceCentre() {
        ActivityController<DeviceCenterR2> controller = Robolectric.buildActivity(DeviceCenterR2.class).setup();
        Phone.idle(500);
        ListView list = controller.get().findViewById(R.id.device_center_list);
        // The click below opens position 0, so the list must hold exactly one row before it.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // The settings screen is built from the intent the click queued on the list activity's
        // shadow. The list activity is then paused and stopped, so restart().resume() later takes
        // it back through its resume path.
        DevicePreferenceActivity settings = Robolectric.buildActivity(DevicePreferenceActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        Phone.idle(2000);
        controller.pause().stop();

        tap(settings, "UnbindDevice");
        // The tap only shows the warning. Accepting it is what unbinds the sensor and finishes the
        // screen.
        assertEquals(settings.getString(R.string.preference_device_unbind_waring_message), SensorRig.alert(settings));
        SensorRig.accept(settings);
        assertTrue(settings.isFinishing());
        // The default here is true, so this passes only when a false value was actually stored
        // under "DEVICE_" plus the MAC.
        assertFalse(rig.app.getSharedPreferences("DEVICE_" + MAC, 0).getBoolean("bind", true));

        controller.restart().resume();
        Phone.idle(500);
        // The same ListView reference is read again, so its adapter has to have been refreshed in
        // place when the activity resumed.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aWifiSensorIsUnlinkedFromTheCloudAndLeavesTheServer() throws Exception {
        long userId = rig.wifiSensor();
        // The device is saved on the server with status "y"; after the unbind the same record must
        // read "n".
        TestSupport.saveDevice(userId, "Kitchen", SensorRig.WIFI_MAC, MAC, SensorRig.MODULE, "y");
        DevicePreferenceActivity settings = rig.openSettings();
        tap(settings, "UnbindDevice");
        SensorRig.accept(settings);
        // Here finishing is awaited rather than asserted at once, because the Wi-Fi unbind
        // finishes the screen asynchronously.
        TestSupport.await(settings::isFinishing);
        for (CcdiClient.DeviceInfo device : rig.cloud.getDevices()) {
            assertNotEquals(SensorRig.MODULE, device.name);
        }
        assertEquals("n", SensorRig.serverDevice(userId).getString("status"));
        assertFalse(rig.app.getSharedPreferences("DEVICE_" + MAC, 0).getBoolean("bind", true));
    }
}
