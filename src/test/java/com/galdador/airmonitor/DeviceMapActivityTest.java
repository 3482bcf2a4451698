/*
 * Tests the map screen opened from a sensor's Location setting, which centres on a location fix.
 * On accept it stores the centre as the sensor's position, both locally and on the server stubs.
 * fix feeds simulated GPS fixes through the LocationManager shadow. openMap taps Location, builds
 * the started activity and captures the GoogleMap into the map field. assertCentre reads the
 * camera target. The three tests cover an earlier fix, no earlier fix, and denied location
 * permission.
 */
package com.galdador.airmonitor;

import static com.galdador.airmonitor.SensorRig.MAC;
import static com.galdador.airmonitor.SensorRig.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A sensor's location, from its settings: the map's centre is stored and sent to the vendor's server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceMapActivityTest {
    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();
    private final SensorRig rig = new SensorRig();
    /**
     * Set by the getMapAsync callback in openMap, and null until a map has been opened.
     */
    private GoogleMap map;

    /**
     * Each fix is stamped with the current time, and the idle afterwards lets the screen's
     * listeners run before the test continues.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) rig.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        SensorRig.idle();
    }

    /** Settings, then Location: the map screen that it opens. */
    private DeviceMapActivity openMap(DevicePreferenceActivity settings) {
        tap(settings, "Location");
        DeviceMapActivity screen = Robolectric.buildActivity(DeviceMapActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragmentMap)).getMapAsync(m -> map = m);
        SensorRig.idle();
        return screen;
    }

    private void assertCentre(double latitude, double longitude) {
        // Compared within 1e-6 degrees, which is finer than the six decimals used in the fixes.
        assertEquals(latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(longitude, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void theCurrentLocationBecomesTheSensorsPositionHereAndOnTheServer() throws Exception {
        long userId = rig.wifiSensor();
        TestSupport.phoneReady();
        TestSupport.saveDevice(userId, "Kitchen", SensorRig.WIFI_MAC, MAC, SensorRig.MODULE, "y");
        // This fix comes before the screen opens. The screen still shows the searching alert and
        // centres on the next fix, not on this one.
        fix(25.0, 121.0);
        DevicePreferenceActivity settings = rig.openSettings();
        DeviceMapActivity screen = openMap(settings);
        assertEquals(settings.getString(R.string.device_searching_current_position), SensorRig.alert(screen));
        fix(25.033964, 121.564468);
        assertNull(SensorRig.alert(screen));
        assertCentre(25.033964, 121.564468);
        // A centre taken from a fix is expected at zoom 14.
        assertEquals(14, map.getCameraPosition().zoom, 0);

        // Accepting finishes the screen in the background, so isFinishing is awaited before the
        // position, latitude and longitude joined by a comma, is read locally and from the server.
        screen.findViewById(R.id.dialog_button_accept).performClick();
        TestSupport.await(screen::isFinishing);
        assertEquals("25.033964,121.564468", rig.app.getSharedPreferences("DEVICE_" + MAC, 0).getString("position", null));
        assertEquals("25.033964,121.564468", SensorRig.serverDevice(userId).getString("position"));

        // opened again, the map shows the stored position
        openMap(settings);
        assertCentre(25.033964, 121.564468);
    }

    @Test
    public void withoutAnEarlierFixTheMapWaitsForTheFirstOne() throws Exception {
        rig.wifiSensor();
        TestSupport.phoneReady();
        DeviceMapActivity screen = openMap(rig.openSettings());
        assertEquals(screen.getString(R.string.device_searching_current_position), SensorRig.alert(screen));
        fix(25.033964, 121.564468);
        assertNull(SensorRig.alert(screen));
        assertCentre(25.033964, 121.564468);
    }

    @Test
    public void withoutLocationPermissionTheMapWaitsForTheUserToFindThePlace() throws Exception {
        rig.wifiSensor();
        // Both location permissions are denied before any fix is sent.
        shadowOf(rig.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        fix(25.033964, 121.564468);
        DeviceMapActivity screen = openMap(rig.openSettings());
        // Without permission a fix after opening changes nothing: no alert, and the camera stays
        // at 0,0.
        fix(25.0, 121.0);
        assertNull(SensorRig.alert(screen));
        assertCentre(0, 0);
        // Declining finishes the screen and leaves no stored position.
        screen.findViewById(R.id.dialog_button_decline).performClick();
        assertEquals(true, screen.isFinishing());
        assertNull(rig.app.getSharedPreferences("DEVICE_" + MAC, 0).getString("position", null));
    }
}
