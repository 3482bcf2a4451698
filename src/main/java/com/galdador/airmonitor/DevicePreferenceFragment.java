/*
 * Settings screen for one air-monitor device, identified by the Bluetooth MAC in the launching
 * intent. It keeps a per-device SharedPreferences file named "DEVICE_" plus that MAC, shows its
 * values as preference summaries, and pushes changed light, sound and sleep settings to the device
 * over Bluetooth LE. A BLE scan from BroadcastUtils feeds callback(), which connects when the
 * advertised header allows it; onConnectStateChanged() then writes the stored settings back and
 * resumes any pending Wi-Fi setup or firmware update. Firmware updating is a step machine in
 * updateFirmware(), driven by the upgradeStep field. Its HTTP replies, AsyncTasks against the
 * CcdiClient cloud service and device progress broadcasts each move the step and call it again.
 * Cloud SDK start-up and login happen on first use and are shared through mIsSDKInit, mCcdiClient
 * and userId.
 */
package com.galdador.airmonitor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.aop.serviceclient.FirmwareUpdateStatus;
import com.galdador.aop.serviceclient.RemoteControl;
import com.galdador.aopR2.easysetup.ui.EasySetupActivity;
import com.beltaria.aop.AOP;
import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.device.IOTDevice;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.ImageCheckBoxView;
import com.beltaria.ui.ImageSwitchPreference;
import com.beltaria.ui.R2Activity;
import com.beltaria.ui.R2SeekBar;
import com.beltaria.util.BroadcastUtils;
import com.beltaria.util.FileChooser;
import com.beltaria.util.ScanRecord;
import com.beltaria.util.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevicePreferenceFragment extends PreferenceFragment implements IOTDevice.IOTDeviceCallback, BroadcastUtils.BroadcastScanCallback {
    /**
     * slf4j logger that logHelper writes to alongside android.util.Log, so each message reaches
     * both.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DevicePreferenceFragment.class);
    /**
     * A cloud DeviceInfo is taken as this device only when its className equals this string and
     * its name equals aopDeviceName; all four cloud tasks match on it this way.
     */
    private static final String DEVICE_CLASS_NAME = "IotModule";
    /**
     * Lowest BLE firmware version for the model that isSleepModeClockSupport and
     * isEddyStoneSupport single out by display name. The comparison is a case-insensitive string
     * comparison done character by character, not a numeric one.
     */
    private static String R2VersionSupportEddyStone = "acer_AM100_V1.31";
    /**
     * Lowest Wi-Fi firmware version that isEddyStoneSupport accepts for that same model, using the
     * same case-insensitive string comparison.
     */
    private static String WifiVersionSupportEddyStone = "1.01.2010.2005";
    /**
     * When the known Wi-Fi version compares greater than or equal to this string, the UpdateNow
     * summary refresh disconnects the device and calls DeviceActivity.requestNewApp. alreadyNotify
     * limits this to once per fragment.
     */
    public static String WifiBaseVersion = "1.01.3000.2000";
    private static String TAG = "DeviceFragment";

    /**
     * Created on the main looper in onCreate. All delayed work goes through it: scan timeout, tap
     * counting, CO2 timeout, Wi-Fi upgrade polling and the Bluetooth retry.
     */
    private Handler handler;

    /**
     * Maps the url_type strings kept in the eddystone JSON to EddyStoneDialog radio button ids.
     * The dialog uses it in both directions: it preselects a button from saved JSON, and on save
     * it turns the checked id back into a type key.
     */
    static private Map<String, Integer> MAP_EDDYSTONE_TYPE = new HashMap<String, Integer>();

    static {
        MAP_EDDYSTONE_TYPE.put("none", R.id.preference_device_eddystone_option_none);
        MAP_EDDYSTONE_TYPE.put("deviceIAQ", R.id.preference_device_eddystone_option_device);
        MAP_EDDYSTONE_TYPE.put("groupIAQ", R.id.preference_device_eddystone_option_group);
        MAP_EDDYSTONE_TYPE.put("proprietory", R.id.preference_device_eddystone_option_proprietory);
    }

    /**
     * Maps the same url_type keys to summary string resources for the EddyStone preference. The
     * "none" entry is the fallback for unknown or disabled types.
     */
    static private Map<String, Integer> MAP_EDDYSTONE_TYPE_STRING = new HashMap<String, Integer>();

    static {
        MAP_EDDYSTONE_TYPE_STRING.put("none", R.string.preference_eddystone_options_off);
        MAP_EDDYSTONE_TYPE_STRING.put("deviceIAQ", R.string.preference_eddystone_options_device);
        MAP_EDDYSTONE_TYPE_STRING.put("groupIAQ", R.string.preference_eddystone_options_group);
        MAP_EDDYSTONE_TYPE_STRING.put("proprietory", R.string.preference_eddystone_options_proprietory);
    }

    /**
     * The one BLE device this screen controls. onCreate builds it from the intent MAC; its
     * connection state gates most commands and summaries.
     */
    private IOTBeltaRiaDevice device;
    /**
     * Application context from onCreate. onResume replaces it with the host's application context,
     * and toasts and service calls use it.
     */
    private Context context;
    private final int EASY_SETUP_REQUEST = 1;
    /**
     * Cloud service client, created by whichever of unbindDevice, updateFirmware or
     * gotoWifiSettingActivity needs it first. uninit deinitialises it only when mIsSDKInit is set.
     */
    private CcdiClient mCcdiClient;
    /**
     * Per-device preference file "DEVICE_"+MAC, opened with MODE_MULTI_PROCESS. It is the source
     * for every setting written back to the device and for every summary.
     */
    SharedPreferences devicePreference;
    RenameDialog mRenameDialog;

    /**
     * Passed as the timeout argument to each RemoteControl firmware call made by the background
     * tasks.
     */
    public static final int DEVICE_OPERATION_TIMEOUT = 120;
    public static final int CHECK_FIRMWARE_TIMEOUT = 10;

    /**
     * Parallel resource arrays. updatePrefSummary finds the index whose value equals the stored
     * LightLevel and shows the name at that same index.
     */
    String[] lightNames;
    String[] lightValues;
    /**
     * Same pairing as the light arrays, used for the SoundNotification summary.
     */
    String[] soundNotificationNames;
    String[] soundNotificationValues;

    /**
     * MAC from the launching intent. It names the preference file and filters upgrade progress
     * broadcasts so that only this device's progress is shown.
     */
    String macAddress = "";
    boolean firmware_upgrading = false;
    /**
     * Cloud account id, read from the AOP_ACCOUNT preferences in onResume and defaulting to -1. A
     * positive value opens the unbind, EddyStone and cloud Wi-Fi upgrade paths; -1 makes the
     * Location and EddyStone summaries show the unauthorised-account text.
     */
    long userId = -1;
    /**
     * Wi-Fi MAC of the device. onResume loads it from preferences; wifiStatusCallback and
     * onEasySetupFinish refresh it. Null means none is stored, which disables Location and
     * EddyStone and makes unbinding purely local.
     */
    String wifiMac = null;
    /**
     * Current step of the updateFirmware state machine. STOP, the only negative value, makes
     * updateFirmware return at once, and finishFirmwareUpdate always resets to it.
     */
    FirmwareUpgradeStpes upgradeStep = FirmwareUpgradeStpes.STOP;

    /**
     * Host activity. onResume sets it only when the host is an R2Activity. The dialog helper
     * methods do nothing while it is null, so calls made before onResume show nothing.
     */
    R2Activity parent = null;
    /**
     * When set, a new connection, a return from login (request 4001) or onResume carries on with
     * the firmware update.
     */
    boolean triggerFWUpdate = false;

    /**
     * At most one instance of each task is tracked. Starting a new run cancels the previous one
     * first, and onPause cancels and clears all four.
     */
    RetriveAOPDeviceTask retriveAOPDeviceTask = null;
    RequestAOPDeviceUpgradeTask requestAOPDeviceUpgradeTask = null;
    CheckAOPDeviceUpgradeStatusTask checkAOPDeviceUpgradeStatusTask = null;
    RequestAOPDeviceUnlinkTask requestAOPDeviceUnlinkTask = null;

    /**
     * Scanner created once in onResume after parent is known; its results arrive in callback().
     */
    BroadcastUtils broadcastUtils = null;

    /**
     * A Wi-Fi setup is waiting to run. Set from the gotoWifiSetting intent extra, and again
     * whenever gotoWifiSettingActivity must wait for permission, SDK init or login. Cleared when
     * that method proceeds or the user declines the warning.
     */
    boolean triggerWifiSetting = false;
    /**
     * Results of the cloud tasks, read by updateFirmware's CONFIRM_DIALOG and REQ_WIFI_UPGRADE
     * steps: the matched cloud device, its current Wi-Fi firmware, and the latest checkIfNewUpdate
     * result.
     */
    com.galdador.aop.serviceclient.CcdiClient.DeviceInfo aopDeviceInfo = null;
    FirmwareUpdateStatus aopDeviceCurrentFirmware = null;
    FirmwareUpdateStatus aopDeviceUpdateStatus = null;
    /**
     * Fetched once by whichever task runs first and then reused. A null service makes each task
     * return the error string.
     */
    DataAccessService dataAccessService = null;
    boolean progressForOTA = false;
    boolean checkAOPData = false;

    /**
     * One dialog instance, built on first use and reused, that gotoWifiSettingActivity hands to
     * AOP.requireAOPPermission.
     */
    private Dialog mAlertDialog = null;


    /**
     * Set only after initSDK reports 0. Each SDK path tests it to choose between starting init,
     * which then calls the same path again, and doing the real work.
     */
    private boolean mIsSDKInit = false;
    private boolean mIsSignedIn = false;
    /**
     * Cloud device name stored under aopDeviceId. The tasks compare it with each DeviceInfo.name,
     * and an empty or null value disables the cloud parts of the screen.
     */
    private String aopDeviceName = null;

    /**
     * High nibble of the first byte of the last manufacturer data block seen while disconnected.
     * callback() connects only for 0x10, and the connection summary shows the exclusion text for
     * any other value. It is reset to 0x10 before each new scan.
     */
    private int deviceStatus = 0x10;
    /**
     * Set when the user agrees to turn Bluetooth on, so that the STATE_ON broadcast starts the
     * connection; the receiver clears it.
     */
    private boolean triggerConnect = false;
    /**
     * File passed to device.startUpgrade: either picked in file OTA mode or taken from tmpOTAFile
     * after a download.
     */
    private File localOTAFile = null;
    /**
     * Downloaded firmware in the cache directory. It is deleted when the upgrade finishes or
     * fails.
     */
    private File tmpOTAFile = null;
    /**
     * Firmware descriptor from the version check, narrowed to the device model's entry when one
     * exists. The steps read its version, downloadPath and, if present, crc32.
     */
    private JSONObject jsonOTAObject = null;
    /**
     * Stops a login loop. The first pass that finds no login starts AOP.login and sets this; the
     * next pass that still finds no login clears it and stops instead of launching login again.
     */
    private boolean aopLoginStart = false;
    private String wifiVersion = null;
    /**
     * Cached eddystone JSON. Each EddyStone click clears it, so showEddyStoneConfiguration queries
     * the server before opening the dialog.
     */
    JSONObject jsonEddyStone = null;

    /**
     * ModelName taps counted within one multi-click burst; multiClickRunnable resets it.
     */
    private int clickCount = 0;
    private Toast toastCO2 = null;
    /**
     * Milliseconds of no tapping after which multiClickRunnable checks clickCount.
     */
    public final static int CO2_MULTICLICK_TIMEOUT = 500;
    /**
     * Milliseconds to wait for the CO2 calibration result before runnableCO2Timeout reports
     * failure.
     */
    public final static int DEVICE_CALIBRATE_TIMEOUT = 20000;

    /**
     * Keeps the new-app hand-off in updatePrefSummary to one run per fragment instance.
     */
    boolean alreadyNotify = false;

    private Runnable clickRunnable = new Runnable() {
        @Override
        public void run() {

            if (clickCount >= 3 && CO2_CALIBRATION_TRIGGER - clickCount > 0) {
                if (co2CountDownFormat == null)
                    co2CountDownFormat = parent.getString(R.string.preference_calibration_countdown);
                if (toastCO2 != null)
                    toastCO2.cancel();
            }
        }
    };

    /**
     * Fires CO2_MULTICLICK_TIMEOUT ms after the last ModelName tap. Each tap removes and reposts
     * it, so only taps with gaps shorter than 500 ms add up.
     */
    private Runnable multiClickRunnable = new Runnable() {
        @Override
        public void run() {
            logHelper(Log.INFO, "multiClickRunnable:" + String.valueOf(clickCount));
            // The count must match exactly: 10 taps starts calibration, while 9 or 11 just reset
            // the count.
            if (clickCount == CO2_CALIBRATION_TRIGGER) {
                calibrateCo2();
            }
            clickCount = 0;
        }
    };
    /**
     * Exact number of fast taps on ModelName that opens the CO2 calibration prompt.
     */
    public static final int CO2_CALIBRATION_TRIGGER = 10;
    /**
     * Lux level used when sleepLux was never saved. SleepModeDialog shows it as seek bar progress
     * 2, because progress is lux minus one.
     */
    public static final int DEFAULT_SLEEP_LUX = 3;
    private String co2CountDownFormat = null;

    /**
     * tryConnectionDevice posts this for 60 seconds. If it fires, scanning stops and a retry
     * button runs tryConnectionDevice again, which posts it anew. A connection, onPause and the
     * give-up button remove it.
     */
    Runnable runnableScanTimeout = new Runnable() {
        @Override
        public void run() {
            logHelper(Log.DEBUG, "runnableScanTimeout");
            // Skips the alert when the fragment has already left its activity.
            if (getActivity() != null) {
                broadcastUtils.stopScan();
                showAlertDialog(R.string.device_blue_not_found, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissDialog();
                        tryConnectionDevice();
                    }
                }, null);
            }
        }
    };

    private boolean debugMode = false;
    private boolean fileOTAMode = false;

    /**
     * Called when the device reports Wi-Fi details. It stores only values that changed, so
     * repeated reports do not rewrite the preference file.
     */
    IOTBeltaRiaDevice.WifiStatusCallback wifiStatusCallback = new IOTBeltaRiaDevice.WifiStatusCallback() {

        @Override
        public void updated() {
            // The case-insensitive comparison skips identical MACs. A null cached wifiMac means
            // the first report is always stored and shown in the EasySetup summary.
            if (wifiMac == null || !device.getWifiMac().equalsIgnoreCase(wifiMac)) {
                wifiMac = device.getWifiMac();
                SharedPreferences.Editor devicePreferenceEditor = devicePreference.edit();
                devicePreferenceEditor.putString("WifiMac", wifiMac);
                devicePreferenceEditor.apply();
                updatePrefSummary(findPreference("EasySetup"));
            }
            logHelper(Log.INFO, "wifiVersion:" + wifiVersion);

            // Only a non-null version that differs from the cached one is stored. The UpdateNow
            // refresh then shows it and compares it with WifiBaseVersion.
            if (device.getWifiVersion() != null && (wifiVersion == null || !device.getWifiVersion().equalsIgnoreCase(wifiVersion))) {
                wifiVersion = device.getWifiVersion();
                logHelper(Log.INFO, "wifiVersion from wifiStatusCallback:" + wifiVersion);
                SharedPreferences.Editor devicePreferenceEditor = devicePreference.edit();
                devicePreferenceEditor.putString("wifiVersion", wifiVersion);
                devicePreferenceEditor.apply();
                updatePrefSummary(findPreference("UpdateNow"));
            }
        }

    };

    /**
     * Registered in onResume under six filters and unregistered once in uninit. It handles
     * renames, device firmware upgrade progress, Easy Setup completion and Bluetooth adapter state
     * changes.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A rename elsewhere changes the stored name, which the ConnectionStatus title shows.
            if (action.equalsIgnoreCase("com.beltaria.device.rename")) {
                updatePrefSummary(findPreference("ConnectionStatus"));
            } else if (action.equalsIgnoreCase("com.beltaria.device.progressfirewareupgrade")) {
                logHelper(Log.DEBUG, "PROGRESS_FIREWARE_UPGRADE");
                // A missing UpgradeState counts as CHECKVERSION.
                int state = intent.getIntExtra("UpgradeState", IOTDevice.FirmwareUpgradeState.CHECKVERSION.getValue());
                if (state != IOTDevice.FirmwareUpgradeState.DONE.getValue()) {
                    firmware_upgrading = true;
                }
                String messages = "";
                int percentage = intent.getIntExtra("UpgradeProgress", 0);
                String mac = intent.getStringExtra("macAddress");
                // Progress for other devices is ignored; only broadcasts carrying this screen's
                // MAC (case-insensitive) update the dialog.
                if (macAddress.equalsIgnoreCase(mac)) {
                    // Starts as the prepare text, which also covers DONE and any state not listed
                    // below.
                    messages = getActivity().getString(R.string.preference_device_upgrade_message_prepare);
                    if (state == IOTDevice.FirmwareUpgradeState.CHECKVERSION.getValue()) {
                        messages = getActivity().getString(R.string.preference_device_upgrade_message_checkversion);
                    } else if (state == IOTDevice.FirmwareUpgradeState.DOWNLOD_FIRMWARE.getValue()) {
                        messages = getActivity().getString(R.string.preference_device_upgrade_message_downloading);
                    } else if (state == IOTDevice.FirmwareUpgradeState.PREPARE.getValue() || state == IOTDevice.FirmwareUpgradeState.READY_DESCRIPTOR.getValue() || state == IOTDevice.FirmwareUpgradeState.DOWNLOAD.getValue()) {
                        messages = getActivity().getString(R.string.preference_device_upgrade_message_prepare);
                    } else if (state == IOTDevice.FirmwareUpgradeState.TRANSFER.getValue()) {
                        messages = getActivity().getString(R.string.preference_device_upgrade_message_transfer);
                    } else if (state == IOTDevice.FirmwareUpgradeState.VERIFY.getValue() || state == IOTDevice.FirmwareUpgradeState.VERIFIED.getValue()) {
                        messages = getActivity().getString(R.string.preference_device_upgrade_message_verify);
                    }
                    logHelper(Log.DEBUG, messages + ":" + String.valueOf(percentage));
                    // The progress dialog is refreshed for every state, DONE included, before the
                    // result is handled.
                    showProgressDialog(messages, percentage);
                    if (state == IOTDevice.FirmwareUpgradeState.DONE.getValue()) {
                        firmware_upgrading = false;
                        // A missing result counts as USER_ABORD.
                        int result = intent.getIntExtra("UpgradeResult", IOTDevice.FirmwareUpgradeResult.USER_ABORD.getValue());
                        String resultMessage = getActivity().getString(R.string.preference_device_upgrade_success);
                        // Success moves to DONE and calls updateFirmware. That call runs
                        // finishFirmwareUpdate with the success message, so the failure handling
                        // below is skipped.
                        if (result == IOTDevice.FirmwareUpgradeResult.SUCCESS.getValue()) {
                            resultMessage = getActivity().getString(R.string.preference_device_upgrade_success);
                            upgradeStep = FirmwareUpgradeStpes.DONE;
                            updateFirmware();

                            return;
                        } else if (result == IOTDevice.FirmwareUpgradeResult.NETWORK_NOT_AVAILABLE.getValue()) {
                            resultMessage = getActivity().getString(R.string.preference_device_upgrade_no_notwork);
                        } else if (result == IOTDevice.FirmwareUpgradeResult.VERIFY_FAILED.getValue()) {
                            resultMessage = getActivity().getString(R.string.preference_device_upgrade_verify_failed);
                        } else if (result == IOTDevice.FirmwareUpgradeResult.USER_ABORD.getValue()) {
                            resultMessage = getActivity().getString(R.string.preference_device_upgrade_user_abort);
                        } else if (result == IOTDevice.FirmwareUpgradeResult.LOST_CONNECTION.getValue()) {
                            resultMessage = getActivity().getString(R.string.preference_device_upgrade_lost_connect);
                        } else if (result == IOTDevice.FirmwareUpgradeResult.NO_OTA_SERVICE.getValue()) {
                            resultMessage = getActivity().getString(R.string.preference_device_upgrade_no_ota);
                        } else if (result == IOTDevice.FirmwareUpgradeResult.CURRENT_VERSION.getValue()) {
                            // For CURRENT_VERSION the message is the stored BLE version string
                            // instead of an error; LATSTET_VERSION appends the already-latest text
                            // to it.
                            SharedPreferences devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
                            resultMessage = devicePreference.getString("version", getActivity().getString(R.string.preference_device_version_unknown));
                        } else if (result == IOTDevice.FirmwareUpgradeResult.LATSTET_VERSION.getValue()) {
                            SharedPreferences devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
                            resultMessage = devicePreference.getString("version", getActivity().getString(R.string.preference_device_version_unknown));
                            resultMessage = resultMessage + getActivity().getString(R.string.preference_device_latest_version);
                        } else if (result == IOTDevice.FirmwareUpgradeResult.INTERNAL_ERROR.getValue()) {
                            resultMessage = getActivity().getString(R.string.preference_device_upgrade_internal_error);
                        } else if (result == IOTDevice.FirmwareUpgradeResult.NO_DC.getValue()) {
                            resultMessage = getActivity().getString(R.string.preference_device_upgrade_nodc);
                        }
                        // finishFirmwareUpdate below refreshes this summary again from the version
                        // strings and shows resultMessage as an alert.
                        Preference pref = findPreference("UpdateNow");
                        if (pref != null) {
                            pref.setSummary(resultMessage);
                        }
                        // Any failure while deleting the temporary firmware file is ignored so the
                        // result is still reported.
                        try {
                            if (tmpOTAFile != null && tmpOTAFile.exists())
                                tmpOTAFile.delete();
                        } catch (Exception ex) {

                        }

                        finishFirmwareUpdate(false, resultMessage);

                    }
                }
            } else if (action.equalsIgnoreCase("com.beltaria.r2.easysetup")) {
                // Exceptions from saving the Easy Setup result are swallowed so the receiver does
                // not throw.
                try {
                    String aopDeviceId = intent.getStringExtra("aopDeviceId");
                    onEasySetupFinish(aopDeviceId);
                } catch (Exception ex) {
                }
            }

            // Checked on its own rather than in the chain above, using exact-case equals on the
            // platform action.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                logHelper(Log.INFO, "BluetoothAdapter.ACTION_STATE_CHANGED:" + String.valueOf(state));
                switch (state) {
                    // While the adapter turns off, a live or pending link is dropped. The retry
                    // 300 ms later goes through tryConnectionDevice, which offers to re-enable
                    // Bluetooth if the adapter is off by then.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (device.getConnectionState() != BluetoothGatt.STATE_DISCONNECTED) {
                            device.disconnect();

                            // The short delay lets the disconnect settle before the next
                            // connection attempt.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tryConnectionDevice();
                                }

                            }, 300);

                        } else {
                            // With nothing connected, only the scan and the connecting dialog need
                            // to be cleared.
                            broadcastUtils.stopScan();
                            dismissProgressDialog();
                        }
                        break;
                    // Reconnects on STATE_ON only when the user asked for Bluetooth to be enabled;
                    // other adapter changes are ignored.
                    case BluetoothAdapter.STATE_ON:
                        if (triggerConnect) {
                            triggerConnect = false;
                            tryConnectionDevice();
                        }
                        break;
                }
            }

        }
    };

    /**
     * Starts a fresh scan-then-connect attempt unless the device is already connected. The
     * connection itself happens later in callback() once the device's advertisement is seen. Here
     * the scan is only prepared, a 60-second timeout armed and the connecting dialog shown.
     */
    void tryConnectionDevice() {
        // Removing any pending timeout first stops repeated calls from stacking several 60-second
        // timers.
        handler.removeCallbacks(runnableScanTimeout);
        if (getActivity() != null && device.getConnectionState() != BluetoothGatt.STATE_CONNECTED) {
            // Stopping before resuming restarts the scan from a clean state.
            broadcastUtils.stopScan();
            if (!broadcastUtils.supportBluetoothLE(context)) {
                showAlertDialog(R.string.no_ble_support, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissDialog();
                    }
                }, null);
            }

            // With Bluetooth off, accept enables it and sets triggerConnect so the STATE_ON
            // broadcast reconnects; decline only closes the dialog.
            if (!broadcastUtils.isBluetoothEnabled()) {
                showAlertDialog(R.string.dialog_button_ble_permission_content, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        /** If BlueTooth is off, wait for BT ON broadcast to reconnect **/
                        triggerConnect = true;
                        broadcastUtils.enableBluetooth();
                        showConnecting();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissDialog();
                    }
                });
            } else {
                // Resetting to 0x10 keeps the summary from showing an exclusion state left over
                // from an earlier advertisement.
                deviceStatus = 0x10;
                broadcastUtils.resumeScan();
                /** Give up scanning after 60 seconds **/
                handler.postDelayed(runnableScanTimeout, 60000);
                showConnecting();
            }
        }
    }

    /**
     * Removes this device's binding. With a cloud account and a stored Wi-Fi MAC it starts the SDK
     * if needed, calling itself again on success, then runs RequestAOPDeviceUnlinkTask, which also
     * updates the server. Without them it clears only the local binding flags and closes the
     * activity.
     */
    void unbindDevice() {
        if (userId > 0 && wifiMac != null && wifiMac.length() > 0) {
            if (parent != null) {
                parent.showProgressDialog(R.string.waiting_byoc_data);
            }
            // Once initialisation succeeds, the SDK is not started again for this fragment; later
            // unbinds go straight to the task.
            if (!mIsSDKInit) {
                if (mCcdiClient == null) {
                    mCcdiClient = new CcdiClient(parent.getApplicationContext());
                }

                try {
                    logHelper(Log.INFO, "CcdiClient.initSDK");
                    // initSDK reports asynchronously, so onResult checks that the fragment is
                    // still attached before touching the UI.
                    mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                        @Override
                        public void onResult(int result) {
                            Activity parent = getActivity();
                            if (parent == null) {
                                return;
                            }
                            logHelper(android.util.Log.INFO, "AOP:initSDK-onResult:" + String.valueOf(result));

                            // Result 0 is success. Mobile-network and auto sync are then switched
                            // on; failures there are logged and the unbind continues.
                            if (result == 0) {
                                try {
                                    if (!mCcdiClient.getMobileNetworkSyncSettings()) {
                                        mCcdiClient.updateUseMobileNetwork(true);
                                    }
                                } catch (Exception ex) {
                                    logHelper(Log.ERROR, "updateUseMobileNetwork ERROR:" + ex.toString());
                                }
                                try {
                                    mCcdiClient.updateAutoSyncSettings(true);
                                } catch (AcerCloudException e) {
                                    e.printStackTrace();
                                    logHelper(android.util.Log.ERROR, "updateAutoSyncSettings ERROR." + e.toString());
                                }
                                mIsSDKInit = true;
                                // Calls itself again now that mIsSDKInit is true, which takes the
                                // task branch.
                                unbindDevice();
                            } else {
                                showAlertDialog(String.format("AOP:initSDK error: %d.(001)", result), null, null);
                            }
                        }
                    }, false);
                } catch (AcerCloudIllegalArgumentException e) {
                    showAlertDialog(String.format("AOP:initSDK error: %s", e.toString()), null, null);
                } catch (Exception e) {
                    showAlertDialog(String.format("AOP:initSDK error: %s", e.toString()), null, null);
                }
            } else {
                requestAOPDeviceUnlinkTask = new RequestAOPDeviceUnlinkTask();
                requestAOPDeviceUnlinkTask.execute();
            }
        } else {
            // Clears the same flags as the unlink task's success path: connect, bind and
            // bluetoothOnly false, cached values removed, historyFrom -1.
            SharedPreferences.Editor editor = devicePreference.edit();
            editor.putBoolean("connect", false);
            editor.putBoolean("bind", false);
            editor.putBoolean("bluetoothOnly", false);
            editor.remove("values");
            editor.putLong("historyFrom", -1);
            editor.apply();
            getActivity().finish();
        }
    }

    /**
     * Opens SleepModeDialog for this MAC. The dialog reads its starting values from the same
     * preference file. Its done callback sends the schedule to the device first and saves it only
     * when the command could be staged.
     */
    protected void showSleepModeConfiguration() {
        SleepModeDialog sleepModeDialog = SleepModeDialog.newInstance(macAddress, new SleepModeDialog.Callback() {
            @Override
            public boolean supportLightLux() {
                // The lux seek bar is offered only on firmware that supports the clock variant of
                // the sleep command.
                return isSleepModeClockSupport();
            }

            @Override
            public void done(boolean checkSleepMode, boolean checkSleepAuto,
                             int deviceSettingSleepFromHour,
                             int deviceSettingSleepFromMinute,
                             int deviceSettingSleepFinishHour,
                             int deviceSettingSleepFinishMinute, int deviceLux) {
                /** If device is not connected, show a toast **/
                if (device.getConnectionState() != BluetoothGatt.STATE_CONNECTED) {
                    Toast.makeText(context, getString(R.string.device_blue_not_found), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    showProgressDialog(R.string.message_waiting_response);
                }

                // The clock variant also carries the lux level; older firmware gets
                // changeSleepMode without it.
                boolean commendExec;
                if (isSleepModeClockSupport()) {
                    commendExec = device.changeSleepModeWithClock(checkSleepMode, checkSleepAuto, deviceSettingSleepFromHour, deviceSettingSleepFromMinute, deviceSettingSleepFinishHour, deviceSettingSleepFinishMinute, deviceLux);
                } else {
                    commendExec = device.changeSleepMode(checkSleepMode, checkSleepAuto, deviceSettingSleepFromHour, deviceSettingSleepFromMinute, deviceSettingSleepFinishHour, deviceSettingSleepFinishMinute);
                }

                // The change call only stages a command and executeCommand sends it. On a false
                // return nothing is saved and the not-found toast is shown.
                if (commendExec) {
                    device.executeCommand();
                    dismissProgressDialog();
                    SharedPreferences.Editor editor = devicePreference.edit();
                    editor.putBoolean("sleepMode", checkSleepMode);
                    editor.putBoolean("sleepAuto", checkSleepAuto);
                    editor.putInt("sleepFromHour", deviceSettingSleepFromHour);
                    editor.putInt("sleepFromMinute", deviceSettingSleepFromMinute);
                    editor.putInt("sleepFinishHour", deviceSettingSleepFinishHour);
                    editor.putInt("sleepFinishMinute", deviceSettingSleepFinishMinute);
                    editor.putInt("sleepLux", deviceLux);
                    editor.apply();
                    updatePrefSummary(findPreference("SleepMode"));
                } else {
                    Toast.makeText(context, getString(R.string.device_blue_not_found), Toast.LENGTH_SHORT).show();
                    dismissProgressDialog();
                }
            }
        });
        sleepModeDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Works in two passes. Without a cached jsonEddyStone it queries the server, caches the
     * eddystone object (or a broadcast-off default) and calls itself. With the cache it opens
     * EddyStoneDialog and saves the choice through saveDeviceParam. Without a cloud account
     * (userId -1) it does nothing.
     */
    protected void showEddyStoneConfiguration() {
        if (userId != -1) {
            if (jsonEddyStone == null) {
                showProgressDialog(R.string.message_waiting_response);
                BeltariaService.queryDevice(context, userId, wifiMac, new BeltariaService.ServiceCallback() {
                    @Override
                    public void onCommandDone(int statusCode, String strResponse) {
                        dismissProgressDialog();
                        if (statusCode == HttpStatus.SC_OK) {
                            try {
                                JSONObject jsonResponse = new JSONObject(strResponse);
                                // The response may wrap devices in a data array; only its first
                                // entry is used.
                                if (jsonResponse.has("data")) {
                                    jsonResponse = jsonResponse.getJSONArray("data").getJSONObject(0);
                                }

                                if (jsonResponse.has("eddystone")) {
                                    SharedPreferences.Editor edit = devicePreference.edit();
                                    jsonEddyStone = jsonResponse.getJSONObject("eddystone");
                                    edit.putString("eddystone", jsonEddyStone.toString());
                                    edit.apply();
                                }

                            } catch (Exception ex) {
                                logHelper(android.util.Log.ERROR, "Exception:" + ex.toString());
                            }

                            // This fallback makes the recursive call below open the dialog instead
                            // of querying again, even when the response had no eddystone object or
                            // failed to parse.
                            if (jsonEddyStone == null) {
                                jsonEddyStone = new JSONObject();
                                try {
                                    jsonEddyStone.put("broadcast", "off");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            showEddyStoneConfiguration();
                        } else {
                            showAlertDialog(R.string.server_notwork_unavailable, null, null);
                        }
                    }
                });

            } else {
                // The dialog preselects from the eddystone string in preferences, not from the
                // cached field.
                EddyStoneDialog eddyStoneDialog = EddyStoneDialog.newInstance(macAddress, parent, new EddyStoneDialog.Callback() {
                    @Override
                    public void done(String value, String value2) {
                        if (userId == -1) {
                            return;
                        }

                        // This local object is what the server receives; the cached field keeps
                        // its earlier value.
                        JSONObject jsonEddyStone = new JSONObject();
                        // "none" turns broadcasting off. Any other type turns it on with the type
                        // and the URL text as typed, without the scheme the dialog adds only for
                        // checking.
                        if (value.equalsIgnoreCase("none")) {
                            try {
                                jsonEddyStone.put("broadcast", "off");
                                jsonEddyStone.put("url_type", "none");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                        } else {
                            try {
                                jsonEddyStone.put("broadcast", "on");
                                jsonEddyStone.put("url_type", value);
                                jsonEddyStone.put("url", value2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                        showProgressDialog(R.string.message_waiting_response);
                        // The server gets the object as a JSON string parameter. Preferences
                        // change only from the eddystone object the server sends back.
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("eddystone", jsonEddyStone.toString());
                        BeltariaService.saveDeviceParam(context, userId, device.getWifiMac(), params, new BeltariaService.ServiceCallback() {
                            @Override
                            public void onCommandDone(int statusCode, String strResponse) {
                                dismissProgressDialog();
                                if (statusCode == HttpStatus.SC_OK) {
                                    try {
                                        JSONObject jsonResponse = new JSONObject(strResponse);
                                        if (jsonResponse.has("eddystone")) {
                                            SharedPreferences.Editor edit = devicePreference.edit();
                                            edit.putString("eddystone", jsonResponse.getJSONObject("eddystone").toString());
                                            edit.apply();
                                            updatePrefSummary(findPreference("EddyStone"));
                                            return;
                                        }
                                    } catch (Exception ex) {
                                        try {
                                            logHelper(android.util.Log.ERROR, "Exception:" + ex.toString());
                                        } catch (Exception ex2) {
                                        }
                                    }
                                }
                                // Reached for non-200 replies, parse errors, or a reply without an
                                // eddystone object.
                                showAlertDialog(R.string.server_notwork_unavailable, null, null);
                            }
                        });
                    }
                });
                eddyStoneDialog.show(getFragmentManager(), "dialog");
            }
        }
    }


    /**
     * Called to let applications know the device's connect state has changed.
     *
     * @param device
     */
    @Override
    public void onConnectStateChanged(IOTDevice device) {
        // On connect, asks the device for its firmware version and writes the stored settings back
        // so the device matches the preference file.
        if (device.getConnectionState() == BluetoothGatt.STATE_CONNECTED) {
            /** Get device FW Version **/
            device.getFWVersion();
            writeBackSettings();
            // Support is checked again now that a firmware version may be known, so the preference
            // removed in onCreate can be added back.
            if (eddyStonePreference != null) {
                PreferenceGroup pg = (PreferenceGroup) findPreference("PreferemceDevice");
                if (pg != null) {
                    if (!isEddyStoneSupport()) {
                        pg.removePreference(eddyStonePreference);
                    } else {
                        pg.addPreference(eddyStonePreference);
                    }
                }
            }
        }

        updatePrefSummary(findPreference("ConnectionStatus"));
        // Runs after the summary refresh. It cancels the scan timeout and connecting dialog, then
        // resumes the pending action, Wi-Fi setup taking priority over a firmware update.
        if (device.getConnectionState() == BluetoothGatt.STATE_CONNECTED) {
            handler.removeCallbacks(runnableScanTimeout);
            dismissProgressDialog();
            if (triggerWifiSetting) {
                gotoWifiSettingActivity(true);
            } else if (triggerFWUpdate) {
                updateFirmware();
            } else {
                updatePrefSummary(findPreference("ModelName"));
            }
        }
    }

    private void writeBackSleepMode() {
        logHelper(Log.DEBUG, "writeBackSleepMode");
        boolean commendExec = false;
        if (device.getConnectionState() == BluetoothGatt.STATE_CONNECTED) {
            device.setBeepMode(false);

            /** Sleep Mode **/
            try {
                boolean sleepMode = devicePreference.getBoolean("sleepMode", false);
                boolean sleepAuto = devicePreference.getBoolean("sleepAuto", false);
                int sleepFromHour = devicePreference.getInt("sleepFromHour", 20);
                int sleepFromMinute = devicePreference.getInt("sleepFromMinute", 0);
                int sleepFinishHour = devicePreference.getInt("sleepFinishHour", 8);
                int sleepFinishMinute = devicePreference.getInt("sleepFinishMinute", 0);
                int deviceLux = devicePreference.getInt("sleepLux", DEFAULT_SLEEP_LUX);
                if (isSleepModeClockSupport()) {
                    device.changeSleepModeWithClock(sleepMode, sleepAuto, sleepFromHour, sleepFromMinute, sleepFinishHour, sleepFinishMinute, deviceLux);
                } else {
                    device.changeSleepMode(sleepMode, sleepAuto, sleepFromHour, sleepFromMinute, sleepFinishHour, sleepFinishMinute);
                }
                commendExec = true;
            } catch (Exception ex) {

            }

            device.setBeepMode(true);
            if (commendExec)
                device.executeCommand();
        }
    }

    /**
     * Sends the stored sleep schedule, light level and sound alert to a connected device as one
     * batch. Beep mode is off while the commands are staged and back on before executeCommand
     * sends them. Each setting has its own try block, so a bad stored value skips only that
     * setting.
     */
    private void writeBackSettings() {
        logHelper(Log.DEBUG, "writeBackSettings");

        boolean commendExec = false;
        if (device.getConnectionState() == BluetoothGatt.STATE_CONNECTED) {
            // Staging with beep mode off and turning it on again just before sending keeps the
            // device from beeping once per staged setting.
            device.setBeepMode(false);

            /** Sleep Mode **/
            try {
                boolean sleepMode = devicePreference.getBoolean("sleepMode", false);
                boolean sleepAuto = devicePreference.getBoolean("sleepAuto", false);
                int sleepFromHour = devicePreference.getInt("sleepFromHour", 20);
                int sleepFromMinute = devicePreference.getInt("sleepFromMinute", 0);
                int sleepFinishHour = devicePreference.getInt("sleepFinishHour", 8);
                int sleepFinishMinute = devicePreference.getInt("sleepFinishMinute", 0);
                int deviceLux = devicePreference.getInt("sleepLux", DEFAULT_SLEEP_LUX);
                if (isSleepModeClockSupport()) {
                    device.changeSleepModeWithClock(sleepMode, sleepAuto, sleepFromHour, sleepFromMinute, sleepFinishHour, sleepFinishMinute, deviceLux);
                } else {
                    device.changeSleepMode(sleepMode, sleepAuto, sleepFromHour, sleepFromMinute, sleepFinishHour, sleepFinishMinute);
                }
                commendExec = true;
            } catch (Exception ex) {

            }

            /** Light Level **/
            try {
                // Stored as the ListPreference's string value, default "10", and parsed to a byte.
                // A value outside -128..127 throws and that setting is skipped.
                String lightLevel = devicePreference.getString("LightLevel", "10");
                if (lightLevel != null) {
                    device.changeLightLevel(Byte.parseByte(lightLevel));
                    commendExec = true;
                }
            } catch (Exception ex) {
            }
            /** Sound Notification****/
            try {
                // Stored the same way, default "0".
                String soundNotification = devicePreference.getString("SoundNotification", "0");
                if (soundNotification != null) {
                    device.changeSoundNotificationAlert(Byte.parseByte(soundNotification));
                    commendExec = true;
                }

            } catch (Exception ex) {
            }


            device.setBeepMode(true);
            // executeCommand runs only when at least one setting was staged.
            if (commendExec)
                device.executeCommand();
        }
    }

    @Override
    public void readSettings(byte soundNotificationAlert, byte lightLevel, boolean enableSleepMode, boolean lightByLux, byte shr, byte smin, byte ehr, byte emin) {
    }

    @Override
    public void displayDebug(String message) {
        logHelper(Log.DEBUG, message);
    }

    /**
     * Only FirmwareVersion changes matter. The summary refresh is posted to the main-looper
     * handler so the preference is updated on the UI thread.
     */
    @Override
    public void statusChange(String id, String message) {
        Log.d(TAG, "statusChange:" + id + "->" + message);
        if (id.equalsIgnoreCase("FirmwareVersion")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updatePrefSummary(findPreference("UpdateNow"));
                }
            });
        }
    }

    /**
     * Scan result handler. For this device's MAC it passes the manufacturer data to
     * device.putBinary and keeps the displayName property current. While not connected it also
     * derives deviceStatus from the first byte of that data; a fully disconnected device is
     * connected only when the status nibble is 0x10.
     */
    @Override
    public void callback(String name, String displayName, byte[] scanRecord) {
        if (device.getMac().equalsIgnoreCase(name)) {
            ScanRecord sr = ScanRecord.parseFromBytes(scanRecord);
            SparseArray<byte[]> sa = sr.getManufacturerSpecificData();
            byte[] value = null;
            // When several manufacturer entries exist, the loop leaves the last one in value.
            for (int i = 0, count = sa.size(); i < count; i++) {
                int key = sa.keyAt(i);
                value = sa.get(key);
            }
            if (value != null) {
                device.putBinary(context, value);
            }
        }

        if (device.getMac().equalsIgnoreCase(name)) {
            // The advertised name is saved only when it differs (case-insensitive) from the stored
            // property, which the model checks and the ModelName summary read.
            if (displayName != null && !displayName.equalsIgnoreCase(device.getProperty("displayName"))) {
                device.saveProperties("displayName", displayName);
            }
            if (device.getConnectionState() != BluetoothGatt.STATE_CONNECTED) {
                ScanRecord sr = ScanRecord.parseFromBytes(scanRecord);
                SparseArray<byte[]> sa = sr.getManufacturerSpecificData();

                byte dataHeader = 0x0;
                for (int i = 0, count = sa.size(); i < count; i++) {
                    int key = sa.keyAt(i);
                    dataHeader = sa.get(key)[0];
                }
                // Masking keeps the high nibble. A header byte 0x1A gives 0x10 and a connect; 0x2A
                // gives 0x20, so the device stays unconnected and the summary shows the exclusion
                // text.
                deviceStatus = (int) (dataHeader & 0xf0);
                logHelper(Log.INFO, "deviceStatus:" + deviceStatus);

                // The CONNECTING state passes the outer check but is skipped here, so an attempt
                // already in progress is not restarted.
                if (device.getConnectionState() == BluetoothGatt.STATE_DISCONNECTED) {
                    showConnecting();
                    if (deviceStatus == 0x10) {
                        logHelper(Log.INFO, "call device.connect");
                        device.connect(getActivity(), this);
                    }
                }
            }
        }
    }

    /**
     * Removes the list's default padding. onResume repeats this and also clears the divider once
     * the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        /** Remove default list padding **/
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ListView lv = (ListView) view.findViewById(android.R.id.list);
        lv.setPadding(0, 0, 0, 0);
        return view;
    }

    /**
     * Kept after removal from its group so that onConnectStateChanged can add it back once support
     * is known.
     */
    private Preference eddyStonePreference = null;

    /**
     * Builds what does not need the host to be an R2Activity: the handler, preference XML,
     * resource arrays, the device object for the intent MAC and the preference file. It then wires
     * each preference's listener. Scanning, receivers and parent come later in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate:");
        // The main looper makes every posted runnable run on the UI thread.
        handler = new Handler(getActivity().getMainLooper());
        context = getActivity().getApplicationContext();
        addPreferencesFromResource(R.xml.preference_device);
        lightNames = getActivity().getResources().getStringArray(R.array.preference_device_light_names);
        lightValues = getActivity().getResources().getStringArray(R.array.preference_device_light_values);

        soundNotificationNames = getActivity().getResources().getStringArray(R.array.preference_device_notification_names);
        soundNotificationValues = getActivity().getResources().getStringArray(R.array.preference_device_notification_values);
        Intent intent = getActivity().getIntent();
        if (intent == null) {
            getActivity().finish();
        }
        // The MAC from the intent keys the device object and the preference file; gotoWifiSetting
        // asks for Wi-Fi setup once connected.
        macAddress = intent.getStringExtra("macAddress");
        triggerWifiSetting = intent.getBooleanExtra("gotoWifiSetting", false);
        device = new IOTBeltaRiaDevice();
        device.setMac(macAddress);
        device.setWifiStatusCallback(wifiStatusCallback);
        device.setContext(context);
        // Opened with MODE_MULTI_PROCESS, like every other access to this file in the screen.
        devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);

        // Runs before onResume sets parent, so any dialog a summary might open is not shown yet.
        initSummary(getPreferenceScreen());

        Preference preference = findPreference("Rename");
        // Any open rename dialog is dismissed before a new one is shown, so only one exists.
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mRenameDialog != null)
                    mRenameDialog.dismiss();
                // The default name is the stored name or, when none is stored, the MAC.
                mRenameDialog = RenameDialog.newInstance(macAddress, devicePreference.getString("name", macAddress), DevicePreferenceFragment.this);
                mRenameDialog.show(getActivity().getFragmentManager(), "dialog");
                return true;
            }
        });
        preference = findPreference("ConnectionStatus");
        // Only a fully disconnected device starts a new attempt; the click is always reported as
        // handled.
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (device.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    tryConnectionDevice();
                    return true;
                }
                return true;
            }
        });


        preference = findPreference("LightLevel");
        // Sends the new level at once with no connection check, then stores it and refreshes the
        // summary. Returning true also lets the ListPreference keep the new value.
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String) newValue;
                device.changeLightLevel(Byte.parseByte(value));
                device.executeCommand();
                SharedPreferences.Editor editor = devicePreference.edit();
                editor.putString("LightLevel", value);
                editor.apply();
                updatePrefSummary(preference);
                return true;
            }
        });

        // May be absent from the XML, hence the null check before wiring.
        ImageSwitchPreference sleepModePreference = (ImageSwitchPreference) findPreference("SleepMode");

        if (sleepModePreference != null) {
            sleepModePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showSleepModeConfiguration();
                    return true;
                }
            });
        }

        // Clicking clears the cache so the dialog always starts from server data.
        eddyStonePreference = findPreference("EddyStone");
        if (eddyStonePreference != null) {
            eddyStonePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    jsonEddyStone = null;
                    showEddyStoneConfiguration();
                    return true;
                }
            });
        }
        // Before any connection, support is judged from the stored firmwareVersion property, since
        // no live version is known yet.
        if (!isEddyStoneSupport() && eddyStonePreference != null) {
            PreferenceGroup pg = (PreferenceGroup) findPreference("PreferemceDevice");
            if (pg != null)
                pg.removePreference(eddyStonePreference);
        }

        // Same flow as LightLevel: send at once, store, refresh the summary.
        preference = findPreference("SoundNotification");
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String) newValue;
                device.changeSoundNotificationAlert(Byte.parseByte(value));
                device.executeCommand();
                SharedPreferences.Editor editor = devicePreference.edit();
                editor.putString("SoundNotification", value);
                editor.apply();
                updatePrefSummary(preference);
                return true;
            }
        });

        // Unbinding asks for confirmation first through the host's dialog; with no parent the
        // click does nothing.
        Preference unbindDevice = findPreference("UnbindDevice");
        unbindDevice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (parent != null) {
                    parent.showAlertDialog(getString(R.string.preference_device_unbind_waring_message), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unbindDevice();
                        }
                    }, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                        }
                    });
                }
                return true;
            }
        });

        // Passes forceSetting true, so after the first run the user sees the reset warning before
        // setup starts.
        Preference easySetupPref = findPreference("EasySetup");
        easySetupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                gotoWifiSettingActivity(true);
                return true;
            }
        });

        Preference location = findPreference("Location");
        // Opens the map with the stored position string; any failure to launch is ignored.
        location.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), DeviceMapActivity.class);
                try {
                    intent.putExtra("macAddress", macAddress);
                    intent.putExtra("position", devicePreference.getString("position", ""));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception ex) {

                }
                return true;
            }
        });


        Preference updateNowPref = findPreference("UpdateNow");
        // Every manual check restarts the step machine at INIT.
        updateNowPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                upgradeStep = FirmwareUpgradeStpes.INIT;
                updateFirmware();
                return true;
            }

        });

        Preference modelNamePref = findPreference("ModelName");
        // Counts taps for the hidden CO2 calibration gesture, but only when connected, supported
        // and no calibration prompt is open. In any other case it returns false, leaving the click
        // unhandled.
        modelNamePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (parent != null && device.getConnectionState() == BluetoothGatt.STATE_CONNECTED && isCO2CalibrateSupport() && !isCalibrating) {
                    handler.removeCallbacks(multiClickRunnable);
                    handler.postDelayed(multiClickRunnable, CO2_MULTICLICK_TIMEOUT);
                    clickCount++;
                    return true;
                }
                return false;
            }
        });

    }


    /**
     * Edit-name dialog. The host fragment sits in a static field so the Save button can call
     * updateDeviceName.
     */
    public static class RenameDialog extends DialogFragment {
        /**
         * Static, so each newInstance call replaces it and it outlives any single dialog.
         */
        static DevicePreferenceFragment parent = null;

        public static RenameDialog newInstance(String mac, String defaultName, DevicePreferenceFragment preferenceFragment) {
            RenameDialog frag = new RenameDialog();
            Bundle args = new Bundle();
            args.putString("mac", mac);
            args.putString("defaultName", defaultName);
            frag.setArguments(args);
            parent = preferenceFragment;
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String mac = getArguments().getString("mac");
            String defaultName = getArguments().getString("defaultName");
            // The stored name wins; defaultName is used only when none is stored or it is empty.
            String name = getActivity().getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS).getString("name", "");
            if (name == null || name.length() == 0)
                name = defaultName;
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rename, null);
            final EditText inputName = (EditText) view.findViewById(R.id.textview_device_alias);
            Button buttonSave = (Button) view.findViewById(R.id.device_alias_save);
            buttonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String newName = inputName.getText().toString();
                    // Empty input is ignored, but the dialog still closes.
                    if (newName != null && newName.length() > 0 && parent != null) {
                        parent.updateDeviceName(newName);
                    }
                    dismiss();
                }
            });
            inputName.setText(name);
            AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
            builer.setView(view);
            return builer.create();
        }
    }

    /**
     * Time Picker dialog
     **/
    public static class SleepModeDialog extends DialogFragment {
        /**
         * done receives the dialog's final values with the lux level already turned into a 1-based
         * value. supportLightLux decides whether the lux row is shown.
         */
        public interface Callback {
            void done(boolean checkSleepMode, boolean checkSleepAuto, int deviceSettingSleepFromHour, int deviceSettingSleepFromMinute, int deviceSettingSleepFinishHour, int deviceSettingSleepFinishMinute, int deviceLux);

            boolean supportLightLux();
        }

        /**
         * Master sleep toggle; its state drives enableSleepMode together with the auto radio.
         */
        ImageCheckBoxView checkSleepMode;

        R2SeekBar seekBarLux;
        RadioButton checkSleepAuto;
        RadioButton checkSleepManual;

        /**
         * Two tabs that choose whether the single TimePicker edits the start or the finish time.
         */
        CheckedTextView deviceSettingSleepFromTab;
        CheckedTextView deviceSettingSleepFinishTab;

        Callback mCallback;
        SharedPreferences mDevicePreference;

        public static SleepModeDialog newInstance(String mac, Callback callBack) {
            SleepModeDialog frag = new SleepModeDialog();
            Bundle args = new Bundle();
            args.putString("mac", mac);
            frag.setArguments(args);
            frag.setCallback(callBack);
            return frag;
        }

        /**
         * Working copy of the schedule. The picker edits one pair at a time, so the pair being
         * left is copied back from it in timePickerTabChanged and on Save.
         */
        public int deviceSettingSleepFromHour;
        public int deviceSettingSleepFromMinute;
        public int deviceSettingSleepFinishHour;
        public int deviceSettingSleepFinishMinute;

        TimePicker timePicker;
        /**
         * Which pair the picker shows: -1 is the start time, 1 the finish time, and 0 none before
         * the first timePickerTabChanged(-1).
         */
        public int currentTimePicker = 0;

        /**
         * Switching tabs saves the picker into the pair being left, then loads the pair being
         * opened and highlights its tab.
         */
        public void timePickerTabChanged(int tabId) {
            int colorSelected = getResources().getColor(R.color.beltaria_chart_range_selected);
            int colorNotSelected = getResources().getColor(R.color.beltaria_chart_range_not_selected);
            // Picking the tab already shown does nothing. The first call with -1 still works
            // because the field starts at 0.
            if (currentTimePicker != tabId) {
                if (currentTimePicker == 1) {
                    deviceSettingSleepFinishHour = timePicker.getCurrentHour();
                    deviceSettingSleepFinishMinute = timePicker.getCurrentMinute();
                } else if (currentTimePicker == -1) {
                    deviceSettingSleepFromHour = timePicker.getCurrentHour();
                    deviceSettingSleepFromMinute = timePicker.getCurrentMinute();
                }
                currentTimePicker = tabId;
                /** Clear all selected status before set **/
                deviceSettingSleepFinishTab.setChecked(false);
                deviceSettingSleepFromTab.setChecked(false);

                deviceSettingSleepFinishTab.setTextColor(colorNotSelected);
                deviceSettingSleepFromTab.setTextColor(colorNotSelected);

                if (currentTimePicker == 1) {
                    timePicker.setCurrentHour(deviceSettingSleepFinishHour);
                    timePicker.setCurrentMinute(deviceSettingSleepFinishMinute);
                    deviceSettingSleepFinishTab.setChecked(true);
                    deviceSettingSleepFinishTab.setTextColor(colorSelected);
                } else if (currentTimePicker == -1) {
                    timePicker.setCurrentHour(deviceSettingSleepFromHour);
                    timePicker.setCurrentMinute(deviceSettingSleepFromMinute);
                    deviceSettingSleepFromTab.setChecked(true);
                    deviceSettingSleepFromTab.setTextColor(colorSelected);
                }

            }
        }

        /**
         * Brings the widgets in line with the two flags. The auto radio ends up following
         * autoSleep and the manual radio its inverse. The lux bar is enabled only when sleep is on
         * and auto is checked; the tabs and picker only when sleep is on and manual is chosen.
         * Each setChecked call is guarded by an isChecked test, so it fires only on a real change.
         */
        void enableSleepMode(boolean enabled, boolean autoSleep) {
            if (checkSleepMode != null) {
                // With the toggle present, the auto radio is first set to match enabled; the block
                // below then sets it to autoSleep.
                if (checkSleepAuto.isChecked() && !enabled) {
                    checkSleepAuto.setChecked(enabled);
                }
                if (!checkSleepAuto.isChecked() && enabled) {
                    checkSleepAuto.setChecked(enabled);
                }
            }

            if (checkSleepAuto != null) {
                checkSleepAuto.setEnabled(enabled);
                if (checkSleepAuto.isChecked() && !autoSleep) {
                    checkSleepAuto.setChecked(autoSleep);
                }

                if (!checkSleepAuto.isChecked() && autoSleep) {
                    checkSleepAuto.setChecked(autoSleep);
                }
            }

            if (seekBarLux != null) {
                // Reads the auto radio after the updates above, so it reflects autoSleep.
                seekBarLux.setEnabled(enabled && checkSleepAuto.isChecked());
            }

            // The manual radio is always the inverse of autoSleep.
            if (checkSleepManual != null) {
                checkSleepManual.setEnabled(enabled);
                if (checkSleepManual.isChecked() && autoSleep) {
                    checkSleepManual.setChecked(!autoSleep);
                }
                if (!checkSleepManual.isChecked() && !autoSleep) {
                    checkSleepManual.setChecked(!autoSleep);
                }
            }


            if (deviceSettingSleepFromTab != null) {
                // Manual times can be edited only while sleep mode is on and auto mode is off.
                deviceSettingSleepFromTab.setEnabled(enabled && !autoSleep);
            }
            if (deviceSettingSleepFinishTab != null) {
                deviceSettingSleepFinishTab.setEnabled(enabled && !autoSleep);
            }

            if (timePicker != null)
                timePicker.setEnabled(enabled && !autoSleep);
        }


        Button buttonSave;

        /**
         * Reads all starting values from the per-device preferences and sets them before wiring
         * the change listeners, so loading does not call enableSleepMode. It then selects the
         * start-time tab and applies enableSleepMode once for the loaded state.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String mac = getArguments().getString("mac");
            mDevicePreference = getActivity().getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_setting_sleep_mode_setting, null);
            if (mDevicePreference != null) {
                checkSleepMode = (ImageCheckBoxView) view.findViewById(R.id.device_sleep_mode);
                if (checkSleepMode != null) {
                    checkSleepMode.setChecked(mDevicePreference.getBoolean("sleepMode", false));
                }

                checkSleepAuto = (RadioButton) view.findViewById(R.id.device_sleep_mode_auto);
                if (checkSleepAuto != null) {
                    checkSleepAuto.setChecked(mDevicePreference.getBoolean("sleepAuto", false));
                }
                checkSleepManual = (RadioButton) view.findViewById(R.id.device_sleep_mode_manual);
                if (checkSleepManual != null) {
                    // With no saved sleepAuto, the auto radio starts unchecked and this one
                    // checked.
                    checkSleepManual.setChecked(mDevicePreference.getBoolean("sleepAuto", true));
                }


                // Save reports the values through the callback; decline just closes.
                buttonSave = (Button) view.findViewById(R.id.device_setting_sleep_save);
                if (buttonSave != null) {
                    buttonSave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Before reporting, the visible tab's pair is copied from the picker,
                            // since edits are stored only on tab change.
                            if (mCallback != null) {
                                if (currentTimePicker == 1) {
                                    deviceSettingSleepFinishHour = timePicker.getCurrentHour();
                                    deviceSettingSleepFinishMinute = timePicker.getCurrentMinute();
                                } else if (currentTimePicker == -1) {
                                    deviceSettingSleepFromHour = timePicker.getCurrentHour();
                                    deviceSettingSleepFromMinute = timePicker.getCurrentMinute();
                                }
                                // Lux is sent as progress plus one; for example, progress 2
                                // becomes lux 3.
                                mCallback.done(checkSleepMode.isChecked(), checkSleepAuto.isChecked(), deviceSettingSleepFromHour, deviceSettingSleepFromMinute, deviceSettingSleepFinishHour, deviceSettingSleepFinishMinute, seekBarLux.getProgress() + 1);
                            }
                            dismiss();
                        }
                    });
                }

                Button buttonDecline = (Button) view.findViewById(R.id.dialog_button_decline);
                if (buttonDecline != null) {
                    buttonDecline.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dismiss();
                        }
                    });
                }

                // Defaults when nothing is saved: from 20:00 to 08:00.
                deviceSettingSleepFromHour = mDevicePreference.getInt("sleepFromHour", 20);
                deviceSettingSleepFromMinute = mDevicePreference.getInt("sleepFromMinute", 0);
                deviceSettingSleepFinishHour = mDevicePreference.getInt("sleepFinishHour", 8);
                deviceSettingSleepFinishMinute = mDevicePreference.getInt("sleepFinishMinute", 0);

                timePicker = (TimePicker) view.findViewById(R.id.device_sleep_time_picker);
                deviceSettingSleepFromTab = (CheckedTextView) view.findViewById(R.id.device_setting_sleep_from_tab);
                deviceSettingSleepFinishTab = (CheckedTextView) view.findViewById(R.id.device_setting_sleep_finish_tab);
                if (timePicker != null) {
                    // Shows 0-23 hours, matching the stored hour values.
                    timePicker.setIs24HourView(true);
                }
                // Tab wiring needs all three views; without them the picker never gets a selected
                // tab.
                if (timePicker != null && deviceSettingSleepFromTab != null && deviceSettingSleepFinishTab != null) {

                    deviceSettingSleepFromTab.setClickable(true);
                    deviceSettingSleepFromTab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            timePickerTabChanged(-1);
                        }
                    });
                    deviceSettingSleepFinishTab.setClickable(true);
                    deviceSettingSleepFinishTab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            timePickerTabChanged(1);
                        }
                    });
                    // Opens on the start-time tab and loads its saved hour and minute.
                    timePickerTabChanged(-1);
                }
            }

            if (checkSleepMode != null) {
                checkSleepMode.setOnCheckedChangeListener(new ImageCheckBoxView.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(View checkSleepMode, boolean isChecked) {
                        // Reads the dialog's toggle field rather than the view passed in.
                        enableSleepMode(SleepModeDialog.this.checkSleepMode.isChecked(), checkSleepAuto.isChecked());
                    }


                });
            }

            if (checkSleepAuto != null) {
                checkSleepAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                        enableSleepMode(checkSleepMode.isChecked(), checkSleepAuto.isChecked());
                    }

                });
            }

            if (checkSleepManual != null) {
                checkSleepManual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                        // Manual checked means auto off, so the inverse is passed as autoSleep.
                        enableSleepMode(checkSleepMode.isChecked(), !checkSleepManual.isChecked());
                    }

                });
            }

            // The seek bar is looked up only when a callback exists. Save reads its progress, so
            // the bar must be found even when its row is hidden.
            if (mCallback != null) {
                seekBarLux = (R2SeekBar) view.findViewById(R.id.device_sleep_mode_light_level);
                // Stored lux minus one gives the 0-based progress; the default 3 becomes 2.
                if (mCallback.supportLightLux())
                    seekBarLux.setProgress(mDevicePreference.getInt("sleepLux", DEFAULT_SLEEP_LUX) - 1);
                else
                    view.findViewById(R.id.device_sleep_mode_light_level_rl).setVisibility(View.GONE);
            }

            // Final sync so the enabled states match the loaded values before the dialog is shown.
            enableSleepMode(checkSleepMode.isChecked(), checkSleepAuto.isChecked());
            AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
            builer.setView(view);
            return builer.create();
        }

        public void setCallback(Callback callBack) {
            mCallback = callBack;
        }


    }

    /**
     * EddyStone setting dialog
     **/
    public static class EddyStoneDialog extends DialogFragment {
        /**
         * done receives the type key from MAP_EDDYSTONE_TYPE and the URL text as typed, without a
         * scheme.
         */
        public interface Callback {
            void done(String value, String value2);
        }

        SharedPreferences mDevicePreference;
        Callback mCallback;
        RadioGroup grGroup;
        ViewGroup vgURL;

        EditText etURL;
        Button buttonSave;
        int originerSelected = -1;
        /**
         * Used only as the context for the invalid-URL toast.
         */
        R2Activity activity;

        public static EddyStoneDialog newInstance(String mac, R2Activity activity, Callback callBack) {
            EddyStoneDialog frag = new EddyStoneDialog();
            Bundle args = new Bundle();
            args.putString("mac", mac);
            frag.setArguments(args);
            frag.setCallback(callBack);
            frag.activity = activity;
            return frag;
        }

        /**
         * Starts on the none option with the URL row hidden, then preselects from the stored
         * eddystone JSON. The URL row is visible only while the proprietory option is checked.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String mac = getArguments().getString("mac");
            mDevicePreference = getActivity().getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_setting_eddystone_setting, null);
            grGroup = (RadioGroup) view.findViewById(R.id.preference_device_eddystone_options);
            vgURL = (ViewGroup) view.findViewById(R.id.preference_device_eddystone_group);
            etURL = (EditText) view.findViewById(R.id.exitText_eddytone_url);

            /** Set default value **/
            grGroup.check(R.id.preference_device_eddystone_option_none);
            vgURL.setVisibility(View.GONE);

            // Every change hides the URL row first, so only proprietory shows it.
            grGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    vgURL.setVisibility(View.GONE);
                    if (checkedId == R.id.preference_device_eddystone_option_proprietory) {
                        vgURL.setVisibility(View.VISIBLE);
                    }
                }
            });

            if (mDevicePreference != null) {
                try {
                    JSONObject jsonEddyStone = new JSONObject(mDevicePreference.getString("eddystone", "{}"));
                    if (jsonEddyStone.has("broadcast") && jsonEddyStone.has("url_type")) {
                        String broadcast = jsonEddyStone.getString("broadcast");
                        String url_type = jsonEddyStone.getString("url_type");
                        // Only an enabled broadcast with a real type selects a button; unknown
                        // types stay on none.
                        if (broadcast.equalsIgnoreCase("on") && !url_type.equalsIgnoreCase("none")) {
                            int selectedId = R.id.preference_device_eddystone_option_none;
                            if (MAP_EDDYSTONE_TYPE.containsKey(url_type)) {
                                selectedId = MAP_EDDYSTONE_TYPE.get(url_type);
                            }
                            grGroup.check(selectedId);
                            if (jsonEddyStone.has("url")) {
                                String url = jsonEddyStone.getString("url").toLowerCase();
                                if (url.startsWith("https://")) {
                                    url = url.substring(8);
                                }
                                if (url.startsWith("http://")) {
                                    url = url.substring(7);
                                }

                                etURL.setText(url);
                            }
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            buttonSave = (Button) view.findViewById(R.id.device_setting_eddystone_save);
            if (buttonSave != null) {
                buttonSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        int selectedId = grGroup.getCheckedRadioButtonId();
                        if (selectedId == R.id.preference_device_eddystone_option_proprietory) {
                            String url = etURL.getText().toString();
                            url = "https://" + url;
                            Pattern patternURL = Patterns.WEB_URL;
                            if (!patternURL.matcher(url).matches()) {
                                Toast.makeText(activity, R.string.preference_device_eddystone_need_url, Toast.LENGTH_SHORT).show();
                                etURL.requestFocus();
                                return;
                            }
                        }
                        if (mCallback != null) {

                            String type = "none";
                            // Reverse lookup from the checked button id to the type key; no match
                            // leaves "none".
                            for (Map.Entry<String, Integer> entry : MAP_EDDYSTONE_TYPE.entrySet()) {
                                if (entry.getValue().intValue() == selectedId) {
                                    type = entry.getKey();
                                }
                            }
                            mCallback.done(type, etURL.getText().toString());
                        }
                        dismiss();
                    }
                });
            }

            Button buttonDecline = (Button) view.findViewById(R.id.dialog_button_decline);
            if (buttonDecline != null) {
                buttonDecline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dismiss();
                    }
                });
            }
            AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
            builer.setView(view);
            return builer.create();
        }

        public void setCallback(Callback callback) {
            mCallback = callback;
        }
    }


    /**
     * Posted for DEVICE_CALIBRATE_TIMEOUT when calibration starts; calibrateDone removes it if a
     * result arrives first.
     */
    Runnable runnableCO2Timeout = new Runnable() {

        @Override
        public void run() {
            dismissProgressDialog();
            Toast.makeText(parent, R.string.preference_title_device_calibration_failed, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * True while the calibration confirmation is showing; it stops new taps from counting.
     */
    boolean isCalibrating = false;

    /**
     * S - Calibrate sensor in action
     **/
    IOTBeltaRiaDevice.SensorCalibrateCallback sensorCalibrateCallback = new IOTBeltaRiaDevice.SensorCalibrateCallback() {
        @Override
        public void calibrateDone(String sensorName, boolean result) {
            if (sensorName.equalsIgnoreCase("CO2")) {

                dismissProgressDialog();
                handler.removeCallbacks(runnableCO2Timeout);
                if (parent != null) {
                    if (result) {
                        Toast.makeText(parent, R.string.preference_title_device_calibration_success, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(parent, R.string.preference_title_device_calibration_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * E - Calibrate sensor
     **/
    private void calibrateCo2() {
        // Asks for confirmation first. Accept starts calibration only when the device is on
        // external power: progress dialog, 20-second timeout, then sensorCalibrate staged and
        // sent. Without power an alert is shown instead. Both buttons clear isCalibrating.
        if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED && isCO2CalibrateSupport()) {
            isCalibrating = true;
            showAlertDialog(R.string.preference_device_co2_calibration_message, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isCalibrating = false;
                    // Without external power, calibration is not started.
                    if (device.isPowerPlug()) {
                        showProgressDialog(R.string.preference_title_device_calibration_start);
                        handler.postDelayed(runnableCO2Timeout, DEVICE_CALIBRATE_TIMEOUT);
                        device.sensorCalibrate("CO2", sensorCalibrateCallback);
                        device.executeCommand();
                    } else {
                        showAlertDialog(R.string.preference_device_upgrade_nodc, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismissDialog();
                                return;
                            }
                        }, null);
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isCalibrating = false;
                    dismissDialog();
                }

            });
        }
    }

    /**
     * Every model except the one the check names gets the clock variant. For that model the BLE
     * firmware (live value, otherwise the stored firmwareVersion property) must compare at or
     * above R2VersionSupportEddyStone. An unknown version counts as unsupported.
     */
    private boolean isSleepModeClockSupport() {
        if ("AM100".equalsIgnoreCase(device.getProperty("displayName"))) {
            String fwVersion = device.getFWVersion();
            if (fwVersion == null)
                fwVersion = device.getProperty("firmwareVersion");

            if (fwVersion == null || R2VersionSupportEddyStone.compareToIgnoreCase(fwVersion) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same firmware test as the sleep-clock check, plus a known Wi-Fi version at or above
     * WifiVersionSupportEddyStone, for that model only.
     */
    private boolean isEddyStoneSupport() {
        if ("AM100".equalsIgnoreCase(device.getProperty("displayName"))) {
            String fwVersion = device.getFWVersion();
            if (fwVersion == null)
                fwVersion = device.getProperty("firmwareVersion");

            if (fwVersion == null || R2VersionSupportEddyStone.compareToIgnoreCase(fwVersion) > 0 || wifiVersion == null || WifiVersionSupportEddyStone.compareToIgnoreCase(wifiVersion) > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * M- Check CO2 calibration
     **/
    private boolean isCO2CalibrateSupport() {
        // The one model the check names never offers calibration; all others do.
        if ("AM100".equalsIgnoreCase(device.getProperty("displayName"))) {
            return false;
        }

        return true;
    }

    /**
     * Steps of updateFirmware in their usual order. STOP is the only negative value, which is what
     * updateFirmware tests to stay idle.
     */
    public static enum FirmwareUpgradeStpes {
        STOP(-1),
        INIT(0),
        OTA_FILE_PICK(1),
        CHECK_BLE_VERSION(2),
        CHECK_WIFI_VERSION(3),
        CONFIRM_DIALOG(4),
        REQ_WIFI_UPGRADE(5),
        CHK_WIFI_UPGRADE(6),
        DOWNLOAD_BLE_FIRMWARE(7),
        REQ_BLE_UPGRADE(8),
        DONE(9);
        private final int value;

        private FirmwareUpgradeStpes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Sends a line to both android.util.Log and the slf4j logger, with VERBOSE mapped to trace.
     * Levels other than the five listed, such as ASSERT, are dropped.
     */
    public static void logHelper(int level, String line) {

        switch (level) {
            case Log.VERBOSE:
                Log.v(TAG, line);
                LOG.trace(line);
                break;
            case Log.DEBUG:
                Log.d(TAG, line);
                LOG.debug(line);
                break;
            case Log.INFO:
                Log.i(TAG, line);
                LOG.info(line);
                break;
            case Log.WARN:
                Log.w(TAG, line);
                LOG.warn(line);
                break;
            case Log.ERROR:
                Log.e(TAG, line);
                LOG.error(line);
                break;
            default:
                break;
        }
    }

    /**
     * Takes the host as parent, creates the scanner once and registers the receiver, then starts
     * connecting or resumes pending actions. After that it reloads cloud and Wi-Fi state from
     * preferences and refreshes every summary.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() instanceof R2Activity) {
            parent = (R2Activity) getActivity();
            context = parent.getApplicationContext();
        }

        // Created only once, so a pause and resume reuse the same scanner.
        if (parent != null && broadcastUtils == null) {
            broadcastUtils = new BroadcastUtils(parent, parent.getApplicationContext(), this);
        }
        if (getActivity() != null) {
            // One receiver under six filters; uninit unregisters it once.
            getActivity().registerReceiver(mReceiver, new IntentFilter("com.beltaria.device.rename"));
            getActivity().registerReceiver(mReceiver, new IntentFilter("com.beltaria.device.connection"));
            getActivity().registerReceiver(mReceiver, new IntentFilter("com.beltaria.device.progressfirewareupgrade"));
            getActivity().registerReceiver(mReceiver, new IntentFilter("com.beltaria.device.versionchanged"));
            getActivity().registerReceiver(mReceiver, new IntentFilter("com.beltaria.r2.easysetup"));
            getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }


        // The connection work happens before userId, wifiMac and wifiVersion are reloaded below.
        if (device.getConnectionState() != BluetoothGatt.STATE_CONNECTED) {
            tryConnectionDevice();
            // With a pending Wi-Fi setup or update, cancelling the connecting dialog leaves this
            // screen for DeviceCenterR2 as a new task.
            if (triggerWifiSetting || triggerFWUpdate) {
                showProgressDialog(R.string.preference_device_try_to_connect);
                setOnProgressCancel(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        Intent activityIntent = new Intent(context, DeviceCenterR2.class);
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(activityIntent);
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
            }
        } else {

            /** Re-Connect if lost connection but device is still on BLE Range **/
            broadcastUtils.resumeScan();
            // Already connected: pending actions run at once, Wi-Fi setup without the reset
            // warning.
            if (triggerWifiSetting) {
                gotoWifiSettingActivity(false);
            }

            if (triggerFWUpdate) {
                updateFirmware();
            }
        }


        SharedPreferences devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
        // A rename or Easy Setup whose server push has not yet got a 200 reply is sent again here
        // through DeviceActivity.saveDevice.
        if (devicePreference.getBoolean("NeedPushWifiCong2Server", false)) {
            logHelper(Log.INFO, "onResume:saveDevice");
            DeviceActivity.saveDevice(context, macAddress);
        }
        // Account id shared across the app's screens in AOP_ACCOUNT; -1 when absent.
        userId = getActivity().getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).getLong("userId", -1);

        wifiMac = devicePreference.getString("WifiMac", null);
        aopDeviceName = devicePreference.getString("aopDeviceId", null);
        wifiVersion = devicePreference.getString("wifiVersion", null);


        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // debugMode adds Wi-Fi details to the EasySetup summary; fileOTAMode offers a local
        // firmware file at the start of an update.
        debugMode = defaultSharedPreferences.getBoolean("debugMode", false);
        fileOTAMode = defaultSharedPreferences.getBoolean("fileOTAMode", false);

        // Gives the device object the stored Wi-Fi MAC, from which gotoWifiSettingActivity later
        // takes the SSID.
        if (wifiMac != null) {
            device.setWifiData(wifiMac);
        }

        /** Clear ListView padding and divider **/
        View rootView = this.getView();
        // The view exists only after onCreateView, so this is guarded.
        if (rootView != null) {
            ListView listView = (ListView) rootView.findViewById(android.R.id.list);
            if (listView != null) {
                listView.setPadding(0, 0, 0, 0);
                listView.setDivider(null);
            }
        }

        /** Refresh all summaries **/
        initSummary(getPreferenceScreen());
        co2CountDownFormat = null;
    }

    /**
     * S - Connecting dialog
     **/
    public void showConnecting() {
        // Shows the connecting dialog while not connected. Cancelling it asks whether to give up.
        if (getActivity() != null && device.getConnectionState() != BluetoothGatt.STATE_CONNECTED) {
            logHelper(Log.INFO, "deviceStatus:" + deviceStatus);
            showProgressDialog(R.string.preference_device_try_to_connect);
            setOnProgressCancel(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {
                    showAlertDialog(R.string.preference_device_try_to_connect_ignore, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Giving up stops the timeout, scan and connection.
                            handler.removeCallbacks(runnableScanTimeout);
                            broadcastUtils.stopScan();
                            device.disconnect();
                            dismissDialog();
                        }

                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissDialog();
                            // Keeps waiting: the scan is restarted and the dialog shown again,
                            // unless a connection arrived meanwhile.
                            if (device.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                                broadcastUtils.stopScan();
                                broadcastUtils.resumeScan();
                                showConnecting();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Stops scanning and cancels every running cloud task, plus the scan-timeout and tap
     * runnables, before the platform pause.
     */
    @Override
    public void onPause() {
        /** Always stop scan while onPause**/

        if (broadcastUtils != null) {
            broadcastUtils.stopScan();
        }
        if (retriveAOPDeviceTask != null) {
            retriveAOPDeviceTask.cancel(true);
            retriveAOPDeviceTask = null;
        }
        if (requestAOPDeviceUpgradeTask != null) {
            requestAOPDeviceUpgradeTask.cancel(true);
            requestAOPDeviceUpgradeTask = null;
        }

        if (checkAOPDeviceUpgradeStatusTask != null) {
            checkAOPDeviceUpgradeStatusTask.cancel(true);
            checkAOPDeviceUpgradeStatusTask = null;
        }
        if (requestAOPDeviceUnlinkTask != null) {
            requestAOPDeviceUnlinkTask.cancel(true);
            requestAOPDeviceUnlinkTask = null;
        }

        if (handler != null && runnableScanTimeout != null) {
            handler.removeCallbacks(runnableScanTimeout);
        }

        try {
            if (handler != null && clickRunnable != null)
                handler.removeCallbacks(clickRunnable);
        } catch (Exception ex) {
        }
        try {
            if (handler != null && multiClickRunnable != null)
                handler.removeCallbacks(multiClickRunnable);
        } catch (Exception ex) {

        }
        super.onPause();
    }


    /**
     * S - Firmware uppgrade
     **/
    private void finishFirmwareUpdate(boolean completed, String message) {
        // Ends any update. The step goes back to STOP so later calls do nothing, the screen may
        // sleep again, the message is shown if given, and the descriptor and downloaded file are
        // dropped.
        upgradeStep = FirmwareUpgradeStpes.STOP;
        if (parent != null) {
            parent.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (message != null) {
                parent.showAlertDialog(message, null, null);
            }
        }
        jsonOTAObject = null;
        if (tmpOTAFile != null) {
            try {
                tmpOTAFile.delete();
            } catch (Exception ex) {

            }
        }
        updatePrefSummary(findPreference("UpdateNow"));
    }

    /**
     * S - Firmware uppgrade
     **/
    private void updateFirmware() {
        // Each call handles the current step. A step that waits for an answer, an HTTP reply or a
        // background task sets the next step in its callback and calls this again; a step that
        // finishes at once falls through to the next block. The usual path runs INIT,
        // CHECK_BLE_VERSION, CHECK_WIFI_VERSION, CONFIRM_DIALOG, REQ_WIFI_UPGRADE,
        // CHK_WIFI_UPGRADE, DOWNLOAD_BLE_FIRMWARE, REQ_BLE_UPGRADE. The device's DONE broadcast
        // finishes it.
        if (upgradeStep.getValue() < 0) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        logHelper(Log.INFO, "updateFirmware:" + upgradeStep);
        if (parent != null) {
            // The screen stays on until finishFirmwareUpdate clears the flag.
            parent.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // INIT clears anything left from an earlier run so old files and cloud results are not
        // reused.
        if (upgradeStep == FirmwareUpgradeStpes.INIT) {
            jsonOTAObject = null;
            localOTAFile = null;
            tmpOTAFile = null;
            aopDeviceCurrentFirmware = null;
            aopDeviceUpdateStatus = null;
            // In file OTA mode the user chooses. Yes leads to the file picker; no leads to the
            // normal server check.
            if (fileOTAMode && parent != null) {
                parent.showAlertDialog("Choose local ota file?", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        upgradeStep = FirmwareUpgradeStpes.OTA_FILE_PICK;
                        updateFirmware();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        upgradeStep = FirmwareUpgradeStpes.CHECK_BLE_VERSION;
                        updateFirmware();
                    }
                });
                return;
            } else {
                upgradeStep = FirmwareUpgradeStpes.CHECK_BLE_VERSION;
            }
        }

        // Only files ending in .ota.bin are offered.
        if (upgradeStep == FirmwareUpgradeStpes.OTA_FILE_PICK) {
            FileChooser fileChooser = new FileChooser(getActivity(), false);
            fileChooser.setExtension(".ota.bin");

            fileChooser.setFileListener(new FileChooser.FileSelectedListener() {
                @Override
                public void fileSelected(File file) {
                    upgradeStep = FirmwareUpgradeStpes.CONFIRM_DIALOG;
                    localOTAFile = file;
                    updateFirmware();
                }
            });
            fileChooser.showDialog();
            // The step moves on at once. A later selection jumps straight to CONFIRM_DIALOG with
            // the chosen file, skipping both version checks.
            upgradeStep = FirmwareUpgradeStpes.CHECK_BLE_VERSION;
            return;
        } else if (upgradeStep == FirmwareUpgradeStpes.CHECK_BLE_VERSION) {
            // The version check gets a progress dialog; the steps that follow replace it.
            if (parent != null) {
                parent.showProgressDialog(R.string.preference_device_upgrade_message_checkversion);
            }
            String url = "https://firmware.example/iotService/firmware/version.php";
            BeltariaService.getServer(getActivity()).get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (statusCode != HttpStatus.SC_OK) {
                        logHelper(android.util.Log.ERROR, "statusCode:" + String.valueOf(statusCode));
                        finishFirmwareUpdate(false, getString(R.string.preference_device_version_unknown));
                    } else if (getActivity() != null) {
                        try {
                            String data = new String(responseBody, Utils.UTF8_CHARSET);
                            logHelper(Log.DEBUG, "onSuccess:" + data);
                            JSONObject jsonResponse = new JSONObject(data);
                            jsonOTAObject = jsonResponse.getJSONObject("firmware");
                            // When no entry for the model exists, the whole firmware object is
                            // used as the descriptor.
                            if (jsonOTAObject.has(device.getModelName())) {
                                jsonOTAObject = jsonOTAObject.getJSONObject(device.getModelName());
                            }
                            // Any parse failure goes to the catch below and ends the update with
                            // the version-unknown message.
                            upgradeStep = FirmwareUpgradeStpes.CHECK_WIFI_VERSION;
                            updateFirmware();
                        } catch (Exception ex) {
                            logHelper(android.util.Log.ERROR, "Exception:" + ex.toString());
                            finishFirmwareUpdate(false, getString(R.string.preference_device_version_unknown));
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A network failure ends the update only while the host is known.
                    if (parent != null) {
                        finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_no_notwork));
                    }
                }
            });
            return;

        } else if (upgradeStep == FirmwareUpgradeStpes.CHECK_WIFI_VERSION) {
            // The cloud Wi-Fi check needs both an account and a cloud device name; otherwise it
            // goes straight to confirmation.
            if (userId > 0 && aopDeviceName != null && aopDeviceName.length() > 0) {
                if (parent != null) {
                    parent.showProgressDialog(R.string.waiting_byoc_data);
                }
                // SDK start-up happens here on first need; success calls this same step again.
                if (!mIsSDKInit) {
                    if (mCcdiClient == null) {
                        mCcdiClient = new CcdiClient(parent.getApplicationContext());
                    }

                    try {
                        logHelper(Log.INFO, "CcdiClient.initSDK");
                        mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                            @Override
                            public void onResult(int result) {
                                Activity parent = getActivity();
                                if (parent == null) {
                                    return;
                                }
                                logHelper(Log.INFO, "AOP:initSDK-onResult:" + String.valueOf(result));

                                if (result == 0) {
                                    try {
                                        if (!mCcdiClient.getMobileNetworkSyncSettings()) {
                                            mCcdiClient.updateUseMobileNetwork(true);
                                        }
                                    } catch (Exception ex) {
                                        logHelper(Log.ERROR, "updateUseMobileNetwork ERROR:" + ex.toString());
                                    }
                                    try {
                                        mCcdiClient.updateAutoSyncSettings(true);
                                    } catch (AcerCloudException e) {
                                        e.printStackTrace();
                                        logHelper(android.util.Log.ERROR, "updateAutoSyncSettings ERROR." + e.toString());
                                    }
                                    mIsSDKInit = true;
                                    updateFirmware();
                                } else {
                                    finishFirmwareUpdate(false, String.format("AOP:initSDK error: %d", result));
                                }
                            }
                        }, false);
                    } catch (AcerCloudIllegalArgumentException e) {
                        finishFirmwareUpdate(false, String.format("AOP:initSDK error: %s", e.toString()));
                    } catch (Exception e) {
                        finishFirmwareUpdate(false, String.format("AOP:initSDK error: %s", e.toString()));
                    }
                } else {
                    // Any earlier lookup is cancelled so only one runs.
                    if (retriveAOPDeviceTask != null) {
                        retriveAOPDeviceTask.cancel(true);
                        retriveAOPDeviceTask = null;
                    }
                    // Cancelling the wait skips to confirmation with whatever is already known.
                    showProgressDialog(R.string.waiting_byoc_data);
                    setOnProgressCancel(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            if (retriveAOPDeviceTask != null) {
                                retriveAOPDeviceTask.cancel(true);
                                retriveAOPDeviceTask = null;
                            }
                            upgradeStep = FirmwareUpgradeStpes.CONFIRM_DIALOG;
                            updateFirmware();
                        }
                    });
                    retriveAOPDeviceTask = new RetriveAOPDeviceTask();
                    retriveAOPDeviceTask.execute();
                }
                return;
            } else {
                // Falls through to the CONFIRM_DIALOG block below in the same call.
                upgradeStep = FirmwareUpgradeStpes.CONFIRM_DIALOG;
            }
        }

        // Builds one message with a BLE line and a Wi-Fi line and decides needUprade. A picked
        // local file always counts as an upgrade; a downloaded descriptor counts only when its
        // version string compares greater than the current firmware.
        if (upgradeStep == FirmwareUpgradeStpes.CONFIRM_DIALOG) {
            dismissDialog();
            dismissProgressDialog();
            boolean needUprade = false;
            StringBuffer sbMessage = new StringBuffer();
            sbMessage.append(getString(R.string.preference_device_version_formatter, device.getFWVersion()));
            if (localOTAFile != null) {
                sbMessage.append(getString(R.string.upgrade_version_to, localOTAFile.getName()));
                needUprade = true;
            } else if (jsonOTAObject != null) {
                try {
                    String newRomVersion = jsonOTAObject.getString("version");
                    // A descriptor without a version string is treated as already up to date.
                    if (newRomVersion.compareToIgnoreCase(device.getFWVersion()) > 0) {
                        needUprade = true;
                        sbMessage.append(getString(R.string.upgrade_version_to, newRomVersion));
                    } else {
                        sbMessage.append(getString(R.string.preference_device_latest_version));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    logHelper(android.util.Log.ERROR, jsonOTAObject.toString());
                    sbMessage.append(getString(R.string.preference_device_latest_version));
                }
            } else {
                sbMessage.append(getString(R.string.preference_device_latest_version));
            }
            sbMessage.append("\r\n");
            // The cloud Wi-Fi line appears only when the cloud device was found. Without a
            // current-firmware result, the cached version is marked offline.
            if (userId > 0 && aopDeviceInfo != null && aopDeviceName != null && aopDeviceName.length() > 0) {
                if (aopDeviceCurrentFirmware == null) {
                    if (wifiVersion == null) {
                        sbMessage.append(getString(R.string.upgrade_wifi_version, getString(R.string.upgrade_wifi_version_offline)));
                    } else {
                        sbMessage.append(getString(R.string.upgrade_wifi_version, wifiVersion + "(" + getString(R.string.upgrade_wifi_version_offline) + ")"));
                    }
                } else {
                    sbMessage.append(getString(R.string.upgrade_wifi_version, aopDeviceCurrentFirmware.currentFirmwareVersion));
                }
                if (aopDeviceUpdateStatus != null) {
                    // For updateType 2, or a Wi-Fi OTA status of 0x01, no question is asked. The
                    // status values are stored and the machine jumps straight to CHK_WIFI_UPGRADE
                    // polling.
                    if (aopDeviceUpdateStatus.updateType == 2 || device.getWifiOTAStatus() == 0x01) {
                        if (aopDeviceUpdateStatus.updateType == 2) {
                            logHelper(Log.DEBUG, "Check Update:aopDeviceUpdateStatus.updateType == FirmwareUpdateStatus.UPDATE_TYPE_CRITICAL");
                        }
                        if (devicePreference.getBoolean("wifiUpgrade", false) == true) {
                            logHelper(Log.DEBUG, "Check Update:wifiUpgrade == true");
                        }
                        if (device.getWifiOTAStatus() == 0x01) {
                            logHelper(Log.DEBUG, "Check Update:device.getWifiOTAStatus() == 0x01");
                        }
                        SharedPreferences.Editor editor = devicePreference.edit();
                        editor.putBoolean("wifiUpgrade", true);
                        editor.putString("wifiVersion", aopDeviceUpdateStatus.newFirmwareVersion);

                        editor.putInt("wifiWait", aopDeviceUpdateStatus.waitSeconds);
                        editor.putInt("downloadStatus", aopDeviceUpdateStatus.downloadStatus);
                        editor.apply();
                        upgradeStep = FirmwareUpgradeStpes.CHK_WIFI_UPGRADE;
                        updateFirmware();
                        return;
                    } else if (aopDeviceUpdateStatus.updateType == 1) {
                        needUprade = true;
                        sbMessage.append(getString(R.string.upgrade_version_to, aopDeviceUpdateStatus.newFirmwareVersion));
                    } else {
                        sbMessage.append(getString(R.string.preference_device_latest_version));
                    }
                }
            } else if (wifiVersion != null) {
                // Without cloud data, the cached Wi-Fi version is shown as offline.
                sbMessage.append(getString(R.string.upgrade_wifi_version, wifiVersion + "(" + getString(R.string.upgrade_wifi_version_offline) + ")"));
            }


            // Accept moves to REQ_WIFI_UPGRADE. Decline only closes the dialog, leaving
            // upgradeStep at CONFIRM_DIALOG and the screen flag set.
            if (needUprade) {
                sbMessage.append("\r\n");
                sbMessage.append(getString(R.string.upgrade_start));
                showAlertDialog(sbMessage.toString(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        upgradeStep = FirmwareUpgradeStpes.REQ_WIFI_UPGRADE;
                        updateFirmware();
                    }

                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
            } else {
                // Nothing to upgrade: finishFirmwareUpdate shows the message and resets to STOP.
                finishFirmwareUpdate(true, sbMessage.toString());
            }
            return;
        }

        logHelper(Log.INFO, "updateFirmware:" + upgradeStep);
        // Only an offered cloud update (updateType 1) runs RequestAOPDeviceUpgradeTask; any other
        // case falls through to the BLE download.
        if (upgradeStep == FirmwareUpgradeStpes.REQ_WIFI_UPGRADE) {
            if (userId > 0 && aopDeviceName != null && aopDeviceName.length() > 0 && aopDeviceUpdateStatus != null && aopDeviceUpdateStatus.updateType == 1) {
                logHelper(Log.INFO, "isPowerPlug:" + String.valueOf(device.isPowerPlug()));

                if (requestAOPDeviceUpgradeTask != null) {
                    requestAOPDeviceUpgradeTask.cancel(true);
                    requestAOPDeviceUpgradeTask = null;
                }
                requestAOPDeviceUpgradeTask = new RequestAOPDeviceUpgradeTask();
                requestAOPDeviceUpgradeTask.execute();
                return;
            } else {
                // Falls through to the download block in the same call.
                upgradeStep = FirmwareUpgradeStpes.DOWNLOAD_BLE_FIRMWARE;
            }
        }

        // Waits 10 seconds before starting the polling task, replacing any earlier one.
        if (upgradeStep == FirmwareUpgradeStpes.CHK_WIFI_UPGRADE) {
            showProgressDialog(R.string.check_wifi_upgrade);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (checkAOPDeviceUpgradeStatusTask != null) {
                        checkAOPDeviceUpgradeStatusTask.cancel(true);
                        checkAOPDeviceUpgradeStatusTask = null;
                    }
                    checkAOPDeviceUpgradeStatusTask = new CheckAOPDeviceUpgradeStatusTask();
                    checkAOPDeviceUpgradeStatusTask.execute();
                }

            }, 10000);

            return;
        }

        logHelper(Log.INFO, "updateFirmware:" + upgradeStep);


        // Downloads only when the descriptor's version is newer and it has a download path.
        // Otherwise it falls through to REQ_BLE_UPGRADE, which ends in DONE when no file is
        // available.
        if (upgradeStep == FirmwareUpgradeStpes.DOWNLOAD_BLE_FIRMWARE) {
            logHelper(Log.INFO, "isPowerPlug:" + String.valueOf(device.isPowerPlug()));

            if (jsonOTAObject != null) {
                try {
                    String newRomVersion = jsonOTAObject.getString("version");
                    String downloadUrl = jsonOTAObject.getString("downloadPath");
                    // Same newer-version test as the confirm step, so a descriptor that did not
                    // offer an upgrade is not downloaded.
                    if (newRomVersion.compareToIgnoreCase(device.getFWVersion()) > 0 && downloadUrl.length() > 0) {
                        showProgressDialog(R.string.preference_device_upgrade_message_downloading);
                        logHelper(Log.INFO, "Download OTA FILE:" + downloadUrl);
                        BeltariaService.getServer(getActivity()).get(downloadUrl, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                if (getActivity() != null) {
                                    File cacheDir = getActivity().getCacheDir();
                                    File outputFile = null;
                                    try {
                                        // A unique temporary file in the cache directory, with a
                                        // UTC timestamp as its suffix.
                                        outputFile = File.createTempFile("PlanAir_rom", Utils.datetimeFormat_UTC.format(Calendar.getInstance().getTime()), cacheDir);

                                        FileOutputStream fos = new FileOutputStream(outputFile);
                                        fos.write(responseBody);
                                        fos.close();
                                        // tmpOTAFile is set only after the bytes were written, so
                                        // a failed write leaves nothing to delete or flash.
                                        tmpOTAFile = outputFile;
                                    } catch (IOException e) {
                                        logHelper(android.util.Log.ERROR, "Write file error." + e.toString());
                                        finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_internal_error));
                                        return;
                                    }
                                    if (outputFile.exists()) {
                                        // The crc32 field is optional; when it is missing or
                                        // empty, the check is skipped.
                                        String fileCRC32 = "";
                                        try {
                                            fileCRC32 = jsonOTAObject.getString("crc32");
                                        } catch (Exception ex) {

                                        }
                                        // Only a non-empty server checksum is checked against the
                                        // file.
                                        if (fileCRC32.length() > 0) {
                                            try {
                                                FileInputStream fileInputStream = new FileInputStream(outputFile);
                                                CRC32 crc = new CRC32();
                                                int cnt;
                                                // Reads the file in 64 KiB chunks to compute its
                                                // CRC-32.
                                                byte[] buffer = new byte[64 * 1024];
                                                while ((cnt = fileInputStream.read(buffer)) != -1) {
                                                    crc.update(buffer, 0, cnt);
                                                }
                                                long result = crc.getValue();
                                                String fileCRC = Long.toHexString(result);
                                                // Pads to eight hex digits and adds 0x so the text
                                                // matches the server form case-insensitively. For
                                                // example, 0x1a2b3c becomes "001a2b3c", then
                                                // "0x001a2b3c".
                                                while (fileCRC.length() < 8) {
                                                    fileCRC = "0" + fileCRC;
                                                }
                                                fileCRC = String.format("0x%s", fileCRC);
                                                logHelper(Log.INFO, "File RCR code is " + Long.toHexString(result));
                                                logHelper(Log.INFO, "Server file CRC code is " + fileCRC32);
                                                // On a mismatch the update stops with verify failed,
                                                // and finishFirmwareUpdate deletes the file.
                                                if (!fileCRC.equalsIgnoreCase(fileCRC32)) {
                                                    logHelper(android.util.Log.ERROR, "CRC check error");
                                                    finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_verify_failed));
                                                    return;
                                                }
                                            } catch (Exception ex) {
                                                logHelper(android.util.Log.ERROR, "Read file error." + ex.toString());
                                                finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_verify_failed));
                                                return;
                                            }
                                        }
                                        upgradeStep = FirmwareUpgradeStpes.REQ_BLE_UPGRADE;
                                        updateFirmware();
                                    }

                                }
                            }

                            @Override
                            public void onProgress(long bytesWritten, long totalSize) {
                                if (getActivity() != null) {
                                    // Percentage from long arithmetic; for example, 512000 of
                                    // 2048000 bytes gives 25.
                                    int progressPercentage = (int) (100 * bytesWritten / totalSize);
                                    showProgressDialog(R.string.preference_device_upgrade_message_downloading, progressPercentage);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                logHelper(android.util.Log.ERROR, "Download OTA file error." + String.valueOf(statusCode) + "," + error.toString());
                                if (getActivity() != null) {
                                    finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_internal_error));
                                }
                            }
                        });

                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Falls through to the flashing block in the same call.
            upgradeStep = FirmwareUpgradeStpes.REQ_BLE_UPGRADE;
        }

        logHelper(Log.INFO, "updateFirmware:" + upgradeStep);
        if (upgradeStep == FirmwareUpgradeStpes.REQ_BLE_UPGRADE) {

            // A picked local file takes precedence; otherwise the downloaded file is flashed.
            if (localOTAFile == null && tmpOTAFile != null) {
                showProgressDialog(R.string.preference_device_upgrade_message_prepare);
                localOTAFile = tmpOTAFile;
            }
            // startUpgrade reports through the progress broadcast. The step stays REQ_BLE_UPGRADE,
            // so isBusy stays true, until the DONE result arrives.
            if (localOTAFile != null) {
                device.startUpgrade(localOTAFile);
            } else {
                upgradeStep = FirmwareUpgradeStpes.DONE;
            }
        }

        // Reached after the receiver's success broadcast sets DONE, or when no file was available
        // to flash.
        if (upgradeStep == FirmwareUpgradeStpes.DONE) {
            finishFirmwareUpdate(true, getString(R.string.preference_device_upgrade_success));
        }

    }

    /**
     * These helpers forward to the host R2Activity and do nothing before onResume has set parent.
     */
    public void showAlertDialog(int resourceId, View.OnClickListener acceptCallback, View.OnClickListener cancelCallback) {

        if (parent != null) {
            parent.showAlertDialog(resourceId, acceptCallback, cancelCallback);
        }

    }

    public void showAlertDialog(int messageResourceId, int imageResourceId, View.OnClickListener acceptCallback, View.OnClickListener cancelCallback) {
        if (parent != null) {
            parent.showAlertDialog(messageResourceId, imageResourceId, acceptCallback, cancelCallback);
        }

    }

    public void showAlertDialog(String message, int imageResourceId, View.OnClickListener acceptCallback, View.OnClickListener cancelCallback) {
        if (parent != null) {
            parent.showAlertDialog(message, imageResourceId, acceptCallback, cancelCallback);
        }

    }

    public void dismissDialog() {
        if (parent != null) {
            parent.dismissDialog();
        }
    }

    public void showAlertDialog(String string, View.OnClickListener acceptCallback, View.OnClickListener cancelCallback) {
        if (parent != null) {
            parent.showAlertDialog(string, acceptCallback, cancelCallback);
        }
    }

    public void showProgressDialog(int resourceId) {
        if (parent != null) {
            parent.showProgressDialog(resourceId);
        }
    }

    /**
     * Attaches a cancel handler to the host's current progress dialog; callers show the dialog
     * first and then attach it.
     */
    public void setOnProgressCancel(DialogInterface.OnCancelListener onCancelListener) {
        if (parent != null) {
            parent.setOnProgressCancel(onCancelListener);
        }
    }

    public void showProgressDialog(int resourceId, int percentage) {
        if (parent != null) {
            parent.showProgressDialog(resourceId, percentage);
        }
    }

    public void showProgressDialog(String title) {
        if (parent != null) {
            parent.showProgressDialog(title);
        }
    }

    public void showProgressDialog(String message, int percentage) {
        if (parent != null) {
            parent.showProgressDialog(message, percentage);
        }

    }

    public void dismissProgressDialog() {
        if (parent != null) {
            parent.dismissProgressDialog();
        }
    }

    /**
     * Walks groups recursively so every leaf preference gets its summary.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    /**
     * Releases the scan, SDK, connection and receiver before the platform teardown.
     */
    @Override
    public void onDestroy() {
        logHelper(Log.INFO, "onDestroy");
        uninit();
        super.onDestroy();
    }

    /**
     * deInitSDK runs only when init succeeded, and the client is dropped only when it does not
     * throw. The receiver is unregistered once and then nulled, so a second call skips it.
     */
    public void uninit() {
        logHelper(Log.INFO, "uninit");
        if (broadcastUtils != null)
            broadcastUtils.stopScan();
        // The client is dropped only after a clean deinit, so the next use builds a new one.
        if (mCcdiClient != null && mIsSDKInit) {
            try {
                mCcdiClient.deInitSDK();
                mCcdiClient = null;
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }
        // Disconnects any link that is not already fully down, including one still connecting.
        if (device != null && device.getConnectionState() != BluetoothGatt.STATE_DISCONNECTED) {
            logHelper(Log.INFO, "disconnect BT");
            device.disconnect();
        }
        /** Unregister receiver **/
        if (getActivity() != null && mReceiver != null) {
            // Unregistering a receiver that is not registered throws, so errors are ignored here.
            try {
                getActivity().unregisterReceiver(mReceiver);
                mReceiver = null;
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Refreshes one preference's summary by key. It also has side effects: ConnectionStatus
     * switches the device settings on or off, and UpdateNow stores newVersion and may start the
     * new-app hand-off. Does nothing after detach or for a null preference.
     */
    private void updatePrefSummary(Preference p) {
        Activity activity = getActivity();
        if (activity == null || p == null) {
            return;
        }
        // Generic summaries come first; the key-specific blocks below may replace them.
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            // Any EditTextPreference whose title contains "password" shows a mask instead of its
            // text.
            if (p.getTitle().toString().contains("password")) {
                p.setSummary("******");
            } else {
                p.setSummary(editTextPref.getText());
            }
        }
        if (p instanceof MultiSelectListPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(editTextPref.getText());
        }


        /** Light Level **/
        if (p.getKey().equalsIgnoreCase("LightLevel")) {
            if (p instanceof ListPreference) {
                ListPreference preference = (ListPreference) p;
                // The preference file, not the list's own storage, holds the real value. It is
                // copied into the list, and the summary comes from the name at the matching index.
                String value = devicePreference.getString("LightLevel", "10");
                preference.setValue(value);
                int countValues = lightValues.length;
                int countNames = lightNames.length;
                // Stops at the shorter array, so a length mismatch cannot index past either one.
                for (int i = 0; i < countValues && i < countNames; i++) {
                    if (lightValues[i].equalsIgnoreCase(value)) {
                        preference.setSummary(lightNames[i]);
                    }
                }
            }
        }

        if (p.getKey().equalsIgnoreCase("SoundNotification")) {
            if (p instanceof ListPreference) {
                ListPreference preference = (ListPreference) p;
                // Same lookup as LightLevel, default "0".
                String value = devicePreference.getString("SoundNotification", "0");
                preference.setValue(value);
                int countValues = soundNotificationValues.length;
                int countNames = soundNotificationNames.length;
                for (int i = 0; i < countValues && i < countNames; i++) {
                    if (soundNotificationValues[i].equalsIgnoreCase(value)) {
                        preference.setSummary(soundNotificationNames[i]);
                    }
                }
            }
        }

        if (p.getKey().equalsIgnoreCase("ConnectionStatus")) {
            if (p instanceof Preference) {
                Preference preference = (Preference) p;
                if (devicePreference != null) {
                    String summary = macAddress;
                    // Settings are disabled first and enabled again only when connected, so every
                    // other state leaves them greyed out.
                    int connectionStatus = device.getConnectionState();
                    enableDeviceSetting(false);

                    if (connectionStatus == BluetoothProfile.STATE_CONNECTED) {
                        summary = summary + "(" + getActivity().getString(R.string.preference_device_connect) + ")";
                        enableDeviceSetting(true);
                    } else if (deviceStatus != 0x10) {
                        summary = summary + "(" + getActivity().getString(R.string.connect_exclusde) + ")";
                    } else {
                        if (connectionStatus == BluetoothProfile.STATE_CONNECTING) {
                            summary = summary + "(" + getActivity().getString(R.string.preference_device_try_to_connect) + ")";
                        } else {
                            summary = summary + "(" + getActivity().getString(R.string.preference_device_disconnect) + ")";
                        }
                    }
                    // The title shows the stored name, or the MAC when none is stored.
                    preference.setTitle(devicePreference.getString("name", macAddress));
                    preference.setSummary(summary);
                }
            }
        }

        if (p.getKey().equalsIgnoreCase("EasySetup")) {
            if (p instanceof Preference) {
                Preference preference = (Preference) p;
                // Wi-Fi details are shown only in debug mode.
                if (devicePreference != null && debugMode) {
                    String wifiMac = devicePreference.getString("WifiMac", null);
                    String wifiName = devicePreference.getString("aopDeviceId", null);
                    // An empty stored id is shown as "Not config"; a missing one shows nothing.
                    if ("".equals(wifiName)) {
                        wifiName = "Not config";
                    }
                    if (wifiMac != null && wifiName != null) {
                        preference.setSummary(getString(R.string.preference_device_wifi_info, wifiMac, wifiName));
                    }
                }
            }
        }

        if (p.getKey().equalsIgnoreCase("Location")) {
            if (p instanceof Preference) {
                Preference preference = (Preference) p;
                if (devicePreference != null) {
                    String preferenceString = devicePreference.getString("position", null);
                    // Priority: no account, then no cloud device name, then the stored position,
                    // and otherwise blank.
                    if (userId == -1) {
                        preferenceString = getActivity().getString(R.string.aop_user_account_unauth);
                    } else if (aopDeviceName == null || aopDeviceName.length() == 0) {
                        preferenceString = getActivity().getString(R.string.preference_need_wifi_settings);
                    }
                    if (preferenceString != null) {
                        preference.setSummary(preferenceString);
                    } else {
                        preference.setSummary("");
                    }
                }
            }
        }

        if (p.getKey().equalsIgnoreCase("SleepMode")) {
            if (p instanceof ImageSwitchPreference) {
                ImageSwitchPreference preference1 = (ImageSwitchPreference) p;
                if (devicePreference != null) {
                    // The switch image follows sleepMode. The summary is the auto text, or the
                    // four stored times passed to the format string in start hour, start minute,
                    // finish hour, finish minute order.
                    if (devicePreference.getBoolean("sleepMode", false)) {
                        preference1.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.switch_on));
                        boolean deviceSettingSleepMode = devicePreference.getBoolean("sleepAuto", false);
                        String summary = getActivity().getString(R.string.device_setting_sleep_time_formatter);
                        if (deviceSettingSleepMode) {
                            summary = getActivity().getString(R.string.device_setting_sleep_light_auto);
                        } else {
                            // Defaults match the dialog's: 20:00 to 08:00.
                            summary = String.format(summary,
                                    devicePreference.getInt("sleepFromHour", 20),
                                    devicePreference.getInt("sleepFromMinute", 0),
                                    devicePreference.getInt("sleepFinishHour", 8),
                                    devicePreference.getInt("sleepFinishMinute", 0));
                        }
                        preference1.setSummary(summary);
                    } else {
                        preference1.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.switch_off));
                        preference1.setSummary("");
                    }
                }
            }
        }

        if (p.getKey().equalsIgnoreCase("EddyStone")) {
            String summary = "";
            // Priority: firmware too old, then no account, then no cloud device, then the stored
            // broadcast choice.
            if (!isEddyStoneSupport()) {
                summary = getActivity().getString(R.string.preference_need_fw_upgrade);
            } else if (userId == -1) {
                summary = getActivity().getString(R.string.aop_user_account_unauth);
            } else if (aopDeviceName == null || aopDeviceName.length() == 0) {
                summary = getActivity().getString(R.string.preference_need_wifi_settings);
            } else {
                if (devicePreference != null) {
                    try {
                        JSONObject jsonEddyStone = new JSONObject(devicePreference.getString("eddystone", "{}"));
                        if (jsonEddyStone.has("broadcast") && jsonEddyStone.has("url_type")) {
                            String broadcast = jsonEddyStone.getString("broadcast");
                            String url_type = jsonEddyStone.getString("url_type");
                            if (broadcast.equalsIgnoreCase("on") && !url_type.equalsIgnoreCase("none")) {
                                // Known types get their own string; anything else, or broadcast
                                // off, shows the none text. A parse failure leaves the summary
                                // empty.
                                if (MAP_EDDYSTONE_TYPE_STRING.containsKey(url_type)) {
                                    summary = getString(R.string.preference_eddystone_options_device);
                                    summary = getString(MAP_EDDYSTONE_TYPE_STRING.get(url_type));
                                } else {
                                    summary = getString(MAP_EDDYSTONE_TYPE_STRING.get("none"));
                                }
                            } else {
                                summary = getString(MAP_EDDYSTONE_TYPE_STRING.get("none"));
                            }
                        }
                    } catch (Exception e) {

                    }

                }
            }

            p.setSummary(summary);
        }

        if (p.getKey().equalsIgnoreCase("UpdateNow")) {
            String verionFormat = getActivity().getResources().getString(R.string.preference_version_format);
            // The second argument to getProperty is passed as true; a missing or empty version
            // shows the unknown text.
            String btVersion = device.getProperty("firmwareVersion", true);
            if (btVersion == null || btVersion.length() == 0) {
                btVersion = getActivity().getResources().getString(R.string.preference_device_version_unknown);
            }
            String wifiVersion2 = wifiVersion;
            if (wifiVersion2 == null || wifiVersion2.length() == 0) {
                wifiVersion2 = getActivity().getResources().getString(R.string.preference_device_version_unknown);
            }
            String updateTitle = getActivity().getResources().getString(R.string.preference_device_upgrade_title);

            String hasNewVersion = "false";
            // latestBleVersion comes from preferences. When it compares greater than the current
            // BLE version, markup for a red superscript asterisk is appended to the title.
            String latestVersion = devicePreference.getString("latestBleVersion", null);
            if (latestVersion != null && latestVersion.length() > 0) {
                if (btVersion != null && btVersion.length() > 0 && latestVersion.compareToIgnoreCase(btVersion) > 0) {
                    updateTitle = updateTitle + "<small><font color=\"#FF0000\"><sup>*</sup></font></small>";
                    hasNewVersion = "true";
                }
            }
            // Passing hasNewVersion as the default means a missing key counts as equal and is not
            // written, so the file changes only when the flag flips.
            if (!devicePreference.getString("newVersion", hasNewVersion).equalsIgnoreCase(hasNewVersion)) {
                SharedPreferences.Editor editor = devicePreference.edit();
                editor.putString("newVersion", hasNewVersion);
                editor.apply();
            }

            p.setTitle(updateTitle);
            String binaryVersion = String.format(verionFormat, btVersion, wifiVersion2);
            logHelper(Log.INFO, "Summary:" + binaryVersion);
            p.setSummary(binaryVersion);
            // Checked on every refresh, but alreadyNotify lets the disconnect and hand-off happen
            // only once.
            if (wifiVersion != null && WifiBaseVersion.compareToIgnoreCase(wifiVersion) <= 0) {
                if (!alreadyNotify) {
                    alreadyNotify = true;
                    device.disconnect();
                    logHelper(Log.INFO, "requestNewApp");
                    DeviceActivity.requestNewApp(parent, new DeviceActivity.RequestCallback() {
                        @Override
                        public void finish() {
                            if (getActivity() != null)
                                getActivity().finish();
                            dismissDialog();
                        }

                    });
                }
            }
        }
        // Shows the display name the scan stored, which the model checks also read.
        if (p.getKey().equalsIgnoreCase("ModelName")) {
            p.setSummary(device.getProperty("displayName"));
        }
    }

    /**
     * LightLevel, SoundNotification, UpdateNow, EasySetup and SleepMode follow the enabled flag.
     * Location and EddyStone ignore it and depend on the account, Wi-Fi MAC and cloud name;
     * EddyStone also needs firmware support.
     */
    private void enableDeviceSetting(boolean enabled) {
        enablePreference("LightLevel", enabled);
        enablePreference("SoundNotification", enabled);
        enablePreference("UpdateNow", enabled);
        enablePreference("EasySetup", enabled);
        enablePreference("SleepMode", enabled);
        // Any missing piece of cloud state disables both preferences.
        if (userId == -1 || wifiMac == null || aopDeviceName == null || aopDeviceName.length() == 0) {
            enablePreference("Location", false);
            enablePreference("EddyStone", false);
        } else {
            enablePreference("Location", true);
            enablePreference("EddyStone", isEddyStoneSupport());
        }
        updatePrefSummary(findPreference("EddyStone"));
        updatePrefSummary(findPreference("UpdateNow"));
    }


    /**
     * A key missing from the screen is ignored.
     */
    void enablePreference(String name, boolean enable) {
        Preference pref = findPreference(name);
        if (pref != null) {
            pref.setEnabled(enable);
        }
    }

    /**
     * The name is always saved locally. A server push follows only with an account and a stored
     * Wi-Fi MAC.
     */
    private void updateDeviceName(String newName) {
        logHelper(Log.DEBUG, "updateLocalDeviceName");
        updateLocalDeviceName(newName);
        long userId = getActivity().getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).getLong("userId", -1);
        if (userId < 0) {
            logHelper(Log.DEBUG, "Not AOP user, Rename local device");
        } else {
            String wifiMac = devicePreference.getString("WifiMac", null);
            if (wifiMac == null) {
                logHelper(Log.DEBUG, "Not bind, Rename local device");
            } else {
                DeviceActivity.saveDevice(context, macAddress);
            }
        }

    }

    /**
     * Sets NeedPushWifiCong2Server so a later onResume sends the change again through
     * DeviceActivity.saveDevice.
     */
    private void updateLocalDeviceName(String newName) {
        LOG.info(String.format("updateLocalDeviceName %s (%s)", macAddress, newName));
        Log.i(TAG, String.format("updateLocalDeviceName %s (%s)", macAddress, newName));

        SharedPreferences devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = devicePreference.edit();
        editor.putString("name", newName);
        // The pending-push flag stays set until a server push clears it.
        editor.putBoolean("NeedPushWifiCong2Server", true);
        editor.apply();
        updatePrefSummary(findPreference("ConnectionStatus"));

    }

    /**
     * True from the cloud upgrade request until the device's DONE broadcast, covering the Wi-Fi
     * request, Wi-Fi polling and BLE flashing steps.
     */
    public boolean isBusy() {
        return upgradeStep == FirmwareUpgradeStpes.REQ_WIFI_UPGRADE || upgradeStep == FirmwareUpgradeStpes.CHK_WIFI_UPGRADE || upgradeStep == FirmwareUpgradeStpes.REQ_BLE_UPGRADE;
    }

    /**
     * Runs the checks that come before Easy Setup. Each check that must wait (warning, runtime
     * permission, SDK init, login) sets triggerWifiSetting and returns. Its completion path calls
     * this again with forceSetting false: the warning's accept, request 4002, initSDK's onResult,
     * or request 4001. When all checks pass, it stores the account and launches EasySetupActivity
     * with the MAC, Wi-Fi version and SSID.
     */
    public void gotoWifiSettingActivity(boolean forceSetting) {


        logHelper(Log.INFO, "gotoWifiSettingActivity-warningDialog---" + String.valueOf(forceSetting));
        // The first run skips the reset warning and clears WIFI_FIRST_RUN, so every later forced
        // run shows it.
        boolean wifiFirstRun = devicePreference.getBoolean("WIFI_FIRST_RUN", true);
        if (forceSetting && !wifiFirstRun) {
            String warningString = getResources().getString(R.string.preference_device_reset_wifi);
            warningString = warningString + "\r\n";
            warningString = warningString + getResources().getString(R.string.wifi_5g_not_support);
            showAlertDialog(warningString, R.drawable.img_start_setup, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoWifiSettingActivity(false);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                    triggerWifiSetting = false;
                }
            });


            return;
        } else {

            if (wifiFirstRun) {
                SharedPreferences.Editor editor = devicePreference.edit();
                editor.putBoolean("WIFI_FIRST_RUN", false);
                editor.apply();
            }
        }
        showProgressDialog(R.string.waiting_byoc_data);

        // Cleared here; each waiting branch below sets it again.
        triggerWifiSetting = false;

        Activity activity = getActivity();

        if (activity == null) {
            return;
        }


        // Built once and given fresh content each time before being handed to the permission
        // request.
        if (mAlertDialog == null) {
            mAlertDialog = new Dialog(activity, R.style.AirPlanDialog);
        }
        if (mAlertDialog != null) {
            mAlertDialog.setContentView(R.layout.dialog_r2_template);
            (mAlertDialog.findViewById(R.id.dialog_button_accept)).setClickable(true);
            (mAlertDialog.findViewById(R.id.dialog_button_decline)).setClickable(true);
        }

        ((TextView) mAlertDialog.findViewById(R.id.dialog_title)).setText(R.string.app_name);


        // SDK start-up happens here; its onResult calls this again.
        if (!mIsSDKInit) {
            /** Check permission for Android 6.x **/
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                LOG.info("AOP.checkAOPPermission");
                // On Android 6 and later, missing permissions are requested first;
                // onRequestPermissionsResult with 4002 continues.
                if (!AOP.checkAOPPermission(activity)) {
                    LOG.info("AOP.requireAOPPermission");
                    AOP.requireAOPPermission(activity, mAlertDialog);
                    triggerWifiSetting = true;
                    return;
                }
            }

            if (mCcdiClient == null) {
                mCcdiClient = new CcdiClient(activity.getApplicationContext());
            }

            try {
                logHelper(Log.DEBUG, "BYOC:initSDK");
                mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                    @Override
                    public void onResult(int result) {
                        Activity parent = getActivity();
                        if (parent == null) {
                            return;
                        }
                        LOG.info("BYOC:initSDK-onResult:" + String.valueOf(result));
                        Log.i(TAG, "BYOC:initSDK-onResult:" + String.valueOf(result));

                        // Result 0 sets mIsSDKInit and turns on mobile-network and auto sync; any
                        // other result only shows a toast.
                        if (result == 0) {
                            mIsSDKInit = true;
                            try {
                                if (!mCcdiClient.getMobileNetworkSyncSettings()) {
                                    mCcdiClient.updateUseMobileNetwork(true);
                                }
                            } catch (Exception ex) {
                                logHelper(Log.ERROR, "updateUseMobileNetwork ERROR:" + ex.toString());
                            }
                            try {
                                mCcdiClient.updateAutoSyncSettings(true);
                            } catch (AcerCloudException e) {
                                e.printStackTrace();
                                logHelper(android.util.Log.ERROR, "updateAutoSyncSettings ERROR." + e.toString());
                            }
                        } else {
                            Toast.makeText(parent.getApplicationContext(), String.format("BYOC:initSDK error: %d", result), Toast.LENGTH_LONG).show();
                        }

                        // Calls this method again whichever way init went, as long as the pending
                        // flag is still set.
                        if (triggerWifiSetting) {
                            gotoWifiSettingActivity(false);
                        }
                    }
                }, false);
                // Set after initSDK is started; onResult checks it to decide whether to continue.
                triggerWifiSetting = true;
                return;
            } catch (AcerCloudIllegalArgumentException e) {
                LOG.info("BYOC:initSDK-fail:" + e.toString());
                e.printStackTrace();
            } catch (AcerCloudIllegalStateException e) {
                LOG.info("BYOC:initSDK-fail:" + e.toString());
                e.printStackTrace();
            }
        }

        // Reached after initSDK threw; the flow stops silently.
        if (!mIsSDKInit) {
            LOG.info("BYOC:initSDK-fail");
            return;
        }

        long userId = 0;
        try {
            // Login state decides between starting login and storing the account.
            mIsSignedIn = mCcdiClient.isLoggedIn();
            if (!mIsSignedIn) {
                // Second pass still without a login, after the login screen returned: stop instead
                // of looping.
                if (aopLoginStart) {
                    aopLoginStart = false;
                    dismissProgressDialog();
                    return;
                }
                dismissProgressDialog();
                LOG.info("AOP.login");
                // 4001 is the request code that onActivityResult matches to continue afterwards.
                AOP.login(activity.getApplicationContext(), 4001);
                triggerWifiSetting = true;
                aopLoginStart = true;
                return;
            } else {
                userId = mCcdiClient.getUserId();
                String userAccount = mCcdiClient.getUserName();
                SharedPreferences preference = getActivity().getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor edit = preference.edit();
                edit.putLong("userId", userId);
                edit.putString("userAccount", userAccount);
                edit.apply();
            }
        } catch (AcerCloudException e) {
            LOG.error("AcerCloudException:" + e.toString());
            mIsSignedIn = false;
            e.printStackTrace();
        }

        if (!mIsSignedIn) {
            return;
        }

        if (userId > 0) {
            LOG.info("AOP logined with userId:" + String.valueOf(userId));
            SharedPreferences preference = getActivity().getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor edit = preference.edit();
            edit.putLong("userId", userId);
            edit.apply();
        }

        // The SSID comes from the device's Wi-Fi MAC. Without it setup cannot start, and the
        // reset-Wi-Fi alert is shown.
        String aopDeviceName = device.getWifiSSIDFromMac();
        if (aopDeviceName == null || aopDeviceName.length() == 0) {
            logHelper(android.util.Log.ERROR, "No Wifi SSID");
            showAlertDialog(R.string.preference_device_reset_wifi, null, null);
            return;
        }

        // The activity gets its inputs through extras and runs in a new task.
        Intent intent = new Intent(activity, EasySetupActivity.class);
        try {
            Bundle b = new Bundle();
            b.putString("macAddress", macAddress);
            b.putString("wifiVersion", wifiVersion);
            b.putString("ssid", aopDeviceName);
            intent.putExtras(b);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            dismissProgressDialog();
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the cloud device and its Wi-Fi firmware. It polls every 2 seconds for up to 60
     * seconds for a device named aopDeviceName to report status 2, then records its current
     * firmware and update status. The result is 0 or a string resource id for the error alert; 0
     * also covers a device that is missing or never reached status 2.
     */
    private class RetriveAOPDeviceTask extends AsyncTask<Object, Object, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            long tickStart = System.currentTimeMillis();
            logHelper(Log.INFO, "RetriveAOPDeviceTask-doInBackground." + aopDeviceName);

            try {
                if (!mCcdiClient.isLoggedIn()) {
                    logHelper(android.util.Log.ERROR, "AOP not logined");
                    // Error codes are string resource ids that onPostExecute shows as alerts.
                    return R.string.aop_user_account_unauth;
                }
            } catch (Exception e) {
                return R.string.message_byoc_error;
            }
            if (dataAccessService == null) {
                try {
                    dataAccessService = mCcdiClient.getDataAccessService();
                } catch (AcerCloudIllegalStateException e1) {
                    e1.printStackTrace();
                    logHelper(android.util.Log.ERROR, "getDataAccessService:" + e1.toString());
                    return R.string.message_byoc_error;
                }
            }

            if (dataAccessService == null) {
                logHelper(android.util.Log.ERROR, "getDataAccessService null");
                return R.string.message_byoc_error;
            }

            try {
                aopDeviceInfo = null;
                // Each pass re-reads the whole device list; the loop ends early once the match
                // reports status 2.
                while ((System.currentTimeMillis() - tickStart) < (60 * 1000)) {
                    List<com.galdador.aop.serviceclient.CcdiClient.DeviceInfo> deviceList = mCcdiClient.getDevices();
                    for (com.galdador.aop.serviceclient.CcdiClient.DeviceInfo deviceInfo : deviceList) {

                        logHelper(Log.INFO, "device: " + deviceInfo.className + "," + deviceInfo.name + "," + String.valueOf(deviceInfo.id) + "," + String.valueOf(deviceInfo.status));
                        // If several entries match, the last one wins.
                        if (deviceInfo.className.equals(DEVICE_CLASS_NAME) && deviceInfo.name.equals(aopDeviceName)) {
                            aopDeviceInfo = deviceInfo;
                        }
                    }
                    if (aopDeviceInfo != null && aopDeviceInfo.status == 2) {
                        break;
                    } else {
                        // A device missing from the list ends the lookup at once, without waiting
                        // out the 60 seconds.
                        if (aopDeviceInfo == null) {
                            logHelper(android.util.Log.ERROR, "aopDeviceInfo not found." + aopDeviceName);
                            return 0;
                        } else {
                            logHelper(android.util.Log.ERROR, "aopDeviceInfo offline" + aopDeviceName);

                        }
                        Thread.sleep(2000);
                    }
                }
                // Still not at status 2 after 60 seconds: returns 0 with aopDeviceInfo set, and
                // onPostExecute offers a retry.
                if (aopDeviceInfo != null && aopDeviceInfo.status != 2)
                    return 0;
                RemoteControl remoteControl = mCcdiClient.getRemoteControl();
                if (remoteControl != null) {
                    FirmwareUpdateStatus fus = new FirmwareUpdateStatus();
                    // Both firmware calls must return 0; any other value aborts with the cloud
                    // error text.
                    int ret = remoteControl.getFirmwareVersion(aopDeviceInfo.id, fus, DEVICE_OPERATION_TIMEOUT);
                    if (ret != 0) {
                        logHelper(android.util.Log.ERROR, "getFirmwareVersion failed:" + String.valueOf(ret));
                        return R.string.message_byoc_error;
                    }
                    aopDeviceCurrentFirmware = fus;

                    FirmwareUpdateStatus fus2 = new FirmwareUpdateStatus();
                    ret = remoteControl.checkIfNewUpdate(aopDeviceInfo.id, fus2, DEVICE_OPERATION_TIMEOUT);
                    if (ret != 0) {
                        logHelper(android.util.Log.ERROR, "checkIfNewUpdate failed:" + String.valueOf(ret));
                        return R.string.message_byoc_error;
                    }
                    aopDeviceUpdateStatus = fus2;

                }


            } catch (AcerCloudException e) {
                return R.string.message_byoc_error;
            } catch (Exception e) {
                return R.string.server_notwork_unavailable;
            }
            return 0;
        }

        /**
         * Shows an alert on error. For an offline device it offers a retry (a new task) or
         * continuing to confirmation without cloud data. Otherwise it moves on to CONFIRM_DIALOG,
         * including when no device matched.
         */
        @Override
        protected void onPostExecute(Integer result) {
            dismissProgressDialog();
            if (result != 0) {
                showAlertDialog(result.intValue(), null, null);
            } else {
                if (aopDeviceUpdateStatus != null) {
                    logHelper(Log.INFO, "wifi current version:" + aopDeviceUpdateStatus.currentFirmwareVersion + ",new version:" + aopDeviceUpdateStatus.newFirmwareVersion + ",updateType:" + aopDeviceUpdateStatus.updateType);
                }

                if (aopDeviceCurrentFirmware != null) {
                    logHelper(Log.INFO, "wifi current version:" + aopDeviceCurrentFirmware.currentFirmwareVersion + ",new version:" + aopDeviceCurrentFirmware.newFirmwareVersion);
                }
                // Offline here means the device was found but never reported status 2.
                if (aopDeviceInfo != null && aopDeviceInfo.status != 2) {
                    showAlertDialog(R.string.message_byoc_device_offline, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            retriveAOPDeviceTask = new RetriveAOPDeviceTask();
                            retriveAOPDeviceTask.execute();
                            dismissDialog();
                        }

                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            upgradeStep = FirmwareUpgradeStpes.CONFIRM_DIALOG;
                            updateFirmware();
                        }
                    });


                } else {
                    upgradeStep = FirmwareUpgradeStpes.CONFIRM_DIALOG;
                    updateFirmware();
                }
            }
        }


        /**
         * The progress dialog's cancel skips to confirmation, so the user is not stuck while the
         * device list is polled.
         */
        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.waiting_byoc_data);
            setOnProgressCancel(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    if (retriveAOPDeviceTask != null) {
                        retriveAOPDeviceTask.cancel(true);
                        retriveAOPDeviceTask = null;
                    }
                    upgradeStep = FirmwareUpgradeStpes.CONFIRM_DIALOG;
                    updateFirmware();
                }
            });
        }

    }


    /**
     * Same device lookup as RetriveAOPDeviceTask, but it keeps polling while the device is
     * missing. It then calls RemoteControl.installUpdate. On success onPostExecute records the
     * expected Wi-Fi version and wait values and moves to CHK_WIFI_UPGRADE.
     */
    private class RequestAOPDeviceUpgradeTask extends AsyncTask<Object, Object, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            long tickStart = System.currentTimeMillis();
            logHelper(Log.INFO, "RequestAOPDeviceUpgradeTask-doInBackground");

            try {
                if (!mCcdiClient.isLoggedIn()) {
                    logHelper(android.util.Log.ERROR, "AOP not logined");
                    return R.string.aop_user_account_unauth;
                }
            } catch (Exception e) {
                return R.string.message_byoc_error;
            }
            if (dataAccessService == null) {
                try {
                    dataAccessService = mCcdiClient.getDataAccessService();
                } catch (AcerCloudIllegalStateException e1) {
                    e1.printStackTrace();
                    logHelper(android.util.Log.ERROR, "getDataAccessService:" + e1.toString());
                    return R.string.message_byoc_error;
                }
            }

            if (dataAccessService == null) {
                logHelper(android.util.Log.ERROR, "getDataAccessService null");
                return R.string.message_byoc_error;
            }

            try {
                aopDeviceInfo = null;
                // Polls every 2 seconds for up to 60 seconds until the device reports status 2.
                while ((System.currentTimeMillis() - tickStart) < (60 * 1000)) {
                    List<com.galdador.aop.serviceclient.CcdiClient.DeviceInfo> deviceList = mCcdiClient.getDevices();
                    for (com.galdador.aop.serviceclient.CcdiClient.DeviceInfo deviceInfo : deviceList) {
                        logHelper(Log.INFO, "device: " + deviceInfo.className + "," + deviceInfo.name + "," + String.valueOf(deviceInfo.id) + "," + String.valueOf(deviceInfo.status));
                        if (deviceInfo.className.equals(DEVICE_CLASS_NAME) && deviceInfo.name.equals(aopDeviceName)) {
                            aopDeviceInfo = deviceInfo;
                        }
                    }
                    if (aopDeviceInfo != null && aopDeviceInfo.status == 2) {
                        break;
                    } else {
                        if (aopDeviceInfo == null) {
                            logHelper(android.util.Log.ERROR, "aopDeviceInfo not found");
                        } else {
                            logHelper(android.util.Log.ERROR, "aopDeviceInfo offline");
                        }
                        Thread.sleep(2000);
                    }
                }
                // A device that was found but never reached status 2 fails with the cloud error
                // text.
                if (aopDeviceInfo != null && aopDeviceInfo.status != 2) {
                    return R.string.message_byoc_error;
                }


                RemoteControl remoteControl = mCcdiClient.getRemoteControl();
                if (remoteControl != null) {
                    FirmwareUpdateStatus fus = new FirmwareUpdateStatus();
                    logHelper(Log.INFO, "RequestAOPDeviceUpgradeTask:remoteControl.installUpdate");
                    // A non-zero return aborts; the result object it fills is not read.
                    int ret = remoteControl.installUpdate(aopDeviceInfo.id, fus, DEVICE_OPERATION_TIMEOUT);

                    if (ret != 0) {
                        logHelper(android.util.Log.ERROR, "RequestAOPDeviceUpgradeTask:installUpdate failed:" + String.valueOf(ret));
                        return R.string.message_byoc_error;
                    }
                }
            } catch (AcerCloudException e) {
                return R.string.message_byoc_error;
            } catch (Exception e) {
                return R.string.server_notwork_unavailable;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {

            dismissProgressDialog();
            if (result != 0) {
                showAlertDialog(result.intValue(), null, null);
            } else {
                // Stores the values from the earlier update check so the upgrade can be followed
                // across restarts of this screen.
                SharedPreferences.Editor editor = devicePreference.edit();
                editor.putBoolean("wifiUpgrade", true);
                editor.putString("wifiVersion", aopDeviceUpdateStatus.newFirmwareVersion);
                editor.putInt("wifiWait", aopDeviceUpdateStatus.waitSeconds);
                editor.putInt("downloadStatus", aopDeviceUpdateStatus.downloadStatus);
                editor.apply();
                upgradeStep = FirmwareUpgradeStpes.CHK_WIFI_UPGRADE;
                updateFirmware();
            }
        }


        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.waiting_byoc_data);
        }

    }


    /**
     * Waits in two stages. First, up to 3 minutes for the cloud device to report status 2. Then up
     * to 30 minutes, polling checkIfNewUpdate every 2 seconds until updateType is 0; the Wi-Fi
     * version reported then is stored. It returns 0 on every path; a non-null
     * aopDeviceUpdateStatus tells onPostExecute that it finished.
     */
    private class CheckAOPDeviceUpgradeStatusTask extends AsyncTask<Object, Object, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            long tickStart = System.currentTimeMillis();
            logHelper(Log.INFO, "CheckAOPDeviceUpgradeStatusTask-doInBackground");

            try {
                if (!mCcdiClient.isLoggedIn()) {
                    logHelper(android.util.Log.ERROR, "AOP not logined");
                    return R.string.aop_user_account_unauth;
                }
            } catch (Exception e) {
                return R.string.message_byoc_error;
            }
            if (dataAccessService == null) {
                try {
                    dataAccessService = mCcdiClient.getDataAccessService();
                } catch (AcerCloudIllegalStateException e1) {
                    e1.printStackTrace();
                    logHelper(android.util.Log.ERROR, "getDataAccessService:" + e1.toString());
                    return R.string.message_byoc_error;
                }
            }

            if (dataAccessService == null) {
                logHelper(android.util.Log.ERROR, "getDataAccessService null");
                return R.string.message_byoc_error;
            }

            try {
                aopDeviceInfo = null;
                // First stage: the device must come back online within 3 minutes.
                while ((System.currentTimeMillis() - tickStart) < (3 * 60 * 1000)) {
                    List<com.galdador.aop.serviceclient.CcdiClient.DeviceInfo> deviceList = mCcdiClient.getDevices();
                    for (com.galdador.aop.serviceclient.CcdiClient.DeviceInfo deviceInfo : deviceList) {
                        logHelper(Log.INFO, "device: " + deviceInfo.className + "," + deviceInfo.name + "," + String.valueOf(deviceInfo.id) + "," + String.valueOf(deviceInfo.status));
                        if (deviceInfo.className.equals(DEVICE_CLASS_NAME) && deviceInfo.name.equals(aopDeviceName)) {
                            aopDeviceInfo = deviceInfo;
                        }
                    }
                    if (aopDeviceInfo != null && aopDeviceInfo.status == 2) {
                        break;
                    } else {
                        if (aopDeviceInfo == null) {
                            logHelper(Log.INFO, "aopDeviceInfo not found");
                        } else {
                            logHelper(Log.INFO, "aopDeviceInfo offline");
                        }
                        Thread.sleep(2000);
                    }
                }


                // Not online in time: returns with aopDeviceUpdateStatus untouched, so
                // onPostExecute shows the still-upgrading alert.
                if (aopDeviceInfo == null || aopDeviceInfo.status != 2)
                    return 0;
                tickStart = System.currentTimeMillis();
                // Cleared so that only a fresh updateType 0 result counts as finished.
                aopDeviceUpdateStatus = null;
                // Second stage: up to 30 minutes of 2-second polls.
                while ((System.currentTimeMillis() - tickStart) < (30 * 60 * 1000)) {
                    if (aopDeviceInfo != null && aopDeviceInfo.status == 2) {
                        RemoteControl remoteControl = mCcdiClient.getRemoteControl();
                        if (remoteControl != null) {
                            FirmwareUpdateStatus fus2 = new FirmwareUpdateStatus();
                            logHelper(Log.INFO, "call checkIfNewUpdate");
                            int ret = remoteControl.checkIfNewUpdate(aopDeviceInfo.id, fus2, DEVICE_OPERATION_TIMEOUT);
                            if (ret == 0) {
                                // updateType 0 ends the wait; other values keep polling.
                                if (fus2.updateType == 0) {
                                    aopDeviceUpdateStatus = fus2;
                                    try {
                                        FirmwareUpdateStatus fus3 = new FirmwareUpdateStatus();
                                        ret = remoteControl.getFirmwareVersion(aopDeviceInfo.id, fus3, DEVICE_OPERATION_TIMEOUT);
                                        // Both the field and the preference get the new version. A
                                        // failure here still ends the wait, because the update
                                        // status is already set.
                                        if (ret == 0 && fus3.currentFirmwareVersion != null && fus3.currentFirmwareVersion.length() > 0) {
                                            logHelper(android.util.Log.ERROR, "getFirmwareVersion after checkIfNewUpdate:" + fus3.currentFirmwareVersion);
                                            SharedPreferences.Editor editor = devicePreference.edit();
                                            editor.putString("wifiVersion", fus3.currentFirmwareVersion);
                                            wifiVersion = fus3.currentFirmwareVersion;
                                            editor.apply();
                                        }
                                    } catch (Exception ex) {

                                    }
                                    break;
                                } else {
                                    logHelper(Log.INFO, "checkIfNewUpdate updateType:" + String.valueOf(fus2.updateType));
                                }
                            } else {
                                logHelper(android.util.Log.ERROR, "checkIfNewUpdate failed:" + String.valueOf(ret));
                            }

                        }
                        Thread.sleep(2000);

                    } else {
                        Thread.sleep(2000);
                    }
                }


            } catch (AcerCloudException e) {
                logHelper(android.util.Log.ERROR, "AcerCloudException :" + e.toString());
                return 0;
            } catch (Exception e) {
                logHelper(android.util.Log.ERROR, "Exception :" + e.toString());
                return 0;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            logHelper(Log.INFO, "CheckAOPDeviceUpgradeStatusTask-onPostExecute");
            dismissProgressDialog();
            if (result != 0) {
                showAlertDialog(result.intValue(), null, null);
            } else {
                if (aopDeviceUpdateStatus != null) {
                    logHelper(Log.INFO, "aopDeviceUpdateStatus current version:" + aopDeviceUpdateStatus.currentFirmwareVersion + ",new version:" + aopDeviceUpdateStatus.newFirmwareVersion + ",updateType:" + aopDeviceUpdateStatus.updateType);
                }

                if (aopDeviceCurrentFirmware != null) {
                    logHelper(Log.INFO, "aopDeviceCurrentFirmware current version:" + aopDeviceCurrentFirmware.currentFirmwareVersion + ",new version:" + aopDeviceCurrentFirmware.newFirmwareVersion);
                }

                // Finished: wifiUpgrade is cleared and the machine goes on to the BLE download.
                // Otherwise the user can poll again or give up through finishFirmwareUpdate
                // without a message.
                if (aopDeviceInfo != null && aopDeviceInfo.status == 2 && aopDeviceUpdateStatus != null) {
                    SharedPreferences.Editor editor = devicePreference.edit();
                    editor.putBoolean("wifiUpgrade", false);
                    editor.apply();
                    upgradeStep = FirmwareUpgradeStpes.DOWNLOAD_BLE_FIRMWARE;
                    updateFirmware();
                } else {
                    // Retry starts a fresh task; give up resets the machine to STOP.
                    showAlertDialog(R.string.message_byoc_device_upgrading, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkAOPDeviceUpgradeStatusTask = new CheckAOPDeviceUpgradeStatusTask();
                            checkAOPDeviceUpgradeStatusTask.execute();
                            dismissDialog();
                        }

                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                            finishFirmwareUpdate(false, null);
                        }
                    });
                }
            }
        }


        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.check_wifi_upgrade);
        }

    }


    /**
     * Looks up the device once, with no polling, and unlinks the match if one is found; a missing
     * device still counts as success. onPostExecute then tells the server the device is unbound
     * and clears the local binding flags on a 200 reply before closing.
     */
    private class RequestAOPDeviceUnlinkTask extends AsyncTask<Object, Object, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            System.currentTimeMillis();
            logHelper(Log.INFO, "RequestAOPDeviceUnlinkTask-doInBackground." + aopDeviceName);

            try {
                if (!mCcdiClient.isLoggedIn()) {
                    logHelper(android.util.Log.ERROR, "AOP not logined");
                    return R.string.aop_user_account_unauth;
                }
            } catch (Exception e) {
                return R.string.message_byoc_error;
            }
            if (dataAccessService == null) {
                try {
                    dataAccessService = mCcdiClient.getDataAccessService();
                } catch (AcerCloudIllegalStateException e1) {
                    e1.printStackTrace();
                    logHelper(android.util.Log.ERROR, "getDataAccessService:" + e1.toString());
                    return R.string.message_byoc_error;
                }
            }

            if (dataAccessService == null) {
                logHelper(android.util.Log.ERROR, "getDataAccessService null");
                return R.string.message_byoc_error;
            }

            try {
                aopDeviceInfo = null;
                // A single read of the device list, unlike the polling loops of the other tasks.
                List<com.galdador.aop.serviceclient.CcdiClient.DeviceInfo> deviceList = mCcdiClient.getDevices();
                for (com.galdador.aop.serviceclient.CcdiClient.DeviceInfo deviceInfo : deviceList) {
                    logHelper(Log.INFO, "device: " + deviceInfo.className + "," + deviceInfo.name + "," + String.valueOf(deviceInfo.id) + "," + String.valueOf(deviceInfo.status));
                    if (deviceInfo.className.equals(DEVICE_CLASS_NAME) && deviceInfo.name.equals(aopDeviceName)) {
                        aopDeviceInfo = deviceInfo;
                    }
                }
                // The unlink result is only logged; it does not change the task's return value.
                if (aopDeviceInfo != null) {
                    int result = mCcdiClient.unlinkDevice(aopDeviceInfo.id);
                    logHelper(Log.INFO, "Unlink device " + aopDeviceInfo.className + "," + aopDeviceInfo.name + "," + String.valueOf(aopDeviceInfo.id) + "," + String.valueOf(aopDeviceInfo.status) + ",Res:" + String.valueOf(result));
                } else {
                    logHelper(Log.INFO, "Cannot find device");
                }
            } catch (AcerCloudException e) {
                logHelper(android.util.Log.ERROR, "AcerCloudException :" + e.toString());
                return R.string.message_byoc_error;
            } catch (Exception e) {
                logHelper(android.util.Log.ERROR, "Exception :" + e.toString());
                return R.string.server_notwork_unavailable;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            dismissProgressDialog();
            if (result != 0) {
                showAlertDialog(result.intValue(), null, null);
            } else {
                if (getActivity() != null) {
                    showProgressDialog(R.string.waiting_byoc_data);
                    // Sends status "n" with blank name, BLE MAC and SSID fields; onEasySetupFinish
                    // sends "y" with all of them.
                    BeltariaService.saveDevice(getActivity(), userId, "", wifiMac, "", "", "n", null, new BeltariaService.ServiceCallback() {
                        @Override
                        public void onCommandDone(int statusCode, String strResponse) {
                            parent.dismissProgressDialog();
                            if (statusCode == HttpStatus.SC_OK) {
                                // Local flags are cleared only after the server confirms, so a
                                // failed call leaves the device bound locally.
                                SharedPreferences.Editor editor = devicePreference.edit();
                                editor.putBoolean("connect", false);
                                editor.putBoolean("bind", false);
                                editor.putBoolean("bluetoothOnly", false);
                                editor.remove("values");
                                editor.putLong("historyFrom", -1);
                                editor.apply();
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }

                            } else {
                                if (getActivity() != null) {
                                    showAlertDialog(R.string.server_notwork_unavailable, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dismissDialog();
                                        }
                                    }, null);
                                }
                            }
                        }
                    });
                }
            }
        }


        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.waiting_byoc_data);
        }

    }

    /**
     * On Android 6 and later, request code 4002 continues a pending Wi-Fi setup; other codes go to
     * the superclass.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            switch (requestCode) {
                case 4002:
                    if (triggerWifiSetting) {
                        gotoWifiSettingActivity(false);
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
    }

    /**
     * Request code 4001 is the login request started in gotoWifiSettingActivity; its return
     * continues whichever Wi-Fi setup or update was waiting. The result code is not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG, "onActivityResult with requestCode = " + requestCode + ", resultCode = " + resultCode);

        switch (requestCode) {
            case 4001:
                if (triggerWifiSetting) {
                    gotoWifiSettingActivity(false);
                }
                if (triggerFWUpdate) {
                    updateFirmware();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void checkAOPData() {
        if (!checkAOPData)
            return;
        showProgressDialog(R.string.preference_waiting_aop_data);
        setOnProgressCancel(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                checkAOPData = false;
                showAlertDialog(R.string.preference_waiting_aop_data_confirm_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissProgressDialog();
                        dismissDialog();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkAOPData = true;
                        checkAOPData();
                    }
                });
            }
        });
        BeltariaService.queryDevice(context, userId, wifiMac, new BeltariaService.ServiceCallback() {
            @Override
            public void onCommandDone(int statusCode, String strResponse) {
                if (statusCode == HttpStatus.SC_OK) {
                    try {
                        JSONObject jsonResult = new JSONObject(strResponse);
                        JSONArray jsonArray = jsonResult.getJSONArray("data");
                        for (int i = 0, max = jsonArray.length(); i < max; i++) {
                            JSONObject jsonDevice = jsonArray.getJSONObject(i);
                            if (jsonDevice.getString("bleMac").equalsIgnoreCase(macAddress) && jsonDevice.getString("mac").equalsIgnoreCase(wifiMac) && jsonDevice.getString("status").equalsIgnoreCase("y") && jsonDevice.has("sensors")) {
                                dismissProgressDialog();
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkAOPData();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Handles the Easy Setup broadcast's cloud device name. It stores the Wi-Fi MAC, the name and
     * the pending-push flag first, so if the server save fails, onResume sends it again; a 200
     * reply clears the flag.
     */
    void onEasySetupFinish(String aopDeviceName) {
        logHelper(Log.INFO, "onEasySetupFinish:" + aopDeviceName);
        wifiMac = device.getWifiMac();
        SharedPreferences.Editor editor = devicePreference.edit();
        editor.putString("WifiMac", wifiMac);
        editor.putString("WifiName", aopDeviceName);
        editor.putString("aopDeviceId", aopDeviceName);
        editor.putBoolean("NeedPushWifiCong2Server", true);
        editor.apply();
        String deviceName = devicePreference.getString("name", null);
        // The parameter hides the field of the same name; the field picks up the new aopDeviceId
        // at the next onResume.
        BeltariaService.saveDevice(context, userId, deviceName, wifiMac, macAddress, aopDeviceName, "y", null, new BeltariaService.ServiceCallback() {

            @Override
            public void onCommandDone(int statusCode, String strResponse) {
                if (statusCode == HttpStatus.SC_OK) {
                    try {
                        SharedPreferences.Editor editor = devicePreference.edit();
                        editor.putBoolean("NeedPushWifiCong2Server", false);
                        editor.apply();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }
}
