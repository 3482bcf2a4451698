/*
 * Shows the bound air sensors listed in shared preferences and keeps their BLE signal state
 * current while the screen is in the foreground. onResume starts scanning through BroadcastUtils
 * and schedules a rebuild of deviceAdapter. Each RSSI report updates the matching entry and drives
 * runnableCheck, which rebuilds the list only when three seconds have passed since the last
 * rebuild. Tapping a row opens DevicePreferenceActivity for that address; the add button either
 * asks to turn Bluetooth on or opens DeviceNewActivity. A Bluetooth state receiver, registered
 * only on BLE-capable hardware, stops and resumes scanning and finishes a pending add once the
 * radio is on.
 */
package com.galdador.airmonitor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.ui.R2Activity;
import com.beltaria.util.BroadcastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCenterR2 extends R2Activity implements BroadcastUtils.RSSIUpdatedCallback {
    private static final String TAG = "DeviceCenterR2";
    /**
     * Application context, used for BroadcastUtils and for launching activities, which is why
     * those intents carry FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;

    private static final Logger LOG = LoggerFactory.getLogger(DeviceCenterR2.class);

    private BroadcastUtils broadcastUtils;
    private ListView lvDevices;
    private boolean isAlive;
    /**
     * Device whose settings screen is waiting to open; gotoDeviceSetting sets it and clears it
     * again once the activity has been started.
     */
    private IOTBeltaRiaDevice triggerSetting;
    Handler handler;
    /**
     * Fallback title for rows whose preferences have no name key at all, taken from the app name
     * string in onCreate.
     */
    String defaultDeviceName;

    ImageView ivButtonNew;

    /**
     * Ends a search wait: drops the progress dialog and shows a not-found alert whose button only
     * closes it.
     */
    protected Runnable runnableSearchTimeout = new Runnable() {
        @Override
        public void run() {
            dismissProgressDialog();
            showAlertDialog(R.string.device_blue_not_found, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            }, null);
        }
    };

    /**
     * Bound devices shown by deviceAdapter; rebuilt from preferences on each invalidate, reusing
     * existing objects so RSSI and tick values survive a rebuild.
     */
    List<IOTBeltaRiaDevice> devices = new ArrayList<>();
    PickerAdapter pickerAdapter = null;
    Dialog pickerDialog;
    boolean supportBLE;

    /**
     * Time of the last deviceAdapter rebuild; starting at -1 makes the first runnableCheck always
     * rebuild.
     */
    long tickDeviceAdapter = -1;
    /**
     * Fires when no supported device has been found before the scan timeout; its alert button
     * re-clicks the add button, so the user gets another attempt.
     */
    Runnable runnableScanTimeout = new Runnable() {
        @Override
        public void run() {
            if(pickerDialog != null) {
                pickerDialog.dismiss();
            }
            showAlertDialog(R.string.device_blue_not_found, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(ivButtonNew != null)
                        ivButtonNew.performClick();
                }
            }, null);
        }
    };

    /**
     * Read from the default preferences in onCreate; when true each row's RSSI text is made
     * visible.
     */
    private boolean debugMode = false;
    /**
     * Set when the user agrees to turn Bluetooth on from the add button; mReceiver consumes it on
     * STATE_ON to repeat the click.
     */
    private boolean triggerNew = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_center_r2);

        lvDevices = (ListView)findViewById(R.id.device_center_list);
        // The adapter starts empty; rows appear only after the delayed invalidate posted in
        // onResume rebuilds the list.
        lvDevices.setAdapter(deviceAdapter);
        lvDevices.setClickable(true);

        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick");
                // getItem returns null for a position past the end of devices, hence the null
                // check below.
                IOTBeltaRiaDevice item = (IOTBeltaRiaDevice)deviceAdapter.getItem(position);
                if(item != null)
                    gotoDeviceSetting(item);
                else
                    Log.d(TAG, "IOTBeltaRiaDevice null." + String.valueOf(id)); }
        });

        context = getApplicationContext();
        handler = new Handler(getMainLooper());

        // Checked once here; gotoDeviceSetting, onButtonNew, onResume and onPause all branch on
        // it.
        supportBLE = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        // broadcastCallback receives scan results and this activity receives RSSI updates through
        // callback().
        broadcastUtils = new BroadcastUtils(this, context, broadcastCallback);
        broadcastUtils.setRSSIUpdated(this);

        ivButtonNew = (ImageView)findViewById(R.id.device_center_add);
        if(ivButtonNew != null) {
            ivButtonNew.setClickable(true);
            ivButtonNew.setOnClickListener(onButtonNew);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        debugMode = sp.getBoolean("debugMode", false);

        defaultDeviceName = getString(R.string.app_name);
    }

    /**
     * Opens the settings screen for a bound device, or shows a no-BLE alert and returns with
     * triggerSetting still set.
     */
    private void gotoDeviceSetting(IOTBeltaRiaDevice item) {
        triggerSetting = item;

        if(!supportBLE){
            showAlertDialog(R.string.no_ble_support, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            }, null);
            return;
        }
        if (triggerSetting != null) {
            Intent it = new Intent(context, DevicePreferenceActivity.class);
            it.putExtra("macAddress", triggerSetting.getMac());
            // Required because the intent is started from the application context rather than from
            // an activity.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            triggerSetting = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isAlive = true;
        Log.i(TAG, "DeviceCenterR2:onResume");
        LOG.info("DeviceCenterR2:onResume");
        // Rebuilds the bound-device list 300 ms after resuming, so names or bindings changed in
        // other screens are reloaded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.notifyDataSetInvalidated();
            }
        }, 300);

        // The receiver is registered only here, so on hardware without BLE it is never registered.
        if(supportBLE) {
            broadcastUtils.resumeScan();

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mReceiver, filter);
        }
    }

    @Override
    protected void onPause() {

        isAlive = false;
        LOG.info("DeviceCenterR2:onPause");
        broadcastUtils.stopScan();

        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which happens when supportBLE is false; the error is only logged.
        try {
            unregisterReceiver(mReceiver);
        }
        catch (Exception ex) {
            logHelper(Log.INFO, "unregisterReceiver:" + ex.toString());
        }

        // Removing these stops the timeouts and the runnableCheck loop while paused; the loop
        // restarts on the next RSSI callback after resuming.
        handler.removeCallbacks(runnableSearchTimeout);
        handler.removeCallbacks(runnableScanTimeout);
        handler.removeCallbacks(runnableCheck);

        if(pickerDialog != null) {
            pickerDialog.dismiss();
        }

        // clear stops the picker's repost loop before the reference is dropped; otherwise
        // runnableInvalid would keep rescheduling itself on the handler.
        if(pickerAdapter != null) {
            pickerAdapter.clear();
            pickerAdapter = null;
        }

        super.onPause();
    }

    @Override
    public void callback(String mac, int rssi) {
        if(pickerAdapter != null) {
            pickerAdapter.updateRSSI(mac, rssi);
        }

        for(IOTBeltaRiaDevice device:devices) {
            if(device.getMac().equalsIgnoreCase(mac)) {
                device.setRSSI(rssi);
                device.setBleTick(System.currentTimeMillis());
                // Each match posts runnableCheck immediately; that runnable removes its own
                // pending copies, so only one delayed instance stays queued.
                handler.post(runnableCheck);
                break;
            }
        }

        // If a settings request is still pending for this address, retries it; a successful launch
        // clears triggerSetting, so it fires once per request.
        if(triggerSetting != null &&
                triggerSetting.getMac().equalsIgnoreCase(mac)) {

            gotoDeviceSetting(triggerSetting);
        }
    }

    /**
     * Lists nearby supported devices that are not bound yet, fed by broadcastCallback; mapDevices
     * holds every device seen and listDevice only the recent ones, sorted for display.
     */
    class PickerAdapter extends BaseAdapter {
        Context context;
        Handler handler;
        String availableDeviceDescription;

        ListView parentView;
        Map<String, IOTBeltaRiaDevice> mapDevices = new HashMap<String, IOTBeltaRiaDevice>();
        List<IOTBeltaRiaDevice> listDevice = new ArrayList<IOTBeltaRiaDevice>();

        /**
         * Devices not heard for 30 s drop out of listDevice but stay in mapDevices, and reappear
         * if they are heard again.
         */
        int dataTimeout = 30 * 1000;
        int refreshTimeout = 5 * 1000;
        boolean dataDirty = false;

        public PickerAdapter(Context context, Handler handler) {
            this.context = context;
            this.handler = handler;
            // Starts the runnableInvalid refresh loop one second after construction; clear() must
            // be called to stop it.
            this.handler.postDelayed(runnableInvalid, 1 * 1000);
            availableDeviceDescription = context.getString(R.string.preference_device_center_description);
        }

        @Override
        public int getCount() {
            return listDevice.size();
        }

        @Override
        public Object getItem(int position) {
            return listDevice.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView title;
            TextView subtitle;
            ImageView iv;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Kept so notifyDataSetInvalidated can save and restore the scroll position of this
            // list.
            parentView = (ListView)parent;

            ViewHolder vh;
            IOTBeltaRiaDevice sensor = (IOTBeltaRiaDevice)getItem(position);
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_device_center_available, parent,false);
                vh.title = (TextView)convertView.findViewById(android.R.id.title);
                vh.subtitle = (TextView)convertView.findViewById(android.R.id.summary);
                vh.iv = (ImageView) convertView.findViewById(R.id.device_center_add);
                convertView.setTag(vh);
            }else
                vh = (ViewHolder)convertView.getTag();

            String macAddress = sensor.getMac();
            vh.title.setText(macAddress);
            // A non-empty name stored in the device's own preferences replaces the MAC title.
            SharedPreferences device_preference = getSharedPreferences("DEVICE_" + macAddress,  Context.MODE_MULTI_PROCESS);
            String name = device_preference.getString("name", "");
            if(name != null && name.length() > 0)
                vh.title.setText(name);

            if(vh.subtitle != null)
                vh.subtitle.setText(String.format(availableDeviceDescription, macAddress, sensor.getRSSI()));

            parentView = (ListView)parent;

            return convertView;
        }

        /**
         * Updates only devices already found; the map key must match exactly, unlike the
         * case-insensitive match used for bound devices.
         */
        public void updateRSSI(String mac, int rssi) {
            if(mapDevices.containsKey(mac)){
                dataDirty = true;
                IOTBeltaRiaDevice device = mapDevices.get(mac);
                device.setRSSI(rssi);
                device.setBleTick(System.currentTimeMillis());
            }
        }

        /**
         * Adds a device on its first sighting only; later sightings of the same address keep the
         * original name and tick, and updateRSSI refreshes the tick.
         */
        public void deviceFind(String mac, String name) {
            if(!mapDevices.containsKey(mac)){
                Log.d(TAG, "deviceFind");
                IOTBeltaRiaDevice device = new IOTBeltaRiaDevice();
                device.setMac(mac);
                device.setName(name);
                device.setBleTick(System.currentTimeMillis());
                mapDevices.put(mac, device);
                dataDirty = true;
            }
        }

        /**
         * Stops the refresh loop; the maps are not emptied.
         */
        public void clear() {
            handler.removeCallbacks(runnableInvalid);
        }

        /**
         * Refreshes the list only when data changed since the last run, polling every second while
         * the list is empty and every five seconds once it has rows.
         */
        Runnable runnableInvalid = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "runnableInvalid");

                if(dataDirty) {
                    notifyDataSetInvalidated();
                    dataDirty = false;
                }

                if(getCount() == 0) {
                    handler.postDelayed(runnableInvalid, 1 * 1000);
                }
                else {
                    handler.postDelayed(runnableInvalid, refreshTimeout);
                }
            }
        };


        /**
         * Rebuilds listDevice from mapDevices, keeping devices seen within dataTimeout, for
         * example one last heard 31 s ago is left out.
         */
        @Override
        public void notifyDataSetInvalidated() {
            Log.d(TAG, "notifyDataSetInvalidated");

            listDevice.clear();

            Iterator<Map.Entry<String, IOTBeltaRiaDevice>> it = mapDevices.entrySet().iterator();
            IOTBeltaRiaDevice device;
            long currentTick = System.currentTimeMillis();
            while(it.hasNext()) {

                Map.Entry<String, IOTBeltaRiaDevice> next = it.next();
                device = next.getValue();

                if(currentTick - device.getBleTick() <= dataTimeout) {
                    listDevice.add(device);
                }
            }

            // Sorts strongest signal first: comparing RSSI -40 with -70 gives -70 - (-40) = -30,
            // so the -40 device comes first.
            Collections.sort(listDevice, new Comparator<IOTBeltaRiaDevice>() {
                @Override
                public int compare(IOTBeltaRiaDevice lhs, IOTBeltaRiaDevice rhs) {
                    return rhs.getRSSI() - lhs.getRSSI();
                }
            });

            // save index and top position
            int index = -1;
            int top = -1;
            // Records the first visible row and its pixel offset so the view does not jump after
            // the rows are re-sorted.
            if(parentView != null) {
                index = parentView.getFirstVisiblePosition();
                View v = parentView.getChildAt(0);
                top = (v == null) ? 0 : v.getTop();
            }

            // Tells the list to re-query before the saved position is restored; the restore is
            // skipped when no list view has been captured yet.
            super.notifyDataSetInvalidated();

            // restore index and top position
            if(index >= 0)
                parentView.setSelectionFromTop(index, top);
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request 3000 a refused coarse-location permission closes the activity, and a granted
        // one resumes scanning; other codes go to the superclass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                case 3000:
                    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        finish();
                    }
                    else {
                        broadcastUtils.resumeScan();
                    }
                    break;

                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * Handles the add button in three cases: no BLE hardware, Bluetooth off, or ready to add a
     * device.
     */
    private View.OnClickListener onButtonNew = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(!supportBLE) {
                // 沒有藍芽
                showAlertDialog(R.string.no_ble_support, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                }, null);
            }
            else if(!broadcastUtils.isBluetoothEnabled()){
                // 開藍芽
                showAlertDialog(R.string.dialog_button_ble_permission_content, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Enabling is asynchronous; triggerNew lets mReceiver click this button
                        // again once the adapter reports STATE_ON, which then takes the last
                        // branch.
                        broadcastUtils.enableBluetooth();
                        triggerNew = true;
                        showProgressDialog(R.string.message_waiting_response);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
            }
            else {
                // 掃描新裝置
                Intent intent = new Intent(getApplicationContext(), DeviceNewActivity.class);
                // Needed because the activity is started from the application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        }
    };

    /**
     * Shows bound devices; its notifyDataSetInvalidated reloads devices from preferences rather
     * than only redrawing.
     */
    private BaseAdapter deviceAdapter = new BaseAdapter() {
        @Override
        public void notifyDataSetInvalidated() {

            Log.d(TAG, "notifyDataSetInvalidated");

            // Marks every known device disabled; the ones still bound are re-enabled below and the
            // rest are removed afterwards.
            Iterator<IOTBeltaRiaDevice> iter = devices.iterator();
            while(iter.hasNext()) {
                IOTBeltaRiaDevice device = iter.next();

                device.setEnable(false);
            }
            SharedPreferences sp = getSharedPreferences("R2Sensors",  Context.MODE_MULTI_PROCESS);
            // With no stored address set nothing is re-enabled, so the sweep below empties the
            // list.
            Set<String> address = sp.getStringSet("BleAddresses", null);
            if (address != null) {
                Log.d(TAG, "address:" + address);

                SharedPreferences registedDevicePref;

                for(String macAddress:address) {

                    registedDevicePref = getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);

                    // Addresses whose preferences lack bind=true are skipped, so they are removed
                    // by the sweep.
                    if(registedDevicePref == null || !registedDevicePref.getBoolean("bind", false))
                        continue;

                    IOTBeltaRiaDevice device = null;
                    // Reuses the existing object for this address so its RSSI and BLE tick are
                    // kept.
                    iter = devices.iterator();
                    while (iter.hasNext()) {
                        IOTBeltaRiaDevice existDevice = iter.next();

                        if (existDevice.getMac().equalsIgnoreCase(macAddress)) {
                            device = existDevice;
                            break;
                        }
                    }

                    if(device == null) {
                        device = new IOTBeltaRiaDevice();
                        device.setMac(macAddress);
                        devices.add(device);
                    }

                    // A missing name becomes the empty string, which the sort below puts at the
                    // end.
                    String deviceName = registedDevicePref.getString("name", "");
                    device.setName(deviceName);
                    device.setEnable(true);
                }
            }

            // Sweep: removes devices not re-enabled, for example list A, B with preferences
            // binding B and C leaves B with its old RSSI and adds C.
            iter = devices.iterator();
            while(iter.hasNext()){
                IOTBeltaRiaDevice device = iter.next();
                if(!device.isEnable()) {
                    iter.remove();
                }
            }

            // devices without a name go last
            Collections.sort(devices, new Comparator<IOTBeltaRiaDevice>() {
                @Override
                public int compare(IOTBeltaRiaDevice o1, IOTBeltaRiaDevice o2) {
                    // Example: names "b" and "" give -1, so "b" comes first; two named devices
                    // compare alphabetically ignoring case.
                    return "".equals(o1.getName())?1:"".equals(o2.getName())?-1:o1.getName().compareToIgnoreCase(o2.getName());
                }
            });

            // runnableCheck compares against this to skip rebuilds within three seconds of this
            // one.
            tickDeviceAdapter = System.currentTimeMillis();

            super.notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return devices == null ? 0 : devices.size();
        }

        @Override
        public Object getItem(int position) {
            if(devices != null && position < devices.size()) {
                Log.d(TAG, "items.get(position)");

                return devices.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView title;
            TextView subtitle;

            ImageView ivBLE;
            ImageView ivAOP;
            ImageView ivSetting;
            TextView rssi;
        }

        // Binds one row: title from the stored name or the app-name fallback, subtitle from the
        // MAC, and BLE icon and RSSI from the device's current state.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_device_center_r2, parent, false);

                vh.title = (TextView) convertView.findViewById(android.R.id.title);
                vh.subtitle = (TextView) convertView.findViewById(android.R.id.summary);

                vh.ivSetting = (ImageView) convertView.findViewById(R.id.device_center_setting);
                vh.ivBLE = (ImageView) convertView.findViewById(R.id.device_center_ble_status);
                vh.ivAOP = (ImageView) convertView.findViewById(R.id.device_center_aop_status);
                vh.rssi = (TextView) convertView.findViewById(R.id.device_rssi);

                // The RSSI view is made visible only in debug mode; otherwise it keeps the
                // visibility from the layout.
                if(debugMode)
                    vh.rssi.setVisibility(View.VISIBLE);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            IOTBeltaRiaDevice item = (IOTBeltaRiaDevice)getItem(position);
            if(item != null) {
                String macAddress = item.getMac();
                vh.title.setText(macAddress);

                SharedPreferences device_preference = getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
                // The app-name default applies only when the name key is absent; a stored empty
                // name keeps the MAC as the title.
                String name = device_preference.getString("name", defaultDeviceName);
                if(name == null)
                    name = defaultDeviceName;
                if(name != null && name.length() > 0)
                    vh.title.setText(name);

                String subtitle = macAddress;
                if(vh.subtitle != null)
                    vh.subtitle.setText(subtitle);

                if(vh.ivBLE != null) {
                    // The icon and the RSSI text both follow isBLEEnable, so the RSSI is blanked
                    // for devices not reported as enabled.
                    if(item.isBLEEnable()) {
                        vh.ivBLE.setImageResource(R.drawable.ble_status_on);
                    } else {
                        vh.ivBLE.setImageResource(R.drawable.ble_status_off);
                    }
                }
                if(vh.rssi != null) {
                    if(item.isBLEEnable()) {
                        vh.rssi.setText(String.valueOf(item.getRSSI()));
                    } else
                        vh.rssi.setText("");
                }
                if(debugMode)
                    vh.rssi.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    };

    /**
     * Throttled refresh: with the last rebuild at 10000 ms, a run at 12000 ms skips it (2000 ms),
     * and the rerun at 15000 ms rebuilds (5000 ms > 3000 ms).
     */
    Runnable runnableCheck = new Runnable() {
        @Override
        public void run() {
            if( (System.currentTimeMillis() - tickDeviceAdapter > 3 * 1000) &&
                    deviceAdapter != null)
                deviceAdapter.notifyDataSetInvalidated();

            // Removing first keeps a single pending copy however often callback() posts it, so the
            // loop runs every three seconds until onPause removes it.
            handler.removeCallbacks(runnableCheck);
            handler.postDelayed(runnableCheck, 3 * 1000);
        }
    };

    /**
     * Scan results are used only while pickerAdapter exists; results for bound addresses and
     * unsupported types are ignored.
     */
    private BroadcastUtils.BroadcastScanCallback broadcastCallback = new BroadcastUtils.BroadcastScanCallback() {
        @Override
        public void callback(String address, String name, byte[] scanRecord) {

            if(pickerAdapter == null)
                return;

            for(IOTBeltaRiaDevice device:devices) {
                if(device.getMac().equalsIgnoreCase(address)) {
                    return;
                }
            }

            // A supported device goes into the picker, and the first such hit cancels the
            // not-found scan timeout.
            if(IOTBeltaRiaDevice.supportDeviceType(name, scanRecord)) {
                pickerAdapter.deviceFind(address, name);

                handler.removeCallbacks(runnableScanTimeout);
            }
        }
    };

    /**
     * Tracks Bluetooth adapter state: scanning stops while the radio is off or changing state and
     * resumes when it is on.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        broadcastUtils.stopScan();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:

                        broadcastUtils.stopScan();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // An add that was waiting for Bluetooth is replayed instead of resuming
                        // the scan here; the flag is cleared first so it replays only once.
                        if(triggerNew) {
                            triggerNew = false;

                            ivButtonNew.performClick();
                        }
                        else {
                            broadcastUtils.resumeScan();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        broadcastUtils.stopScan();
                        break;
                }
            }
        }
    };
}
