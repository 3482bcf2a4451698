/*
 * Shows the first-run choice screen for one device, whose MAC address arrives as the "macAddress"
 * intent extra. The local-only button opens HomeActivity and stores bluetoothOnly=true in that
 * device's own preferences file, named "DEVICE_" plus the MAC. The Wi-Fi button opens
 * DevicePreferenceActivity straight on its Wi-Fi setting. Creating the screen also clears the
 * global "OOBE" flag. Back clears the device's bind and connect flags and returns to
 * DeviceNewActivity.
 */
package com.galdador.airmonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceFirstRunActivity extends Activity {

    private static final String TAG = DeviceFirstRunActivity.class.getSimpleName();
    private final static Logger LOG = LoggerFactory.getLogger(TAG);

    View buttonLocalOnly;
    View buttonWifiSetting;

    Context context;
    /**
     * Read once in onCreate and used by every handler to name the per-device preferences file; if
     * the extra is absent it is null and the name becomes "DEVICE_null".
     */
    String macAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        if(intent==null) {

            LOG.error("No mac parameter. ");
            this.finish();

        } else {


            macAddress = this.getIntent().getStringExtra("macAddress");
            this.setContentView(R.layout.activity_device_sensor);

            context = getApplicationContext();

            buttonLocalOnly = findViewById(R.id.button_local_only);
            if(buttonLocalOnly !=null) {
                buttonLocalOnly.setClickable(true);
                buttonLocalOnly.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(context, HomeActivity.class);
                        // Starting an activity from the application context rather than an
                        // Activity requires FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                        // MODE_MULTI_PROCESS keeps this file consistent with other processes that
                        // read it; apply() writes it asynchronously, after HomeActivity has
                        // already been launched.
                        SharedPreferences perf = context.getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor editor = perf.edit();
                        editor.putBoolean("bluetoothOnly",true);
                        editor.apply();
                        DeviceFirstRunActivity.this.finish();
                    }
                });
            }

            buttonWifiSetting = findViewById(R.id.button_wifi_setting);
            if(buttonWifiSetting !=null) {
                buttonWifiSetting.setClickable(true);
                buttonWifiSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(context, DevicePreferenceActivity.class);
                        intent.putExtra("macAddress", macAddress);
                        intent.putExtra("gotoWifiSetting", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        DeviceFirstRunActivity.this.startActivity(intent);
                        DeviceFirstRunActivity.this.finish();
                    }
                });
            }

            SharedPreferences sharedPreference = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
            // A missing key defaults to true, so the first visit counts as first run; the flag is
            // cleared here whichever button is pressed later.
            boolean isFirstRun = sharedPreference.getBoolean("OOBE", true);
            if(isFirstRun) {

                SharedPreferences.Editor editor = sharedPreference.edit();
                editor.putBoolean("OOBE", false);
                editor.apply();

            }

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean isHandle = false;

        // Only the first BACK press (repeat count 0) on API levels above ECLAIR (5) is sent to
        // onBackPressed; held or repeated presses and other keys go to the default handling.
        if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            this.onBackPressed();
            isHandle = true;

        } else {

            isHandle = super.onKeyDown(keyCode, event);
        }
        return isHandle;
    }

    @Override
    public void onBackPressed() {

        // Going back cancels the pairing, so the device is written as neither bound nor connected
        // before the new-device screen opens.
        SharedPreferences sharedPerference =  context.getSharedPreferences("DEVICE_"+macAddress, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPerference.edit();
        editor.putBoolean("bind", false);
        editor.putBoolean("connect",false);
        editor.apply();

        Intent intent=new Intent(context, DeviceNewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        this.finish();

    }

}
