/*
 * Checks that the scan on DeviceCenterActivity lists both simulated sensors after three seconds.
 * Each sensor appears as a MAC line followed by the same MAC with its signal in dBm.
 */
package com.galdador.airmonitor;

import static org.junit.Assert.assertEquals;

import hosts.BleSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The first device centre: its search lists the sensors that advertise, with their signal. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.beltaria", "com.galdador.airmonitor"})
public class DeviceCenterActivityTest {

    @Test
    public void theSearchListsTheAdvertisingSensorsWithTheirSignal() {
        BleSensor[] sensors = Phone.start();
        DeviceCenterActivity center = Robolectric.buildActivity(DeviceCenterActivity.class).setup().get();
        Phone.idle(3000);

        // The test expects -58 dBm for sensors[0] and -71 dBm for sensors[1], listed in that
        // order.
        assertEquals(Arrays.asList(sensors[0].mac, sensors[0].mac + " (signal -58 dBm)", sensors[1].mac, sensors[1].mac + " (signal -71 dBm)"),
                Phone.texts(center.findViewById(R.id.device_center_available_list)));
    }
}
