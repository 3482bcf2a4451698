/*
 * Shows one air sensor, picked by the "macAddress" intent extra, as a vertical pager with a
 * live-readings page and either one placeholder page or six chart pages. While resumed, it keeps
 * the shared IOTBeltaRiaDevice current from two sources. BLE advertisements that match the MAC are
 * fed into the device. For a signed-in user, a main-looper runnable also polls the server's device
 * list about once a minute. Both paths end in refreshCurrentValue, which redraws the name and the
 * visible page. onResume rebuilds the adapter when the user, the Wi-Fi setup state or an hour-long
 * pause changes which pages exist, and onPause stops both sources and saves the readings.
 */
package com.galdador.airmonitor;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.R2Activity;
import com.beltaria.ui.VerticalViewPager;
import com.beltaria.util.BroadcastUtils;
import com.beltaria.util.ScanRecord;
import com.beltaria.util.Utils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceActivity extends R2Activity implements BroadcastUtils.BroadcastScanCallback {
    /**
     * One hour in milliseconds (1000 * 60 * 60 = 3,600,000); a resume after a longer pause forces
     * a fresh pager adapter.
     */
    private static final long PAGE_TIMEOUT = 1000 * 60 * 60;
    /**
     * Locale string captured on each create, such as "zh-tw" for zh_TW. If a later resume sees a
     * different locale, the activity finishes instead of showing stale text.
     */
    public static String languageCode = null;



    /**
     * Each check returns silently when it fails: a stored user, a bound device, the pending-push
     * flag and a stored WifiMac. The flag is cleared only on HTTP 200, so a failed upload is tried
     * again on the next call, such as the next onResume.
     */
    public static void saveDevice(Context ctx, String macAddr) {
        logHelper(Log.DEBUG, "saveDevice." + macAddr);

        SharedPreferences preferencesAopAccount;
// Setp.1 Check User ID
        preferencesAopAccount = ctx.getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS);
        // -1 is the default when no account is stored and is treated as signed out.
        long uerId = preferencesAopAccount.getLong("userId", -1);
        if (uerId == -1) {
// Logout. Do nothing
            logHelper(Log.DEBUG, "saveDevice:no user id");
        } else {

// Setp.2 Check Need Push
            final SharedPreferences preference = ctx.getSharedPreferences("DEVICE_" + macAddr, Context.MODE_MULTI_PROCESS);
            if (preference != null && preference.getBoolean("bind", false)) {
                if (preference.getBoolean("NeedPushWifiCong2Server", false)) {

// Setp.3 Send to server
                    String mac2440 = preference.getString("WifiMac", null);
                    if (mac2440 != null) {
                        String aopDeviceId = preference.getString("aopDeviceId", null);
                        String displayName = preference.getString("name", null);
                        Map<String, String> additionalProperties = new HashMap<String, String>();
                        // The keys cross over: the server's "modelName" gets the stored
                        // "displayName" (default "AM100"), and its "model" gets the stored
                        // "modelName" (default "2353_R2").
                        additionalProperties.put("modelName", preference.getString("displayName", "AM100"));
                        additionalProperties.put("model", preference.getString("modelName", "2353_R2"));
                        BeltariaService.saveDevice(ctx, uerId, displayName, mac2440, macAddr, aopDeviceId, "y", additionalProperties, new BeltariaService.ServiceCallback() {
                            @Override
                            public void onCommandDone(int responseCode, String responseBody) {
// Step.4 Reset flag.
                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                    // If clearing the flag throws, the exception is swallowed and
                                    // the flag stays set, so the push repeats later.
                                    try {
                                        SharedPreferences.Editor editDevice = preference.edit();
                                        editDevice.putBoolean("NeedPushWifiCong2Server", false);
                                        editDevice.apply();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }

    }

    private BroadcastUtils broadcastUtils;
    private Context context;
    /**
     * Set whenever getItem builds page 0, or picked up in setPrimaryItem if page 0 arrived another
     * way.
     */
    private DeviceFragment deviceFragement;
    /**
     * True between onResume and onPause; it gates BLE handling and stops the polling runnable from
     * rescheduling.
     */
    private boolean isAlive;
    private Handler handler;
    /**
     * Static, so each onCreate replaces the MAC and sensor seen by every live instance, including
     * callbacks still pending from an older one.
     */
    private static String macAddress;
    private static IOTBeltaRiaDevice sensor;
    private ImageView ivSetting;
    private TextView tvName;
    /**
     * Allows only one server query at a time; the runnable sets it and the response callback
     * clears it.
     */
    boolean isQuqeryDevice = false;
    ImageView imageViewRefresh = null;
    private VerticalViewPager pager = null;
    private PagerHomeAdapter pagerAdapter = null;
    /**
     * True once preferences hold a non-empty aopDeviceId; it picks 7 pages over 2, and charts over
     * the Wi-Fi placeholder on page 1.
     */
    private boolean isWifiSettingComplete = false;
    /**
     * Set only by a tap on the refresh icon, so a failed manual query shows a dialog while
     * automatic polls fail quietly.
     */
    private boolean triggerRefresh = false;

    private static final String TAG = DeviceActivity.class.getSimpleName();
    /**
     * Polls the server and, after each response, posts itself again 60 s later while the activity
     * is alive; onPause removes any pending post.
     */
    Runnable remoteDeviceRunnlable = new Runnable() {
        @Override
        public void run() {
            // A negative id means no account, so it logs and does not reschedule; onResume posts
            // this only for a positive id.
            if (userId < 0) {
                LOG.error("remoteDeviceRunnlable no user Id");
            } else if (isAlive && !isQuqeryDevice) {
                isQuqeryDevice = true;
                if (imageViewRefresh != null) {
                    // Spins the icon about its centre, one full turn per 2000 ms, repeating until
                    // the response clears it.
                    RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setDuration(2000);
                    imageViewRefresh.startAnimation(anim);
                }
// do http request
                BeltariaService.queryDevice(getApplicationContext(), userId, null, new BeltariaService.ServiceCallback() {
                    @Override
                    public void onCommandDone(int responseCode, String responseBody) {
                        if (imageViewRefresh != null) {
                            imageViewRefresh.clearAnimation();
                        }
                        // Cleared before parsing, so a malformed response cannot block later
                        // polls.
                        isQuqeryDevice = false;
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            try {
                                JSONObject jsonRespnse = new JSONObject(responseBody);
                                if (jsonRespnse.getString("ret").equalsIgnoreCase("RET_OK")) {
                                    boolean refreshData = false;
                                    JSONArray jsonSensors = jsonRespnse.getJSONArray("data");
                                    int length = jsonSensors.length();
                                    for (int index = 0; index < length; index++) {
                                        JSONObject jsonSensor = jsonSensors.getJSONObject(index);
                                        try {
                                            String mac = jsonSensor.getString("bleMac");
                                            // Only an active entry ("status" y) whose "bleMac"
                                            // matches this MAC, ignoring case, updates the sensor.
                                            if (jsonSensor.getString("status").equalsIgnoreCase("y") && mac.equalsIgnoreCase(macAddress)) {
                                                logHelper(Log.INFO, "Find device");
                                                JSONObject jsonValues = jsonSensor.getJSONObject("sensors");
                                                DeviceCenterActivity.checkDeviceByJSON(mContext, jsonSensor);
                                                if (jsonSensor.has("battery")) {
                                                    // The battery object is moved into the sensors
                                                    // object so parseRemoteData receives it along with
                                                    // the readings.
                                                    jsonValues.put("battery", jsonSensor.getJSONObject("battery"));
                                                }
                                                sensor.parseRemoteData(jsonValues);
// name
                                                if (jsonSensor.has("name")) {
                                                    sensor.setName(jsonSensor.getString("name"));
                                                }
// aopDeviceId
                                                if (!isWifiSettingComplete && jsonSensor.has("aopDeviceId")) {
                                                    String aopDeviceId= jsonSensor.getString("aopDeviceId");
                                                    if(aopDeviceId.length() > 0 && !aopDeviceId.equalsIgnoreCase("-1")) {
                                                        DeviceCenterActivity.addDeviceByJSON(context, jsonSensor);
                                                        Intent activityIntent = new Intent(getApplicationContext(), DeviceActivity.class);
                                                        activityIntent.putExtra("macAddress", macAddress);
                                                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        getApplicationContext().startActivity(activityIntent);
                                                        finish();
                                                        return;
                                                    }
                                                }
                                            }
                                            // Set for every entry that parses without an
                                            // exception, matching or not, so one good entry is
                                            // enough to trigger a redraw.
                                            refreshData = true;
                                        } catch (Exception ex) {
                                            // A bad entry is logged with its JSON, and the loop
                                            // moves on to the next one.
                                            String log = "Parse sensor json Error:" + ex.toString() + "\r\n" + jsonSensor.toString();
                                            Log.e(TAG, log);
                                            LOG.error(log);
                                        }
                                    }
                                    if (refreshData) {
                                        refreshCurrentValue();
                                    }
                                } else {
                                    Log.e(TAG, "queryDevice Error:" + responseBody);
                                    LOG.error("queryDevice Error:" + responseBody);
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "queryDevice Error:" + ex.toString());
                                LOG.error("queryDevice Error:" + ex.toString());
                            }
                        } else {
                            // Only a tap-triggered query reports a network failure to the user.
                            if (triggerRefresh) {
                                showAlertDialog(R.string.server_notwork_unavailable, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dismissDialog();
                                            }
                                        }
                                        , null
                                );
                            }
                            Log.e(TAG, "queryDevice Error:" + String.valueOf(responseCode));
                            LOG.error("queryDevice Error:" + String.valueOf(responseCode));
                        }
                        // Reset after every response, success or failure, so the next automatic
                        // poll stays quiet.
                        triggerRefresh = false;
                        // A response that arrives after onPause finds isAlive false and stops the
                        // cycle, because removeCallbacks cannot cancel a query already in flight.
                        if(isAlive) {
                            handler.postDelayed(remoteDeviceRunnlable, 1000 * 60);
                        }
                    }
                });
            }

        }
    };
    /**
     * Copied from AOP_ACCOUNT on each resume; -1 means no account. A change forces the adapter to
     * be rebuilt, because page 1 depends on it.
     */
    private long userId;
    /**
     * -1 until the first pause, so the first resume always exceeds PAGE_TIMEOUT and builds an
     * adapter.
     */
    long pauseTime = -1;
    private boolean isUnitF;
    /**
     * Read from the default preferences on each resume; when true, advertisement bytes are logged
     * as hex.
     */
    private boolean debugMode = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        context = getApplicationContext();
        Locale locale = context.getResources().getConfiguration().locale;
        // A locale such as zh_TW becomes "zh-tw" after lowercasing and replacing the underscore.
        String language = locale.toString();
        language = language.toLowerCase();
        language = language.replace("_", "-");

        if (languageCode == null || !language.equalsIgnoreCase(languageCode)) {
            languageCode = language;
        }

        if (!language.equalsIgnoreCase(languageCode)) {
            logHelper(Log.ERROR, "languageCode. Changed");
            finish();
            return;
        }

        // Without a launching intent there is no MAC, so the activity closes.
        Intent intent = getIntent();
        if (intent == null) {
            logHelper(Log.ERROR, "No mac parameter. ");
            finish();
            return;
        }

        // A missing extra leaves macAddress null; callback then never matches and every preference
        // key becomes "DEVICE_null".
        macAddress = getIntent().getStringExtra("macAddress");
        languageCode = language;
        broadcastUtils = new BroadcastUtils(this, getApplicationContext(), this);

        // A fresh holder for readings; onResume loads the values saved by the last onPause.
        sensor = new IOTBeltaRiaDevice();
        sensor.setMac(macAddress);

        tvName = (TextView) findViewById(R.id.textViewName);
        ivSetting = (ImageView) findViewById(R.id.imageViewDeviceSetting);
        if (ivSetting != null) {
            ivSetting.setClickable(true);
            ivSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), DevicePreferenceActivity.class);
                    intent.putExtra("macAddress", macAddress);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }
        // Hidden until onResume finds a signed-in user.
        imageViewRefresh = (ImageView) findViewById(R.id.imageViewRefresh);
        if (imageViewRefresh != null) {
            imageViewRefresh.setVisibility(View.GONE);
            imageViewRefresh.setClickable(true);
            imageViewRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancels the pending one-minute poll and runs one now. triggerRefresh can be
                    // set after post because the post is queued on the main looper this click runs
                    // on. If a query is already in flight, the runnable does nothing, and the flag
                    // waits for that response.
                    handler.removeCallbacks(remoteDeviceRunnlable);
                    handler.post(remoteDeviceRunnlable);
                    triggerRefresh = true;
                }
            });
        }

        // A main-looper handler, so the polling runnable can start the view animation.
        handler = new Handler(context.getMainLooper());

        isUnitF = false;

        pager = (VerticalViewPager) findViewById(R.id.device_pager);
    }

    /**
     * Makes the new-app dialog appear at most once per activity instance.
     */
    boolean alreadyNotify = false;

    @Override
    protected void onResume() {
        super.onResume();
        isAlive = true;
        boolean updateAdaptor = false;
        // With pauseTime still -1, the difference is the full current time, far above one hour, so
        // the first resume always rebuilds.
        if (System.currentTimeMillis() - pauseTime > PAGE_TIMEOUT) {
            updateAdaptor = true;
        }
        logHelper(Log.INFO, "onResume:DEVICE_" + macAddress);

        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.toString();
        language = language.toLowerCase();
        language = language.replace("_", "-");

        if (languageCode == null) {
            languageCode = language;
        }

        // Closes the activity if the locale changed since the value stored in languageCode.
        if (!language.equalsIgnoreCase(languageCode)) {
            logHelper(Log.ERROR, "languageCode. Changed");
            finish();
            return;
        }

        // Scanning resumes before the bind check; if that check fails, the activity finishes and
        // onPause stops the scan.
        broadcastUtils.resumeScan();
        final SharedPreferences preference = getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
        sensor.setContext(context);
        sensor.setName(preference.getString("name", ""));
        sensor.saveProperties("displayName", preference.getString("displayName", "AM100"));


        // A device no longer marked as bound, for example after removal elsewhere, closes this
        // screen.
        if (!preference.getBoolean("bind", false)) {
            logHelper(Log.ERROR, "bind false ");
            finish();
            return;
        }

        if (preference.contains("values")) {
            try {
                // Restores the readings written in onPause; unreadable saved JSON is ignored.
                sensor.fromValueJSON(preference.getString("values", null));
            } catch (Exception e) {
            }
        }
        // Check if user changed
        SharedPreferences sp = getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS);
        long userId_new = sp.getLong("userId", -1);
        // For example, signing in changes -1 to 42, which forces a rebuild so page 1 changes from
        // the sign-in placeholder.
        if (userId_new != userId) {
            userId = userId_new;
            updateAdaptor = true;
        }

        logHelper(Log.INFO, "UerId:" + String.valueOf(userId));
        if (userId > 0) {
            // Posted rather than run directly, so the first poll starts after onResume returns;
            // onPause removes it.
            handler.post(remoteDeviceRunnlable);
            Long historyFrom = preference.getLong("historyFrom", -1);
            logHelper(Log.INFO, "historyFrom:" + historyFrom);
            String aopDeviceId = preference.getString("aopDeviceId", null);
            if (aopDeviceId != null && aopDeviceId.length() > 0) {
                // A change from incomplete to complete forces a rebuild, because the page count
                // grows from 2 to 7.
                if (!isWifiSettingComplete) {
                    updateAdaptor = true;
                }
                isWifiSettingComplete = true;
            } else {
                isWifiSettingComplete = false;
            }
            if (imageViewRefresh != null) {
                imageViewRefresh.setVisibility(View.VISIBLE);
            }
        } else {
            if (imageViewRefresh != null) {
                imageViewRefresh.setVisibility(View.GONE);
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "TemperaturUnit" defaults to true, which means Celsius; a stored false switches the
        // pages to Fahrenheit.
        isUnitF = !prefs.getBoolean("TemperaturUnit", true);
        int currentPage = -1;
        if (pager != null) {
            currentPage = pager.getCurrentItem();
        }
        // A rebuild is needed because pages are chosen from userId and isWifiSettingComplete when
        // getItem runs.
        if (pagerAdapter == null || updateAdaptor) {
            pagerAdapter = new PagerHomeAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            logHelper(Log.INFO, "onResume:setAdapter");
            pagerAdapter.notifyDataSetChanged();
        }
        // Also starts the one-minute redraw timer.
        refreshCurrentValue();
        // Retries any pending Wi-Fi configuration push on every resume.
        saveDevice(mContext, macAddress);


        debugMode = prefs.getBoolean("debugMode", false);
        if (sensor != null) {
            String newVersion = sensor.getProperty("newVersion", true);
            if (ivSetting != null) {
                // A "newVersion" property of "true" puts a dot on the settings icon.
                if (newVersion.equalsIgnoreCase("true")) {
                    ivSetting.setImageResource(R.drawable.device_setting_dot);
                } else {
                    ivSetting.setImageResource(R.drawable.device_setting_p);
                }
            }
        }

        if (!alreadyNotify) {
            String wifiVersion = preference.getString("wifiVersion", null);
            // compareToIgnoreCase compares the versions as text, not as numbers; the prompt
            // appears when the stored version sorts at or after WifiBaseVersion.
            if(wifiVersion != null && DevicePreferenceFragment.WifiBaseVersion.compareToIgnoreCase(wifiVersion) <= 0) {
                alreadyNotify = true;
                requestNewApp(DeviceActivity.this, new RequestCallback() {
                    @Override
                    public void finish() {
                        dismissDialog();
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        // Both update sources stop before the readings are saved, so the saved JSON is the last
        // state shown.
        broadcastUtils.stopScan();
        isAlive = false;
        LOG.info("HomeActivity:onPause");
        handler.removeCallbacks(remoteDeviceRunnlable);
        removeRunnable(runnableAdapterRefresh);
        final SharedPreferences preference = getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = preference.edit();
        // Saves the readings as JSON under "values"; the next onResume reads them back.
        edit.putString("values", sensor.getValueJSON());
        edit.apply();
        // Used by the next onResume to detect a pause longer than PAGE_TIMEOUT.
        pauseTime = System.currentTimeMillis();
        super.onPause();
    }

    /**
     * Redraws the name and the visible page if that page implements DeviceActivityFragment, then
     * reschedules itself 60 s later. Each BLE or server update pushes the timer back, so the timed
     * redraw runs only after a quiet minute.
     */
    public void refreshCurrentValue() {
        tvName.setText(sensor.getName());
        if (pagerAdapter != null) {
            Fragment fragmentCurrent = pagerAdapter.getCurrentFragment();
            if (fragmentCurrent instanceof DeviceActivityFragment) {
                ((DeviceActivityFragment) fragmentCurrent).refreshCurrentValue();
            }
        }
        // Removing before posting keeps at most one timer pending.
        removeRunnable(runnableAdapterRefresh);
        postDelayed(runnableAdapterRefresh, 1000 * 60);
    }

    Runnable runnableAdapterRefresh = new Runnable() {
        @Override
        public void run() {
            refreshCurrentValue();
        }
    };

    @Override
    public void callback(String mac, String name, byte[] scanRecord) {
        if (macAddress != null && macAddress.equalsIgnoreCase(mac) && isAlive) {

            if (debugMode) {
                logHelper(Log.INFO, String.format("BroadcastCallback:%s, Value: %s", mac, Utils.byte2String(scanRecord)));
            }
            boolean refreshData = false;
            final ScanRecord parsedRecord = ScanRecord.parseFromBytes(scanRecord);

            // Manufacturer-specific data maps company ids to payloads; each payload is offered to
            // the sensor.
            SparseArray<byte[]> data = parsedRecord.getManufacturerSpecificData();
            int dataLength = data.size();
            for (int i = 0; i < dataLength; i++) {
                int valueKey = data.keyAt(i);
                // Value-->byte[]
                byte[] phoneValues = data.get(valueKey);
                if (debugMode) {
                    logHelper(Log.INFO, String.format("BroadcastCallback:%s, Key:%d, Value: %s", mac, valueKey, Utils.byte2String(phoneValues)));
                }
                // A redraw happens only if at least one payload was accepted and the sensor
                // reports a complete reading.
                if (sensor.putBinary(getApplicationContext(), phoneValues)) {
                    if (sensor.isDataReady()) {
                        refreshData = true;
                    }
                }

            }
            if (refreshData) {
                refreshCurrentValue();
            }
        }
    }

    public boolean isAlive() {
        return isAlive;
    }

    public IOTBeltaRiaDevice getSensor() {
        return sensor;
    }

    public boolean isUnitF() {
        return isUnitF;
    }

    /**
     * Return current user. -1: Not sign in.
     */
    public long getUserId_2() {
        logHelper(Log.INFO, "getUserId:" + String.valueOf(userId));
        return userId;
    }

    /**
     * Handles the result of request code 3000. If coarse location is still denied, the activity
     * closes; otherwise scanning resumes. Below API 23 nothing runs, including super.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            switch (requestCode) {
                case 3000: {
                    // Checks the current permission state rather than reading grantResults.
                    int checkPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (checkPermissionResult != PackageManager.PERMISSION_GRANTED) {
                        finish();
                        return;
                    } else {
                        broadcastUtils.resumeScan();
                    }
                    break;
                }
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public void nextPage() {
        // Moves to the next page with animation, and stays put on the last page.
        if (pager.getCurrentItem() < pagerAdapter.getCount() - 1) {
            int index = pager.getCurrentItem();
            index++;
            pager.setCurrentItem(index, true);
        }

    }

    /**
     * Page 0 is always the live DeviceFragment. Page 1 is a sign-in placeholder, a Wi-Fi setup
     * placeholder or the PM2.5 chart. Pages 2 to 6 exist only after Wi-Fi setup and hold the
     * remaining charts.
     */
    public class PagerHomeAdapter extends FragmentStatePagerAdapter {
        private int mCount = 2;
        private String mMAC = "";

        public PagerHomeAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, String.format("PagerHomeAdapter:getItem--%d", position));
            Fragment item = null;

            if (position == 0) {
                deviceFragement = new DeviceFragment();
                deviceFragement.setParent(DeviceActivity.this);
                item = deviceFragement;
            } else {
                // A negative id means no account; an id of 0 falls through to the Wi-Fi check.
                if (userId < 0) {

                    HistoryNeedAOPFragment needAopFragment = new HistoryNeedAOPFragment();
                    item = needAopFragment;
                    needAopFragment.setParent(DeviceActivity.this);
                } else if (!isWifiSettingComplete) {
                    DeviceNeedWifiSettingFragment needWifiFragment = new DeviceNeedWifiSettingFragment();
                    item = needWifiFragment;
                    needWifiFragment.setParent(DeviceActivity.this);

                } else {

                    DeviceChartFragment chartFragment = new DeviceChartFragment();
                    item = chartFragment;
                    chartFragment.setParent(DeviceActivity.this);

                    // Page 1 is PM2.5, then 2 PM10, 3 CO2, 4 VOC, 5 humidity and 6 temperature;
                    // any other position keeps PM2.5.
                    int datatype = DeviceChartFragment.TYPE_PM25;
                    if (position == 1) {
                        datatype = DeviceChartFragment.TYPE_PM25;
                    } else if (position == 2) {
                        datatype = DeviceChartFragment.TYPE_PM100;
                    } else if (position == 3) {
                        datatype = DeviceChartFragment.TYPE_CO2;
                    } else if (position == 4) {
                        datatype = DeviceChartFragment.TYPE_VOC;
                    } else if (position == 5) {
                        datatype = DeviceChartFragment.TYPE_HUMIDITY;
                    } else if (position == 6) {
                        datatype = DeviceChartFragment.TYPE_TEMPARATURE;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("datatype", datatype);
                    // The last page, 6 when there are 7 pages, is flagged so the chart knows no
                    // page follows.
                    if (position == getCount() - 1) {
                        bundle.putBoolean("noMore", true);
                    }
                    chartFragment.setArguments(bundle);
                }

            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public int getCount() {
            // Computed on each call: 7 is the device page plus six charts, and 2 is the device
            // page plus one placeholder.
            if (isWifiSettingComplete) {
                mCount = 7;
            } else {
                mCount = 2;
            }

            return mCount;//Group + Chart
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            Log.d(TAG, "setPrimaryItem:" + String.valueOf(position));
            // A position past the current count, for example after the count falls from 7 to 2,
            // has its view removed and is not tracked.
            if (position >= getCount()) {
                if (object instanceof View) {
                    container.removeView((View) object);
                } else if (object instanceof Fragment) {
                    container.removeView(((Fragment) object).getView());
                }
                return;
            }
            View view = null;
            Fragment mFragment = null;
            if (object instanceof View) {
                view = (View) object;
            } else if (object instanceof Fragment) {
                view = ((Fragment) object).getView();
                mFragment = (Fragment) object;
                // Recorded so refreshCurrentValue can redraw whichever page is showing.
                mCurrentFragment = mFragment;
            }
            // Catches a page 0 that was not created through getItem on this adapter.
            if (position == 0 && deviceFragement == null && object instanceof DeviceFragment) {
                deviceFragement = (DeviceFragment) object;
            }
            // setActive runs only when the primary view changes, so repeated calls for the same
            // page do not activate it again.
            if (mCurrentViewPage != view) {
                mCurrentViewPage = view;
                if (mCurrentFragment instanceof DeviceActivityFragment) {
                    Log.d(TAG, "setPrimaryItem:setActive" + String.valueOf(position));
                    ((DeviceActivityFragment) mCurrentFragment).setActive();
                }
            }
        }

        private View mCurrentViewPage;
        private Fragment mCurrentFragment;

        public View getCurrentView() {
            return mCurrentViewPage;
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }
    }

    public static void requestNewApp(R2Activity parent, RequestCallback callback) {
        parent.showAlertDialog(R.string.goto_new_app_for_device, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.finish();
                        }
                        parent.dismissDialog();
                        boolean isAppInstalled = Utils.appInstalledOrNot(parent, "com.galdador.airmonitor2");
                        if (isAppInstalled) {
                            //This intent will help you to launch if the package is already installed
                            try {
                                Intent LaunchIntent = parent.getPackageManager().getLaunchIntentForPackage("com.galdador.airmonitor2");
                                parent.startActivity(LaunchIntent);
                                return;
                            } catch (android.content.ActivityNotFoundException anfe) {
                                R2Activity.logHelper(Log.ERROR, "startActivity failed:" + anfe.toString());
                            }
                        }
                        // Not installed or launch failed: redirect to the store
                        try {
                            // The market scheme needs a store app; when none handles it, the web
                            // URL is tried next.
                            parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galdador.airmonitor2")));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            R2Activity.logHelper(Log.ERROR, "startActivity failed:" + anfe.toString());
                            try {
                                parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galdador.airmonitor2")));
                            } catch (android.content.ActivityNotFoundException anfe1) {
                                R2Activity.logHelper(Log.ERROR, "startActivity failed:" + anfe1.toString());
                            }
                        }
                    }
                }
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parent.dismissDialog();
                    }
                }
        );
    }

    /**
     * Run when the user confirms, before the redirect; DeviceActivity uses it to dismiss its
     * dialog.
     */
    public interface RequestCallback {

        public void finish();
    }


}
