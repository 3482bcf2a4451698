package com.galdador.airmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.beltaria.services.BeltariaService;
import com.beltaria.ui.R2Activity;
import com.galdador.android_services.CcdCloud;
import com.galdador.aop.serviceclient.CcdiClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


import hosts.BleSensor;
import hosts.SensorGatt;

/** The settings of one of Phone's sensors, the charging AM110: opening them as a user does, and their dialogs. */
final class SensorRig {
    static final String MAC = "C0:4A:00:11:22:02";
    static final String WIFI_MAC = "AC:CF:23:11:22:02";
    /** The name that Wi-Fi setup gives the sensor's Wi-Fi module, from its MAC. */
    static final String MODULE = "2203";
    final Application app = RuntimeEnvironment.getApplication();
    final BleSensor sensor;
    final SensorGatt gatt;
    /** The SDK of the phone, once signed in. */
    CcdiClient cloud;
    private ActivityController<DevicePreferenceActivity> screen;

    SensorRig() {
        // Index 1 of Phone's sensors is the AM110 this rig drives.
        sensor = Phone.start()[1];
        gatt = sensor.gatt;
        // Bound as "Kitchen" in the constructor, before any screen opens, so DeviceActivity finds
        // it by MAC.
        Phone.bind(sensor, "Kitchen");
    }

    /**
     * Signs the user in; the sensor's Wi-Fi module joins the account under the name that Wi-Fi
     * setup gives it, and the sensor has the preferences that setup leaves. Returns the user id.
     */
    long wifiSensor() throws Exception {
        long userId = TestSupport.signIn();
        cloud = new CcdiClient(app);
        TestSupport.initSdk(cloud);
        // The module joins under MODULE, the same name the preferences below store as aopDeviceId
        // and WifiName, so the app and the cloud agree on the sensor.
        CcdCloud.of(app).joinModule(cloud.getPairingTokenOfIotDevice("", "secret"), MODULE, gatt.wifiVersion);
        // DEVICE_ plus the BLE MAC is the sensor's own preference file. WifiMac ties it to the
        // server's record under WIFI_MAC.
        app.getSharedPreferences("DEVICE_" + MAC, Context.MODE_PRIVATE).edit().putString("WifiMac", WIFI_MAC)
                .putString("aopDeviceId", MODULE).putString("WifiName", MODULE).apply();
        return userId;
    }

    /** What the vendor's server holds for the sensor (query.php), or null. */
    static JSONObject serverDevice(long userId) throws InterruptedException {
        String[] body = {null};
        // String.valueOf turns a null response into "null", so the wait still ends, and the parse
        // below then gives null.
        BeltariaService.queryDevice(RuntimeEnvironment.getApplication(), userId, WIFI_MAC, (code, response) -> body[0] = String.valueOf(response));
        TestSupport.await(() -> body[0] != null);
        try {
            // optJSONObject(0) is null for an empty data array, meaning the server holds no such
            // device.
            return new JSONObject(body[0]).getJSONArray("data").optJSONObject(0);
        } catch (JSONException e) {
            return null;
        }
    }

    /** DeviceActivity, then its settings button: the settings screen that it starts. */
    DevicePreferenceActivity openSettings() {
        Activity detail = Robolectric.buildActivity(DeviceActivity.class,
                new Intent(app, DeviceActivity.class).putExtra("macAddress", MAC)).setup().get();
        // Lets DeviceActivity's posted work run before its settings button is clicked.
        idle();
        detail.findViewById(R.id.imageViewDeviceSetting).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        detail.finish();
        screen = Robolectric.buildActivity(DevicePreferenceActivity.class, next).setup();
        // Gives the settings screen phone time to reach the sensor before its preferences are
        // read.
        Phone.idle(2000);
        return screen.get();
    }

    /** Leaves the settings screen (Back), which drops the GATT link. */
    void closeSettings() {
        // Back first, as a user leaves. Then the lifecycle the system would run, so the screen's
        // teardown happens.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Preference pref(Activity settings, String key) {
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    /** Clicks a preference as a tap on its row does. */
    static void tap(Activity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Goes through the screen's item click with the row's adapter position, as a tap on the
        // row does.
        fragment.getPreferenceScreen().onItemClick(null, null, position(fragment, key), 0);
        idle();
    }

    private static int position(PreferenceFragment fragment, String key) {
        android.widget.ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                return i;
            }
        }
        // A key not on the screen fails the test instead of clicking another row.
        throw new AssertionError("no preference " + key);
    }

    /** Picks an item of the list that a list preference shows. */
    static void choose(int item) {
        // The latest alert dialog is the list that the tapped preference just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** The message of the screen's alert, or null while none shows. */
    static String alert(R2Activity screen) {
        Dialog dialog = screen.getAlertDialog();
        return dialog.isShowing() ? ((TextView) dialog.findViewById(com.galdador.aop.R.id.dialog_content)).getText().toString() : null;
    }

    /** Taps the alert's accept button. */
    static void accept(R2Activity screen) {
        screen.getAlertDialog().findViewById(R.id.dialog_button_accept).performClick();
        idle();
    }
}
