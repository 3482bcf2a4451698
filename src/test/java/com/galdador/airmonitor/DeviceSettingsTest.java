/*
 * Exercises the sensor settings screen against SensorRig, whose gatt records what the screen
 * writes over GATT: light level, sound alert, sleep mode and window, beeps and CO2 calibrations.
 * The main test sets each option through its dialog and checks the written values and summaries.
 * It then closes and reopens the screen to find the values in the settings read back. asleep and
 * utcMinute predict the expected sleep mode and UTC window. Other tests cover the ten-tap
 * calibration, a sensor that does not advertise, and a Wi-Fi sensor whose name and beacon option
 * go to the server stubs.
 */
package com.galdador.airmonitor;

import static com.galdador.airmonitor.SensorRig.idle;
import static com.galdador.airmonitor.SensorRig.pref;
import static com.galdador.airmonitor.SensorRig.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.beltaria.device.IOTBeltaRiaDevice;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.TimeZone;

import hosts.SensorGatt;

/** The sensor's settings over GATT, from its detail screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();
    private final SensorRig rig = new SensorRig();

    @Test
    public void settingsAreWrittenToTheSensorAndReadBack() {
        DevicePreferenceActivity settings = rig.openSettings();
        assertEquals("AM110", pref(settings, "ModelName").getSummary());
        assertTrue(pref(settings, "UpdateNow").getSummary().toString().contains("acer_AM110_V1.31"));
        // The beep count starts at 0. It should be 3 after the changes below and still 3 after
        // reopening, so reading the settings back adds none.
        assertEquals(0, rig.gatt.beeps);

        tap(settings, "LightLevel");
        // Option 1 of the light dialog is expected to be written as level 5 with summary Dim, and
        // option 1 of the sound dialog as soundAlert 1.
        SensorRig.choose(1);
        tap(settings, "SoundNotification");
        SensorRig.choose(1);
        tap(settings, "SleepMode");
        Dialog sleep = ShadowDialog.getLatestDialog();
        // The toggle turns sleep mode on, the picker is set to the 22:30 start, then the finish
        // tab is selected and the same picker set to 06:45.
        sleep.findViewById(R.id.device_sleep_mode).performClick();
        TimePicker clock = sleep.findViewById(R.id.device_sleep_time_picker);
        clock.setHour(22);
        clock.setMinute(30);
        sleep.findViewById(R.id.device_setting_sleep_finish_tab).performClick();
        clock.setHour(6);
        clock.setMinute(45);
        // The local clock is sampled on both sides of the save, because the mode written depends
        // on whether the phone is inside the window at that moment.
        boolean asleepBefore = asleep();
        sleep.findViewById(R.id.device_setting_sleep_save).performClick();
        idle();
        boolean asleepAfter = asleep();
        tap(settings, "Rename");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.textview_device_alias)).setText("Bedroom");
        rename.findViewById(R.id.device_alias_save).performClick();
        idle();

        assertEquals(5, rig.gatt.lightLevel);
        assertEquals(1, rig.gatt.soundAlert);
        // On (1), or on and inside the window now (2); a save on the minute the window opens or closes may give either.
        int mode = rig.gatt.sleepMode & 0x0F;
        assertTrue("mode " + mode, mode == (asleepBefore ? 2 : 1) || mode == (asleepAfter ? 2 : 1));
        // The window is written as UTC hour and minute pairs. For example, at UTC+8, 22:30 is
        // minute 1350 - 480 = 870, giving hour 14 and minute 30.
        int from = utcMinute(22, 30);
        int to = utcMinute(6, 45);
        assertEquals(from / 60, rig.gatt.sleepUtc[0]);
        assertEquals(from % 60, rig.gatt.sleepUtc[1]);
        assertEquals(to / 60, rig.gatt.sleepUtc[2]);
        assertEquals(to % 60, rig.gatt.sleepUtc[3]);
        assertEquals(3, rig.gatt.beeps);
        assertEquals("Dim", pref(settings, "LightLevel").getSummary());
        // The summary keeps local times, even though the sensor receives UTC.
        assertEquals("22:30 to 06:45", pref(settings, "SleepMode").getSummary());
        assertEquals("Bedroom", pref(settings, "ConnectionStatus").getTitle());
        // A Wi-Fi status change from the sensor with firmware 1.01.2010.2006 should, after idling,
        // show up at the end of the UpdateNow summary.
        rig.gatt.wifiChanged(1, 0, "1.01.2010.2006");
        idle();
        assertTrue(pref(settings, "UpdateNow").getSummary().toString().endsWith("Wi-Fi 1.01.2010.2006"));

        rig.closeSettings();
        // Closing the settings drops the GATT connection.
        assertFalse(rig.gatt.isConnected());
        DevicePreferenceActivity again = rig.openSettings();
        Object fragment = again.getFragmentManager().findFragmentById(android.R.id.content);
        // The reopened screen's device object keeps the raw settings read from the sensor in
        // strSettingRead, reached by reflection. It must hold the light level and sound alert
        // written above.
        String read = ((IOTBeltaRiaDevice) ReflectionHelpers.getField(fragment, "device")).strSettingRead;
        assertTrue(read, read.contains("lightLevel :5") && read.contains("soundNotificationAlert :1"));
        assertEquals(3, rig.gatt.beeps);
    }

    /** Whether the phone's local clock is inside the 22:30 to 06:45 window. */
    private static boolean asleep() {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Inside means from 22:30 to midnight or before 06:45. For example, 23:10 (1390) and 05:00
        // (300) are asleep, while 12:00 (720) is not.
        return minute >= 22 * 60 + 30 || minute < 6 * 60 + 45;
    }

    /** The UTC minute of the day of today's hour:minute on the phone's clock, with the zone's offset at that time. */
    private static int utcMinute(int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        // The offset is taken at today's hour:minute, so a daylight-saving change applies as of
        // that moment.
        int offset = TimeZone.getDefault().getOffset(at.getTimeInMillis()) / 60000;
        // floorMod wraps negatives. For example, 06:45 at UTC+8 is 405 - 480 = -75, which becomes
        // 1365, that is 22:45 UTC.
        return Math.floorMod(hour * 60 + minute - offset, 1440);
    }

    @Test
    public void tenTapsOnTheModelCalibrateTheCo2Sensor() {
        DevicePreferenceActivity settings = rig.openSettings();
        // Ten taps on ModelName, then 600 ms of idle time, should raise the calibration prompt.
        for (int i = 0; i < 10; i++) {
            tap(settings, "ModelName");
        }
        Phone.idle(600);
        assertEquals(settings.getString(R.string.preference_device_co2_calibration_message), SensorRig.alert(settings));
        SensorRig.accept(settings);
        // Idling for the simulated calibration time should leave exactly one calibration counted
        // and a success toast.
        Phone.idle(SensorGatt.CALIBRATION_MILLIS);
        assertEquals(1, rig.gatt.calibrations);
        assertEquals(settings.getString(R.string.preference_title_device_calibration_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSensorOutOfReachIsReportedNotFound() {
        // The sensor stops advertising before the screen opens, so the status ends in
        // "(disconnected)" and, after 60 seconds, a not-found alert appears with no connection
        // held.
        rig.sensor.advertising = false;
        DevicePreferenceActivity settings = rig.openSettings();
        assertTrue(pref(settings, "ConnectionStatus").getSummary().toString().endsWith("(disconnected)"));
        Phone.idle(60000);
        assertEquals(settings.getString(R.string.device_blue_not_found), SensorRig.alert(settings));
        assertFalse(rig.gatt.isConnected());
    }

    @Test
    public void aWifiSensorsNameAndBeaconGoToTheServer() throws Exception {
        long userId = rig.wifiSensor();
        // The sensor must be saved on the server for the rename and beacon choice to be sent
        // there.
        TestSupport.saveDevice(userId, "Kitchen", SensorRig.WIFI_MAC, SensorRig.MAC, SensorRig.MODULE, "y");
        DevicePreferenceActivity settings = rig.openSettings();
        tap(settings, "Rename");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.textview_device_alias)).setText("Bedroom");
        rename.findViewById(R.id.device_alias_save).performClick();
        SharedPreferences prefs = rig.app.getSharedPreferences("DEVICE_" + SensorRig.MAC, 0);
        // The wait ends once NeedPushWifiCong2Server is stored as false. A missing key defaults to
        // true and keeps waiting, and only then is the server's name checked.
        TestSupport.await(() -> !prefs.getBoolean("NeedPushWifiCong2Server", true));
        assertEquals("Bedroom", SensorRig.serverDevice(userId).getString("name"));

        tap(settings, "EddyStone");
        // The beacon dialog appears some time after the tap, so the test waits until its options
        // group exists.
        TestSupport.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.preference_device_eddystone_options) != null);
        Dialog beacon = ShadowDialog.getLatestDialog();
        ((RadioGroup) beacon.findViewById(R.id.preference_device_eddystone_options)).check(R.id.preference_device_eddystone_option_device);
        beacon.findViewById(R.id.device_setting_eddystone_save).performClick();
        String device = settings.getString(R.string.preference_eddystone_options_device);
        // The summary changes only after the save goes through, so it is polled. The server record
        // should then hold broadcast on with url_type deviceIAQ.
        TestSupport.await(() -> device.equals(pref(settings, "EddyStone").getSummary()));
        JSONObject eddystone = SensorRig.serverDevice(userId).getJSONObject("eddystone");
        assertEquals("on", eddystone.getString("broadcast"));
        assertEquals("deviceIAQ", eddystone.getString("url_type"));
    }
}
