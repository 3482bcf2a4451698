/*
 * Scans for nearby Bluetooth LE devices, lists the supported ones (or any device in debug mode)
 * that are not already bound, and on a tap saves the chosen device as bound and opens its
 * first-run screen. onResume checks for BLE support, loads the bound MACs, builds a PickerAdapter
 * and posts runnableRescan. Scan results reach broadcastCallback, which passes new devices to
 * PickerAdapter.deviceFind, and RSSI updates reach callback, which passes them to updateRSSI.
 * PickerAdapter rebuilds its visible list on a repeating handler tick. runnableScanTimeout raises
 * a not-found alert unless a found device cancels it, and onPause stops the scan, both runnables
 * and the state receiver.
 */
package com.galdador.airmonitor;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.ui.R2Activity;
import com.beltaria.util.BroadcastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class DeviceNewActivity extends R2Activity implements BroadcastUtils.RSSIUpdatedCallback {

	static {
		// Assigns the inherited TAG and LOG fields so that log lines carry this class's name.
		TAG = DeviceNewActivity.class.getSimpleName();
		LOG = LoggerFactory.getLogger(TAG);
	}

	/**
	 * Milliseconds, so 60 s. Each rescan arms it, and broadcastCallback cancels it when a
	 * supported device is found.
	 */
	public static final int SCANTIMEOUT 		= 60000;

	private BroadcastUtils broadcastUtils;
	TextView tvSelectOne 						= null;
	/**
	 * broadcastCallback checks this list for a case-insensitive MAC match, and each rescan clears
	 * it.
	 */
	ArrayList<IOTBeltaRiaDevice> devices 		= new ArrayList<IOTBeltaRiaDevice>();
	/**
	 * MACs whose DEVICE_<mac> preferences have bind set to true. broadcastCallback drops scan
	 * results with these exact MACs.
	 */
	ArrayList<String> bindDevices 				= new ArrayList<String>();
	PickerAdapter pickerAdapter 				= null;
	private Handler handler;
	private String defaultDeviceName;

	Runnable runnableRescan = new Runnable() {
		@Override
		public void run() {
			if (isAlive) {
				// The result picks the branch: Bluetooth off asks the user to enable it, a pending
				// location permission waits for onRequestPermissionsResult, and any other result
				// means scanning started.
				int ret = broadcastUtils.resumeScan();
				switch (ret) {
				// bluetooth has to be enabled first
				case BroadcastUtils.RESUME_SCAN_NEED_ENABLE_BLE:
					showAlertDialog(R.string.dialog_button_ble_permission_content, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							broadcastUtils.enableBluetooth();
							showProgressDialog(R.string.message_waiting_response);
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DeviceNewActivity.this.finish();
						}
					});
					break;
				// waiting for the location permission
				case BroadcastUtils.RESUME_SCAN_NEED_PERMISSION:
					break;
				default:
					// The rescan button stops the scan and reposts this runnable after 500 ms,
					// which restarts the whole sequence.
					showProgressDialog(getString(R.string.device_searching), getString(R.string.new_device_rescan), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							broadcastUtils.stopScan();
							handler.postDelayed(runnableRescan, 500);
						}
					});
					// Cancelling the searching dialog closes the activity instead of leaving it
					// without a dialog.
					setOnProgressCancel(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
					// Arms the not-found alert. The rescan also clears devices, so devices seen
					// earlier can be reported again.
					handler.postDelayed(runnableScanTimeout, SCANTIMEOUT);
					devices.clear();
					break;
				}
			}
		}
	};

	/**
	 * Runs only if no supported device arrived within SCANTIMEOUT. It stops the scan, and the
	 * alert's confirm button starts a fresh rescan.
	 */
	Runnable runnableScanTimeout = new Runnable() {
		@Override
		public void run() {
			if (isAlive) {
				broadcastUtils.stopScan();

				showAlertDialog(R.string.device_blue_not_found,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								handler.post(runnableRescan);
							}
						}, null);
			}
		}
	};
	private boolean debugMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_device);
		// BroadcastUtils delivers scan results to broadcastCallback and signal-strength updates to
		// this activity's callback(mac, rssi).
		broadcastUtils = new BroadcastUtils(this, getApplicationContext(), broadcastCallback);
		broadcastUtils.setRSSIUpdated(this);

		// A main-looper handler makes the scan runnables and the adapter refresh tick run on the
		// UI thread, next to the views they touch.
		handler = new Handler(getMainLooper());

		// deviceFind shows this app name instead of the broadcast names AM100 and AM110.
		defaultDeviceName = getString(R.string.app_name);

		ListView lvDevices = (ListView) findViewById(R.id.list_view);
		tvSelectOne = (TextView) findViewById(R.id.tvSelectOne);

		lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Positions refer to listDevice, the sorted snapshot taken at the last refresh,
				// not to the live map.
				IOTBeltaRiaDevice sensor = (IOTBeltaRiaDevice) pickerAdapter.getItem(position);
				if (sensor != null) {
					String mac = sensor.getMac();
					// Adds the MAC to a copy of the shared "BleAddresses" set only when it is
					// missing, and writes the set back; any other key in R2Sensors is kept.
					SharedPreferences preferenceDevice = getSharedPreferences("R2Sensors", Context.MODE_MULTI_PROCESS);
					Set<String> address = new HashSet<String>(preferenceDevice.getStringSet("BleAddresses", new HashSet<String>()));
					if (!address.contains(mac)) {
						address.add(mac);

						SharedPreferences.Editor editor = preferenceDevice.edit();
						editor.putStringSet("BleAddresses", address);
						editor.apply();
					}

					// Each device has its own DEVICE_<mac> file. An existing user name is kept,
					// the broadcast name always overwrites displayName, and bind and connect are
					// switched on.
					SharedPreferences preference = getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
					SharedPreferences.Editor editor = preference.edit();
					if(preference.getString("name", null) == null){
						editor.putString("name", sensor.getName());
					}
					editor.putString("displayName", sensor.getBroadcastName());
					editor.putBoolean("bind", true);
					editor.putBoolean("connect", true);
					editor.apply();

					// The first-run screen gets the MAC. This activity then finishes, so going
					// back does not return to the picker.
					Intent intent = new Intent(mContext, DeviceFirstRunActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("macAddress", sensor.getMac());
					mContext.startActivity(intent);

					finish();
				}
			}
		});

		TextView buttonExit = (TextView) findViewById(R.id.button_exit);
		if (buttonExit != null) {
			buttonExit.setClickable(true);
			buttonExit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		// When true, broadcastCallback accepts devices regardless of supportDeviceType.
		debugMode = preference.getBoolean("debugMode", false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Ensure low energy bluetooth is available on this phone
		if(!BroadcastUtils.supportBluetoothLE(getApplicationContext())){
			logHelper(Log.ERROR, "Not supportBluetoothLE");
			showAlertDialog(R.string.no_ble_support, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			}, null);
			
		} else{
			// Initialize bluetooth adapter
			broadcastUtils.setInit();
			// Posting instead of calling runs the first scan after onResume has returned.
			handler.post(runnableRescan);

			// Only addresses whose per-device file has bind set to true go into bindDevices. A
			// missing address set leaves the list unchanged.
			SharedPreferences preferenceDuplicate = getSharedPreferences("R2Sensors", Context.MODE_MULTI_PROCESS);
			Set<String> addressDuplicate = preferenceDuplicate.getStringSet("BleAddresses", null);
			if(addressDuplicate != null) {
				Log.d(TAG, "address:" + addressDuplicate);
				for (String address : addressDuplicate) {
					SharedPreferences preference = getSharedPreferences("DEVICE_" + address, Context.MODE_MULTI_PROCESS);
					if (preference != null && preference.getBoolean("bind", false)) {
						bindDevices.add(address);
					}
				}
			}
			
			ListView lvDevices = (ListView) findViewById(R.id.list_view);
			// Each resume builds a new adapter, and its constructor starts the refresh tick after
			// 1 s.
			pickerAdapter = new PickerAdapter(getApplicationContext(), handler);
			lvDevices.setAdapter(pickerAdapter);
			
			// listen for update bluetooth state
			IntentFilter filter = new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED);
			// Registration happens only in the BLE branch, so onPause wraps unregisterReceiver in
			// a try block for the case where it was never registered.
			this.registerReceiver(mReceiver, filter);
		}
	}

	 @Override
	 protected void onPause() {
		super.onPause();	
		broadcastUtils.stopScan();
		handler.removeCallbacks(runnableRescan);
		handler.removeCallbacks(runnableScanTimeout);
		try {
			if (mReceiver != null)
				this.unregisterReceiver(mReceiver);
		} catch (Exception ex) {
			logHelper(Log.ERROR, "unregisterReceiver failed" + ex.toString());
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// For request 3000, a denied coarse-location permission closes the activity. A granted one
		// resumes scanning directly, without the searching dialog or the timeout that
		// runnableRescan sets up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			switch (requestCode) {
				// coarse location request
				case 3000: {
					int hasCoarseLocationPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION");
					if (hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
						finish();
					} else {
						broadcastUtils.resumeScan();
					}

					break;
				}
				default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break;

			}
		}
	}

	/**
	 * Three checks drop a result: a bound MAC, an adapter not yet built, or a MAC already in
	 * devices. A result that passes is added if its name and scan record are a supported type, or
	 * if debug mode is on. deviceFind itself also drops repeated MACs and null names.
	 */
	BroadcastUtils.BroadcastScanCallback broadcastCallback = new BroadcastUtils.BroadcastScanCallback()
	{
		@Override
		public void callback(String deviceMac, String deviceName, byte[] scanRecord) {
			logHelper(Log.DEBUG, "broadcastCallback:" + deviceMac);
			// check if ble is already added to system
			if (bindDevices.contains(deviceMac)) {
				return;
			}
			if (pickerAdapter == null){
				return;
			}

			boolean preExisting = false;
			for (IOTBeltaRiaDevice device : devices){
				if (device.getMac().equalsIgnoreCase(deviceMac)) {
					preExisting = true;
					break;
				}
			}

			if (preExisting) {
				// device already added
				return;
			} else {
				// add device to system
				if ((IOTBeltaRiaDevice.supportDeviceType(deviceName, scanRecord) || debugMode)){				
					pickerAdapter.deviceFind(deviceMac, deviceName);
					handler.removeCallbacks(runnableScanTimeout);
					

					// getCount reads listDevice, which is refilled only on the refresh tick. The
					// first find leaves the count at 0, so the label appears on a later scan
					// result.
					if (pickerAdapter.getCount() > 0 && tvSelectOne != null) {
						tvSelectOne.setVisibility(View.VISIBLE);
					}

				}
			}

		}
	};

	/**
	 * mapDevices holds every device found, keyed by MAC. listDevice is the displayed snapshot that
	 * notifyDataSetInvalidated rebuilds.
	 */
	class PickerAdapter extends BaseAdapter {
		Context context;
		ListView parentView;
		Handler handler;
		Map<String, IOTBeltaRiaDevice> mapDevices = new HashMap<String, IOTBeltaRiaDevice>();
		List<IOTBeltaRiaDevice> listDevice = new ArrayList<IOTBeltaRiaDevice>(); 
		String availableDeviceDescription;
		/**
		 * Both values are milliseconds. A device whose last tick is older than 30 s is hidden but
		 * stays in the map. Refreshes run every 5 s once the list has entries, and every 1 s while
		 * it is empty.
		 */
		int dataTimeout = 30000;
		int refreshTimeout = 5000;
		
		public PickerAdapter(Context context, Handler handler) {
			this.context = context;
			this.handler = handler;
			this.handler.postDelayed(runnableInvalid, 1000);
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
			TextView rssi;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// The adapter keeps the ListView so that a refresh can restore the scroll position.
			parentView = (ListView) parent;
			IOTBeltaRiaDevice sensor = (IOTBeltaRiaDevice) getItem(position);
			
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_r2_new_device, parent, false);			
				vh.title = (TextView) convertView.findViewById(android.R.id.title);
				vh.subtitle = (TextView) convertView.findViewById(android.R.id.summary);
				vh.rssi = (TextView) convertView.findViewById(R.id.device_rssi);
				
				convertView.setTag(vh);
			} else {	
				vh = (ViewHolder) convertView.getTag();
			}

			String macAddress = sensor.getMac();
			vh.title.setText(macAddress);

			SharedPreferences preference = getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
			// The title prefers the stored name, then the device name, and falls back to the MAC
			// set above when both are null or empty.
			String defaultName = preference.getString("name", sensor.getName());
			if (defaultName != null && defaultName.length() > 0) {
				vh.title.setText(defaultName);
			}
			if (vh.subtitle != null)
				vh.subtitle.setText(macAddress);
			
			if (vh.rssi != null)
				vh.rssi.setText(String.valueOf(sensor.getRSSI()));
			
			parentView = (ListView) parent;

			return convertView;
		}

		/**
		 * updateRSSI and deviceFind set this flag. The refresh tick clears it after rebuilding, so
		 * unchanged data causes no redraw.
		 */
		boolean dataDirty = false;
		/**
		 * Unknown MACs are ignored. Updating bleTick keeps a device that is still advertising
		 * inside the dataTimeout window.
		 */
		public void updateRSSI(String deviceMac, int rssi) {
			if (mapDevices.containsKey(deviceMac)) {
				dataDirty = true;
				IOTBeltaRiaDevice sensor = mapDevices.get(deviceMac);
				sensor.setRSSI(rssi);
				sensor.setBleTick(System.currentTimeMillis());
			}
		}

		public void deviceFind(String deviceMac, String deviceName) {
			if (mapDevices.containsKey(deviceMac) || deviceName == null) {
				return;
			}

			Log.d(TAG, "deviceFind");
			IOTBeltaRiaDevice sensor = new IOTBeltaRiaDevice();

			sensor.setMac(deviceMac);
			sensor.setBroadcastName(deviceName);
			// The broadcast name is compared without regard to case, so "am110" is shown as the
			// app name and any other name is shown unchanged.
			sensor.setName(
					(deviceName.equalsIgnoreCase("AM100") || deviceName.equalsIgnoreCase("AM110"))?
					defaultDeviceName:
					deviceName);
			sensor.setBleTick(System.currentTimeMillis());

			mapDevices.put(deviceMac, sensor);

			dataDirty = true;
		}

		public void clear() {
			handler.removeCallbacks(runnableInvalid);
		}
		
		/**
		 * Reschedules itself for as long as the activity is alive, and clear() removes it. It
		 * rebuilds the list only when data changed since the last tick.
		 */
		Runnable runnableInvalid = new Runnable() {
			@Override
			public void run() {
				if (isAlive) {
					Log.d(TAG, "runnableInvalid");
					if (dataDirty) {
						PickerAdapter.this.notifyDataSetInvalidated();
						dataDirty = false;
					}
					if (getCount() == 0)
						handler.postDelayed(runnableInvalid, 1000);
					else
						handler.postDelayed(runnableInvalid, refreshTimeout);
				}
			}
		};

		// same as notifyDataSetChanged but ensures the listview is refreshed
		@Override
		public void notifyDataSetInvalidated() {
			Log.d(TAG, "notifyDataSetInvalidated");

			// A device stays visible while its tick is at most dataTimeout old. A tick 30000 ms
			// old is kept, and one 30001 ms old is hidden.
			listDevice.clear();
			// clean up dead data
			Iterator<Map.Entry<String, IOTBeltaRiaDevice>> iterator = mapDevices.entrySet().iterator();
			Map.Entry<String, IOTBeltaRiaDevice> sensorMap;
			long currentTick = System.currentTimeMillis();
			while (iterator.hasNext()) {
				sensorMap = iterator.next();
				IOTBeltaRiaDevice sensor = sensorMap.getValue();
				if (currentTick - sensor.getBleTick() <= dataTimeout){
					listDevice.add(sensor);
				}
			}
			
			Collections.sort(listDevice, new Comparator<IOTBeltaRiaDevice>() {
				@Override
				public int compare(IOTBeltaRiaDevice event1,
						IOTBeltaRiaDevice event2) {
					// Strongest signal first: with RSSIs of -50 and -80, compare(-50, -80) returns
					// -80 - (-50) = -30, so -50 sorts ahead.
					return event2.getRSSI() - event1.getRSSI();
				}
			});
			
			// The first visible row and its pixel offset are saved before invalidation and
			// restored after, so periodic refreshes do not scroll the list back to the top.
			int index = -1;
			int top = -1;
			if (parentView != null) {
				index = parentView.getFirstVisiblePosition();
				View v = parentView.getChildAt(0);
				top = (v == null) ? 0 : v.getTop();
			}

			super.notifyDataSetInvalidated();

			if (index >= 0) {
				parentView.setSelectionFromTop(index, top);
			}
			
			
			// The searching dialog stays up until at least one device survives the filter.
			if (listDevice.size() > 0)
				dismissProgressDialog();
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
		    	// Scanning stops in every state except on. When Bluetooth comes on, for example
		    	// after enableBluetooth, the waiting dialog is dismissed and a full rescan is
		    	// posted.
		    	switch (state) {
		    	case BluetoothAdapter.STATE_OFF:
		    		broadcastUtils.stopScan();
		    		break;
				case BluetoothAdapter.STATE_TURNING_OFF:
		    		broadcastUtils.stopScan();
		    		break;
		    	case BluetoothAdapter.STATE_TURNING_ON:
		    		broadcastUtils.stopScan();
		    		break;
		    	case BluetoothAdapter.STATE_ON:
					if (isAlive) {
						dismissProgressDialog();
						handler.post(runnableRescan);
					}
		    		break;
		    	}
			}
		}
	};

	@Override
	public void callback(String mac, int rssi) {
		if (pickerAdapter != null) {
			pickerAdapter.updateRSSI(mac, rssi);
		}
	}
}
