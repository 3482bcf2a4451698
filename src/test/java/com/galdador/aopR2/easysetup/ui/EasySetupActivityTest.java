package com.galdador.aopR2.easysetup.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.galdador.airmonitor.Messages;
import com.galdador.airmonitor.R;
import com.galdador.android_services.CcdiServiceHost;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aopR2.easysetup.EasySetupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import hosts.IotWifiModule;

@RunWith(RobolectricTestRunner.class)
public class EasySetupActivityTest {
    private static final String MODULE = EasySetupHelper.IOT_SSID_PREFIX + "_1a2b";

    @Test
    public void putsTheSensorOnWifiAndPairsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CcdiServiceHost.install(app);
        IotWifiModule module = new IotWifiModule(app, MODULE, "HW-0042")
                .network("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50, "secret12");
        module.start();
        final int[] init = {Integer.MIN_VALUE};
        CcdiClient client = new CcdiClient(app);
        client.initSDK(result -> init[0] = result, false);
        for (int i = 0; i < 1000 && init[0] == Integer.MIN_VALUE; i++) {
            run(20);
        }
        assertEquals(0, init[0]);
        assertEquals(0, client.createAccount("Ann", "Lee", "ann@example.com", "secret", "US", "en").errCode);
        assertEquals(0, client.login("ann@example.com", "secret", true));

        Intent intent = new Intent(app, EasySetupActivity.class)
                .putExtra("macAddress", "C4:BE:84:00:1A:2A").putExtra("wifiVersion", "1.01.2016.2003").putExtra("ssid", "1a2b");
        ActivityController<EasySetupActivity> controller = Robolectric.buildActivity(EasySetupActivity.class, intent).setup();
        EasySetupActivity activity = controller.get();
        // the phone is on the home network
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"HomeNet\"";
        config.preSharedKey = "\"secret12\"";
        wifi.enableNetwork(wifi.addNetwork(config), true);
        for (int i = 0; i < 100 && EasySetupHelper.getInstance(activity).getCurrentConnectedWifi() == null; i++) {
            run(50);
        }
        // the first step's check of the vendor's service is not part of this job
        activity.onWifiEnsured();
        run(100);
        ((EditText) activity.findViewById(R.id.wifi_password)).setText("secret12");
        activity.findViewById(R.id.connect_btn).performClick();

        waitFor(activity, SetDeviceBaudRateFrag.class);
        activity.findViewById(R.id.next_btn).performClick();
        waitFor(activity, SetupIotDeviceSuccessFrag.class);
        activity.findViewById(R.id.finish_page_watch_btn).performClick();
        controller.pause().stop().destroy();
        module.stop();

        Intent done = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Messages.EASYSETUP_COMPLETE, done.getAction());
        assertEquals(MODULE, done.getStringExtra("aopDeviceId"));
        assertTrue(client.getDevices().stream().anyMatch(device -> MODULE.equals(device.name) && device.status == 2));
    }

    private static void waitFor(EasySetupActivity activity, Class<? extends Fragment> step) throws InterruptedException {
        for (int i = 0; i < 600 && !step.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.container)); i++) {
            run(100);
        }
        assertEquals(step, activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }

    private static void run(long ms) throws InterruptedException {
        Thread.sleep(ms / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
