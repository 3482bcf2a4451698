/*
 * Opens the sensors' map from the drawer of a signed-in user who has four placed sensors, then
 * works the GoogleMap with touch events made up at screen points. The camera first fits all the
 * markers; a tap on the close group zooms in, a second tap offers a picker, and a choice centres
 * the camera and opens a window with the name and IAQ, which the sensor's BLE advertisements later
 * refresh. A user whose sensors have no position gets an alert that leads to DeviceCenterR2. The
 * screen qualifiers fix the projection, and the instrumented packages tie the app's clock to the
 * looper.
 */
package com.galdador.airmonitor;

import static com.galdador.airmonitor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.beltaria.ui.NavigationView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The sensors' map, from the drawer of a signed-in user: markers where query.php places the sensors. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = {"com.beltaria", "com.galdador.airmonitor"})
public class MapActivityTest {
    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();

    // map and mapView are set once the fragment is ready; tap and assertAt need both.
    private GoogleMap map;
    private View mapView;

    /** A sensor on Wi-Fi at a position, with a reading of this IAQ on the server. */
    private void sensor(long userId, String name, String bleMac, String wifiMac, String position, int iaq) throws Exception {
        // saveDevice takes the Wi-Fi address before the BLE address, the reverse of this method's
        // parameters.
        TestSupport.saveDevice(userId, name, wifiMac, bleMac, "", "y");
        TestSupport.place(userId, wifiMac, position);
        TestSupport.reading(servers.servers, wifiMac, 12, iaq);
    }

    private void tap(LatLng position) {
        // Converts the position to pixels with the current projection, so the tap lands on the
        // marker whatever the zoom.
        Point point = map.getProjection().toScreenLocation(position);
        long now = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart, make a click on the map view.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        SensorRig.idle();
    }

    private void assertAt(LatLng position) {
        // A tolerance of 1e-9 degrees requires the camera to be centred on the position itself.
        assertEquals(position.latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(position.longitude, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void markersGroupZoomAndOpenTheSensorsLiveValues() throws Exception {
        Phone.start();
        TestSupport.phoneReady();
        long userId = TestSupport.signIn();
        // Bedroom lies 0.0001° from Kitchen and Office 0.004° north of it; Garage lies about
        // 0.167° further north, which widens the first view.
        LatLng kitchen = new LatLng(25.0330, 121.5650);
        LatLng office = new LatLng(25.0370, 121.5650);
        sensor(userId, "Kitchen", "C0:4A:00:11:22:01", "ac:cf:23:11:22:01", "25.033000,121.565000", 40);
        sensor(userId, "Bedroom", "C0:00:00:00:00:11", "a0:00:00:00:00:11", "25.033100,121.565100", 88);
        sensor(userId, "Office", "C0:00:00:00:00:12", "a0:00:00:00:00:12", "25.037000,121.565000", 60);
        sensor(userId, "Garage", "C0:00:00:00:00:13", "a0:00:00:00:00:13", "25.200000,121.565000", 150);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView drawer = (ListView) ((NavigationView) home.findViewById(R.id.nav_view)).getChildAt(0);
        // The drawer's map entry, at index 2, is disabled until the app has loaded what it needs.
        await(() -> drawer.getAdapter().isEnabled(2));
        drawer.performItemClick(drawer.getChildAt(2), 2, drawer.getItemIdAtPosition(2));
        MapActivity screen = Robolectric.buildActivity(MapActivity.class, Phone.next()).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
        // The callback may run later; the await below checks that map is no longer null.
        fragment.getMapAsync(m -> map = m);
        mapView = fragment.getView();
        // the first answer of query.php fits the four markers on the screen
        await(() -> map != null && map.getCameraPosition().zoom > 2);
        // The zoom that fits all the markers, to be compared after the first tap.
        float whole = map.getCameraPosition().zoom;

        // the flat's three sensors are one spot at this zoom: a tap zooms in on them
        tap(kitchen);
        assertTrue(map.getCameraPosition().zoom > whole);
        // still too close to part: a tap offers them as a list
        tap(kitchen);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        int row = -1;
        for (int i = 0; i < picker.getListView().getAdapter().getCount(); i++) {
            // Looks for the Kitchen row; if there is none, row stays -1 and the click fails.
            if ("Kitchen".equals(picker.getListView().getAdapter().getItem(i))) row = i;
        }
        assertEquals(2, picker.getListView().getAdapter().getCount());
        shadowOf(picker).clickOnItem(row);
        SensorRig.idle();
        assertAt(kitchen);
        List<String> window = Phone.texts(mapView);
        // Index 0 of the window's texts is the name and index 2 the IAQ; 40 is the reading saved
        // on the server for Kitchen.
        assertEquals("Kitchen", window.get(0));
        assertEquals("40", window.get(2));
        // the sensor's own advertisements refresh its open window
        Phone.idle(3000);
        // Three seconds of advertisements replace the server's 40 with 33.
        assertEquals("33", Phone.texts(mapView).get(2));

        // Office stands alone at this zoom, so one tap opens its window and centres the camera on
        // it.
        tap(office);
        window = Phone.texts(mapView);
        assertEquals("Office", window.get(0));
        assertEquals("60", window.get(2));
        assertAt(office);
    }

    @Test
    public void sensorsWithoutAPositionSendTheUserToTheDeviceCentre() throws Exception {
        Phone.start();
        TestSupport.phoneReady();
        // An empty position string leaves the sensor without a place on the map.
        TestSupport.saveDevice(TestSupport.signIn(), "Kitchen", "ac:cf:23:11:22:01", "C0:4A:00:11:22:01", "", "y");
        MapActivity screen = Robolectric.buildActivity(MapActivity.class).setup().get();
        await(() -> SensorRig.alert(screen) != null);
        assertEquals(screen.getString(R.string.device_need_location), SensorRig.alert(screen));
        // Accepting the alert starts DeviceCenterR2 and closes the map screen.
        SensorRig.accept(screen);
        assertEquals(DeviceCenterR2.class.getName(), Phone.nextClass());
        assertTrue(screen.isFinishing());
    }
}
