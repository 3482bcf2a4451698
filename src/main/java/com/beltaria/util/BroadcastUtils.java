/*
 * Runs a repeating Bluetooth LE scan and reports advertisements to the caller on the main thread.
 * resumeScan checks location permission and location services on Lollipop and later, then posts
 * the scanSwitch runnable. scanSwitch starts and stops the platform scan in cycles, using the
 * newer scanner API or startLeScan depending on the API level. Both scan callbacks wrap each
 * result in a RecordRunnlable posted to the main-looper handler, which compares the record with
 * the last one seen for that address. bScanSwitch says whether the cycle should keep going, and
 * bScanMode tracks whether a platform scan is believed to be running.
 */
package com.beltaria.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.galdador.airmonitor.R;
import com.beltaria.ui.R2Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastUtils {
    private static final Logger LOG = LoggerFactory.getLogger(BroadcastUtils.class);

    /**
     * These are the return codes of resumeScan. The request code below is passed to
     * requestPermissions so the activity can match the permission result.
     */
    public static final int RESUME_SCAN_OK = 0;
    public static final int RESUME_SCAN_NEED_ENABLE_BLE = 1;
    public static final int RESUME_SCAN_NEED_PERMISSION = 2;
    public static final int REQUEST_ASK_LOCATION_PERMISSIONS = 3000;

    BroadcastScanCallback callback = null;
    RSSIUpdatedCallback rssiUpdated = null;

    public static int DeviceSearchTimeout = 10000;

    /**
     * Holds the last raw scan record for each device address. It is read and written only inside
     * RecordRunnlable.run, which runs on the main-looper handler.
     */
    Map<String, byte[]> mapLastRecord = new HashMap<String, byte[]>();

    /**
     * resumeScan sets this to true and stopScan sets it to false. When scanSwitch sees false, it
     * stops any running scan and does not schedule itself again.
     */
    private boolean bScanSwitch = false;
    /**
     * Scan callback for versions before Lollipop. Each result is posted to the main thread instead
     * of being handled on the callback thread.
     */
    BluetoothAdapter.LeScanCallback leScanCallback4 = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            handler.post(new RecordRunnlable(device, scanRecord, rssi));
        }
    };
    /**
     * This callback is built only when SDK_INT >= LOLLIPOP, and it stays null otherwise.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback leScanCallback;

    private R2Activity activity;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private boolean bScanMode;


    private static final String TAG = "BroadcastUtils";
    private Context context;
    private Handler handler;

    public interface BroadcastScanCallback {
        void callback(String address, String name, byte[] scanRecord);
    }

    public interface RSSIUpdatedCallback {
        void callback(String address, int rssi);
    }

    public BroadcastUtils(R2Activity activity, Context context, BroadcastScanCallback callback) {
        this.context = context;
        this.callback = callback;
        this.activity = activity;
        // The handler uses the context's main looper, so record handling, the scan cycle and the
        // retry in onScanFailed all run on the main thread.
        handler = new Handler(context.getMainLooper());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createObjectForLollipop();
        }

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Static helper that needs no instance. It returns whether the package manager reports the
     * Bluetooth LE system feature.
     */
    public static boolean supportBluetoothLE(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createObjectForLollipop() {
        leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                // A result that arrives while scanning is not marked active marks it so. The
                // pending toggle is then replaced by a stop due in 3 seconds.
                if (!bScanMode) {
                    bScanMode = true;
                    Log.d(TAG, "ScanMode true");
                    LOG.debug("ScanMode true");
                    handler.removeCallbacks(scanSwitch);
                    handler.postDelayed(scanSwitch, 3000);
                }

                try {
                    BluetoothDevice device = result.getDevice();
                    // If getScanRecord returns null, or reading the result throws anything else,
                    // the exception is logged and that result is dropped.
                    handler.post(new RecordRunnlable(device, result.getScanRecord().getBytes(), result.getRssi()));
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // When a scan is already running, stopScan cancels the pending toggle and clears
                // bScanSwitch, and a full resumeScan follows 1 second later. Any other error only
                // clears bScanMode. The scanSwitch run that is already scheduled then sees false
                // and starts a new scan.
                if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                    Log.i(TAG, "onScanFailed:SCAN_FAILED_ALREADY_STARTED");
                    LOG.info("onScanFailed:SCAN_FAILED_ALREADY_STARTED");
                    bScanMode = true;
                    stopScan();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resumeScan();
                        }
                    }, 1000);
                } else {
                    bScanMode = false;
                    Log.e(TAG, "onScanFailed:" + String.valueOf(errorCode));
                    LOG.error("onScanFailed:" + String.valueOf(errorCode));
                }
            }
        };
    }

    private boolean ingoreDuplicate = true;

    class RecordRunnlable implements Runnable {
        BluetoothDevice device;
        long time;
        byte[] scanRecord;
        int rssi;

        /**
         * time records when the result arrived, in milliseconds, rather than when run executes on
         * the handler.
         */
        RecordRunnlable(BluetoothDevice device, byte[] scanRecord, int rssi) {
            this.device = device;
            this.time = Calendar.getInstance().getTimeInMillis();
            this.scanRecord = scanRecord;
            this.rssi = rssi;
        }

        @Override
        public void run() {
            String key = device.getAddress();
            String name = device.getName();
            // Arrays.equals compares contents. A record that is byte-for-byte equal to the stored
            // one for this address is treated as a duplicate and triggers only the RSSI callback.
            // A new or changed record is stored and goes to both callbacks.
            if (ingoreDuplicate && mapLastRecord.containsKey(key) && Arrays.equals(mapLastRecord.get(key), scanRecord)) {
                if (rssiUpdated != null) {
                    rssiUpdated.callback(key, rssi);
                }
            } else {
                mapLastRecord.put(key, scanRecord);
                if (BroadcastUtils.this.callback != null) {
                    BroadcastUtils.this.callback.callback(key, name, scanRecord);
                }
                if (rssiUpdated != null) {
                    rssiUpdated.callback(key, rssi);
                }
            }
        }
    }


    // Toggles scanning on and off periodically while the scan switch is on
    private Runnable scanSwitch = new Runnable() {
        @Override
        public void run() {
            // Timing on Lollipop: a scan runs for 5 s (the delay set after startScan), the stop
            // branch falls through to the 1 s delay, and then a new scan starts. Before Lollipop
            // the pattern is 3 s on and 1 s off. If startLeScan returns false, bScanMode stays
            // false and the start is retried after 1 s.
            try {
                Log.d(TAG, "scanSwitch:" + bScanMode);
                LOG.debug("scanSwitch:" + bScanMode);
                // When the switch is off, any running scan is stopped and the method returns
                // without rescheduling, which ends the cycle.
                if (!bScanSwitch) {
                    if (bScanMode) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Log.d(TAG, "call stopScan");
                            LOG.debug("call stopScan");
                            bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
                            bScanMode = false;
                        } else {
                            bluetoothAdapter.stopLeScan(leScanCallback4);
                            bScanMode = false;
                        }
                    }
                    return;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (bScanMode == false) {
                            // The filter list holds one ScanFilter built with no criteria, so it
                            // does not restrict which devices are reported. Low-latency mode is
                            // used while the 5 s window is open.
                            ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
                            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                            List<ScanFilter> scanFilterList = new ArrayList<>();
                            scanFilterList.add(scanFilterBuilder.build());

                            Log.d(TAG, "call startScan");
                            LOG.debug("call startScan");
                            bluetoothAdapter.getBluetoothLeScanner().
                                    startScan(scanFilterList, scanSettingsBuilder.build(), leScanCallback);
                            bScanMode = true;

                            // On Lollipop and later a scan started here is stopped after 5 seconds.
                            handler.removeCallbacks(scanSwitch);
                            handler.postDelayed(scanSwitch, 5000);
                            return;
                        } else {
                            Log.d(TAG, "call stopScan");
                            LOG.debug("call stopScan");
                            bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
                            bScanMode = false;
                        }
                    } else {
                        if (bScanMode == false) {
                            Log.d(TAG, "call startLeScan");
                            LOG.debug("call startLeScan");
                            bScanMode = bluetoothAdapter.startLeScan(leScanCallback4);
                        } else {
                            bluetoothAdapter.stopLeScan(leScanCallback4);
                            bScanMode = false;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception, for example getBluetoothLeScanner returning null while Bluetooth
                // is off, marks the scan as stopped. The next pass, 1 s later, then tries to start
                // again.
                bScanMode = false;
            }
            // Only the stop paths and the pre-Lollipop start reach this point, because the
            // Lollipop start branch has already returned after scheduling its own 5 s delay.
            if (bScanMode) {
                handler.removeCallbacks(scanSwitch);
                handler.postDelayed(scanSwitch, 3000);
            } else {
                handler.removeCallbacks(scanSwitch);
                handler.postDelayed(scanSwitch, 1000);
            }
        }
    };

    public int resumeScan() {
        Log.d(TAG, "resumeScan start");
        LOG.debug("resumeScan start");

        // The switch is turned on and the mode cleared before the checks. On the NEED_PERMISSION
        // paths the switch stays on, but no scanSwitch run is scheduled.
        bScanSwitch = true;
        bScanMode = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, the scan is started only after coarse location has been
            // granted.
            int permissionLevel = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionLevel != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "shouldShowRequestPermissionRationale");
                LOG.debug("shouldShowRequestPermissionRationale");
                // If a rationale should be shown, a dialog appears first: its positive button
                // requests both coarse and fine location, and its negative button finishes the
                // activity. Otherwise the request is made directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Log.d(TAG, "activity.showAlertDialog");
                    activity.showAlertDialog(R.string.dialog_permission_location_message, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "requestPermissions");
                            LOG.debug("requestPermissions");
                            activity.dismissDialog();
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ASK_LOCATION_PERMISSIONS);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.dismissDialog();
                            activity.finish();
                        }
                    });
                } else {
                    Log.d(TAG, "requestPermissions");
                    LOG.debug("requestPermissions");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ASK_LOCATION_PERMISSIONS);
                }

                return RESUME_SCAN_NEED_PERMISSION;
            }

            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;
            // An exception from isProviderEnabled is treated as that provider being disabled. The
            // dialog is shown only when both GPS and network are off.
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }
            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }

            if (gps_enabled == false && network_enabled == false) {
                Log.d(TAG, "no gps");
                LOG.debug("no gps");

                activity.showAlertDialog(R.string.dialog_turnon_location_message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "request gps");
                        LOG.debug("request gps");

                        activity.dismissDialog();
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(myIntent);

                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.dismissDialog();
                    }
                });

                return RESUME_SCAN_NEED_PERMISSION;
            }
        }

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // Any pending scanSwitch is removed before posting, so two cycles never run side by side.
        // If Bluetooth is off, the method returns NEED_ENABLE_BLE and no cycle is scheduled.
        if (bluetoothAdapter.isEnabled()) {
            handler.removeCallbacks(scanSwitch);
            handler.post(scanSwitch);
            return RESUME_SCAN_OK;
        } else {
            LOG.error("Bluetooth is disabled.");
            return RESUME_SCAN_NEED_ENABLE_BLE;
        }
    }

    public void enableBluetooth() {
        if (!bluetoothAdapter.isEnabled()) {
            // BluetoothAdapter.enable returns before the adapter is actually on, so isEnabled can
            // still be false right after this call.
            bluetoothAdapter.enable();
        }
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    public void stopScan() {
        Log.d(TAG, "stopScan");
        LOG.debug("stopScan");

        // The pending toggle is cancelled and the switch cleared before stopping, so scanSwitch
        // cannot restart the scan afterwards. Exceptions from the Lollipop scanner are ignored.
        handler.removeCallbacks(scanSwitch);
        bScanSwitch = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(leScanCallback);
                }
            } catch (Exception ex) {
            }
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback4);
        }
        bScanMode = false;
    }

    /**
     * This reports bScanMode, which shows whether the current cycle is in its on phase, not
     * whether cycling is enabled.
     */
    public boolean isScanning() {
        return bScanMode;
    }

    public void setRSSIUpdated(RSSIUpdatedCallback rssiUpdated) {
        this.rssiUpdated = rssiUpdated;
    }

    /**
     * Clears only the mode flag and does not stop a platform scan. The next scanSwitch pass with
     * the switch on will call start again.
     */
    public void setInit() {
        bScanMode = false;
    }

}
