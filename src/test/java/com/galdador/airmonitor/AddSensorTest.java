/*
 * Uses the Phone helpers around DeviceNewActivity and DeviceFirstRunActivity. The first test
 * checks that a scan lists only supported sensors that are not yet bound, and that tapping one
 * records the binding and moves on to first run. The second test checks what each first-run choice
 * starts. Config has Robolectric instrument the app's own packages as well.
 */
package com.galdador.airmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.ListView;

import hosts.BleSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Adding a sensor: the scan's list, binding the one tapped, and the new sensor's first run. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.beltaria", "com.galdador.airmonitor"})
public class AddSensorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listsUnboundSupportedSensorsAndBindsTheOneTapped() {
        BleSensor[] sensors = Phone.start();
        // A device with a different name joins the scan and must not be listed.
        BleSensor.all().add(new BleSensor("5A:11:22:33:44:55", "Headphones", -40));
        // With the first sensor already bound, only the second one should appear.
        Phone.bind(sensors[0], "Office");
        DeviceNewActivity activity = Robolectric.buildActivity(DeviceNewActivity.class).setup().get();
        // Three seconds of idle time let the scan report what it hears.
        Phone.idle(3000);

        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(1, list.getChildCount());
        // Each row shows the RSSI, the product label and the MAC.
        assertEquals(Arrays.asList("-71", "Air Monitor", sensors[1].mac), Phone.texts(list.getChildAt(0)));
        list.performItemClick(list.getChildAt(0), 0, 0);

        // Binding adds the MAC to the shared address set and marks the sensor's own preferences as
        // bound.
        assertTrue(context.getSharedPreferences("R2Sensors", 0).getStringSet("BleAddresses", null).contains(sensors[1].mac));
        SharedPreferences device = context.getSharedPreferences("DEVICE_" + sensors[1].mac, 0);
        assertTrue(device.getBoolean("bind", false));
        // The stored display name comes from the sensor's advertised name.
        assertEquals("AM110", device.getString("displayName", null));
        Intent next = Phone.next();
        assertEquals(DeviceFirstRunActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(sensors[1].mac, next.getStringExtra("macAddress"));
        // The scan screen finishes once it has handed over to first run.
        assertTrue(activity.isFinishing());
    }

    private DeviceFirstRunActivity firstRun(BleSensor sensor) {
        // Binds the sensor and sets OOBE before building, and each call builds a fresh first-run
        // screen.
        Phone.bind(sensor, "Office");
        context.getSharedPreferences("GLOBAL", 0).edit().putBoolean("OOBE", true).commit();
        Intent intent = new Intent(context, DeviceFirstRunActivity.class).putExtra("macAddress", sensor.mac);
        return Robolectric.buildActivity(DeviceFirstRunActivity.class, intent).setup().get();
    }

    @Test
    public void firstRunOffersLocalOnlyWifiSetupAndBackUnbinds() {
        BleSensor sensor = Phone.start()[0];
        firstRun(sensor).findViewById(R.id.button_local_only).performClick();
        // Local-only clears the OOBE flag and goes home.
        assertFalse(context.getSharedPreferences("GLOBAL", 0).getBoolean("OOBE", true));
        assertEquals(HomeActivity.class.getName(), Phone.nextClass());

        firstRun(sensor).findViewById(R.id.button_wifi_setting).performClick();
        Intent wifi = Phone.next();
        assertEquals(DevicePreferenceActivity.class.getName(), wifi.getComponent().getClassName());
        // Wi-Fi setup opens the sensor's preferences with the flag that jumps straight to the
        // Wi-Fi page.
        assertTrue(wifi.getBooleanExtra("gotoWifiSetting", false));
        assertEquals(sensor.mac, wifi.getStringExtra("macAddress"));

        // Back from first run undoes the binding and returns to the scan list.
        firstRun(sensor).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(context.getSharedPreferences("DEVICE_" + sensor.mac, 0).getBoolean("bind", true));
        assertEquals(DeviceNewActivity.class.getName(), Phone.nextClass());
    }
}
