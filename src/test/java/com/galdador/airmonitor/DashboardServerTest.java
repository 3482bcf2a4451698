/*
 * Checks the dashboard of a signed-in user against the server stubs held by the Servers rule. A
 * bedroom sensor is bound on the phone with firmware 1.0.5, and both it and a living-room sensor
 * are saved on the server. The test waits for both rows, the firmware flag and the push-token
 * upload, then checks the rows. Finally it withdraws the living room on the server and refreshes,
 * expecting that row to drop and the sensor to be unbound locally.
 */
package com.galdador.airmonitor;

import static com.galdador.airmonitor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.device.IOTBeltaRiaDevice;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** For a signed-in user the dashboard follows the vendor's server: sensors, push token, firmware badge. */
@RunWith(RobolectricTestRunner.class)
public class DashboardServerTest {
    /**
     * These are Bluetooth MACs. The matching a0: addresses passed to saveDevice are the Wi-Fi
     * MACs, and readings are recorded under those.
     */
    private static final String BEDROOM = "C0:00:00:00:00:01";
    private static final String LIVING_ROOM = "C0:00:00:00:00:02";

    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();

    @Test
    public void pollAddsUpdatesAndRemovesSensorsRegistersThePushTokenAndFlagsNewFirmware() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Only the bedroom is bound here, so the living room's row can only come from the server's
        // device list.
        app.getSharedPreferences("R2Sensors", Context.MODE_MULTI_PROCESS).edit()
                .putStringSet("BleAddresses", Collections.singleton(BEDROOM)).commit();
        // bound over Bluetooth earlier, which read the model and firmware version
        app.getSharedPreferences("DEVICE_" + BEDROOM, Context.MODE_MULTI_PROCESS).edit().putBoolean("bind", true)
                .putString("name", "Sensor").putString("modelName", "2353_R2").putString("firmwareVersion", "1.0.5").commit();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // This token is expected to reach the server tagged with the signed-in user's id, after
        // which SyncPushNotification reads false.
        settings.edit().putString("FirebaseToken", "push-token-1").commit();
        TestSupport.phoneReady();
        long userId = TestSupport.signIn();
        // The bedroom gets an empty module string and the living room "aop-2". The final "y" is
        // the value that is later saved as "n" to make the server drop the living room.
        TestSupport.saveDevice(userId, "Bedroom", "a0:00:00:00:00:01", BEDROOM, "", "y");
        TestSupport.saveDevice(userId, "Living room", "a0:00:00:00:00:02", LIVING_ROOM, "aop-2", "y");
        // The tick is the current time in seconds, and the iaq of 88 is what the living-room row
        // is expected to show.
        servers.servers.record("a0:00:00:00:00:02", new JSONObject().put("tick", System.currentTimeMillis() / 1000)
                .put("pm25", 12).put("pm100", 20).put("co2", 700).put("voc", 100).put("lux", 300)
                .put("temperature", 23.5).put("humidity", 50).put("iaq", 88));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.content_home_listview);
        SharedPreferences bedroomPrefs = app.getSharedPreferences("DEVICE_" + BEDROOM, Context.MODE_MULTI_PROCESS);
        // The row count, the newVersion flag (stored as the string "true") and the token upload
        // finish at different times in the background, so all three are polled together before any
        // row is read.
        await(() -> list.getAdapter().getCount() == 2 && bedroomPrefs.getString("newVersion", "").equals("true")
                && servers.servers.token("push-token-1") != null);
        // Row order is not fixed, so the bedroom's index comes from the first item's MAC. With two
        // rows the other index is 1 - bedroom; for example, bedroom 1 gives living room 0.
        int bedroom = ((IOTBeltaRiaDevice) list.getAdapter().getItem(0)).getMac().equals(BEDROOM) ? 0 : 1;
        View bedroomRow = list.getAdapter().getView(bedroom, null, list);
        View livingRow = list.getAdapter().getView(1 - bedroom, null, list);
        assertEquals("Bedroom", ((TextView) bedroomRow.findViewById(R.id.textViewName)).getText().toString());
        // The notify badge shows on the bedroom, whose stored firmware 1.0.5 was flagged with
        // newVersion, and is gone on the living room, which has no stored firmware.
        assertEquals(View.VISIBLE, bedroomRow.findViewById(R.id.imageViewNotify).getVisibility());
        assertEquals("88", ((TextView) livingRow.findViewById(R.id.textViewIAQ)).getText().toString());
        assertEquals(View.GONE, livingRow.findViewById(R.id.imageViewNotify).getVisibility());
        // The server's token record holds the user id as a string.
        assertEquals(String.valueOf(userId), servers.servers.token("push-token-1").getString("user_id"));
        assertFalse(settings.getBoolean("SyncPushNotification", true));

        // Saving the living room with empty fields and "n" withdraws it on the server. The refresh
        // button then starts a new poll.
        TestSupport.saveDevice(userId, "", "a0:00:00:00:00:02", "", "", "n");
        home.findViewById(R.id.imageViewRefresh).performClick();
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(BEDROOM, ((IOTBeltaRiaDevice) list.getAdapter().getItem(0)).getMac());
        // Dropping a sensor from the server also clears its local bind flag. The default of true
        // makes a missing key fail this check.
        assertFalse(app.getSharedPreferences("DEVICE_" + LIVING_ROOM, Context.MODE_MULTI_PROCESS).getBoolean("bind", true));
    }
}
