/*
 * Opens the sensor's settings through SensorRig and taps two entries that leave the screen.
 * Location must start DeviceMapActivity with the MAC and the stored position. EasySetup must start
 * EasySetupActivity with the MAC, a Wi-Fi firmware version and the module's SSID.
 */
package com.galdador.airmonitor;

import static com.galdador.airmonitor.SensorRig.MAC;
import static com.galdador.airmonitor.SensorRig.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galdador.aopR2.easysetup.ui.EasySetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings that open other screens: the sensor's location and its Wi-Fi setup. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinksTest {
    private final SensorRig rig = new SensorRig();

    @Test
    public void locationAndWifiSetupOpenTheirScreens() throws Exception {
        rig.wifiSensor();
        // The stored position is expected back unchanged in the position extra.
        rig.app.getSharedPreferences("DEVICE_" + MAC, 0).edit().putString("position", "25.03,121.56").apply();
        DevicePreferenceActivity settings = rig.openSettings();

        tap(settings, "Location");
        Intent map = shadowOf(settings).getNextStartedActivity();
        assertEquals(DeviceMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(MAC, map.getStringExtra("macAddress"));
        assertEquals("25.03,121.56", map.getStringExtra("position"));

        tap(settings, "EasySetup");
        Intent[] setup = new Intent[1];
        // EasySetup starts its activity some time after the tap, so the intent is polled for. The
        // one-slot array lets the lambda hand it out.
        TestSupport.await(() -> (setup[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals(EasySetupActivity.class.getName(), setup[0].getComponent().getClassName());
        assertEquals(MAC, setup[0].getStringExtra("macAddress"));
        assertEquals("1.01.2010.2005", setup[0].getStringExtra("wifiVersion"));
        assertEquals(SensorRig.MODULE, setup[0].getStringExtra("ssid"));
    }
}
