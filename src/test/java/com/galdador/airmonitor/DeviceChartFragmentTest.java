/*
 * Seeds the server stubs with 47 hourly PM2.5 records for a Wi-Fi sensor, opens its screen from
 * the dashboard and pages to the chart. The test waits until the series keyed by the Wi-Fi MAC has
 * 48 points. It then switches to the week range and expects day-aligned buckets. Finally it stops
 * the servers and rebuilds the screen from the same intent, expecting the same hourly values from
 * the emptied-then-filled tblAQXHistory table.
 */
package com.galdador.airmonitor;

import static com.galdador.airmonitor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.util.LongSparseArray;
import android.view.View;

import com.beltaria.ui.BeltaRiaChart;
import com.beltaria.ui.VerticalViewPager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The history page: downloaded from history.php into tblAQXHistory, drawn per hour and per day, read from there next time. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChartFragmentTest {
    private static final String SENSOR = "C0:00:00:00:00:08";
    private static final String WIFI = "a0:00:00:00:00:08";

    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();

    /** Pages down to the PM2.5 history of the sensor's screen, once it draws this many points. */
    private static View history(DeviceActivity activity, int points) throws InterruptedException {
        // Page 1 is the history. Its fragment view is taken once the pager has moved there.
        VerticalViewPager pager = activity.findViewById(R.id.device_pager);
        pager.setCurrentItem(1);
        View page = ((DeviceActivity.PagerHomeAdapter) pager.getAdapter()).getCurrentFragment().getView();
        drawn(page, points);
        return page;
    }

    private static LongSparseArray<Double> drawn(View page, int points) throws InterruptedException {
        BeltaRiaChart chart = page.findViewById(R.id.beltaria_chart);
        // The series is polled until it exists and has exactly the wanted size, since download and
        // drawing run in the background.
        await(() -> chart.gutSeries(WIFI) != null && chart.gutSeries(WIFI).getData().size() == points);
        return chart.gutSeries(WIFI).getData();
    }

    @Test
    public void downloadsTheHistoryDrawsHoursAndDaysAndReadsItsCacheWhenOpenedAgain() throws Exception {
        // Emptying the table first means any cached points on the second opening come from this
        // run.
        TestSupport.emptyTables("tblAQXHistory");
        // The current reading has PM2.5 0 and index 40. Each hourly record's pm25 equals its age
        // in hours; the record from five hours ago holds 5.
        TestSupport.wifiSensor(servers.servers, SENSOR, WIFI, 0, 40);
        long now = System.currentTimeMillis() / 1000;
        for (int hour = 1; hour < 48; hour++) {
            servers.servers.record(WIFI, new JSONObject().put("tick", now - hour * 3600).put("pm25", hour).put("pm100", 20)
                    .put("co2", 600).put("voc", 80).put("lux", 300).put("temperature", 23.5).put("humidity", 50));
        }
        DeviceActivity activity = TestSupport.openFromDashboard(SENSOR);
        View page = history(activity, 48);
        // Keys are hour starts in seconds, and the expression floors the five-hour-old tick to its
        // hour. For example, now = 1000000 gives 982000 / 3600 = 272, times 3600 = 979200, whose
        // value should be 5.
        assertEquals(5.0, drawn(page, 48).get((now - 5 * 3600) / 3600 * 3600), 0.001);

        page.findViewById(R.id.beltaria_chart_range_week).performClick();
        BeltaRiaChart chart = page.findViewById(R.id.beltaria_chart);
        // Fewer than four points marks the switch to day buckets. Records spanning 47 hours cover
        // two or three days, so at least two buckets are expected.
        await(() -> chart.gutSeries(WIFI) != null && chart.gutSeries(WIFI).getData().size() < 4);
        LongSparseArray<Double> days = chart.gutSeries(WIFI).getData();
        assertTrue(days.size() >= 2);
        for (int i = 0; i < days.size(); i++) {
            // Every day key must be a multiple of 86400 seconds, that is a UTC midnight.
            assertEquals(0, days.keyAt(i) % 86400);
        }

        // With the servers stopped, the rebuilt screen must still draw 48 points with the same
        // value at the five-hour mark, so they are expected from the local table.
        servers.servers.stop();
        DeviceActivity again = Robolectric.buildActivity(DeviceActivity.class, activity.getIntent()).setup().get();
        assertEquals(5.0, drawn(history(again, 48), 48).get((now - 5 * 3600) / 3600 * 3600), 0.001);
    }
}
