/*
 * Drives EasySetupActivity from start to end against an IotWifiModule host. atPasswordStep signs a
 * user in, puts the phone on the home network, skips the service check, and leaves the activity at
 * the password step. From there one test enters the right key and follows the fragments through to
 * pairing. Another enters a wrong key and expects the refusal dialog, and a third joins the module
 * directly to install its firmware. All waiting goes through run, which sleeps real time for
 * background threads and then advances the main looper, so each loop bound sets a timeout.
 */
package com.galdador.aopR2.easysetup.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.airmonitor.Messages;
import com.galdador.airmonitor.R;
import com.galdador.airmonitor.TestSupport;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aopR2.easysetup.EasySetupHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import hosts.IotWifiModule;

@RunWith(RobolectricTestRunner.class)
public class EasySetupActivityTest {
    /**
     * The suffix is the same as the ssid extra passed to the activity below.
     */
    private static final String MODULE = EasySetupHelper.IOT_SSID_PREFIX + "_1a2b";

    private IotWifiModule module;
    private CcdiClient client;
    private ActivityController<EasySetupActivity> controller;

    /** A signed-in user on the home network at the password step, the module in range. */
    private EasySetupActivity atPasswordStep() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Coarse location is granted up front, because Android returns wifi scan results only to
        // apps that hold it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        module = new IotWifiModule(app, MODULE, "HW-0042")
                .network("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50, "secret12").firmware(1, 2);
        module.start();
        // The returned client is used at the end to check whether the module was paired.
        client = TestSupport.signedIn();

        Intent intent = new Intent(app, EasySetupActivity.class)
                .putExtra("macAddress", "C4:BE:84:00:1A:2A").putExtra("wifiVersion", "1.01.2016.2003").putExtra("ssid", "1a2b");
        controller = Robolectric.buildActivity(EasySetupActivity.class, intent).setup();
        EasySetupActivity activity = controller.get();
        // the phone is on the home network
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID and the key wrapped in double quotes.
        config.SSID = "\"HomeNet\"";
        config.preSharedKey = "\"secret12\"";
        wifi.enableNetwork(wifi.addNetwork(config), true);
        // Polls up to 100 rounds of 50 ms until the helper reports a joined network.
        for (int i = 0; i < 100 && EasySetupHelper.getInstance(activity).getCurrentConnectedWifi() == null; i++) {
            run(50);
        }
        // the first step's check of the vendor's service is not part of this job
        activity.onWifiEnsured();
        run(100);
        return activity;
    }

    @After
    public void tearDown() {
        module.stop();
    }

    @Test
    public void putsTheSensorOnWifiAndPairsIt() throws Exception {
        EasySetupActivity activity = atPasswordStep();
        ((EditText) activity.findViewById(R.id.wifi_password)).setText("secret12");
        activity.findViewById(R.id.connect_btn).performClick();

        waitFor(activity, SetDeviceBaudRateFrag.class);
        // told while the sensor's settings are still behind this screen, so that they show the module when they resume
        Application app = RuntimeEnvironment.getApplication();
        // Searches every broadcast the application has sent for the completion action, and get()
        // fails the test if none has it.
        Intent done = shadowOf(app).getBroadcastIntents().stream().filter(i -> Messages.EASYSETUP_COMPLETE.equals(i.getAction())).findFirst().get();
        assertEquals(MODULE, done.getStringExtra("aopDeviceId"));
        activity.findViewById(R.id.next_btn).performClick();
        waitFor(activity, SetupIotDeviceSuccessFrag.class);
        activity.findViewById(R.id.finish_page_watch_btn).performClick();
        // The device list is read only after the activity is destroyed, and the module must then
        // appear with status 2.
        controller.pause().stop().destroy();
        assertTrue(client.getDevices().stream().anyMatch(device -> MODULE.equals(device.name) && device.status == 2));
    }

    @Test
    public void aWrongPasswordIsRefusedByTheModuleAndAskedAgain() throws Exception {
        EasySetupActivity activity = atPasswordStep();
        EditText password = activity.findViewById(R.id.wifi_password);
        password.setText("wrong123");
        activity.findViewById(R.id.connect_btn).performClick();
        // The expected text is the string resource with (031) appended.
        String refused = activity.getString(R.string.error_r2_wifi_password_error) + "(031)";
        // Polls up to 300 rounds of 100 ms for a dialog that shows exactly this text.
        for (int i = 0; i < 300 && !refused.equals(message()); i++) {
            run(100);
        }
        assertEquals(refused, message());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(password.isShown());
        // The field stays visible but is emptied, and no device for the module is added.
        assertEquals("", password.getText().toString());
        assertFalse(client.getDevices().stream().anyMatch(device -> MODULE.equals(device.name)));
    }

    /** Joined by its session key, the module offers a newer firmware, which is installed; afterwards it offers none. */
    @Test
    public void theModulesNewerFirmwareIsInstalledByKey() throws Exception {
        EasySetupActivity activity = atPasswordStep();
        EasySetupHelper helper = EasySetupHelper.getInstance(activity);
        EasySetupHelper.IotDeviceInfo device = new EasySetupHelper.IotDeviceInfo();
        device.name = MODULE;
        device.isHotSpot = true;
        // A one-element array lets the anonymous listener set a flag that the polling loop reads.
        final boolean[] connected = {false};
        helper.connectToIotDevice(device, new EasySetupHelper.OnConnectToIotDeviceListener() {
            @Override
            public void onConnected(EasySetupHelper.IotDeviceInfo info) {
                connected[0] = true;
            }

            @Override
            public void onError(EasySetupHelper.IotDeviceInfo info, int error) {
            }
        }, 10000);
        for (int i = 0; i < 200 && !connected[0]; i++) {
            run(50);
        }
        // The update check runs directly on the helper with a 5000 ms timeout, and its result
        // feeds the dialog handler.
        new FirmwareUpdateDialogHandler(activity, helper.checkIfNewUpdateOfIotDeviceByKey(5000)).show();
        android.app.AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.firmware_update_optional_description), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(500);
        android.app.AlertDialog installing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, ((ProgressBar) installing.findViewById(R.id.progress)).getMax());
        for (int i = 0; i < 40 && installing.isShowing(); i++) {
            run(100);
        }
        assertFalse(installing.isShowing());
        assertEquals(activity.getString(R.string.firmware_update_no_update_description), ShadowToast.getTextOfLatestToast());
        // A fresh check after the install must report type 0.
        assertEquals(0, helper.checkIfNewUpdateOfIotDeviceByKey(5000).type);
    }

    /**
     * Returns the text of the latest dialog's message view, or null when there is no dialog or it
     * has no message view.
     */
    private static String message() {
        TextView message = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Polls up to 600 rounds of 100 ms until the container holds the step. The final check
     * compares exact classes, so a subclass ends the wait but fails the assertion.
     */
    private static void waitFor(EasySetupActivity activity, Class<? extends Fragment> step) throws InterruptedException {
        for (int i = 0; i < 600 && !step.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.container)); i++) {
            run(100);
        }
        assertEquals(step, activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }

    /**
     * Sleeping half the interval gives background threads real time to post. idleFor then runs
     * main-looper tasks due within the full interval, so a call of 100 advances looper time by 100
     * ms but wall time by only 50 ms.
     */
    private static void run(long ms) throws InterruptedException {
        Thread.sleep(ms / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
