/*
 * Tests the detail screen of one sensor, opened from the dashboard or built directly with a
 * macAddress extra. The first test backs the sensor with a Wi-Fi record on the server stubs. It
 * waits for the readings, checks the seven-page vertical pager and the chart on page 1, and checks
 * the settings intent. The second test binds the sensor only over Bluetooth and checks which
 * second page appears before and after signing in.
 */
package com.galdador.airmonitor;

import static com.galdador.airmonitor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.beltaria.ui.VerticalViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** A sensor's screen: live readings and advice, the pages below them, the settings button. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
    private static final String SENSOR = "C0:00:00:00:00:07";

    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();

    /**
     * Casts to the activity's own adapter type to reach getCurrentFragment and getItem.
     */
    private static DeviceActivity.PagerHomeAdapter pages(DeviceActivity activity) {
        return (DeviceActivity.PagerHomeAdapter) ((VerticalViewPager) activity.findViewById(R.id.device_pager)).getAdapter();
    }

    @Test
    public void showsTheReadingsAndAdvicePagesDownToTheHistoryAndOpensTheSettings() throws Exception {
        // 60 and 120 are the PM2.5 and index the screen is expected to show, under the name
        // Kitchen.
        TestSupport.wifiSensor(servers.servers, SENSOR, "a0:00:00:00:00:07", 60, 120);
        DeviceActivity activity = TestSupport.openFromDashboard(SENSOR);
        TextView pm25 = activity.findViewById(R.id.textViewPM25);
        // Readings arrive in the background, so the PM2.5 text is polled until it contains 60
        // before the other views are read.
        await(() -> pm25.getText().toString().contains("60"));
        assertEquals("Kitchen", ((TextView) activity.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("120", ((TextView) activity.findViewById(R.id.textViewIAQ)).getText().toString());
        assertFalse(((TextView) activity.findViewById(R.id.textViewRecommended)).getText().toString().isEmpty());

        assertEquals(7, pages(activity).getCount());
        ((VerticalViewPager) activity.findViewById(R.id.device_pager)).setCurrentItem(1);
        // Idling the main looper lets the pager attach page 1's fragment before getCurrentFragment
        // is called.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pages(activity).getCurrentFragment() instanceof DeviceChartFragment);

        activity.findViewById(R.id.imageViewDeviceSetting).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePreferenceActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(SENSOR, settings.getStringExtra("macAddress"));
    }

    @Test
    public void belowTheReadingsItAsksToSignInThenToSetUpWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The sensor is bound over Bluetooth only, with no server record, which leaves two pages:
        // the readings and a prompt.
        app.getSharedPreferences("R2Sensors", Context.MODE_MULTI_PROCESS).edit()
                .putStringSet("BleAddresses", Collections.singleton(SENSOR)).commit();
        app.getSharedPreferences("DEVICE_" + SENSOR, Context.MODE_MULTI_PROCESS).edit().putBoolean("bind", true).commit();
        TestSupport.phoneReady();
        Intent open = new Intent(app, DeviceActivity.class).putExtra("macAddress", SENSOR);
        DeviceActivity signedOut = Robolectric.buildActivity(DeviceActivity.class, open).setup().get();
        assertEquals(2, pages(signedOut).getCount());
        // Signed out, the second page asks for an account.
        assertTrue(pages(signedOut).getItem(1) instanceof HistoryNeedAOPFragment);

        // The same intent, opened after signing in, still gives two pages, but the second now asks
        // for Wi-Fi setup.
        TestSupport.signIn();
        DeviceActivity signedIn = Robolectric.buildActivity(DeviceActivity.class, open).setup().get();
        assertEquals(2, pages(signedIn).getCount());
        assertTrue(pages(signedIn).getItem(1) instanceof DeviceNeedWifiSettingFragment);
    }
}
