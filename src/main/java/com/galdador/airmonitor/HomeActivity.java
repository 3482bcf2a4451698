/*
 * Shows the user's bound air-quality sensors as a list and keeps it current from three sources:
 * per-device preference files named "DEVICE_" plus the MAC and listed under "BleAddresses" in
 * "R2Sensors", Bluetooth LE advertisements delivered through BroadcastUtils, and a cloud device
 * query made every 60 seconds while a user id is stored. These sources share the sensors map,
 * keyed by upper-case BLE MAC. SensorAdapter copies that map into a list sorted by name each time
 * notifyDataSetChanged runs. One Handler on the main looper carries the work: onResume loads the
 * account and, 500 ms later, runnableRefreshDevice, which posts the cloud query and the firmware
 * version check. onPause stops scanning, cancels the refresh loops and saves each sensor's values
 * JSON, which the next refresh reloads. A notification intent carrying a Wi-Fi MAC opens that
 * device's page once it is matched.
 */
package com.galdador.airmonitor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.NavigationView;
import com.beltaria.ui.R2Activity;
import com.beltaria.util.BroadcastUtils;
import com.beltaria.util.ScanRecord;
import com.beltaria.util.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeActivity extends R2Activity
        implements NavigationView.OnNavigationItemSelectedListener {

    private final static String TAG = "HomeActivity";
    private final static Logger LOG = LoggerFactory.getLogger(HomeActivity.class);
    /**
     * Set to true once the enable-Bluetooth request has been started, so later refreshes in this
     * process do not show the prompt again. It is static, so it is shared across instances, and
     * onCreate resets it to false.
     */
    public static boolean ignoreBLE = false;

    private MenuItem menuMap;
    private MenuItem menuAcerId;
    private SensorAdapter adapterSensors;
    private ListView listViewSensors;
    private Handler handler;
    private BroadcastUtils broadcastUtils;
    /**
     * Set to true in onResume only on the normal path, without an OOBE or account redirect, and
     * set to false in onPause. The scan callback and the network callbacks check it before they
     * touch the list or schedule more work.
     */
    boolean isAlive = false;
    /**
     * Set to true while a queryDevice request is in flight and cleared by its callback. While it
     * is set, the refresh button does not post a second query.
     */
    boolean isQuqeryDevice = false;
    /**
     * Set only by the refresh button. A failed query shows the server dialog only when this is
     * set, and every query response clears it.
     */
    boolean triggerRefresh = false;

    private Dialog mPermissionDialog = null;
    private Dialog mAlertDialog = null;

    /**
     * Keys are upper-case BLE MAC addresses. The initial load, runnableRefreshDevice and the cloud
     * query callback add and remove entries. The adapter and the scan callback only read them.
     */
    private HashMap<String, IOTBeltaRiaDevice> sensors = new HashMap<>();

    /**
     * Stays -1 until onResume reads it from "AOP_ACCOUNT". A value above 0 enables the cloud
     * query, the map menu and the refresh icon. A value of 0 or below unbinds devices that carry
     * an aopDeviceId.
     */
    private long userId = -1;
    private String userAccount = null;

    /**
     * Wi-Fi MAC taken from the "mac" intent extra. When a sensor's Wi-Fi MAC matches it,
     * DeviceActivity is opened for that sensor and the field is cleared, so it opens only once.
     * onPause also clears it.
     */
    private  String gotoWifiAddesss = null;
    private Boolean debugMode = false;

    /**
     * Holds the "firmware" object from the version endpoint, keyed by model name. While it is
     * null, runnableVersionChecker does nothing and each onResume schedules another fetch.
     */
    private JSONObject jsonOTAObject = null;
    /**
     * Makes the new-app dialog appear on the first normal onResume of this activity instance only.
     */
    boolean alreadyNotify = false;

    /**
     * Reconciles the sensors map with the stored preferences, restarts scanning, loads cached
     * readings and then hands off to the cloud query and the version check.
     */
    Runnable runnableRefreshDevice = new Runnable() {
        @Override
        public void run() {
            // Copies into each existing sensor the name stored in its own preference file, so a
            // rename saved elsewhere shows up here.
            for (Map.Entry<String, IOTBeltaRiaDevice> entry : sensors.entrySet()) {
                SharedPreferences pref = getSharedPreferences("DEVICE_" + entry.getKey(), Context.MODE_MULTI_PROCESS);
                entry.getValue().setName(pref.getString("name",""));
            }
            SharedPreferences pref = getSharedPreferences("R2Sensors", Context.MODE_MULTI_PROCESS);
            // When the set was never stored, the reconcile loop is skipped, but the scan,
            // cached-value and version steps below still run.
            Set<String> set = pref.getStringSet("BleAddresses", null);
            logHelper(Log.INFO, "runnableRefreshDevice--userId:" + String.valueOf(userId));
            if(set != null) {
                Iterator<String> it = set.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    // Upper-casing the key makes the map key and the "DEVICE_" file name used
                    // below take the same form.
                    key = key.toUpperCase();
                    SharedPreferences prefDevice = getSharedPreferences("DEVICE_" + key, Context.MODE_MULTI_PROCESS);
                    logHelper(Log.INFO, "runnableRefreshDevice:" + key);
                    if (prefDevice != null && prefDevice.getBoolean("bind", false)) {
                        String aopDeviceId = prefDevice.getString("aopDeviceId", null);
                        logHelper(Log.INFO, "runnableRefreshDevice--aopDeviceId:" + aopDeviceId);
                        // A device tied to a cloud id while no user is logged in (userId 0 or
                        // below) is unbound. Its cloud id, cached values, history start and
                        // bluetoothOnly flag are cleared and it leaves the list. For example,
                        // after logout a device with aopDeviceId "x" disappears.
                        if(aopDeviceId != null && aopDeviceId.length() > 0 && userId <= 0){
                            SharedPreferences.Editor editor = prefDevice.edit();
                            editor.putBoolean("bind", false);
                            editor.remove("aopDeviceId");
                            editor.remove("values");
                            editor.putLong("historyFrom", -1);
                            editor.putBoolean("bluetoothOnly", false);
                            editor.apply();

                            if(sensors.containsKey(key)) sensors.remove(key);
                        } else {
                            // A sensor is created only when it is missing from the map, so
                            // existing objects keep the data already parsed from scans.
                            if(!sensors.containsKey(key)) {
                                IOTBeltaRiaDevice sensor = new IOTBeltaRiaDevice();
                                sensor.setContext(mContext);
                                sensor.setMac(key);
                                sensor.setName(prefDevice.getString("name",""));
                                String wifiMac = prefDevice.getString("WifiMac", null);
                                if (wifiMac != null)
                                    sensor.setWifiMac(wifiMac);
                                sensors.put(key, sensor);

                            }
                        }
                    } else if(sensors.containsKey(key)) sensors.remove(key);
                }
            }
            adapterSensors.notifyDataSetChanged();
            // Scanning is resumed only when at least one sensor exists. When permission is needed,
            // the return ends this run, so the cloud query, cached values and version check are
            // skipped until a later resume. The permission result for request 3000 resumes the
            // scan.
            if (sensors.size() > 0){
                int state = broadcastUtils.resumeScan();
                if(state == BroadcastUtils.RESUME_SCAN_NEED_PERMISSION) return;
                else if(state == BroadcastUtils.RESUME_SCAN_NEED_ENABLE_BLE) {
                    // The enable request uses request code 1 and is started at most once until
                    // ignoreBLE is reset.
                    if (!ignoreBLE) {
                        Context context = getApplicationContext();
                        Toast toast = Toast.makeText(context, "bluetooth_unavailable", Toast.LENGTH_SHORT);
                        toast.show();
                        final Intent enable_Bluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enable_Bluetooth, 1);
                        ignoreBLE = true;
                    }
                }
            }
            // The cloud query runs only for a logged-in user, and it reschedules itself from its
            // own callback.
            if(userId > 0) handler.post(remoteDeviceRunnlable);
            // Loads the readings that onPause saved under "values". A parse error is swallowed, so
            // a bad cache leaves that sensor without data instead of stopping the refresh.
            for (Map.Entry<String, IOTBeltaRiaDevice> entry : sensors.entrySet()) {
                SharedPreferences prefDevice = getSharedPreferences("DEVICE_" + entry.getKey(), Context.MODE_MULTI_PROCESS);
                if(prefDevice.contains("values")) {
                    try {
                        entry.getValue().fromValueJSON(prefDevice.getString("values", null));
                    } catch (Exception e) {
                    }
                }
            }
            BeltariaService.syncSettings(mContext);
            // Looks for the notification's Wi-Fi MAC among the known sensors. When none matches,
            // the field stays set so the cloud query callback can try again once the server has
            // filled in Wi-Fi MACs.
            if(gotoWifiAddesss != null){
                logHelper( Log.DEBUG , "onNewIntent:"+gotoWifiAddesss);
                for (Map.Entry<String, IOTBeltaRiaDevice> entry : sensors.entrySet()) {
                    IOTBeltaRiaDevice sensor = entry.getValue();
                    if(sensor.getWifiMac() == null) continue;
                    if(sensor.getWifiMac().equalsIgnoreCase(gotoWifiAddesss)){
                        DeviceActivity.languageCode = null;
                        Intent intent = new Intent(getApplicationContext(), DeviceActivity.class);
                        intent.putExtra("macAddress", sensor.getMac());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(intent);

                        gotoWifiAddesss = null;
                        break;
                    }
                }
                logHelper( Log.DEBUG , "onNewIntent:"+"Cannot find notification device");
            }
            handler.post(runnableVersionChecker);
        }
    };

    private ImageView imageViewRefresh = null;

    /**
     * Asks the cloud for the user's devices, merges active records into sensors, removes inactive
     * ones, and while the activity is alive schedules itself again 60 seconds after each response.
     */
    Runnable remoteDeviceRunnlable = new Runnable() {
        @Override
        public void run() {
            if(userId < 0){
                LOG.error("remoteDeviceRunnlable no user Id");
            }else {
                // Without isAlive no request is made and nothing is rescheduled, so the polling
                // chain ends after onPause.
                if(isAlive)
                {
                    isQuqeryDevice = true;
                    if(imageViewRefresh != null){
                        // Spins the refresh icon a full turn every 2000 ms about its centre,
                        // repeating without end until the response callback clears the animation.
                        RotateAnimation anim =new RotateAnimation( 0f, 360f , Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f ) ;
                        anim.setInterpolator( new LinearInterpolator() ) ;
                        anim.setRepeatCount( Animation.INFINITE ) ;
                        anim.setDuration( 2000 ) ;
                        imageViewRefresh.startAnimation( anim ) ;
                    }
                    BeltariaService.queryDevice(getApplicationContext(), userId, null, new BeltariaService.ServiceCallback() {
                        @Override
                        public void onCommandDone(int statusCode, String strResponse){
                            isQuqeryDevice = false;
                            if(imageViewRefresh != null){
                                imageViewRefresh.clearAnimation();
                            }
                            // A usable reply is JSON whose "ret" equals "RET_OK" (case ignored)
                            // and whose "data" array holds one object per device. Anything else is
                            // logged.
                            if(statusCode == 200) {
                                try {
                                    JSONObject jsonRespnse = new JSONObject(strResponse);
                                    if (jsonRespnse.getString("ret").equalsIgnoreCase("RET_OK")) {
                                        boolean refreshData = false;
                                        boolean newDevice = false;
                                        JSONArray jsonSensors = jsonRespnse.getJSONArray("data");
                                        for (int count = 0, s = jsonSensors.length(); count < s; count++) {
                                            JSONObject jsonSensor = jsonSensors.getJSONObject(count);
                                            try{
                                                // First pass over a record with no "bleMac" and
                                                // status "y": the record's Wi-Fi "mac" is matched
                                                // against local sensors. On a match, the record gets
                                                // the sensor's BLE MAC, and the sensor's preferences
                                                // get WifiMac and the NeedPushWifiCong2Server flag
                                                // before DeviceActivity.saveDevice runs. Errors here
                                                // are ignored so the second pass still sees the
                                                // record.
                                                if(!jsonSensor.has("bleMac")){
                                                    String status = jsonSensor.getString("status");
                                                    if (status.equalsIgnoreCase("y")) {
                                                        String mac = jsonSensor.getString("mac");
                                                        for (Map.Entry<String, IOTBeltaRiaDevice> entry : sensors.entrySet()) {
                                                            IOTBeltaRiaDevice sensor = entry.getValue();
                                                            if (mac.equalsIgnoreCase(sensor.getWifiMac())) {
                                                                jsonSensor.put("bleMac", sensor.getMac());
                                                                SharedPreferences pref = getSharedPreferences("DEVICE_" + sensor.getMac(), Context.MODE_MULTI_PROCESS);
                                                                SharedPreferences.Editor editor = pref.edit();
                                                                editor.putString("WifiMac", mac);
                                                                editor.putBoolean("NeedPushWifiCong2Server",true);
                                                                editor.apply();
                                                                DeviceActivity.saveDevice(getApplicationContext(),sensor.getMac());
                                                            }
                                                        }
                                                    }
                                                }
                                            }catch (Exception e){}
                                            // Second pass: status "y" adds or updates the sensor
                                            // and copies its name and readings. Any other status
                                            // is handled as a removal.
                                            try {
                                                String mac = "";
                                                // bleMac is upper-cased to match the map keys. A
                                                // record without one keeps "" and is skipped when it
                                                // is active.
                                                if(jsonSensor.has("bleMac")) mac = jsonSensor.getString("bleMac").toUpperCase();
                                                String status = jsonSensor.getString("status");
                                                if (status.equalsIgnoreCase("y")) {
                                                    R2Activity.logHelper( Log.DEBUG , "queryDevice:mac=>"+ mac);
                                                    if (mac.length() == 0) continue;
                                                    // addDeviceByJSON builds the new sensor from the
                                                    // record. A null result skips the record and leaves
                                                    // refreshData unchanged.
                                                    if (!sensors.containsKey(mac)) {
                                                        IOTBeltaRiaDevice newSensor = DeviceCenterActivity.addDeviceByJSON(getApplicationContext(), jsonSensor);
                                                        if (newSensor == null) continue;
                                                        sensors.put(mac, newSensor);
                                                        newDevice = true;
                                                    } else
                                                        DeviceCenterActivity.checkDeviceByJSON(getApplicationContext(), jsonSensor);
                                                    IOTBeltaRiaDevice sensor = sensors.get(mac);
                                                    sensor.setContext(mContext);
                                                    if (jsonSensor.has("name"))
                                                        sensor.setName(jsonSensor.getString("name"));
                                                    if (jsonSensor.has("sensors")) {
                                                        JSONObject jsonValues = jsonSensor.getJSONObject("sensors");
                                                        // The separate "battery" object is merged into the
                                                        // sensors object, so parseRemoteData gets both. For
                                                        // example, {"sensors":{...},"battery":{...}} becomes
                                                        // a sensors object with an extra "battery" key.
                                                        if (jsonSensor.has("battery"))
                                                            jsonValues.put("battery", jsonSensor.getJSONObject("battery"));
                                                        sensor.parseRemoteData(jsonValues);
                                                    }
                                                } else {
                                                    // An inactive record without a BLE MAC is resolved
                                                    // through its Wi-Fi MAC. If nothing matches, mac
                                                    // stays "" and no map entry is removed.
                                                    if (mac.length() == 0) {
                                                        String mac_wifi = jsonSensor.getString("mac");
                                                        for (String address : sensors.keySet()) {
                                                            if (mac_wifi.equalsIgnoreCase(sensors.get(address).getWifiMac())) {
                                                                mac = address;
                                                                jsonSensor.put("bleMac", mac);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    R2Activity.logHelper( Log.DEBUG , "queryDevice:delete mac=>"+ mac);
                                                    // The local entry is removed only when
                                                    // removeDeviceByJSON reports success.
                                                    if(DeviceCenterActivity.removeDeviceByJSON(getApplicationContext(), jsonSensor)) {
                                                        if (sensors.containsKey(mac))
                                                            sensors.remove(mac);
                                                    }

                                                }
                                                // Reached for each record that was updated, added or
                                                // handled as a removal, without an exception or a
                                                // skip.
                                                refreshData = true;
                                            } catch (Exception e) {
                                                // A bad record is logged together with its JSON, and
                                                // the loop moves on to the next record.
                                                String err = "Parse sensor json Error:" + e.toString()+"\r\n"+jsonSensor.toString();
                                                Log.e(TAG, err);
                                                LOG.error(err);
                                            }
                                        }
                                        if (refreshData) {
                                            adapterSensors.notifyDataSetChanged();
                                        }
                                        // A newly added device starts scanning only when scanning
                                        // is not already running.
                                        if(newDevice && sensors.size() > 0 && !broadcastUtils.isScanning()) {
                                            int state = broadcastUtils.resumeScan();
                                            if(state == BroadcastUtils.RESUME_SCAN_NEED_PERMISSION) return ;
                                            else if(state == BroadcastUtils.RESUME_SCAN_NEED_ENABLE_BLE) {
                                                if (!ignoreBLE) {
                                                    Context context = getApplicationContext();
                                                    Toast toast = Toast.makeText(context, "bluetooth_unavailable", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                    final Intent enable_Bluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                    startActivityForResult(enable_Bluetooth, 1);
                                                    ignoreBLE = true;
                                                }
                                            }
                                        }
                                    } else {
                                        Log.e(TAG, "queryDevice Error:" + strResponse);
                                        LOG.error("queryDevice Error:" + strResponse);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "queryDevice Error:" + e.toString());
                                    LOG.error("queryDevice Error:" + e.toString());
                                }
                            } else {
                                // A non-200 status is logged. The dialog appears only when the
                                // user asked for this refresh.
                                Log.e(TAG, "queryDevice Error:" + String.valueOf(statusCode));
                                LOG.error("queryDevice Error:" + String.valueOf(statusCode));
                                if(triggerRefresh) showAlertDialog(R.string.server_notwork_unavailable,new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismissDialog();
                                    }
                                },null);
                            }
                            triggerRefresh = false;
                            if(isAlive) {
                                // Schedules the next poll. The refresh button removes this pending
                                // run and posts it at once instead.
                                handler.postDelayed(remoteDeviceRunnlable, 60000);
                                // Second attempt to open the notification's device, now that the
                                // cloud data may have supplied Wi-Fi MACs.
                                if(gotoWifiAddesss != null){
                                    R2Activity.logHelper( Log.DEBUG , "onNewIntent:"+gotoWifiAddesss);
                                    for (Map.Entry<String, IOTBeltaRiaDevice> entry : sensors.entrySet()) {
                                        IOTBeltaRiaDevice sensor = entry.getValue();
                                        if(sensor.getWifiMac() == null) continue;
                                        if(sensor.getWifiMac().equalsIgnoreCase(gotoWifiAddesss)){
                                            DeviceActivity.languageCode = null;
                                            Intent intentDevice = new Intent(getApplicationContext(), DeviceActivity.class);
                                            intentDevice.putExtra("macAddress", sensor.getMac());
                                            intentDevice.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            getApplicationContext().startActivity(intentDevice);

                                            gotoWifiAddesss = null;
                                            break;
                                        }
                                    }
                                }
                                handler.post(runnableVersionChecker);
                            }
                        }
                    });
                }
            }
        }
    };

    private boolean gotoAopAccount = false;

    /**
     * Handles each Bluetooth advertisement. For a MAC already in sensors, every
     * manufacturer-specific data entry is passed to putBinary. The list is redrawn only when an
     * entry was accepted and the sensor reports complete data.
     */
    private BroadcastUtils.BroadcastScanCallback broadcastCallback = new BroadcastUtils.BroadcastScanCallback() {
        @Override
        public void callback(String mac, String name, byte[] scanRecord) {
            if(isAlive) {
                boolean refreshData = false;
                if (sensors.containsKey(mac)) {
                    IOTBeltaRiaDevice sensor = sensors.get(mac);
                    ScanRecord sr = ScanRecord.parseFromBytes(scanRecord);
                    SparseArray<byte[]> sa = sr.getManufacturerSpecificData();
                    for (int count = 0, s = sa.size(); count < s; count++) {
                        int key = sa.keyAt(count);
                        byte[] value = sa.get(key);
                        // debugMode comes from the default preferences in onResume. When it is on,
                        // each manufacturer key and its bytes are logged.
                        if (debugMode)
                            R2Activity.logHelper(Log.INFO, String.format("BroadcastCallback:%s, Key:%d, Value: %s", mac, key, Utils.byte2String(value)));
                        if (sensor.putBinary(getApplicationContext(), value)) {
                            if (sensor.isDataReady()) refreshData = true;
                        }
                    }
                }
                if (refreshData) {
                    adapterSensors.notifyDataSetChanged();
                }
            }
        }
    };


    /**
     * Software update metadata. It is fetched only while null, and only its "appVersion" is
     * logged.
     */
    JSONObject jsonWifiVersion = null;

    Runnable runnableGetWifiLatestVersion = new Runnable() {
        @Override
        public void run() {
            // Fetches once per activity while it is alive. When getServer returns null, nothing is
            // sent.
            if(jsonWifiVersion == null && isAlive)
            {
                AsyncHttpClient client = BeltariaService.getServer(mContext);
                if (client != null) {
                    R2Activity.logHelper(Log.INFO,"runnableGetWifiLatestVersion" + "https://api.service.example/cloud/v1/softwareUpdateMetadata?appId=YOUR_APP_ID");
                    // The partner id and password come from string resources and are sent as
                    // request headers.
                    client.addHeader("X-aop-partnerId", mContext.getString(R.string.aop_partner_id));
                    client.addHeader("X-aop-partnerPassword", mContext.getString(R.string.aop_partner_password));
                    client.get(mContext, "https://api.service.example/cloud/v1/softwareUpdateMetadata?appId=YOUR_APP_ID", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            try {
                                // If the JSON fails to parse, jsonWifiVersion keeps its previous
                                // value, null before any successful fetch, so the next onResume
                                // tries again.
                                String value = new String(response, "UTF-8");
                                jsonWifiVersion = new JSONObject(value);
                                if (jsonWifiVersion.has("appVersion")) {
                                    R2Activity.logHelper( Log.INFO , "wifiVersion:"+jsonWifiVersion.getString("appVersion"));
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                R2Activity.logHelper(Log.ERROR, "UnsupportedEncodingException:" + e.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                R2Activity.logHelper(Log.ERROR, "JSONException:" + e.toString());
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            R2Activity.logHelper(Log.ERROR, e.toString());
                        }
                    });
                }
            }
        }
    };

    /**
     * Redraws the list. The adapter's notifyDataSetChanged posts this again 60000 ms later, so the
     * list is rebuilt at least once a minute while the activity runs. onPause removes it.
     */
    Runnable runnableAdapterRefresh = new Runnable() {
        @Override
        public void run() {
            adapterSensors.notifyDataSetChanged();
        }
    };

    /**
     * Fetches the firmware version list, keeps its "firmware" object in jsonOTAObject and then
     * posts runnableVersionChecker. onResume posts this only while jsonOTAObject is null.
     */
    Runnable runnableUpdateVersionInfo = new Runnable() {
        @Override
        public void run() {
            String url = "https://www.device-vendor.example/iotService/firmware/version.php";
            BeltariaService.getServer(mContext).get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    JSONObject jsonResposne = null;
                    // The body is used only for a 200 status and only while the activity is alive.
                    if(statusCode != 200){
                        logHelper(Log.ERROR ,"statusCode:"+String.valueOf(statusCode));
                    }else if(isAlive) {
                        try {
                            String value = new String(responseBody, Utils.UTF8_CHARSET);
                            logHelper( Log.DEBUG , "onSuccess:"+value);
                            jsonResposne = new JSONObject(value);
                            if (jsonResposne != null && jsonResposne.has("firmware")){
                                jsonOTAObject = jsonResposne.getJSONObject("firmware");
                            }
                            handler.post(runnableVersionChecker);
                        } catch (Exception ex) {
                            logHelper(Log.ERROR, "Exception:" + ex.toString());
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    logHelper(Log.ERROR,"onFailure:"+String.valueOf(statusCode));
                }
            });
        }
    };

    /**
     * Compares each sensor's installed firmware with the latest version for its model and stores
     * the result as the "newVersion" property, both in memory and in the device's preferences. At
     * most one dialog is shown per run.
     */
    Runnable runnableVersionChecker = new Runnable() {
        @Override
        public void run() {
            if(jsonOTAObject != null){
                boolean notifyFW = false;
                for (Map.Entry<String, IOTBeltaRiaDevice> entry : sensors.entrySet()) {
                    IOTBeltaRiaDevice sensor = entry.getValue();
                    String version = null;
                    String latestBleVersion = null;
                    String modelName = sensor.getProperty("modelName");
                    // A sensor is checked only when it has a modelName and that name is a key in
                    // jsonOTAObject with a non-empty "version".
                    if(modelName != null && modelName.length() > 0 && jsonOTAObject.has(modelName)){
                        try {
                            JSONObject jsonOTA = jsonOTAObject.getJSONObject(modelName);
                            if(jsonOTA.has("version")) latestBleVersion = jsonOTA.getString("version");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(latestBleVersion != null && latestBleVersion.length()>0) {
                        version = sensor.getProperty("firmwareVersion",true);
                        SharedPreferences prefs = mContext.getSharedPreferences("DEVICE_" + sensor.getMac(), Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("latestBleVersion", latestBleVersion);
                        // Each checked sensor is first marked as not needing an update, then
                        // marked true below if the check passes.
                        editor.putString("newVersion", "false");
                        sensor.getProperties().put("newVersion", "false");
                        // The comparison is a case-insensitive string comparison. For example,
                        // latest "1.2.0" against installed "1.1.9" compares greater than zero, so
                        // newVersion becomes "true".
                        if (version != null && version.length() > 0 && latestBleVersion.compareToIgnoreCase(version) > 0) {
                            // prefs still returns the value stored before this editor is applied.
                            // The dialog is therefore raised only when this newer version differs
                            // from the one recorded last time, not on every check.
                            if(!latestBleVersion.equalsIgnoreCase(prefs.getString("latestBleVersion", ""))) notifyFW = true;
                            editor.putString("newVersion", "true");
                            sensor.getProperties().put("newVersion", "true");
                        }
                        editor.apply();
                        sensor.getProperty("newVersion",true);
                    }
                }
                if(notifyFW){
                    showAlertDialog(R.string.new_version_message,new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                        }
                    },null);
                }
                // The adapter is refreshed whenever firmware data exists, so the update badge
                // follows the new newVersion values.
                if(adapterSensors != null) adapterSensors.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.info( "HomeActivity:onCreate" );
        setContentView( R.layout.activity_home );

        String version;
        PackageInfo pInfo = null;
        try {
            // The version name is used only for the log line below.
            pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "Unknown Version";
            e.printStackTrace();
        }
        logHelper(Log.INFO,"APP version:"+version);


        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        if (toolbar != null) toolbar.setBackgroundColor( getResources().getColor( R.color.activity_title_background ) );

        DrawerLayout drawer = (DrawerLayout) findViewById( R.id.drawer_layout );
        // Ties the toolbar's drawer icon to the navigation drawer and syncs the icon with the
        // drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close );
        drawer.setDrawerListener( toggle );
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById( R.id.nav_view );
        navigationView.setNavigationItemSelectedListener( this );

        mAlertDialog = new Dialog(getApplicationContext(), R.style.AirPlanDialog);
        if(mAlertDialog!=null) {
            mAlertDialog.setContentView( R.layout.dialog_r2_template );
            mAlertDialog.findViewById(R.id.dialog_button_accept).setClickable( true );
            mAlertDialog.findViewById(R.id.dialog_button_decline).setClickable( true );
        }
        TextView tvDialogTitle = (TextView) mAlertDialog.findViewById(R.id.dialog_title);
        tvDialogTitle.setText(R.string.app_name);

        if(navigationView != null){
            // onResume uses these menu items to enable the map entry and to switch the account
            // entry between login and logout text.
            menuMap = navigationView.getMenu().findItem(R.id.menu_map_view);
            menuAcerId = navigationView.getMenu().findItem(R.id.menu_aop_auth);
        }

        listViewSensors = (ListView)findViewById(R.id.content_home_listview);
        imageViewRefresh = (ImageView)findViewById(R.id.imageViewRefresh);
        if(imageViewRefresh != null) {
            // The icon stays hidden until onResume finds a logged-in user.
            imageViewRefresh.setVisibility(View.GONE);
            imageViewRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When no query is in flight, the scheduled poll is cancelled and run at once.
                    // When one is in flight, that request's failure now shows the dialog.
                    triggerRefresh = true;
                    if(!isQuqeryDevice) {
                        handler.removeCallbacks(remoteDeviceRunnlable);
                        handler.post(remoteDeviceRunnlable);
                    }
                }
            });
        }
        if(listViewSensors != null) {
            adapterSensors = new SensorAdapter();
            listViewSensors.setAdapter(adapterSensors);
        }

        // A tap opens DeviceActivity for the tapped sensor's BLE MAC, clearing
        // DeviceActivity.languageCode first.
        listViewSensors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                R2Activity.logHelper( Log.DEBUG , "setOnItemClickListener");
                IOTBeltaRiaDevice iotDevice = (IOTBeltaRiaDevice)adapterSensors.getItem(position);
                R2Activity.logHelper( Log.DEBUG , "setOnItemClickListener:"+iotDevice.getMac());

                DeviceActivity.languageCode = null;
                Intent intent = new Intent(getApplicationContext(), DeviceActivity.class);
                intent.putExtra("macAddress",iotDevice.getMac());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });

        // Uses the main looper, so every runnable posted here runs on the UI thread and can update
        // views directly.
        handler = new Handler(getApplicationContext().getMainLooper());
        // First load: rebuilds the map from every address whose preferences say bind=true. The
        // same rule as in runnableRefreshDevice clears bind for a device with a cloud id when
        // userId is 0 or below.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sensors.clear();
                SharedPreferences pref = getSharedPreferences("R2Sensors", Context.MODE_MULTI_PROCESS);
                Set<String> set = pref.getStringSet("BleAddresses", null);
                if(set != null) {
                    Iterator<String> it = set.iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        key = key.toUpperCase();
                        SharedPreferences prefDevice = getSharedPreferences("DEVICE_" + key, Context.MODE_MULTI_PROCESS);
                        if (prefDevice != null && prefDevice.getBoolean("bind", false)) {
                            IOTBeltaRiaDevice sensor = new IOTBeltaRiaDevice();
                            sensor.setContext(mContext);
                            sensor.setMac(key);
                            String wifiMac = prefDevice.getString("WifiMac", null);
                            String aopDeviceId = prefDevice.getString("aopDeviceId", null);
                            if (wifiMac != null)
                                sensor.setWifiMac(wifiMac);
                            if (aopDeviceId != null && aopDeviceId.length() > 0 && userId <= 0){
                                SharedPreferences.Editor editor = prefDevice.edit();
                                editor.putBoolean("bind", false);
                                editor.apply();
                            } else sensors.put(key, sensor);
                        }
                    }
                    adapterSensors.notifyDataSetChanged();
                }
            }
        });
        // Scan results reach broadcastCallback, and resumeScan and stopScan are called through
        // this object.
        broadcastUtils = new BroadcastUtils(this, getApplicationContext(), broadcastCallback);

        // Logs the Base64 form of a "SHA" digest of each signing certificate of the named package.
        // Any failure is only logged.
        Log.i(TAG, "hash key:" + "getPackageInfo");
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(
                    "com.beltaria.r2",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String KeyResult = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                logHelper(Log.INFO, "hash key:" + KeyResult);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("name not found", e1.toString());
        } catch (NoSuchAlgorithmException e1) {
            Log.e("no such an algorithm", e1.toString());
        } catch (Exception e1) {
            Log.e("exception", e1.toString());
        }
        BeltariaService.syncKnowledgeCenterFromServer(getApplicationContext());

        Intent intent = this.getIntent();
        if(intent != null) {
            // Consumed by onResume, which then opens the account screen in login mode.
            gotoAopAccount = intent.getBooleanExtra("gotoAopAccount", false);
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    Object value = bundle.get(key);
                    R2Activity.logHelper(Log.DEBUG, "onNewIntent:" + String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
                }
            }
            logHelper(Log.DEBUG, "onNewIntent - onCreate:" + intent);
            // Sends the launch intent through the same path as later intents, so a "mac" extra
            // given at launch is picked up.
            onNewIntent(intent);
        }

        // A fresh activity may ask once more to enable Bluetooth.
        ignoreBLE = false;
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
        logHelper( Log.DEBUG , "onNewIntent");
        if(intent.hasExtra("mac")) gotoWifiAddesss = intent.getStringExtra("mac");
        Bundle bundle = intent.getExtras();
        if(bundle != null){

            if(bundle.containsKey("mac"))
            {
                gotoWifiAddesss = bundle.getString("mac");
            }
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                Object value = bundle.get(key);
                logHelper( Log.DEBUG , "onNewIntent:" +String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
            }
        }
        if(gotoWifiAddesss != null) logHelper( Log.DEBUG , "onNewIntent:"+gotoWifiAddesss);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.info( "HomeActivity:onDestroy" );
    }

    @Override
    protected void onResume(){
        super.onResume();
        LOG.info( "HomeActivity:onResume" );
        String langCode = getResources().getString(R.string.language_code);
        // The locale fallback lowercases and swaps underscores for hyphens, so en_US becomes
        // "en-us". The result is only logged.
        if(langCode == null || langCode.length() == 0) {
            Locale current = getResources().getConfiguration().locale;
            langCode = current.toString().toLowerCase().replace("_","-");
        }
        logHelper(Log.INFO,"langCode:"+langCode);

        if(gotoAopAccount) {
            // The flag is cleared before redirecting, so returning from the account screen does
            // not open it again.
            gotoAopAccount = false;
            Intent intent = new Intent( mContext, AopAccountActivity.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("login",true);
            mContext.startActivity( intent );
        }else {
            SharedPreferences pref = getSharedPreferences( "GLOBAL", Context.MODE_MULTI_PROCESS );
            // "OOBE" defaults to true, so a first run goes to OOBEActivity. finish takes this
            // activity off the stack, and isAlive stays false.
            if(pref.getBoolean("OOBE",true)) {
                Intent intent = new Intent( mContext, OOBEActivity.class );
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity( intent );
                finish();
            }else {
                pref = getSharedPreferences( "AOP_ACCOUNT", Context.MODE_MULTI_PROCESS );
                userId = pref.getLong( "userId", -1 );
                userAccount = pref.getString( "userAccount", "" );
                isAlive = true;
                if ( userId > 0 ) {
                    // Removing the callbacks before posting leaves a single pending poll, which
                    // runs at once.
                    handler.removeCallbacks( remoteDeviceRunnlable );
                    handler.post( remoteDeviceRunnlable );
                    if (menuMap != null) menuMap.setEnabled( true );
                    if(menuAcerId != null){
                        String menuStr = userAccount;
                        // Long account names are cut to 14 characters plus "..". For example, a
                        // 20-character name displays as 16 characters.
                        if(menuStr.length()>16) menuStr = menuStr.substring(0,14)+"..";
                        menuAcerId.setTitle(Html.fromHtml(String.format("%s-(<u>%s</u>)",menuStr, getResources().getString( R.string.aop_account_button_logout ))));
                    }
                    if(imageViewRefresh != null) imageViewRefresh.setVisibility(View.VISIBLE);
                }else {
                    if (menuMap != null) menuMap.setEnabled( false );
                    if(menuAcerId != null) menuAcerId.setTitle( getResources().getString( R.string.aop_account_button_login ) );
                    if(imageViewRefresh != null) imageViewRefresh.setVisibility(View.GONE);
                }

                // The 500 ms delay queues the reconcile after the work posted above.
                handler.postDelayed( runnableRefreshDevice, 500 );
                SharedPreferences preference = PreferenceManager
                        .getDefaultSharedPreferences(this);
                debugMode = preference.getBoolean("debugMode",false);
                // Removing the callbacks first keeps repeated resumes from queuing more than one
                // metadata fetch.
                if(jsonWifiVersion == null) {
                    handler.removeCallbacks(runnableGetWifiLatestVersion);
                    handler.postDelayed( runnableGetWifiLatestVersion, 500 );
                }
                if(jsonOTAObject == null) handler.postDelayed( runnableUpdateVersionInfo, 500 );
                // Offers to switch to another app through Utils.launchNewApp, which finishes this
                // activity first, or to open the device center. The dialog cannot be closed by
                // touching outside it.
                if(!alreadyNotify){
                    alreadyNotify = true;
                    final Dialog alertDialog = new Dialog(this, R.style.AirPlanDialog);
                    alertDialog.setContentView(R.layout.dialog_r2_template);

                    Button buttonDialogAccept = (Button) alertDialog.findViewById(R.id.dialog_button_accept);
                    Button buttonDialogDecline = (Button) alertDialog.findViewById(R.id.dialog_button_decline);
                    if(buttonDialogAccept != null) {
                        buttonDialogAccept.setText(R.string.button_goto_new_app);
                        buttonDialogAccept.setClickable(true);
                        buttonDialogAccept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v ) {
                                alertDialog.dismiss();
                                finish();
                                Utils.launchNewApp(HomeActivity.this,"com.galdador.airmonitor2");
                            }
                        });
                    }
                    if(buttonDialogDecline != null) {
                        buttonDialogDecline.setText(R.string.menu_item_device_center);
                        buttonDialogDecline.setClickable(true);
                        buttonDialogDecline.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v ) {
                                alertDialog.dismiss();
                                Intent intentDC = new Intent(HomeActivity.this, DeviceCenterR2.class);
                                intentDC.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intentDC)
                                ;}
                        });
                    }

                    TextView tvDialogTitle = (TextView) alertDialog.findViewById(R.id.dialog_title);
                    TextView tvDialogContent = (TextView) alertDialog.findViewById(R.id.dialog_content);
                    if(tvDialogTitle != null) tvDialogTitle.setText(R.string.app_name);

                    //Show Dialog Message
                    alertDialog.setCanceledOnTouchOutside(false);
                    tvDialogContent.setText(R.string.goto_new_app);
                    alertDialog.show();
                }
            }
        }
    }

    @Override
    protected void onPause(){
        broadcastUtils.stopScan();

        isAlive = false;
        LOG.info( "HomeActivity:onPause" );
        handler.removeCallbacks( runnableRefreshDevice );
        handler.removeCallbacks( remoteDeviceRunnlable );
        removeRunnable(runnableAdapterRefresh);

        for (Map.Entry<String, IOTBeltaRiaDevice> entry : sensors.entrySet()) {
            if(entry.getValue() != null) {
                // Only sensors that have a values JSON are saved, so a sensor without readings
                // keeps its earlier cache.
                if(entry.getValue().getValueJSON() != null) {
                    SharedPreferences pref = getSharedPreferences( "DEVICE_" + entry.getKey(), Context.MODE_MULTI_PROCESS );
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("values", entry.getValue().getValueJSON());
                    editor.apply();
                }
            }
        }
        // A notification target that has not been opened is dropped, so it is not opened on a
        // later resume.
        gotoWifiAddesss = null;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById( R.id.drawer_layout );
        if (drawer.isDrawerOpen( GravityCompat.START )) {
            drawer.closeDrawer( GravityCompat.START );
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        final Context context = getApplicationContext();
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.menu_knowledge_center) {
            Intent intent = new Intent( context, KnowledgeCenterActivity.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity( intent );
        }  else if (id == R.id.device_center){
            Intent intent = new Intent( context, DeviceCenterR2.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity( intent );
        } else if (id == R.id.menu_map_view) {
            Intent intent = new Intent( context, MapActivity.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity( intent );
        } else if (id == R.id.menu_aop_auth){
            // When logged in, the account entry first asks for confirmation, then opens
            // AopAccountActivity with logout=true and login=false. Without a login it opens that
            // screen plainly.
            if(userId > 0) {
                showAlertDialog( R.string.aop_confirm_logout, new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        Intent intent = new Intent( context, AopAccountActivity.class );
                        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        intent.putExtra("logout",true);
                        intent.putExtra("login",false);
                        context.startActivity( intent );
                        dismissDialog();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        dismissDialog();
                    }
                });
                return true;
            }else {
                Intent intent = new Intent( context, AopAccountActivity.class );
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                context.startActivity( intent );
            }
        } else if (id == R.id.menu_settings){
            Intent intent = new Intent( context, R2PreferenceActivity.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity( intent );
        } else if (id == R.id.menu_about){
            Intent intent = new Intent( context, AboutActivity.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity( intent );
        }else if (id == R.id.menu_product){
            // The product website address comes from a string resource and is opened with
            // ACTION_VIEW.
            String product_web_site = getString(R.string.product_web_site);
            Intent internet = new Intent(Intent.ACTION_VIEW,Uri.parse(product_web_site));
            internet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(internet);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById( R.id.drawer_layout );
        drawer.closeDrawer( GravityCompat.START );
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                case 3000: {
                    int hasLocationPermission = ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION );
                    if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                        finish();
                    }else {
                        broadcastUtils.resumeScan();
                    }
                    break;
                }
                default:
                    super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            }
        }
    }

    /**
     * Adapter over a sorted snapshot of the sensors map. Each row shows name, update time, air
     * quality text and value, the level image, BLE and cloud icons, battery and firmware badge,
     * and rows are greyed when the sensor is reachable neither over BLE nor over the internet.
     */
    class SensorAdapter extends BaseAdapter {
        ListView parentView;
        String formatterUpdatedDatetime = null;
        String formatterAirQuality = null;
        /**
         * Uses the device's default locale, with year/month/day and a 24-hour time.
         */
        SimpleDateFormat formatterDatetime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        Drawable drawableBLEOn;
        Drawable drawableBLEOff;
        Drawable drawableAOPOn;
        Drawable drawableAOPOff;
        Drawable drawableAOPNone;
        int disableColor;
        int enableColor;
        Context context;

        /**
         * Rebuilt from the sensors map on every notifyDataSetChanged, so positions refer to this
         * list, not to the map.
         */
        List<IOTBeltaRiaDevice> sensorList = new ArrayList<IOTBeltaRiaDevice>();


        public SensorAdapter() {
            super();
            formatterUpdatedDatetime = getResources().getString(R.string.home_list_updated_formatter);
            formatterAirQuality = getResources().getString(R.string.home_list_air_quality_formatter);

            drawableBLEOn = getResources().getDrawable(R.drawable.ble_status_on);
            drawableBLEOff = getResources().getDrawable(R.drawable.ble_status_off);
            drawableAOPOn = getResources().getDrawable(R.drawable.aop_status_on);
            drawableAOPOff = getResources().getDrawable(R.drawable.aop_status_off);
            drawableAOPNone = getResources().getDrawable(R.drawable.aop_status_no_setting);
            disableColor = getResources().getColor(R.color.default_activity_disable_text_color);
            enableColor = getResources().getColor(R.color.default_activity_text_color);

            context = getApplicationContext();
        }

        @Override
        public int getCount() {
            return sensorList == null ? 0 : sensorList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for a position past the end of the list.
            return position >= sensorList.size() ? null : sensorList.get(position);
        }

        @Override
        public long getItemId(int position) {
            IOTBeltaRiaDevice sensoer = (IOTBeltaRiaDevice) getItem(position);
            // The item id is the position, or -1 when no item exists there.
            return sensoer == null ? -1 : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // Keeps the ListView so notifyDataSetChanged can restore the scroll position.
            parentView = (ListView) parent;
            IOTBeltaRiaDevice sensor = (IOTBeltaRiaDevice) getItem(position);
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_home_list, parent, false);
                vh.tvName = (TextView) convertView.findViewById(R.id.textViewName);
                vh.tvAirQuality = (TextView) convertView.findViewById(R.id.textViewAirQuality);
                vh.tvUpdatedDatetime = (TextView) convertView.findViewById(R.id.textViewUpdatedDateTime);
                vh.tvIAQ = (TextView)convertView.findViewById(R.id.textViewIAQ);
                vh.ivAOP = (ImageView)convertView.findViewById(R.id.imageViewAOP);
                vh.ivBLE = (ImageView)convertView.findViewById(R.id.imageViewBLE);
                vh.ivImage = (ImageView)convertView.findViewById(R.id.imageViewMokeup);
                vh.imageViewNotify = (ImageView) convertView.findViewById(R.id.imageViewNotify);
                vh.imageViewBattery = (ImageView) convertView.findViewById(R.id.imageViewBattery);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            if (vh.tvName != null) {
                vh.tvName.setText(sensor.getName());
            }
            if (vh.tvUpdatedDatetime != null) {
                String updatedDatetime = "";
                // The time is shown only once the sensor has data. It is greyed when neither BLE
                // nor the internet is reachable.
                if (sensor.isDataReady()) {
                    updatedDatetime = formatterDatetime.format(sensor.getDataDate());
                    if(!sensor.isBLEEnable() && !sensor.isInternetEnable()) {
                        vh.tvUpdatedDatetime.setTextColor(disableColor);
                    }else vh.tvUpdatedDatetime.setTextColor(enableColor);
                } else vh.tvUpdatedDatetime.setTextColor(disableColor);
                vh.tvUpdatedDatetime.setText(updatedDatetime);
            }
            if (vh.tvAirQuality != null) {
                if (sensor.isDataReady()) {

                    // When offline, the status is plain text in the disabled colour. When online,
                    // the status string is rendered as HTML in the normal colour.
                    if(!sensor.isBLEEnable() && !sensor.isInternetEnable()){
                        vh.tvAirQuality.setText(sensor.getIAQStatus(getApplicationContext(), false));
                        vh.tvAirQuality.setTextColor(disableColor);
                    }else {
                        vh.tvAirQuality.setText(Html.fromHtml(sensor.getIAQStatus(getApplicationContext(), true)));
                        vh.tvAirQuality.setTextColor(enableColor);
                    }
                } else {
                    vh.tvAirQuality.setTextColor(disableColor);
                    vh.tvAirQuality.setText( "" );
                }
            }

            if (vh.tvIAQ != null) {
                if(sensor.isDataReady()) {
                    // Rounds the index to a whole number, for example 47.6 shows as "48". "--" is
                    // shown until data arrives.
                    vh.tvIAQ.setText(String.valueOf(Math.round(sensor.getIAQ())));
                    vh.tvIAQ.setTextColor(enableColor);

                    if(!sensor.isBLEEnable() && !sensor.isInternetEnable()) vh.tvIAQ.setTextColor(disableColor);

                }else {
                    vh.tvIAQ.setTextColor(disableColor);
                    vh.tvIAQ.setText("--");
                }
            }

            if (vh.ivImage != null) {
                if(sensor.isDataReady()) {
                    // The level-0 image stands in both when there is no data and when the sensor
                    // is unreachable.
                    if(!sensor.isBLEEnable() && !sensor.isInternetEnable()){
                        vh.ivImage.setImageResource(R.drawable.sensor_mokeup_level_0);
                    }else{
                        vh.ivImage.setImageResource(sensor.getIAQDrawable(getApplicationContext()));
                    }
                }else
                    vh.ivImage.setImageResource(R.drawable.sensor_mokeup_level_0);
            }

            if (vh.ivBLE != null) {
                if(sensor.isBLEEnable()){
                    vh.ivBLE.setImageDrawable(drawableBLEOn);
                }else {
                    vh.ivBLE.setImageDrawable(drawableBLEOff);
                }
            }

            if (vh.ivAOP != null) {
                // The "no setting" icon appears when logged out or when the sensor has no cloud
                // setting. Otherwise the icon shows whether the internet is reachable.
                if(userId > 0 && sensor.isAOPSetting()){
                    if(sensor.isInternetEnable())
                        vh.ivAOP.setImageDrawable(drawableAOPOn);
                    else
                        vh.ivAOP.setImageDrawable(drawableAOPOff);
                }else
                    vh.ivAOP.setImageDrawable(drawableAOPNone);
            }

            if(vh.imageViewBattery != null) {
                int batterDrawable = sensor.getBatterDrawable(context);
                vh.imageViewBattery.setImageResource(batterDrawable);
            }
            if(vh.imageViewNotify != null) {
                vh.imageViewNotify.setVisibility(View.GONE);
                // The badge shows only when runnableVersionChecker has set "newVersion" to "true".
                String newVersion = sensor.getProperty("newVersion");
                if(newVersion.equalsIgnoreCase("true")) vh.imageViewNotify.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Rebuilds the snapshot and sorts it by name, ignoring case. A null name is replaced
            // with "" on the sensor object itself so the comparison cannot fail.
            sensorList.clear();
            for (Map.Entry<String, IOTBeltaRiaDevice> entry : sensors.entrySet()) {
                sensorList.add(entry.getValue());
            }
            Collections.sort(sensorList, new Comparator<IOTBeltaRiaDevice>() {
                @Override
                public int compare(IOTBeltaRiaDevice o1, IOTBeltaRiaDevice o2) {
                    if(o1.getName() == null) o1.setName("");
                    if(o2.getName() == null) o2.setName("");
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });

            // Saves the first visible row and its pixel offset, then restores them after the
            // redraw so the list does not jump. For example, index 3 with top -20 leads to
            // setSelectionFromTop(3, -20).
            int index = -1;
            int top = -1;
            if(parentView != null){
                index =parentView.getFirstVisiblePosition();
                View v = parentView.getChildAt(0);
                top = (v == null) ? 0 : v.getTop();
            }
            super.notifyDataSetChanged();
            if(index >= 0) parentView.setSelectionFromTop(index,top);
            // Every call restarts the 60-second timer, so the periodic redraw fires only after a
            // minute with no other update.
            removeRunnable(runnableAdapterRefresh);
            postDelayed(runnableAdapterRefresh, 60000);
        }

        /**
         * Caches the row's views after the first inflate. Any of them can be null if the layout
         * lacks its id, and getView checks each one.
         */
        class ViewHolder {
            ImageView ivBLE;
            ImageView ivAOP;
            TextView tvName;
            TextView tvUpdatedDatetime;
            TextView tvAirQuality;
            TextView tvIAQ;
            ImageView ivImage;
            ImageView imageViewNotify;
            ImageView imageViewBattery;
        }
    }

}
