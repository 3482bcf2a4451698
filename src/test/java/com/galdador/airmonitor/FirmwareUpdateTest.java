/*
 * Drives sensor firmware updates from the device settings screen under Robolectric, against the
 * rig's sensor and the vendor servers that the rule starts for each test. An image comes either
 * from a file written to external storage and picked in the file chooser once About's hidden taps
 * have turned on file mode, or from a version the vendor server publishes and the app downloads.
 * Each test then lets the main looper run and checks the alert shown and the version the sensor
 * reports in rig.gatt.firmware. The refusal test and the failed-check test show that the sensor
 * starts at acer_AM110_V1.31.
 */
package com.galdador.airmonitor;

import static com.galdador.airmonitor.SensorRig.accept;
import static com.galdador.airmonitor.SensorRig.alert;
import static com.galdador.airmonitor.SensorRig.pref;
import static com.galdador.airmonitor.SensorRig.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.ListView;

import com.galdador.android_services.CcdCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

/** Firmware updates of the sensor over the OTA service, from its settings. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Starts the vendor servers for each test; offered and publishFirmware act on the instance it
     * holds.
     */
    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();
    /**
     * JUnit makes a new instance for each test method, so every test gets its own rig with a
     * sensor, its GATT state and the app.
     */
    private final SensorRig rig = new SensorRig();

    /** An image whose text at the start is its version; its length is no multiple of 20. */
    static byte[] image(String version) {
        // 1013 is 50 × 20 + 13, so the image ends in a partial 20-byte chunk, as the javadoc
        // requires.
        byte[] image = new byte[1013];
        // The fixed seed gives the same bytes on every call, so two images of one version are
        // equal; the CRC test depends on this to change exactly one bit.
        new Random(7).nextBytes(image);
        byte[] text = version.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, image, 0, text.length);
        // A zero byte closes the version text; the random bytes after it stay as they are.
        image[text.length] = 0;
        return image;
    }

    /** About's hidden taps turn on file-OTA mode; the image is chosen with the file chooser. */
    private DevicePreferenceActivity chooseLocalImage(byte[] image) throws IOException {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Six clicks on the version label; the 700 ms idle then runs the work the taps posted
        // before About closes.
        for (int i = 0; i < 6; i++) {
            about.findViewById(R.id.about_version).performClick();
        }
        Phone.idle(700);
        about.finish();
        // The file name carries the version, and aLocalImageIsSentOverOta expects it in the
        // confirmation alert.
        File file = new File(Environment.getExternalStorageDirectory(), "AM110_V1.32.ota.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        DevicePreferenceActivity settings = rig.openSettings();
        // UpdateNow and then accepting its alert opens the chooser, which is read back as the
        // latest dialog.
        tap(settings, "UpdateNow");
        accept(settings);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView files = chooser.findViewById(R.id.listViewFiles);
        // Clicks the row whose item equals the file name; if no row matches, nothing is chosen and
        // the caller's asserts fail.
        for (int i = 0; i < files.getCount(); i++) {
            if (file.getName().equals(files.getItemAtPosition(i))) {
                files.performItemClick(null, i, i);
            }
        }
        // Lets the selection post its confirmation alert before the settings screen is returned.
        SensorRig.idle();
        return settings;
    }

    @Test
    public void aLocalImageIsSentOverOta() throws IOException {
        DevicePreferenceActivity settings = chooseLocalImage(image("acer_AM110_V1.32"));
        assertTrue(alert(settings), alert(settings).contains("AM110_V1.32.ota.bin"));
        accept(settings);
        // The success alert is up after half a second; the five-second idle below lets the
        // transfer end before the sensor's version is read.
        Phone.idle(500);
        assertEquals(settings.getString(R.string.preference_device_upgrade_success), alert(settings));
        Phone.idle(5000);
        assertEquals("acer_AM110_V1.32", rig.gatt.firmware);
        // The UpdateNow summary shows the sensor's new version.
        assertTrue(pref(settings, "UpdateNow").getSummary().toString().contains("acer_AM110_V1.32"));
    }

    @Test
    public void anImageOfMoreThan32KbIsSentWhole() throws IOException {
        // DOWNLOAD carries the length in 16 bits: 40,013 is above a signed short's range
        DevicePreferenceActivity settings = chooseLocalImage(Arrays.copyOf(image("acer_AM110_V1.32"), 40_013));
        accept(settings);
        Phone.idle(5000);
        assertEquals("acer_AM110_V1.32", rig.gatt.firmware);
    }

    @Test
    public void aSensorOnBatteryRefusesTheUpdate() throws IOException {
        // A sensor that is not charging refuses the image: its firmware stays V1.31 and the nodc
        // message is shown.
        rig.sensor.charging = false;
        DevicePreferenceActivity settings = chooseLocalImage(image("acer_AM110_V1.32"));
        accept(settings);
        Phone.idle(5000);
        assertEquals("acer_AM110_V1.31", rig.gatt.firmware);
        assertEquals(settings.getString(R.string.preference_device_upgrade_nodc), alert(settings));
    }

    /** Update now: the vendor's metadata names a newer image, which is downloaded and checked. */
    private DevicePreferenceActivity offered(byte[] image) throws InterruptedException {
        // Publishes the image and its version under the key 2353_R2C; tapping UpdateNow fetches
        // it, and the alert that follows offers that version.
        servers.servers.publishFirmware("2353_R2C", "acer_AM110_V1.32", image);
        DevicePreferenceActivity settings = rig.openSettings();
        tap(settings, "UpdateNow");
        // Polls until an alert appears, because the offer arrives only after the metadata has been
        // fetched.
        TestSupport.await(() -> alert(settings) != null);
        assertTrue(alert(settings), alert(settings).contains("acer_AM110_V1.32"));
        return settings;
    }

    @Test
    public void aNewerImageFromTheVendorIsDownloadedCheckedAndSent() throws InterruptedException {
        DevicePreferenceActivity settings = offered(image("acer_AM110_V1.32"));
        accept(settings);
        String done = settings.getString(R.string.preference_device_upgrade_success);
        TestSupport.await(() -> done.equals(alert(settings)));
        Phone.idle(5000);
        assertEquals("acer_AM110_V1.32", rig.gatt.firmware);
    }

    @Test
    public void anImageWhoseCrcDiffersFromTheMetadataIsNotSent() throws InterruptedException {
        DevicePreferenceActivity settings = offered(image("acer_AM110_V1.32"));
        byte[] damaged = image("acer_AM110_V1.32");
        // Flips the lowest bit of byte 500. Republishing after the offer has been made means the
        // download gets the changed bytes, while the offer the user accepts came from the intact
        // image.
        damaged[500] ^= 1;
        servers.servers.publishFirmware("2353_R2C", "acer_AM110_V1.32", damaged);
        accept(settings);
        String failed = settings.getString(R.string.preference_device_upgrade_verify_failed);
        TestSupport.await(() -> failed.equals(alert(settings)));
        assertEquals("acer_AM110_V1.31", rig.gatt.firmware);
    }

    @Test
    public void theWifiModuleIsUpdatedThroughTheCloud() throws Exception {
        // A sensor on Wi-Fi, whose module firmware is offered from the cloud and not over BLE.
        rig.wifiSensor();
        CcdCloud.of(rig.app).publishModuleFirmware("1.01.2020.2005");
        DevicePreferenceActivity settings = rig.openSettings();
        tap(settings, "UpdateNow");
        TestSupport.await(() -> alert(settings) != null);
        assertTrue(alert(settings), alert(settings).contains("1.01.2020.2005"));
        accept(settings);
        SharedPreferences prefs = rig.app.getSharedPreferences("DEVICE_" + SensorRig.MAC, 0);
        // The wifiUpgrade flag in the device's own preferences marks the module upgrade as
        // started; the ten-second idle then lets it finish.
        TestSupport.await(() -> prefs.getBoolean("wifiUpgrade", false));
        Phone.idle(10000);
        String done = settings.getString(R.string.preference_device_upgrade_success);
        TestSupport.await(() -> done.equals(alert(settings)));
        // The summary ends with the module's new version, for example "Wi-Fi 1.01.2020.2005".
        assertTrue(pref(settings, "UpdateNow").getSummary().toString().endsWith("Wi-Fi 1.01.2020.2005"));
    }
}
