package com.galdador.airmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltaria.ui.R2Activity;
import com.galdador.android_services.CcdCloud;
import com.galdador.android_services.CcdiServiceHost;
import com.galdador.aop.serviceclient.CcdiClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import hosts.BleSensor;
import hosts.SensorGatt;

/** A bound sensor in reach of the phone, and the way a user opens its settings. */
final class SensorRig {
    static final String MAC = "C4:4F:33:12:9A:7E";
    static final String WIFI_MAC = "AC:CF:23:12:9A:7E";
    static final String MODULE = "9a7f";
    final Application app = RuntimeEnvironment.getApplication();
    final BleSensor sensor;
    final SensorGatt gatt;
    private ActivityController<DevicePreferenceActivity> screen;

    /** A charging AM110 in reach, bound to the phone. */
    SensorRig() {
        sensor = new BleSensor(MAC, "AM110", -50);
        sensor.charging = true;
        gatt = sensor.gatt;
        BleSensor.start(app, sensor);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app.getSharedPreferences("R2Sensors", Context.MODE_PRIVATE).edit()
                .putStringSet("BleAddresses", Collections.singleton(MAC)).apply();
        app.getSharedPreferences("DEVICE_" + MAC, Context.MODE_PRIVATE).edit()
                .putString("name", "Kitchen").putBoolean("bind", true).putBoolean("connect", true).apply();
    }

    /**
     * A signed-in user whose sensor's Wi-Fi module has joined the account under the name that
     * Wi-Fi setup gives it (from the module's MAC), with the preferences that setup leaves.
     */
    CcdiClient wifiSensor() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CcdiServiceHost.install(app);
        CcdiClient client = new CcdiClient(app);
        int[] result = {Integer.MIN_VALUE};
        client.initSDK(r -> result[0] = r, false);
        waitFor(() -> result[0] != Integer.MIN_VALUE);
        client.createAccount("Ann", "Lee", "ann@example.com", "secret", "US", "en");
        client.login("ann@example.com", "secret", true);
        CcdCloud.of(app).joinModule(client.getPairingTokenOfIotDevice("", "secret"), MODULE, gatt.wifiVersion);
        app.getSharedPreferences("AOP_ACCOUNT", Context.MODE_PRIVATE).edit().putLong("userId", client.getUserId()).apply();
        app.getSharedPreferences("DEVICE_" + MAC, Context.MODE_PRIVATE).edit().putString("WifiMac", WIFI_MAC)
                .putString("aopDeviceId", MODULE).putString("WifiName", MODULE).apply();
        return client;
    }

    /** Lets the main looper and the binder threads run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** DeviceActivity, then its settings button: the settings screen that it starts. */
    DevicePreferenceActivity openSettings() {
        Activity detail = Robolectric.buildActivity(DeviceActivity.class,
                new Intent(app, DeviceActivity.class).putExtra("macAddress", MAC)).setup().get();
        idle();
        detail.findViewById(R.id.imageViewDeviceSetting).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        detail.finish();
        screen = Robolectric.buildActivity(DevicePreferenceActivity.class, next).setup();
        idleFor(2000);
        return screen.get();
    }

    /** Leaves the settings screen (Back), which drops the GATT link. */
    void closeSettings() {
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Preference pref(Activity settings, String key) {
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    /** Clicks a preference as a tap on its row does. */
    static void tap(Activity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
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
        throw new AssertionError("no preference " + key);
    }

    /** Picks an item of the list that a list preference shows. */
    static void choose(int item) {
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

    /** The latest dialog's text views, joined. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder sb = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
