/*
 * Puts the phone on an IoT device's Wi-Fi network and finds the device there, then returns the
 * outcome to the calling activity. Intent extras supply the device id, name and requested command;
 * the id gives the storage key. onCreate starts the cloud SDK, and every later step posts a
 * message to mHandler, which drives the steps in order. SDK ready → look up the SSID (local
 * preferences first, then the cloud store) → join that Wi-Fi, retrying until a 15-second window
 * ends → scan for the device. returnResult packs the discovered device, command, error code and
 * SSID into the result intent and finishes.
 */
package com.galdador.aopR2.easysetup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdador.airmonitor.R;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.aopR2.easysetup.EasySetupHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchWifiPrepareActivity extends Activity {
    private static final String TAG = SwitchWifiPrepareActivity.class.getSimpleName();

    public static final String KEY_IOT_DEVICE_ID = "device-id";
    public static final String KEY_IOT_DEVICE_NAME = "device-name";
    public static final String KEY_IOT_DEVICE_REQ_CMD = "device-req-cmd";
    public static final String KEY_IOT_DEVICE_INFO = "device-info";
    public static final String KEY_IOT_DEVICE_ERROR_CODE = "device-error-code";
    public static final String KEY_IOT_DEVICE_SSID = "device-ssid";

    private static final int MESSAGE_SDK_INIT_RESULT = 1;
    private static final int MESSAGE_QUERY_SSID_RESULT = 2;
    private static final int MESSAGE_QUERY_SSID_TIMEOUT = 3;
    private static final int MESSAGE_CONNECT_WIFI_RESULT = 4;
    private static final int MESSAGE_DISCOVER_DEVICE_RESULT = 5;

    /**
     * Scan limit in milliseconds, passed to the gateway scan in discoverDevice.
     */
    private static final long DISCOVER_DEVICE_TIMEOUT = 90000;
    /**
     * Limit in milliseconds for each single Wi-Fi join attempt.
     */
    private static final long CONNECT_TO_DEVICE_TIMEOUT = 5000;
    /**
     * Length of the window for Wi-Fi retries and for starting discovery, counted from
     * startSetupTimer.
     */
    private static final long SETUP_TIMEOUT = 15000;
    /**
     * Used as the overall limit for getting the SSID after the SDK is ready.
     */
    private static final long CONNECT_TO_INTERNET_TIMEOUT = 10000;

    /**
     * Zero means the setup timer has not started, and isSetupTimeout reports false while it is
     * zero.
     */
    private long startSetupTime = 0;

    private EasySetupHelper mEasySetupHelper;
    private CcdiClient mCcdiClient;
    private SharedPreferences mPref;

    private long mIotDeviceId;
    private String mIotDeviceName;
    private String mIotDeviceStoreIdKey;
    private String mIotDeviceSSID;
    private int mIotDeviceRequestedCommand;

    private EasySetupHelper.IotDeviceInfo mDiscoveredDevice;
    private boolean mIsDiscoveringService;

    /**
     * Created with the default constructor, so it runs on the thread that built the activity;
     * callbacks from other threads post here so that each step runs in one place.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Once returnResult or an SDK failure has called finish(), late callbacks are dropped
            // here and cannot start another step.
            if (SwitchWifiPrepareActivity.this.isFinishing())
                return;

            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_SDK_INIT_RESULT:
                    mPref = getSharedPreferences(EasySetupHelper.TAG, Activity.MODE_PRIVATE);
                    getSSIDWithDAS();
                    // This timeout is not cancelled when a null SSID triggers a retry, so the
                    // 10-second limit covers all SSID attempts together.
                    mHandler.sendEmptyMessageDelayed(MESSAGE_QUERY_SSID_TIMEOUT, CONNECT_TO_INTERNET_TIMEOUT);
                    break;
                case MESSAGE_QUERY_SSID_RESULT:
                    mIotDeviceSSID = (String) msg.obj;
                    if (mIotDeviceSSID != null) {
                        mHandler.removeMessages(MESSAGE_QUERY_SSID_TIMEOUT);
                        // Stores the SSID under the device key so the next run for this device
                        // takes it from preferences without a network query.
                        mPref.edit().putString(mIotDeviceStoreIdKey, mIotDeviceSSID).apply();
                        Log.e(TAG, mIotDeviceStoreIdKey + " gained SSID [" + mIotDeviceSSID + "] in MESSAGE_QUERY_SSID_RESULT block.");
                        // The setup window starts only once the SSID is known, so time spent
                        // getting the SSID does not count against the 15 seconds.
                        startSetupTimer();
                        connectToWifiNetwork();
                    } else {
                        getSSIDWithDAS();
                    }
                    break;
                case MESSAGE_QUERY_SSID_TIMEOUT:
                    Log.e(TAG, "MESSAGE_QUERY_SSID_TIMEOUT too many times, failed.");
                    // The Cancel button sets RESULT_CANCELED with no result intent, so the caller
                    // gets no device info or error code on this path.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(SwitchWifiPrepareActivity.this);
                    builder.setMessage("Cannot connect to AcerCloud for acquiring SSID.");
                    builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }).show();
                    break;
                case MESSAGE_CONNECT_WIFI_RESULT:
                    // The Wi-Fi listener always sends a Boolean, so unboxing here does not meet a
                    // null.
                    Boolean result = (Boolean) msg.obj;
                    if (result) {
                        discoverDevice();
                    } else {
                        // A failed join is retried right away until the window ends; for example,
                        // a failure 16000 ms after the timer started exceeds 15000 and ends the
                        // flow.
                        if (!isSetupTimeout()) {
                            Log.i(TAG, "connect to Wifi " + mIotDeviceStoreIdKey + " failed. Retrying...");
                            connectToWifiNetwork();
                        } else {
                            Log.i(TAG, "connect to Wifi " + mIotDeviceStoreIdKey + " failed and timeout.");
                            // arg2 is 1 when the failure came from onTimedOut.
                            returnResult(Activity.RESULT_CANCELED, msg.arg2);
                        }
                    }
                    break;
                case MESSAGE_DISCOVER_DEVICE_RESULT:
                    // Only the first discovery result is used; the flag is cleared at once, so a
                    // repeated callback is logged and ignored.
                    if (!mIsDiscoveringService) {
                        Log.w(TAG, "not discovering service");
                        break;
                    }
                    mIsDiscoveringService = false;
                    mDiscoveredDevice = (EasySetupHelper.IotDeviceInfo) msg.obj;
                    if (mDiscoveredDevice == null) {
                        Log.i(TAG, "Discover " + mIotDeviceName + " failed. Check ErrorCode: " + msg.arg2 + " with EasySetupHelper.Error.");
                        returnResult(Activity.RESULT_CANCELED, msg.arg2);
                    } else {
                        // An error code of -1 marks success for the caller.
                        returnResult(RESULT_OK, -1);
                    }
                    break;
            }
        }
    };

    private final EasySetupHelper.OnConnectWifiListener mOnConnectWifiListener = new EasySetupHelper.OnConnectWifiListener() {
        @Override
        public void onTimedOut() {
            Log.e(TAG, "connect to wifi timeout!");
            Message message = mHandler.obtainMessage(MESSAGE_CONNECT_WIFI_RESULT, false);
            // arg2 = 1 lets the caller tell a Wi-Fi join timeout apart from discovery errors.
            message.arg2 = 1;
            mHandler.sendMessage(message);
        }

        @Override
        public void onConnected() {
            Log.i(TAG, "connected to wifi");
            Message message = mHandler.obtainMessage(MESSAGE_CONNECT_WIFI_RESULT, true);
            mHandler.sendMessage(message);
        }
    };

    private final EasySetupHelper.OnConnectToIotDeviceListener mDeviceDiscoveryListener = new EasySetupHelper.OnConnectToIotDeviceListener() {
        @Override
        public void onConnected(EasySetupHelper.IotDeviceInfo deviceInfo) {
            Log.i(TAG, "connected to " + deviceInfo.name);
            Message message = mHandler.obtainMessage(MESSAGE_DISCOVER_DEVICE_RESULT, deviceInfo);
            mHandler.sendMessage(message);
        }

        @Override
        public void onError(EasySetupHelper.IotDeviceInfo deviceInfo, int errorCode) {
            Log.e(TAG, "connected to " + deviceInfo.name + " timeout!!");
            // A null obj tells the handler that discovery failed; the helper's error code travels
            // in arg2.
            Message message = mHandler.obtainMessage(MESSAGE_DISCOVER_DEVICE_RESULT, null);
            message.arg2 = errorCode;
            mHandler.sendMessage(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ezsetup_activity_switchwifi_prepare);

        Intent intent = getIntent();
        if (intent != null) {
            mEasySetupHelper = EasySetupHelper.getInstance(SwitchWifiPrepareActivity.this);
            mIotDeviceId = intent.getLongExtra(KEY_IOT_DEVICE_ID, 0);
            mIotDeviceName = intent.getStringExtra(KEY_IOT_DEVICE_NAME);
            mIotDeviceRequestedCommand = intent.getIntExtra(KEY_IOT_DEVICE_REQ_CMD, 0);
        }

        // finish() only schedules the close, so the code below still runs; any SDK result that
        // arrives later is dropped by the isFinishing check in mHandler.
        if (mIotDeviceId == 0 || mIotDeviceName == null) {
            Log.d(TAG, "Does not fully obtain IotDevice data.");
            finish();
        }

        // For device id 42 this gives "iotStorage-42", which is used both as the preferences key
        // and as the cloud store id.
        mIotDeviceStoreIdKey = "iotStorage-" + mIotDeviceId;
        mEasySetupHelper = EasySetupHelper.getInstance(SwitchWifiPrepareActivity.this);
        mCcdiClient = new CcdiClient(SwitchWifiPrepareActivity.this);
        try {
            mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                @Override
                public void onResult(int resultCode) {
                    // A result code of 0 means success; posting the message moves the next step
                    // onto the handler's thread.
                    if (resultCode == 0) {
                        mHandler.sendEmptyMessage(MESSAGE_SDK_INIT_RESULT);
                    } else {
                        Log.d(TAG, "SDK_INIT fail: " + resultCode);
                        // returnResult already calls finish(); here it reports error code 0 and no
                        // device info.
                        returnResult(RESULT_CANCELED, 0);
                        finish();
                    }
                }
            }, true);
        } catch (AcerCloudIllegalArgumentException | AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the SDK client that was started in onCreate; the null check covers the case
        // where onCreate did not get that far.
        if (mCcdiClient != null) {
            try {
                mCcdiClient.deInitSDK();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On success the scanned device's name and identity are overwritten with the values from the
     * intent, and the long id is narrowed to int. On failure mDiscoveredDevice may be null and is
     * placed in the bundle as is.
     */
    private void returnResult(int resultOK, int errorCode) {
        if (resultOK == RESULT_OK && mDiscoveredDevice != null) {
            mDiscoveredDevice.name = mIotDeviceName;
            mDiscoveredDevice.identity = (int) mIotDeviceId;
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_IOT_DEVICE_INFO, mDiscoveredDevice);
        bundle.putInt(KEY_IOT_DEVICE_REQ_CMD, mIotDeviceRequestedCommand);
        bundle.putInt(KEY_IOT_DEVICE_ERROR_CODE, errorCode);
        bundle.putString(KEY_IOT_DEVICE_SSID, mIotDeviceSSID);
        intent.putExtras(bundle);
        setResult(resultOK, intent);
        finish();
    }

    private void connectToWifiNetwork() {
        // With no SSID, nothing is started and no Wi-Fi result message arrives, so the flow does
        // not move on from here.
        if (mIotDeviceSSID == null) {
            Log.e(TAG, "mIotDeviceSSID is null, cannot perform #connectToWifiNetwork.");
        } else {
            EasySetupHelper.WifiInfo targetWifi = new EasySetupHelper.WifiInfo();
            targetWifi.SSID = mIotDeviceSSID;
            mEasySetupHelper.connectToWifiNetwork(targetWifi, null, mOnConnectWifiListener, CONNECT_TO_DEVICE_TIMEOUT);
        }
    }

    private void discoverDevice() {
        // The flag is set before the timeout check so the handler also accepts the failure message
        // posted on the timeout path.
        mIsDiscoveringService = true;
        if (!isSetupTimeout()) {
            // A new, empty info object is handed to the scan as the object for it to fill; the
            // listener later passes the result back through the handler.
            mDiscoveredDevice = new EasySetupHelper.IotDeviceInfo();
            mEasySetupHelper.scanGatewayUnderIoTDeviceNetwork(mDeviceDiscoveryListener, mDiscoveredDevice, DISCOVER_DEVICE_TIMEOUT, true);
        } else {
            Log.e(TAG, "reach 2 minutes timeout!");
            // With obj null and arg2 left at 0, the handler returns RESULT_CANCELED with error
            // code 0.
            Message message = mHandler.obtainMessage(MESSAGE_DISCOVER_DEVICE_RESULT, null);
            mHandler.sendMessage(message);
        }
    }

    public void startSetupTimer() {
        startSetupTime = System.currentTimeMillis();
    }

    public boolean isSetupTimeout() {
        return startSetupTime > 0 && (System.currentTimeMillis() - startSetupTime) > SETUP_TIMEOUT;
    }

    private void getSSIDWithDAS() {
        // An empty cached value counts as missing, so it falls through to the cloud query.
        mIotDeviceSSID = mPref.getString(mIotDeviceStoreIdKey, null);

        if (mIotDeviceSSID == null || mIotDeviceSSID.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DataAccessService das = mCcdiClient.getDataAccessService();
                        // The store contents are parsed as JSON and its "SSID" field is read; if
                        // the field is missing, getString throws, the exception is caught, and no
                        // message is sent, so only the query timeout ends the wait.
                        String result = das.getStoreContents(mIotDeviceStoreIdKey);
                        JSONObject obj = new JSONObject(result);
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_QUERY_SSID_RESULT, obj.getString("SSID")));
                    } catch (JSONException | AcerCloudException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // The cached SSID is still sent through the handler, so both sources feed the same
            // handling in MESSAGE_QUERY_SSID_RESULT.
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_QUERY_SSID_RESULT, mIotDeviceSSID));
        }
    }
}
