/*
 * Runs DeviceCenterR2 with one of the two simulated sensors bound as Office. After five seconds
 * its row should show name, MAC and RSSI with Bluetooth on. A click should open
 * DevicePreferenceActivity for that MAC, and the add button should start DeviceNewActivity.
 */
package com.galdador.airmonitor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import hosts.BleSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The device center: the bound sensors heard nearby with their RSSI, a sensor's settings, adding one. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.beltaria", "com.galdador.airmonitor"})
public class DeviceCenterTest {

    @Test
    public void listsBoundSensorsWithTheirSignalOpensSettingsAndAdds() {
        BleSensor[] sensors = Phone.start();
        Phone.bind(sensors[0], "Office");
        // debugMode is set before the activity is built. The RSSI text "-58" in the row is
        // expected with it on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("debugMode", true).commit();
        DeviceCenterR2 center = Robolectric.buildActivity(DeviceCenterR2.class).setup().get();
        Phone.idle(5000);

        ListView list = center.findViewById(R.id.device_center_list);
        View office = list.getChildAt(0);
        // Row 0 is the bound Office sensor. Its texts are its name, its MAC and its RSSI.
        assertEquals(Arrays.asList("Office", sensors[0].mac, "-58"), Phone.texts(office));
        assertEquals(R.drawable.ble_status_on, Phone.drawable(office, R.id.device_center_ble_status));

        // The click passes position 0 and id 0, and the started intent must name the same MAC.
        list.performItemClick(office, 0, 0);
        Intent settings = Phone.next();
        assertEquals(DevicePreferenceActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(sensors[0].mac, settings.getStringExtra("macAddress"));

        center.findViewById(R.id.device_center_add).performClick();
        assertEquals(DeviceNewActivity.class.getName(), Phone.nextClass());
    }
}
