/*
 * Covers the dashboard of a user who has not signed in, with two simulated Bluetooth sensors bound
 * under names. home binds them, builds HomeActivity and lets three seconds pass so their
 * advertisements fill the rows. The tests then change what a sensor advertises, stop its
 * advertising, or walk the navigation drawer. They read rows by position and read each started
 * activity through Phone.next.
 */
package com.galdador.airmonitor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.ui.NavigationView;

import hosts.BleSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** The dashboard: the bound sensors with what they advertise, live, and the drawer's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.beltaria", "com.galdador.airmonitor"})
public class DashboardTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // sensors[0] is bound as Office and sensors[1] as Bedroom. The list later shows Bedroom first,
    // so rows do not follow bind order.
    private HomeActivity home(BleSensor[] sensors) {
        Phone.bind(sensors[0], "Office");
        Phone.bind(sensors[1], "Bedroom");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Phone.idle(3000);
        return home;
    }

    @Test
    public void listsBoundSensorsWithWhatTheyAdvertiseAndOpensOne() {
        BleSensor[] sensors = Phone.start();
        ListView list = home(sensors).findViewById(R.id.content_home_listview);
        // Bedroom is row 0 and Office is row 1.
        View bedroom = list.getChildAt(0);
        View office = list.getChildAt(1);
        assertEquals("Bedroom", text(bedroom, R.id.textViewName));
        // An index of 112 is expected to read as unhealthy for sensitive groups with mock-up level
        // 3, on DC power with Bluetooth on. The office's 33 reads Good at 75% battery.
        assertEquals("112", text(bedroom, R.id.textViewIAQ));
        assertEquals("Unhealthy for sensitive groups", text(bedroom, R.id.textViewAirQuality));
        assertEquals(R.drawable.sensor_mokeup_level_3, Phone.drawable(bedroom, R.id.imageViewMokeup));
        assertEquals(R.drawable.battary_dc, Phone.drawable(bedroom, R.id.imageViewBattery));
        assertEquals(R.drawable.ble_status_on, Phone.drawable(bedroom, R.id.imageViewBLE));
        assertEquals("33", text(office, R.id.textViewIAQ));
        assertEquals("Good", text(office, R.id.textViewAirQuality));
        assertEquals(R.drawable.battery_75, Phone.drawable(office, R.id.imageViewBattery));

        // Raising the office sensor's PM2.5 to 60 and idling one second should recompute its index
        // to 152 and move it to mock-up level 4. The row view is fetched again because the list
        // may rebuild its children.
        sensors[0].pm25 = 60;
        Phone.idle(1000);
        office = list.getChildAt(1);
        assertEquals("152", text(office, R.id.textViewIAQ));
        assertEquals(R.drawable.sensor_mokeup_level_4, Phone.drawable(office, R.id.imageViewMokeup));

        // Clicking row 1 should open DeviceActivity for the office sensor, identified by its MAC
        // in the macAddress extra.
        list.performItemClick(office, 1, 1);
        Intent device = Phone.next();
        assertEquals(DeviceActivity.class.getName(), device.getComponent().getClassName());
        assertEquals(sensors[0].mac, device.getStringExtra("macAddress"));
    }

    @Test
    public void aSensorOutOfRangeGreysOutAfterAMinute() {
        BleSensor[] sensors = Phone.start();
        ListView list = home(sensors).findViewById(R.id.content_home_listview);
        // The bedroom sensor, row 0, stops advertising.
        sensors[1].advertising = false;
        // At 59 seconds the row still shows Bluetooth on. Two seconds later, past one minute, it
        // shows off and drops to mock-up level 0, while the office row stays on.
        Phone.idle(59000);
        assertEquals(R.drawable.ble_status_on, Phone.drawable(list.getChildAt(0), R.id.imageViewBLE));
        Phone.idle(2000);
        View bedroom = list.getChildAt(0);
        assertEquals(R.drawable.ble_status_off, Phone.drawable(bedroom, R.id.imageViewBLE));
        assertEquals(R.drawable.sensor_mokeup_level_0, Phone.drawable(bedroom, R.id.imageViewMokeup));
        assertEquals(R.drawable.ble_status_on, Phone.drawable(list.getChildAt(1), R.id.imageViewBLE));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        HomeActivity home = home(Phone.start());
        // The drawer's list is the first child of the NavigationView.
        ListView drawer = (ListView) ((NavigationView) home.findViewById(R.id.nav_view)).getChildAt(0);
        // the map needs an account: its row is off for a user who has not signed in
        List<String> opened = Arrays.asList(KnowledgeCenterActivity.class.getName(), DeviceCenterR2.class.getName(),
                null, AopAccountActivity.class.getName(), R2PreferenceActivity.class.getName(),
                AboutActivity.class.getName(), home.getString(R.string.product_web_site));
        // Each entry is the activity a drawer row should open, or the web address for the last
        // row, with null for the disabled map row at index 2. A row must be enabled exactly when
        // its entry is non-null, and only enabled rows are clicked.
        for (int i = 0; i < opened.size(); i++) {
            assertEquals(opened.get(i) != null, drawer.getAdapter().isEnabled(i));
            if (opened.get(i) == null) continue;
            drawer.performItemClick(drawer.getChildAt(i), i, drawer.getItemIdAtPosition(i));
            Intent next = Phone.next();
            // An intent without a component is compared by its data string, which is how the web
            // site row is matched.
            assertEquals(opened.get(i), next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString());
        }
    }
}
