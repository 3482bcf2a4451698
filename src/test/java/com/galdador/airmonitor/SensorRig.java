package com.galdador.airmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import hosts.SensorGatt;

/** A bound sensor in reach of the phone, and the way a user opens its settings. */
final class SensorRig {
    static final String MAC = "C4:4F:33:12:9A:7E";
    static final String WIFI_MAC = "AC:CF:23:11:3A:FE";
    static final String MODULE = "3aff";
    final Application app = RuntimeEnvironment.getApplication();
    final SensorGatt sensor;

    SensorRig(boolean co2) {
        sensor = new SensorGatt(MAC, co2, co2 ? "acer_AM110_V1.31" : "acer_AM100_V1.31",
                hex(WIFI_MAC)).install();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        app.getSharedPreferences("R2Sensors", Context.MODE_PRIVATE).edit()
                .putStringSet("BleAddresses", Collections.singleton(MAC)).apply();
        app.getSharedPreferences("DEVICE_" + MAC, Context.MODE_PRIVATE).edit()
                .putString("name", "Kitchen").putBoolean("bind", true).putBoolean("connect", true).apply();
    }

    /** Interim advertisements until the sensor stand-in's own land: both packets, connectable, on power. */
    void advertise() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName(sensor.model().endsWith("C") ? "AM110" : "AM100");
        byte[][] packets = {{0x11, 0, 0x01, (byte) 0x90, 0, 12, 0, 30, 0, 0, 60, 0x11, 0x05, 0x55, (byte) (0x80 | 76)},
                {0x12, 0, 0, 100, 0x19, 0x64, 0, 45, 0, 40, 0}};
        for (byte[] packet : packets) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {0x02, 0x01, 0x06, (byte) (packet.length + 3), (byte) 0xFF, 0x5D, 0x01}, 0, 7);
            out.write(packet, 0, packet.length);
            shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                    new ScanResult(device, ScanRecord.parseFromBytes(out.toByteArray()), -50, 0));
        }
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
        CcdCloud.of(app).joinModule(client.getPairingTokenOfIotDevice("", "secret"), MODULE, sensor.wifiVersion);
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
        DevicePreferenceActivity settings = Robolectric.buildActivity(DevicePreferenceActivity.class, next).setup().get();
        idleFor(2000);
        return settings;
    }

    private static byte[] hex(String mac) {
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(mac.substring(3 * i, 3 * i + 2), 16);
        }
        return bytes;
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
