/*
 * Keeps a Bluetooth LE link to one sensor device, addressed by its MAC, and runs its GATT reads
 * and writes one at a time; it also drives a firmware upgrade over a separate service. connect()
 * opens the link. On success the callback starts service discovery, and initDevice then queues a
 * notification enable, reads of firmware version and model name, and an INIT_DONE marker that
 * moves the status to connected. GattQueue moves one queued command into currentCommand. The read,
 * write and descriptor callbacks call commandDone, which frees that slot when the UUID matches and
 * reposts the queue, and a 30-second timer frees a slot that never gets an answer.
 * GattDeviceUpgrade is a state machine advanced by those same callbacks and by control-point
 * notifications, and it reports progress through broadcast intents.
 */
package com.beltaria.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.beltaria.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOTDevice  {


	/**
	 * Saved as the "displayName" property once the model name is read: MODELNAME_CO2 for one exact
	 * model string, MODELNAME_NOCO2 for any other.
	 */
	public static final String MODELNAME_CO2= "AM110";
	public static final String MODELNAME_NOCO2 = "AM100";

	// Commands written to the upgrade control point
	public static final byte WS_UPGRADE_COMMAND_PREPARE_DOWNLOAD = 1;
	public static final byte WS_UPGRADE_COMMAND_DOWNLOAD         = 2;
	public static final byte WS_UPGRADE_COMMAND_VERIFY           = 3;
	public static final byte WS_UPGRADE_COMMAND_FINISH           = 4;
	public static final byte WS_UPGRADE_COMMAND_GET_STATUS       = 5;
	public static final byte WS_UPGRADE_COMMAND_CLEAR_STATUS     = 6;
	public static final byte WS_UPGRADE_COMMAND_ABORT            = 7;

	// Status codes notified by the upgrade control point
	public static final byte WS_UPGRADE_STATUS_OK                  = 0;
	/**
	 * In processUpgrade, any status other than OK (0) or MORE_DATA (7) ends the upgrade at once.
	 * UNSUPPORTED_COMMAND maps to NO_DC, and VERIFICATION_FAILED, INVALID_IMAGE and
	 * INVALID_IMAGE_SIZE map to VERIFY_FAILED. Every other status, for example ILLEGAL_STATE (2),
	 * maps to INTERNAL_ERROR.
	 */
	public static final byte WS_UPGRADE_STATUS_UNSUPPORTED_COMMAND = 1;
	public static final byte WS_UPGRADE_STATUS_ILLEGAL_STATE       = 2;
	public static final byte WS_UPGRADE_STATUS_VERIFICATION_FAILED = 3;
	public static final byte WS_UPGRADE_STATUS_INVALID_IMAGE       = 5;
	public static final byte WS_UPGRADE_STATUS_INVALID_IMAGE_SIZE  = 6;
	public static final byte WS_UPGRADE_STATUS_MORE_DATA           = 7;
	public static final byte WS_UPGRADE_STATUS_INVALID_VERSION     = 8;

    /**
     * TAG is also the slf4j logger name, read once when LOG is created, so changing TAG at run
     * time affects only the android.util.Log output.
     */
    public static String TAG = "IOTDevice";
	private static final Logger LOG = LoggerFactory.getLogger(TAG);

	/**
	 * Delay commandDone uses before reposting GattQueue; zero still defers the next command to the
	 * main looper instead of running it inside the GATT callback.
	 */
	private static final long     DELAY_GATT_COMMAND      = 0L;

	/**
	 * Return codes of connect(). RET_OK is also returned when an attempt is already in progress,
	 * and RET_NO_ADAPTOR also when no remote device object could be made.
	 */
	public static int RET_OK                = 0;
	public static int RET_ALREADY_CONNECTED = 1;
	public static int RET_NO_ADAPTOR        = 2;
	public static int RET_INVALID_PARAM     = -1;


	/**
	 * 16-bit Bluetooth SIG identifiers written on the Bluetooth base UUID: the Device Information
	 * service and its manufacturer, model number and firmware revision strings.
	 */
	public static final UUID Device_Service_UUID       = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
	public static final UUID Device_Manufacturer_UUID  = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
	public static final UUID Device_ModelName_UUID     = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
	public static final UUID Device_FirmwareVersion_UUID     = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");

	public static final UUID Battery_Service_UUID      = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	public static final UUID Battery_Level_UUID        = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	/**
	 * 0x2902 is the Client Characteristic Configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it turns on notifications, for the sensor data and for the
	 * upgrade control point alike.
	 */
	public static final UUID Sensor_Descriptor_UUID      = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * These three are not final, and initDevice checks the service and data UUIDs for null before
	 * using them, skipping the notification setup when one is null.
	 */
	public static UUID Sensor_Service_UUID      = UUID.fromString("2dd62dfe-b55c-4d82-ac85-212f500b512e");
	public static UUID Sensor_Data_UUID      = UUID.fromString("6dfe5997-fd7b-4e31-a609-c2af9cba78cf");
	public static UUID Sensor_Config_UUID      = UUID.fromString("335a5025-1a3a-4a6c-9565-eb924b0d982f");

	/**
	 * Control point: commands are written and status bytes come back as notifications. Data: the
	 * image is written in 20-byte chunks.
	 */
	public static final UUID Upgrade_Service_UUID      = UUID.fromString("9E5D1E47-5C13-43A0-8635-82AD38A1386F");
	public static final UUID Upgrade_ControlPoint_UUID      = UUID.fromString("E3DD50BF-F7A7-4E99-838E-570A086C666B");
	public static final UUID Upgrade_Data_UUID      = UUID.fromString("92E86C7A-D961-4091-B74F-2409E72EFE36");

	/**
	 * FORGIVE_DELAY_TIME is how long GattQueue waits for a callback before it drops currentCommand
	 * and runs again. UPGARDE_TIMEOUT is how long an upgrade step may wait for its reply before
	 * upgradeTimeout fires.
	 */
	private static long   FORGIVE_DELAY_TIME = 30 *1000; //30 second
	private static long   UPGARDE_TIMEOUT = 20 *1000; //20 second
	private static long   MAX_RETRY_COUNT = 3;

	protected Context context;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice remoteDevice;

	private String mac;
	private String name;
    private String modelName;
    private String fwVersion;

	/**
	 * Keyed by the low four bits of each packet's first byte, so it holds at most 16 entries, and
	 * a newer packet with the same key replaces the older one.
	 */
	private Map<Integer,byte[]>  mapBinary=new HashMap<>();

	private boolean dataReady=false;

	/**
	 * Starts at -200 until setRSSI stores a reading.
	 */
	public int rssi = -200;

	/**
	 * Created on the main looper by connect(); it is null until then, and most methods that post
	 * to it do not check, so connect must run before them.
	 */
	protected Handler handler;


	/**
	 * Set by disconnect() and cleared by connect() after connectGatt. A connection that succeeds
	 * while it is true is closed instead of initialised.
	 */
	public boolean isClosed = false;

	/**
	 * Android runs only one outstanding GATT operation per connection, so pending operations wait
	 * here in FIFO order while currentCommand holds the one in flight.
	 */
	public List<GattCommand> gattsCommandQueue = new ArrayList<>();
	public GattCommand       currentCommand   = null;

	/**
	 * Set when a connection succeeds, cleared by disconnect's runnable; the queue, initDevice and
	 * the upgrade all do nothing or return early while it is null.
	 */
	protected BluetoothGatt deviceGatt = null;

	/**
	 * Secondary listener: it receives every read result, and every notification passed along as a
	 * read with GATT_SUCCESS.
	 */
	protected BluetoothGattCallback gattCallbackTrans=null;

	// 0: disconnected, 1: connecting, 2: connected, 3: device error
	private int currentConnectionStatus=0;


	/**
	 * In-memory mirror of the SharedPreferences file "DEVICE_<mac>". clearCommand empties it on
	 * each connection change, so getProperty then reloads values from preferences.
	 */
	private Map<String, String> deviceProperties =new HashMap<>();
    protected SharedPreferences devicePreferences=null;

	/**
	 * Receives connection-state, firmware-version and model-name updates, and error text from
	 * disconnectWithError; set by connect().
	 */
	IOTDeviceCallback callback=null;

	/**
	 * Non-null only while an upgrade runs. startUpgrade refuses to start while it is set, and
	 * every connect or disconnect report resets it to null.
	 */
	private GattDeviceUpgrade gattDeviceUpgrade= null;
	private boolean isReadyForDetect=false;
	private byte deviceState=0;
	/**
	 * Reset to Long.MIN_VALUE on each new successful connection.
	 */
	private long sensitivityCode=Long.MIN_VALUE;


	/**
	 * Android delivers these callbacks off the main thread, so listener calls, service discovery
	 * and initDevice are posted to handler, while commandDone runs here directly.
	 */
	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			// A link that comes up after disconnect() was requested is adopted only so that
			// disconnect can close it.
			if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED) && isClosed) {
				deviceGatt = gatt;
				showLog(mac + "isClosed true");
				disconnect();
			} else {
				try {
					// Every other report first drops queued and in-flight commands and cached
					// properties, since they belong to the previous link.
					deviceState=0;
					BluetoothDevice bt = gatt.getDevice();
					if (bt != null) {
						Log.i(TAG, String.format("onConnectionStateChange: %s -- status:%d,newState:%d", bt.getAddress(), status, newState));
					}
					clearCommand();
					if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED)) {
						// A newer GATT object replaces any older one still held, which is
						// disconnected and closed so only one client stays open.
						if ((deviceGatt != null) && (deviceGatt != gatt)) {
							BluetoothGatt oldGatt = deviceGatt;
							try {
								oldGatt.disconnect();
								oldGatt.close();
							} catch (Exception ex) {
							}
						}
						// Status stays 1 (connecting) until the INIT_DONE marker reaches initDone,
						// after the notification write and both reads have completed or timed out.
						currentConnectionStatus = 1;
						deviceGatt = gatt;
						sensitivityCode=Long.MIN_VALUE;
						handler.post(new Runnable() {
							@Override
							public void run() {

								try {
									if (callback != null) {
										callback.onConnectStateChanged(IOTDevice.this);
									}
									// The outcome arrives in onServicesDiscovered.
									deviceGatt.discoverServices();
								} catch (Exception ex) {
								}
							}
						});
						gattDeviceUpgrade = null;
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						currentConnectionStatus = 0;
						disconnect();
						handler.post(new Runnable() {
							@Override
							public void run() {

								try {
									if (callback != null) {
										callback.onConnectStateChanged(IOTDevice.this);
									}
								} catch (Exception ex) {
								}
							}
						});
						gattDeviceUpgrade = null;
					} else {
						disconnect();
					}
				} catch (Exception ex) {
					Log.i(TAG, String.format("onConnectionStateChange exception--%s.", ex.toString()));
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			try {
				BluetoothDevice bt = gatt.getDevice();
				if (bt != null) {
					Log.i(TAG, String.format("onServicesDiscovered: %s -- status:%d", bt.getAddress(), status));
				}
				// On success each service, characteristic and descriptor is logged, then
				// initDevice is scheduled.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					final List<BluetoothGattService> listService = gatt.getServices();
					int length=listService.size();
					for (int x=0;x<length;x++){
						BluetoothGattService service=listService.get(x);
						showLog(String.format("BluetoothGattService:%s(%d)", service.getUuid().toString(), service.getType()));
						List<BluetoothGattCharacteristic> list = service.getCharacteristics();
						int lengthC=list.size();
						for (int y=0;y<lengthC;y++) {
							BluetoothGattCharacteristic c=list.get(y);
							int properties = c.getProperties();
							showLog(String.format("GattCharacteristic:%s(%s)", c.getUuid().toString(), gattProperty2String(properties)));
							List<BluetoothGattDescriptor> list1 = c.getDescriptors();
							int length2=list1.size();
							for (int z=0;z<length2;z++){
								BluetoothGattDescriptor descriptor=list1.get(z);
								int permission=descriptor.getPermissions();
								showLog(String.format("BluetoothGattDescriptor:%s(%s)",descriptor.getUuid().toString(), gattPermission2String(permission)));
							}
						}
					}

					// initDevice runs 300 ms later on the main looper. Any exception it throws is
					// swallowed, which leaves the status at 1.
					handler.postDelayed(new Runnable() {
						@Override public void run() {
							try {
								initDevice();
							} catch (Exception ex) {
							}
						}
					}, 300);

				} else {
					// Status 3 marks the failed discovery until disconnect's posted runnable sets
					// it back to 0.
					currentConnectionStatus = 3;
					disconnect();

					handler.post(new Runnable() {
						@Override
						public void run() {

							try {
								if (callback != null) {
									callback.onConnectStateChanged(IOTDevice.this);
								}
							} catch (Exception ex) {
							}
						}
					});
				}
			} catch (Exception ex) {
				Log.i(TAG, String.format("onServicesDiscovered exception--%s.", ex.toString()));
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				showLog("onCharacteristicRead:" + characteristic.getUuid().toString());
				// UUIDs are compared as strings with case ignored, since the constants mix upper
				// and lower case.
				if (characteristic.getUuid().toString().equalsIgnoreCase(Device_Manufacturer_UUID.toString())) {
					String value = characteristic.getStringValue(0);
					showLog("manufacturer:" + value);
				} else if (characteristic.getUuid().toString().equalsIgnoreCase(Device_FirmwareVersion_UUID.toString())) {
					// Stored trimmed, persisted as "firmwareVersion", and reported to the callback
					// as "FirmwareVersion" on the main looper.
					fwVersion = characteristic.getStringValue(0);
					if(fwVersion!=null){
						fwVersion=fwVersion.trim();
					}
					showLog("version:" + fwVersion);
					saveProperties("firmwareVersion",fwVersion);
					if(callback!=null){
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.statusChange("FirmwareVersion", fwVersion);
							}
						});
					}
				} else if (characteristic.getUuid().toString().equalsIgnoreCase(Device_ModelName_UUID.toString())) {
				    modelName = characteristic.getStringValue(0);
					if(modelName!=null){
						modelName=modelName.trim();
					}
					showLog("model name:"+ modelName);
					saveProperties("modelName",modelName);
                    // Only the exact model string "2353_R2C", with case ignored, gives the CO2
                    // display name; any other model gets MODELNAME_NOCO2.
                    if (modelName.equalsIgnoreCase("2353_R2C")) {
						saveProperties("displayName", MODELNAME_CO2);
					} else {
						saveProperties("displayName", MODELNAME_NOCO2);
					}
					if(callback!=null){
						handler.post(new Runnable() {
									 @Override
									 public void run() {
										 callback.statusChange("ModelName", modelName);
									 }
								 }
						);
					}
				}
			} else {
                showLog(String.format("onCharacteristicRead read failed--%d", status));
			}
			// Passed on whatever the status, so the secondary listener sees failed reads too.
			if(gattCallbackTrans!=null){
				gattCallbackTrans.onCharacteristicRead(gatt, characteristic, status);
			}

			// Called for failed reads as well, so a failure still frees the queue slot and the
			// next command goes out.
			commandDone(characteristic,status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				showLog("onCharacteristicWrite:" + characteristic.getUuid().toString());
			} else {
                showLog(String.format("onCharacteristicWrite failed--%d", status));
			}
			// Each acknowledged write to the data characteristic, whatever its status, moves the
			// upgrade one step; in TRANSFER that queues the next chunk.
			if(characteristic.getUuid().toString().equalsIgnoreCase(Upgrade_Data_UUID.toString())){
				showLog("BluetoothGattCallback: onCharacteristicWrite."+Utils.byte2String(characteristic.getValue()));
				if(gattDeviceUpgrade!=null){
					gattDeviceUpgrade.processUpgrade(gatt);
				}
			}
			commandDone(characteristic,status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			showLog("BluetoothGattCallback:onCharacteristicChanged.");
			showLog(String.format("GattCharacteristic:%s, %s, %s",gatt.getDevice().getAddress(),characteristic.getService().getUuid().toString(),characteristic.getUuid().toString()));
			// Control-point notifications carry the device's upgrade status byte, which
			// processUpgrade(characteristic) stores as response before stepping.
			if(characteristic.getUuid().toString().equalsIgnoreCase(Upgrade_ControlPoint_UUID.toString())){
				if(gattDeviceUpgrade!=null){
					gattDeviceUpgrade.processUpgrade(characteristic);
				}
			}
			// Notifications are not queued commands, so no commandDone follows here.
			if(gattCallbackTrans!=null){
				gattCallbackTrans.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
			}


		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				showLog("onDescriptorRead:" + descriptor.getUuid().toString());
			} else {
                showLog(String.format("onDescriptorRead read failed--%d", status));
			}
			commandDone(descriptor,status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			BluetoothGattCharacteristic c=descriptor.getCharacteristic();

			showLog("BluetoothGattCallback: onDescriptorWrite." + descriptor.getUuid().toString()+","+c.getUuid().toString()+":"+String.valueOf(status));
			if(c!=null) {
				// A finished CCCD write on the control point completes the upgrade's PREPARE step
				// and triggers READY_DESCRIPTOR, which sends PREPARE_DOWNLOAD.
				if (c.getUuid().toString().equalsIgnoreCase(Upgrade_ControlPoint_UUID.toString())) {
					if(gattDeviceUpgrade!=null){
						gattDeviceUpgrade.processUpgrade(gatt);
					}
				}
			}
			commandDone(descriptor,status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		}


	};
	/**
	 * Runnable posted to the main handler. Each run issues at most one GATT operation and then
	 * returns to wait for its callback; commandDone or the timeout timer posts the next run.
	 */
	static class GattQueue implements Runnable {
		IOTDevice device;
		Handler handler;

		GattQueue(IOTDevice device, Handler hander) {
			this.device=device;
			this.handler=hander;
		}

		@Override
		public void run() {
			// Without a GATT object nothing is taken from the queue; the commands stay queued.
			if ((device==null)||(device.gattsCommandQueue==null) || (device.deviceGatt==null)) {
				return;
			}

			boolean flag=false;
			try {
				// Loops only while no command is in flight. Markers and commands without a target
				// are handled in place, and the loop moves on to the next entry.
				while ((device.gattsCommandQueue.size() > 0)&&(device.currentCommand==null)) {
					device.currentCommand = device.gattsCommandQueue.get(0);
					device.gattsCommandQueue.remove(device.currentCommand);
					// INIT_DONE is a marker processed in order, so initDone runs only after every
					// command queued before it has finished or timed out.
					if (device.currentCommand.command == GattCommandState.INIT_DONE) {
						device.initDone();
						device.currentCommand=null;
						continue;
					}

					if ((device.currentCommand == null) || (device.currentCommand.characteristic == null)) {
						continue;
					}


					boolean isExecuted=false;

					if (device.currentCommand.command == GattCommandState.WRITE) {
						showLog("GattQueue: WRITE ... "+((BluetoothGattCharacteristic)device.currentCommand.characteristic).getUuid().toString()+","+device.currentCommand.action);
						if(device.currentCommand.data==null){
							showLog("GattQueue: WRITE ... DATA EMPTY");
							return;
						}
						showLog("GattQueue: WRITE ... " + Utils.byte2String(device.currentCommand.data));
						((BluetoothGattCharacteristic) device.currentCommand.characteristic).setValue(device.currentCommand.data);
						// The value is set on the characteristic right before the write, so
						// several queued writes to the same characteristic each send their own
						// data.
						flag=device.deviceGatt.writeCharacteristic((BluetoothGattCharacteristic) device.currentCommand.characteristic);

						isExecuted=true;
					} else if (device.currentCommand.command == GattCommandState.READ) {
						showLog("GattQueue: READ  ... " + ((BluetoothGattCharacteristic)device.currentCommand.characteristic).getUuid().toString());
						flag=device.deviceGatt.readCharacteristic((BluetoothGattCharacteristic) device.currentCommand.characteristic);
						isExecuted=true;
					} else if (device.currentCommand.command == GattCommandState.WRITE_DESCRIPTOR) {
						showLog("GattQueue: WriteDescriptor ... " + ((BluetoothGattDescriptor)device.currentCommand.characteristic).getUuid().toString());
						flag=device.deviceGatt.writeDescriptor((BluetoothGattDescriptor) device.currentCommand.characteristic);

						isExecuted=true;
					}else if (device.currentCommand.command == GattCommandState.WRITE_DESCRIPTOR) {
						showLog("GattQueue: WriteDescriptor ... " + ((BluetoothGattDescriptor)device.currentCommand.characteristic).getUuid().toString());
						flag=device.deviceGatt.writeDescriptor((BluetoothGattDescriptor) device.currentCommand.characteristic);

						isExecuted=true;
					}
					// Arms a FORGIVE_DELAY_TIME timer for this command. commandDone removes it
					// when the matching callback arrives; otherwise, after 30 s it frees the slot
					// and reposts the queue so the queue does not stall.
					if(isExecuted) {
						final GattCommand commandFinale = device.currentCommand;
						if ((handler != null) && (commandFinale != null)) {
							commandFinale.runnable = new Runnable() {
								@Override public void run() {
									// Identity check: the timer frees only the command it was
									// armed for, not a later one that took the slot.
									if (device.currentCommand == commandFinale) {
										device.currentCommand = null;
									}
									handler.post(new GattQueue(device, handler));
								}
							};
							commandFinale.handler = handler;
							handler.postDelayed(commandFinale.runnable, FORGIVE_DELAY_TIME);
						}
						// False means the stack refused to start the operation, and the link is
						// then torn down.
						if(!flag){
							device.disconnect();
						}
						// Returning keeps a single operation in flight.
						return;
					}else{
						device.currentCommand=null;
					}
				}
			} catch(Exception ex) {
				showLog("GattQueue run Exception:"+ex.toString());
			}
		}
	}

	/**
	 * Inner state machine for the upgrade. Each processUpgrade(Handler) call queues the request
	 * for the current state and moves to the next: PREPARE, READY_DESCRIPTOR, READY, TRANSFER,
	 * VERIFY, VERIFIED, DONE. On cancel it runs ABORD, ABORDSEND, DONE. The reply to each request
	 * calls processUpgrade again.
	 */
	public class GattDeviceUpgrade {
		FileInputStream firewareFile;
		BluetoothGattService upgradeService;
		BluetoothGattCharacteristic upgradeControlPoint;
		BluetoothGattCharacteristic upgradeData;
		/**
		 * A 16-bit length read as unsigned with & 0xFFFF. For example, a 40000-byte file is stored
		 * as (short) -25536 and read back as 40000.
		 */
		Short firewareFileLength;
		int   firewareFileProcess;
		int   retryCount;
		/**
		 * One write carries at most 20 bytes; the last chunk is copied to an array of exactly its
		 * length.
		 */
		byte[] firewareBuffer=new byte[20];
		/**
		 * Last status notification from the control point; it stays null until the first one
		 * arrives.
		 */
		byte[] response = null;
		/**
		 * Updated with every byte sent; its value goes out in the VERIFY command.
		 */
		CRC32 crc32;

		FirmwareUpgradeState firmwareUpgradeState;
		FirmwareAbordCause firmwareAbordCause;
		Context context;

		static final long TANSFTER_TIMEOUT = 50;

		/**
		 * Armed after each step and removed at the start of the next. In setup or abort states it
		 * broadcasts LOST_CONNECTION and drops the upgrade. Either way the link is then closed.
		 */
		Runnable upgradeTimeout = new Runnable() {
			@Override
			public void run() {

				if ((firmwareUpgradeState==FirmwareUpgradeState.PREPARE)||(firmwareUpgradeState==FirmwareUpgradeState.READY_DESCRIPTOR)||
						(firmwareUpgradeState==FirmwareUpgradeState.READY)||(firmwareUpgradeState==FirmwareUpgradeState.ABORD)||
						(firmwareUpgradeState==FirmwareUpgradeState.ABORDSEND)){
					remove(handler);
					Intent progress = new Intent("com.beltaria.device.progressfirewareupgrade");
					progress.putExtra("macAddress", mac);
					progress.putExtra("UpgradeState", FirmwareUpgradeState.DONE.getValue());
					progress.putExtra("UpgradeResult", FirmwareUpgradeResult.LOST_CONNECTION.getValue());
					if (context != null) {//Ensure the intent can be sent.
						try {
							context.sendBroadcast(progress);
						} catch (Exception ex) {
							Log.e(TAG, ex.toString());
							ex.printStackTrace();
						}
					}
					gattDeviceUpgrade = null;
				} else {
					// In any other state, such as TRANSFER or VERIFY, the cause is recorded as
					// TIMEOUT and cancel queues an ABORT command before the disconnect.
					firmwareAbordCause=FirmwareAbordCause.TIMEOUT;
					cancel(handler);
				}
				disconnect();

			}
		};

		/**
		 * Sends one chunk per run. For writes on the data characteristic, onCharacteristicWrite
		 * posts this runnable before commandDone posts GattQueue, so the chunk is queued before
		 * that queue run picks it up.
		 */
		public Runnable mTransferFireware = new Runnable() {
			public void run() {
				if((deviceGatt == null)||(deviceGatt.getDevice() == null)){
					return;
				}
				Intent progress = new Intent();
				progress.setAction("com.beltaria.device.progressfirewareupgrade");
				progress.putExtra("macAddress", deviceGatt.getDevice().getAddress());
				progress.putExtra("UpgradeState", firmwareUpgradeState.getValue());
				progress.putExtra("UpgradeProgress", 0);

				// Once the bytes sent equal the unsigned length, it switches to VERIFY and steps
				// straight away instead of reading more.
				if(firewareFileProcess==(firewareFileLength & 0xFFFF)){
					firmwareUpgradeState= FirmwareUpgradeState.VERIFY;
					processUpgrade(handler);
					handler.removeCallbacks(mTransferFireware);
				}else {
					try {
						// read fills up to 20 bytes. The count read advances both the progress
						// counter and the CRC, so both cover exactly the bytes queued.
						int length=firewareFile.read(firewareBuffer);
						firewareFileProcess += length;
						crc32.update(firewareBuffer,0,length);
						showLog("UPGRADE :TRANSFER---" + String.format("%d/%d", firewareFileProcess, firewareFileLength));
						if (length== firewareBuffer.length) {
							writeCharacteristic(upgradeData, firewareBuffer);
						} else {
							byte[] buffer=new byte[length];
							for(int x=0;x<length;x++){
								buffer[x]=firewareBuffer[x];
							}
							writeCharacteristic(upgradeData, buffer);
						}
						// Integer percentage: with a 40000-byte image and 20000 bytes sent,
						// 20000*100/40000 gives 50.
						int percent = (int) Math.floor((firewareFileProcess * 100) / (firewareFileLength & 0xFFFF));
						progress.putExtra("UpgradeProgress", percent);

					} catch (IOException ex) {
						showLog("UPGRADE :Read file failed"+ex.toString());
					}
					if (context != null) {//Ensure the intent can be sent.
						try {
							context.sendBroadcast(progress);
						} catch (Exception ex) {
							Log.e(TAG, ex.toString());
							ex.printStackTrace();
						}
					}
					// Re-armed after each chunk; the next processUpgrade call removes it.
					handler.postDelayed(upgradeTimeout, UPGARDE_TIMEOUT);
				}
			}
		};

		/**
		 * A new upgrade starts in PREPARE with zero bytes sent, no response and a fresh CRC.
		 */
		GattDeviceUpgrade(FileInputStream firewareFile, Short firewareFileLength,Context context){
				this.firewareFile=firewareFile;
				this.firewareFileLength=firewareFileLength;
				this.context=context;
				this.firewareFileProcess=0;
				this.retryCount=0;
			    this.response=null;
				firmwareUpgradeState= FirmwareUpgradeState.PREPARE;
				crc32=new CRC32();
		}

		/**
		 * Resolves the upgrade service and both characteristics from the current GATT object; it
		 * returns false if any is missing, and startUpgrade then reports NO_OTA_SERVICE.
		 */
		public boolean init() {
			boolean result = false;
			if (deviceGatt == null) {
				showLog("upgradeFireware bluetoothGatt");
			} else {
				upgradeService = deviceGatt.getService(Upgrade_Service_UUID);
				if (upgradeService == null) {
					showLog("upgradeFireware:No service");
				} else {
					upgradeControlPoint = upgradeService.getCharacteristic(Upgrade_ControlPoint_UUID);
					if (upgradeControlPoint == null) {
						showLog("upgradeFireware:No upgradeControlPoint");
					} else {
						upgradeData = upgradeService.getCharacteristic(Upgrade_Data_UUID);
						if (upgradeData == null) {
							showLog("upgradeFireware:No upgradeData");
						} else {
							result = true;
						}
					}
				}
			}

			return result;
		}

		/**
		 * Entry point from the write and descriptor callbacks. After stepping, it checks the
		 * object held in gattDeviceUpgrade and cancels its timeout once it is verifying, aborting
		 * or done.
		 */
		public void processUpgrade(BluetoothGatt gatt) {
			if (!processUpgrade(handler)) {
				showLog(String.format("processUpgrade---processUpgrade failed (%d)", getUpgradeState().getValue()));
			}

			if ((gattDeviceUpgrade.getUpgradeState() == FirmwareUpgradeState.VERIFIED)||
					(gattDeviceUpgrade.getUpgradeState() == FirmwareUpgradeState.ABORD)||
					(gattDeviceUpgrade.getUpgradeState() == FirmwareUpgradeState.ABORDSEND)||
					(gattDeviceUpgrade.getUpgradeState() == FirmwareUpgradeState.DONE)) {
				gattDeviceUpgrade.remove(handler);
			}
		}

		/**
		 * Returns false only when there is no GATT object. It removes the pending timeout first,
		 * and each path builds a progress intent tagged with the device address and the state at
		 * entry.
		 */
		public boolean processUpgrade(Handler handler) {

			boolean result=false;
			if ((deviceGatt == null)||(deviceGatt.getDevice() == null)){
				return result;
			}
			// Removed at entry so a step in progress cannot time out; paths that queue a command
			// re-arm it at the end.
			handler.removeCallbacks(upgradeTimeout);
			Intent progress = new Intent("com.beltaria.device.progressfirewareupgrade");
			progress.putExtra("macAddress", deviceGatt.getDevice().getAddress());
			progress.putExtra("UpgradeState", firmwareUpgradeState.getValue());
			progress.putExtra("UpgradeProgress", 0);

			// A failure status from the device ends the upgrade before the state is considered,
			// broadcasting DONE with progress 100.
			if(response!=null){
				if(response.length>0){
					showLog(String.format("processUpgrade %d-%d",firmwareUpgradeState.getValue(),response[0]));
					if((response[0]!=WS_UPGRADE_STATUS_OK)&&(response[0]!= WS_UPGRADE_STATUS_MORE_DATA)) {
						firmwareUpgradeState = FirmwareUpgradeState.DONE;
						progress.putExtra("UpgradeState", firmwareUpgradeState.getValue());
						progress.putExtra("UpgradeResult", FirmwareUpgradeResult.INTERNAL_ERROR.getValue());

						if (response[0] == WS_UPGRADE_STATUS_UNSUPPORTED_COMMAND) {
							progress.putExtra("UpgradeResult", FirmwareUpgradeResult.NO_DC.getValue());
						}else if(response[0] == WS_UPGRADE_STATUS_UNSUPPORTED_COMMAND) {
							progress.putExtra("UpgradeResult", FirmwareUpgradeResult.NO_DC.getValue());
						} else if ((response[0] == WS_UPGRADE_STATUS_VERIFICATION_FAILED) ||
								(response[0] == WS_UPGRADE_STATUS_INVALID_IMAGE) ||
								(response[0] == WS_UPGRADE_STATUS_INVALID_IMAGE_SIZE)) {
							progress.putExtra("UpgradeResult", FirmwareUpgradeResult.VERIFY_FAILED.getValue());
						}
						progress.putExtra("UpgradeProgress", 100);
						if (context != null) {//Ensure the intent can be sent.
							try {
								context.sendBroadcast(progress);
							} catch (Exception ex) {
								Log.e(TAG, ex.toString());
								ex.printStackTrace();
							}
						}
						return true;
					}
				}
			}

			// PREPARE enables notifications on the control point: locally first, then by queueing
			// a CCCD write. Its completion in onDescriptorWrite drives the next step.
			if (firmwareUpgradeState == FirmwareUpgradeState.PREPARE) {
				showLog("UPGRADE :PREPARE");
				BluetoothGattDescriptor descriptor = upgradeControlPoint.getDescriptor(Sensor_Descriptor_UUID);
				if (descriptor == null) {
					showLog("UPGRADE :No descriptor");
					firmwareUpgradeState = FirmwareUpgradeState.DONE;
					progress.putExtra("UpgradeState", firmwareUpgradeState.getValue());
					progress.putExtra("UpgradeResult", FirmwareUpgradeResult.LOST_CONNECTION.getValue());
					progress.putExtra("UpgradeProgress", 0);
					if (context != null) {//Ensure the intent can be sent.
						try {
							context.sendBroadcast(progress);
						} catch (Exception ex) {
							Log.e(TAG, ex.toString());
							ex.printStackTrace();
						}
					}
					return true;
				}

				boolean flag=false;
				// A missing CCCD or a refused local enable ends the upgrade with LOST_CONNECTION
				// and progress 0.
				flag = deviceGatt.setCharacteristicNotification(upgradeControlPoint, true);
				if(!flag){
					showLog("UPGRADE:  setCharacteristicNotification failed");
					firmwareUpgradeState = FirmwareUpgradeState.DONE;
					progress.putExtra("UpgradeState", firmwareUpgradeState.getValue());
					progress.putExtra("UpgradeResult", FirmwareUpgradeResult.LOST_CONNECTION.getValue());
					progress.putExtra("UpgradeProgress", 0);
					if (context != null) {//Ensure the intent can be sent.
						try {
							context.sendBroadcast(progress);
						} catch (Exception ex) {
							Log.e(TAG, ex.toString());
							ex.printStackTrace();
						}
					}
					return true;
				}

				ByteBuffer bb=ByteBuffer.allocate(2);
				bb.order(ByteOrder.BIG_ENDIAN);
				bb.putShort((short) 3);
				// The value is set on the descriptor object itself; the queued command carries
				// only that object, so this value is what gets written.
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

				gattsCommandQueue.add(new GattCommand(GattCommandState.WRITE_DESCRIPTOR,descriptor));
				firmwareUpgradeState= FirmwareUpgradeState.READY_DESCRIPTOR;

			}else if (firmwareUpgradeState== FirmwareUpgradeState.READY_DESCRIPTOR) {

				// READY_DESCRIPTOR sends the single byte PREPARE_DOWNLOAD on the control point.
				showLog("UPGRADE :READY_DESCRIPTOR");
				ByteBuffer bb=ByteBuffer.allocate(1);
				bb.put(WS_UPGRADE_COMMAND_PREPARE_DOWNLOAD);

				writeCharacteristic(upgradeControlPoint, bb.array());
				firmwareUpgradeState= FirmwareUpgradeState.READY;
			}else if (firmwareUpgradeState== FirmwareUpgradeState.READY) {
				showLog("UPGRADE :READY-SET LENGTH");
				// Three bytes, little-endian: DOWNLOAD, then the length. A length of 0x1234 is
				// sent as 02 34 12.
				ByteBuffer bb=ByteBuffer.allocate(3);
				bb.order(ByteOrder.LITTLE_ENDIAN);

				bb.put(WS_UPGRADE_COMMAND_DOWNLOAD);
				bb.putShort(firewareFileLength);

				writeCharacteristic(upgradeControlPoint, bb.array());
				firmwareUpgradeState= FirmwareUpgradeState.TRANSFER;

			}else if (firmwareUpgradeState== FirmwareUpgradeState.TRANSFER) {
				showLog("UPGRADE :TRANSFER");
				handler.post(mTransferFireware);
				return  true;
			}else if (firmwareUpgradeState== FirmwareUpgradeState.VERIFY) {
				// VERIFY sends five bytes: the command, then the low four bytes of the CRC32, low
				// byte first. A CRC of 0xA1B2C3D4 goes out as 03 D4 C3 B2 A1.
				showLog("UPGRADE :VERIFY");
				ByteBuffer bb=ByteBuffer.allocate(5);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.put(WS_UPGRADE_COMMAND_VERIFY);
				ByteBuffer bbCRC=ByteBuffer.allocate(8);
				bbCRC.order(ByteOrder.LITTLE_ENDIAN);
				bbCRC.putLong(crc32.getValue());
				byte[]byteCRC=bbCRC.array();
				bb.put(byteCRC[0]);
				bb.put(byteCRC[1]);
				bb.put(byteCRC[2]);
				bb.put(byteCRC[3]);

				writeCharacteristic(upgradeControlPoint, bb.array());
				// The next control-point notification, carrying the device's verdict, runs the
				// VERIFIED branch.
				firmwareUpgradeState= FirmwareUpgradeState.VERIFIED;

				progress.putExtra("UpgradeProgress", 100);
			}else if (firmwareUpgradeState== FirmwareUpgradeState.VERIFIED) {
				if(firewareFile!=null) {
					try {
						firewareFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				firmwareUpgradeState= FirmwareUpgradeState.DONE;
				progress.putExtra("UpgradeState", firmwareUpgradeState.getValue());
				// Status 0 means SUCCESS, and the link is closed one second later. No status, or
				// MORE_DATA (7), is reported as VERIFY_FAILED.
				if((response==null)||(response.length<=0)){
					progress.putExtra("UpgradeResult", FirmwareUpgradeResult.VERIFY_FAILED.getValue());
				}else if(response[0]==0) {
					progress.putExtra("UpgradeResult", FirmwareUpgradeResult.SUCCESS.getValue());

					handler.postDelayed(new Runnable() {
						@Override public void run() {
							disconnect();
						}
					}, 1000);

				}else{
					progress.putExtra("UpgradeResult", FirmwareUpgradeResult.VERIFY_FAILED.getValue());
				}
				progress.putExtra("UpgradeProgress", 100);
				if (context != null) {//Ensure the intent can be sent.
					try {
						context.sendBroadcast(progress);
					} catch (Exception ex) {
						Log.e(TAG, ex.toString());
						ex.printStackTrace();
					}
				}

				return  true;
			}else if (firmwareUpgradeState== FirmwareUpgradeState.ABORD) {
				ByteBuffer bb=ByteBuffer.allocate(1);
				bb.put(WS_UPGRADE_COMMAND_ABORT);
				writeCharacteristic(upgradeControlPoint, bb.array());
				firmwareUpgradeState= FirmwareUpgradeState.ABORDSEND;
			}else if (firmwareUpgradeState== FirmwareUpgradeState.ABORDSEND) {
				if(firewareFile!=null) {
					try {
						firewareFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				firmwareUpgradeState= FirmwareUpgradeState.DONE;
				progress.putExtra("UpgradeState", firmwareUpgradeState.getValue());
				progress.putExtra("UpgradeResult", FirmwareUpgradeResult.USER_ABORD.getValue());
				// firmwareAbordCause is set only by upgradeTimeout in the shown code, so a cancel
				// from elsewhere must set it before this step runs.
				if(((firmwareAbordCause.getValue()== FirmwareAbordCause.TIMEOUT.getValue())||
						(firmwareAbordCause.getValue()== FirmwareAbordCause.LOST_CONNECTION.getValue()))){
					progress.putExtra("UpgradeResult", FirmwareUpgradeResult.LOST_CONNECTION.getValue());
				}
				progress.putExtra("UpgradeProgress", 100);
				if (context != null) {//Ensure the intent can be sent.
					try {
						context.sendBroadcast(progress);
					} catch (Exception ex) {
						Log.e(TAG, ex.toString());
						ex.printStackTrace();
					}
				}
				return  true;

			}
			// Steps that queued a command end here: the queue is posted to send it, progress is
			// broadcast, and the reply timeout is armed.
			handler.post(new GattQueue(IOTDevice.this,handler));

			if (context != null) {//Ensure the intent can be sent.
				try {
					context.sendBroadcast(progress);
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
					ex.printStackTrace();
				}
			}

			handler.postDelayed(upgradeTimeout,UPGARDE_TIMEOUT);
			return  true;
		}
		public FirmwareUpgradeState getUpgradeState(){
			return firmwareUpgradeState;
		}

		/**
		 * Forces ABORD and runs it at once, which queues the ABORT command.
		 */
		public void cancel(Handler handler){
			this.firmwareUpgradeState= FirmwareUpgradeState.ABORD;
			processUpgrade(handler);
		}

		public void remove(Handler handler){
			handler.removeCallbacks(upgradeTimeout);
		}

		/**
		 * Notification entry point. It stores the status as response on gattDeviceUpgrade, steps,
		 * and clears gattDeviceUpgrade once verifying, aborting or done, so later callbacks no
		 * longer reach this upgrade.
		 */
		public void processUpgrade(BluetoothGattCharacteristic characteristic){
			byte[] response=characteristic.getValue();
			showLog(String.format("processUpgrade---response (%d)",response[0]));
			gattDeviceUpgrade.response = response;
			if(!gattDeviceUpgrade.processUpgrade(handler)) {
				showLog(String.format("processUpgrade---processUpgrade failed (%d)", gattDeviceUpgrade.getUpgradeState().getValue()));
			}
			if((gattDeviceUpgrade.getUpgradeState() == FirmwareUpgradeState.VERIFIED)||
					(gattDeviceUpgrade.getUpgradeState()== FirmwareUpgradeState.ABORD)||
					(gattDeviceUpgrade.getUpgradeState()== FirmwareUpgradeState.ABORDSEND)||
					(gattDeviceUpgrade.getUpgradeState()== FirmwareUpgradeState.DONE)){
				gattDeviceUpgrade.remove(handler);
				gattDeviceUpgrade = null;
			}
		}
	}


	/**
	 * Logs each message to both the Android log and slf4j.
	 */
	protected static void showLog(String text){
		Log.i(TAG,text);
		LOG.info(text);
	}

	/**
	 * Appends the name and a comma for each constant whose bits are set in the value; a value with
	 * no matching bits gives an empty string.
	 */
	private static String gattProperty2String(int properties) {
		String result="";
		if((properties&BluetoothGattDescriptor.PERMISSION_READ)!=0) result+="PERMISSION_READ,";
		if((properties&BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED)!=0) result+="PERMISSION_READ_ENCRYPTED,";
		if((properties&BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED_MITM)!=0) result+="PERMISSION_READ_ENCRYPTED_MITM,";

		if((properties&BluetoothGattDescriptor.PERMISSION_WRITE)!=0) result+="PERMISSION_WRITE,";
		if((properties&BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED)!=0) result+="PERMISSION_WRITE_ENCRYPTED,";
		if((properties&BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM)!=0) result+="PERMISSION_WRITE_ENCRYPTED_MITM,";
		if((properties&BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED)!=0) result+="PERMISSION_WRITE_SIGNED,";
		if((properties&BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED_MITM)!=0) result+="PERMISSION_WRITE_SIGNED_MITM,";

		if((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST)!=0) result+="PROPERTY_BROADCAST,";
		if((properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS)!=0) result+="PROPERTY_EXTENDED_PROPS,";
		if((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE)!=0) result+="PROPERTY_INDICATE,";
		if((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY)!=0) result+="PROPERTY_NOTIFY,";
		if((properties & BluetoothGattCharacteristic.PROPERTY_READ)!=0) result+="PROPERTY_READ,";
		if((properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)!=0) result+="PROPERTY_SIGNED_WRITE,";
		if((properties & BluetoothGattCharacteristic.PROPERTY_WRITE)!=0) result+="PROPERTY_WRITE,";
		if((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)!=0) result+="PROPERTY_WRITE_NO_RESPONSE,";

		return result;
	}

	/**
	 * Same format as gattProperty2String, limited to descriptor permission flags.
	 */
	private static String gattPermission2String(int properties) {
		String result="";

		if((properties&BluetoothGattDescriptor.PERMISSION_READ)!=0) result+="PERMISSION_READ,";
		if((properties&BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED)!=0) result+="PERMISSION_READ_ENCRYPTED,";
		if((properties&BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED_MITM)!=0) result+="PERMISSION_READ_ENCRYPTED_MITM,";

		if((properties&BluetoothGattDescriptor.PERMISSION_WRITE)!=0) result+="PERMISSION_WRITE,";
		if((properties&BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED)!=0) result+="PERMISSION_WRITE_ENCRYPTED,";
		if((properties&BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM)!=0) result+="PERMISSION_WRITE_ENCRYPTED_MITM,";
		if((properties&BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED)!=0) result+="PERMISSION_WRITE_SIGNED,";
		if((properties&BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED_MITM)!=0) result+="PERMISSION_WRITE_SIGNED_MITM,";

		return result;
	}

	
	public String getMac(){
		return mac;
	}

	/**
	 * Trimmed and upper-cased: BluetoothAdapter.getRemoteDevice rejects lower-case hex, and the
	 * preferences file name "DEVICE_<mac>" depends on this form.
	 */
	public void setMac(String mac){
		this.mac=mac.trim().toUpperCase();
	}

    public String getModelName() {
        return modelName;
    }

    /**
     * Get Firware version.
     */
    public String getFWVersion() {
        return fwVersion;
    }

    public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name=name;
	}

	public Map<Integer,byte[]> getMapBinary(){
		return mapBinary;
	}

	/**
	 * The key is the low nibble of the first byte: 0x23 gives key 3. An empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean putBinary(Context context,byte[] binary){

		mapBinary.put((int)binary[0]&0x0F,binary);

		return true;
	}

	public boolean isDataReady(){
		return dataReady;
	}

	public void setDataReady(boolean status){
		this.dataReady=status;
	}

	public int getRSSI() {
		return this.rssi;
	}

	public void setRSSI(int rssi) {
		this.rssi = rssi;
	}

	public void setContext(Context context){
		this.context=context;
	}

	/**
	 * Checks run in this order: MAC, existing state, context, adapter, remote device, system
	 * connection. Only after all pass does it start connectGatt; the result arrives in
	 * gattCallback.
	 */
	public int connect(final Context context,IOTDeviceCallback call) {

		Log.d(TAG,"IotDevice.connect");
		IOTDevice.LOG.debug("IotDevice.connect");
		this.context=context;
		this.callback=call;
		
		if      ((mac == null) || (mac.length()==0)) {
			IOTDevice.LOG.debug("IotDevice.connect:RET_INVALID_PARAM");
			return RET_INVALID_PARAM;
		}else if(currentConnectionStatus==2){
			if(callback!=null) {
				callback.onConnectStateChanged(this);
			}
			return RET_ALREADY_CONNECTED;
		}

		// A connection attempt is already under way, so no second attempt is started.
		if      (currentConnectionStatus== 1) {
			if(callback != null) {
				callback.onConnectStateChanged(this);
			}
			IOTDevice.LOG.debug("IotDevice.connect:RET_OK");
			
			return RET_OK;
		}else if (context == null)                                        {
			return RET_INVALID_PARAM;
		}
		
		// A new handler on the main looper per attempt; all posted work and GattQueue runs go
		// through it.
		handler =new Handler(context.getMainLooper());
		
		mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		 
		if (mBluetoothManager != null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}
			
		      
		if (mBluetoothAdapter == null) {
			IOTDevice.LOG.debug("IotDevice.connect:RET_NO_ADAPTOR");
			return RET_NO_ADAPTOR;
		}

		// An older GATT object is closed first; disconnect sets isClosed, which is cleared again
		// after connectGatt.
		if (deviceGatt != null) {
			disconnect();
		}

		try {
			// getRemoteDevice throws IllegalArgumentException for a malformed address, which maps
			// to RET_INVALID_PARAM.
			remoteDevice = mBluetoothAdapter.getRemoteDevice(mac);
		} catch  (Exception ex) {
			return RET_INVALID_PARAM;
		}
		      
		if (remoteDevice == null) {
			IOTDevice.LOG.debug("IotDevice.connect:RET_NO_ADAPTOR(remoteDevice)");
			return RET_NO_ADAPTOR;
		}
		 
		// If the system already has a GATT link to this device, it returns without changing the
		// status or creating a client.
		if (mBluetoothManager.getConnectionState(remoteDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
			IOTDevice.LOG.debug("IotDevice.connect:RET_ALREADY_CONNECTED(remoteDevice)");
			return RET_ALREADY_CONNECTED;
		}
		      
		currentConnectionStatus =  1;
		// autoConnect false requests a direct connection attempt.
		remoteDevice.connectGatt(context, false, gattCallback);
		// Cleared so that the success branch in gattCallback initialises the link instead of
		// closing it.
		isClosed = false;
		if(callback!=null) {
			callback.onConnectStateChanged(IOTDevice.this);
		}
		return RET_OK;
	}
	
	public int getConnectionState() {
		return currentConnectionStatus;
	}

	/**
	 * Opens the preferences lazily, which needs context and mac set. The in-memory value is always
	 * updated, but preferences are written only when the stored value differs.
	 */
	public void saveProperties(String setting,String value){
        if(devicePreferences ==null){
            devicePreferences = context.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
        }
		if((devicePreferences !=null)) {
			String temp = devicePreferences.getString(setting, "");
			// Comparison ignores case: stored "am110" and new "AM110" cause no write, although the
			// cache then holds "AM110".
			if(!temp.equalsIgnoreCase(value)) {
                SharedPreferences.Editor editor = devicePreferences.edit();
				editor.putString(setting, value);
				editor.apply();
			}
		}
		deviceProperties.put(setting,value);
	}
	
	public Map<String, String> getProperties() {
		return deviceProperties;
	}

	/**
	 * Looks in the cache first, then in preferences. A key missing from both returns "" and is not
	 * cached, so the next call checks preferences again.
	 */
	public String getProperty(String setting) {
		if (deviceProperties.containsKey(setting)) {
			return deviceProperties.get(setting);
		} else {
            if(devicePreferences ==null){
                devicePreferences = context.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
            }
            if(!devicePreferences.contains(setting)){
				return "";
			}
			deviceProperties.put(setting, devicePreferences.getString(setting, ""));
			return deviceProperties.get(setting);
		}
	}

	/**
	 * With refresh true the cache is bypassed and the preferences value reloaded into it; a
	 * missing key still gives "" and leaves any cached value in place.
	 */
	public String getProperty(String setting, boolean refresh) {
		if ((deviceProperties.containsKey(setting))&&((!refresh))) {
			return deviceProperties.get(setting);
		} else {
            if(devicePreferences ==null){
                devicePreferences = context.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
            }
            if(!devicePreferences.contains(setting)){
				return "";
			}
			deviceProperties.put(setting, devicePreferences.getString(setting, ""));
			return deviceProperties.get(setting);
		}
	}

	/**
	 * Sets isClosed at once and does the teardown on the main looper. Before connect() has created
	 * a handler it runs inline and notifies no one.
	 */
	public void disconnect(){
		final int finalStatus=currentConnectionStatus;
		isClosed=true;
		if(handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					currentConnectionStatus = 0;
					if (deviceGatt != null) {
						try {
							deviceGatt.disconnect();
						} catch (Exception ex) {
						}
						try {
							deviceGatt.close();
						} catch (Exception ex) {
						}
						deviceGatt = null;
					}
					// finalStatus was captured when disconnect was called, so the listener hears
					// only a real change: from 2 to 0 it is notified, from 0 to 0 it is not.
					if ((callback != null)&&(finalStatus!=currentConnectionStatus)) {
						callback.onConnectStateChanged(IOTDevice.this);
					}
				}
			});
		}else{
			currentConnectionStatus=0;
			if (deviceGatt != null) {
				try {
					deviceGatt.disconnect();
				} catch (Exception ex) {
				}
				try {
					deviceGatt.close();
				} catch (Exception ex) {
				}
				deviceGatt = null;
			}
		}
	}
	

	
	/**
	 * Calls BluetoothGatt's non-public "refresh" method by reflection to drop the cached service
	 * table. It returns false when the method is missing or throws.
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt){
		try {
			BluetoothGatt localBluetoothGatt = gatt;
			Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
			if (localMethod != null) {
				boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0]))
						.booleanValue();
				return bool;
			}
		} catch (Exception localException) {
			Log.e(TAG,"An exception occured while refreshing device");
		}
		return false;
	}

	/**
	 * Everything runs on the main looper: disconnect, then the error text, then the state change;
	 * handler must already exist.
	 */
	protected void disconnectWithError(final String error){
		handler.post(new Runnable() {
			@Override
			public void run() {

				try {
					disconnect();
					if(callback!=null) {
						callback.displayDebug(error);
					}
					if(callback!=null) {
						callback.onConnectStateChanged(IOTDevice.this);
					}
				}catch(Exception ex){
				}
			}
		});
	}

	/**
	 * Sets up a freshly discovered link in order: sensor data notifications, then the firmware and
	 * model reads, then INIT_DONE last so initDone follows them all. It returns true whenever it
	 * reaches the end, even when reads were skipped.
	 */
	protected boolean initDevice() {
		boolean result=false;


		if(Sensor_Service_UUID!=null){
			BluetoothGattService batteryService = deviceGatt.getService(Sensor_Service_UUID);
			// A missing sensor service marks a device error (3), clears the GATT cache so the next
			// connection rediscovers, and disconnects with the message.
			if (batteryService == null) {
				showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find service UUID");
				refreshDeviceCache(deviceGatt);
				currentConnectionStatus = 3;
				disconnectWithError("BluetoothGattCallback:onServicesDiscovered, Cannot find service UUID");
				return result;
			}

			if(Sensor_Data_UUID!=null){
				BluetoothGattCharacteristic batteryLevel = batteryService.getCharacteristic(Sensor_Data_UUID);
				if (batteryLevel == null) {
					showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find data UUID(Not plan air sensor)");
					disconnectWithError("BluetoothGattCallback:onServicesDiscovered, Cannot find data UUID(Not plan air sensor)");
					return result;
				}else{
					BluetoothGattDescriptor descriptor = batteryLevel.getDescriptor(Sensor_Descriptor_UUID);
					// A missing CCCD returns before the reads and INIT_DONE are queued, so the
					// status stays 1 (connecting) with no disconnect.
					if (descriptor == null) {
						showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find descriptor");
						return result;
					}
					boolean flag=false;
					flag = deviceGatt.setCharacteristicNotification(batteryLevel, true);
					if(!flag){
						showLog("BluetoothGattCallback:onServicesDiscovered, setCharacteristicNotification failed");
					}

					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

					// Only queued here; nothing is sent until the GattQueue posted below runs.
					writeDescriptor(descriptor);
				}
			}
		}
		// Each read is skipped without error if its service or characteristic is absent, and
		// INIT_DONE still follows.
		readFirmwareVersion();
		readModelName();

		// Marker with no target; GattQueue handles INIT_DONE before its null-target check, so the
		// null is expected.
		gattsCommandQueue.add(new GattCommand(GattCommandState.INIT_DONE, null, ""));

		handler.post(new GattQueue(IOTDevice.this,handler));


		return true;
	}

	/**
	 * The read and write helpers only add to gattsCommandQueue; callers use this to start sending
	 * when no commandDone is pending to do it.
	 */
	public void executeCommand() {
		handler.post(new GattQueue(IOTDevice.this,handler));
	}

	/**
	 * Queues the read; the trimmed value arrives through onCharacteristicRead and is persisted
	 * there.
	 */
	public void readFirmwareVersion() {
		showLog("readFirmwareVersion");
		if(deviceGatt==null){
			showLog("readFirmwareVersion: No bluetoothGatt");
			return;
		}
		BluetoothGattService battery = deviceGatt.getService(Device_Service_UUID);
		if (battery == null) {
			showLog("readFirmwareVersion: No service");
			return;
		}
		BluetoothGattCharacteristic batteryLevel = battery.getCharacteristic(Device_FirmwareVersion_UUID);
		if (batteryLevel == null) {
			showLog("readFirmwareVersion: No characteristic");
			return;
		}

		gattsCommandQueue.add(new GattCommand(GattCommandState.READ, batteryLevel,null,"readFirmwareVersion"));


	}

	/**
	 * Queues the read; onCharacteristicRead only logs the value and does not store it.
	 */
	public void readManufacturer() {
		showLog("readManufacturer");
		if(deviceGatt==null){
			showLog("readManufacturer: No bluetoothGatt");
			return;
		}
		BluetoothGattService battery = deviceGatt.getService(Device_Service_UUID);
		if (battery == null) {
			showLog("readManufacturer: No service");
			return;
		}
		BluetoothGattCharacteristic batteryLevel = battery.getCharacteristic(Device_Manufacturer_UUID);
		if (batteryLevel == null) {
			showLog("readManufacturer: No characteristic");
			return;
		}

		gattsCommandQueue.add(new GattCommand(GattCommandState.READ, batteryLevel,null,"readManufacturer"));

	}

	public void readModelName(){
		showLog("readModelName");
		if(deviceGatt == null){
			showLog("readModelName: No bluetoothGatt");
			return;
		}
		BluetoothGattService battery = deviceGatt.getService(Device_Service_UUID);
		if (battery == null) {
			showLog("readModelName: No service");
			return;
		}
		BluetoothGattCharacteristic batteryLevel = battery.getCharacteristic(Device_ModelName_UUID);
		if (batteryLevel == null){
			showLog("readModelName: No characteristic");
			return;
		}
		gattsCommandQueue.add(new GattCommand(GattCommandState.READ, batteryLevel,null,"readModelName"));
	}

	/**
	 * Writes to the sensor config characteristic. The log line runs before the null check, so a
	 * null buffer is logged as "null" first.
	 */
	public void writeDeviceCommand(ByteBuffer bb,String action) {
        showLog("writeDeviceCommand: " + bb);
		if(bb==null){
			showLog("writeDeviceCommand:No byteBuffer");
			return;
		}else if(deviceGatt==null){
			showLog("writeDeviceCommand:No bluetoothGatt");
			return;
		}
		BluetoothGattService battery = deviceGatt.getService(Sensor_Service_UUID);
		if (battery == null) {
			showLog("writeDeviceCommand:No service");
			return;
		}
		BluetoothGattCharacteristic command = battery.getCharacteristic(Sensor_Config_UUID);
		if (command == null){
			showLog("writeDeviceCommand:No characteristic");
			return;
		}
		// array() is the whole backing array, not just position to limit: ByteBuffer.allocate(4)
		// with two bytes put still sends four bytes.
		gattsCommandQueue.add(new GattCommand(GattCommandState.WRITE, command, bb.array(),action));

	}
    
    /**
     * Same as the labelled variant, with an empty action in the log.
     */
    public void writeDeviceCommand(ByteBuffer bb) {
        showLog("writeDeviceCommand: " + bb);
    	if(bb==null){
    		showLog("writeDeviceCommand:No byteBuffer");
    		return;
    	}else if(deviceGatt==null){
    		showLog("writeDeviceCommand:No bluetoothGatt");
    		return;
    	}
		BluetoothGattService battery = deviceGatt.getService(Sensor_Service_UUID);
		if (battery == null) {
			showLog("writeDeviceCommand:No service");
			return;
		}
		BluetoothGattCharacteristic command = battery.getCharacteristic(Sensor_Config_UUID);
		if (command == null){
			showLog("writeDeviceCommand:No characteristic");
			return;
		}
		gattsCommandQueue.add(new GattCommand(GattCommandState.WRITE, command, bb.array()));
    	
    }

	/**
	 * Queues a write to any characteristic; the upgrade uses it for control-point commands and
	 * image chunks.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic,byte[] data){
		if(data==null){
			showLog("writeCharacteristic :No byteBuffer");
			return;
		}else if(deviceGatt==null){
			showLog("writeCharacteristic :No bluetoothGatt");
			return;
		}
		showLog("writeCharacteristic: " + deviceGatt.getDevice().getAddress());
		gattsCommandQueue.add(new GattCommand(GattCommandState.WRITE, characteristic, data));
	}

	/**
	 * The descriptor's value must already be set, since GattQueue writes whatever the descriptor
	 * holds when the command runs.
	 */
	public void writeDescriptor(BluetoothGattDescriptor descriptor){

		if(deviceGatt==null){
			showLog("writeDescriptor :No bluetoothGatt");
			return;
		}

		showLog("writeDescriptor: " + deviceGatt.getDevice().getAddress());
		gattsCommandQueue.add(new GattCommand(GattCommandState.WRITE_DESCRIPTOR, descriptor));
    }

	/**
	 * Frees the slot only when the callback's UUID matches the in-flight command's UUID. It then
	 * cancels that command's timeout timer. It posts GattQueue in all cases, so the queue keeps
	 * moving after a mismatch too.
	 */
	public void commandDone(Object object,int status){
		String target="";
		String current="";

		try {
			if(currentCommand!=null){
				if(currentCommand.command==GattCommandState.WRITE||currentCommand.command==GattCommandState.READ){
					target=((BluetoothGattCharacteristic)currentCommand.characteristic).getUuid().toString();
				}else if(currentCommand.command==GattCommandState.WRITE_DESCRIPTOR){
					target=((BluetoothGattDescriptor)currentCommand.characteristic).getUuid().toString();
				}

				if(object instanceof BluetoothGattCharacteristic){
					current=((BluetoothGattCharacteristic)object).getUuid().toString();
				}else if(object instanceof BluetoothGattDescriptor){
					current=((BluetoothGattDescriptor)object).getUuid().toString();
				}
				// For example, a read of the firmware version characteristic frees a
				// firmware-version read; a late callback for another UUID is logged as "Command
				// not find" and leaves the slot held.
				if(target.equalsIgnoreCase(current)){
					if((currentCommand != null)&&(currentCommand.runnable != null)&&(currentCommand.handler!=null)) {
						currentCommand.handler.removeCallbacks(currentCommand.runnable);
						showLog("GattQueue commandDone:"+currentCommand.action+","+String.valueOf(status));
					}
					currentCommand=null;
				}else{
					showLog("Command not find:"+current);
				}
			}
		}catch (Exception ex){
			showLog("commandDone Exception:"+ex.toString());
		}

		// Posted, not run inline, so the next GATT operation starts from the main looper rather
		// than from inside this callback.
		Runnable runnable = new GattQueue(IOTDevice.this,handler);
		handler.postDelayed(runnable, DELAY_GATT_COMMAND);

	}

	/**
	 * Reached through the INIT_DONE marker. The status becomes 2 at once and the listener is told
	 * on the main looper.
	 */
	protected  void initDone(){
		currentConnectionStatus= 2;
		handler.post(new Runnable() {
			@Override
			public void run() {
				
				try {
					if (callback != null) {
						callback.onConnectStateChanged(IOTDevice.this);
					}
				} catch (Exception ex) {
				}
			}
		});

	}
	
	/**
	 * Timeout timers armed for dropped commands still fire later; their identity check leaves
	 * currentCommand alone, but they repost the queue.
	 */
	public void clearCommand() {
		currentCommand = null;
		gattsCommandQueue.clear();
		deviceProperties.clear();
	}

	/**
	 * Reports a null or missing file, or a missing upgrade service, as a DONE broadcast without a
	 * MAC address. It refuses a second upgrade while one is set, then runs the first step. context
	 * must be non-null.
	 */
	public void startUpgrade(File fileFireware) {
		try {
			if (fileFireware == null) {
				Intent progress = new Intent("com.beltaria.device.progressfirewareupgrade");
				progress.putExtra("UpgradeState", FirmwareUpgradeState.DONE.getValue());
				progress.putExtra("UpgradeResult", FirmwareUpgradeResult.INTERNAL_ERROR.getValue());
				context.sendBroadcast(progress);
				return;
			}
			showLog("upgradeFireware: " + fileFireware.getAbsolutePath());
			if (!fileFireware.exists()) {
				showLog("file not existed");
				Intent progress = new Intent("com.beltaria.device.progressfirewareupgrade");
				progress.putExtra("UpgradeState", FirmwareUpgradeState.DONE.getValue());
				progress.putExtra("UpgradeResult", FirmwareUpgradeResult.INTERNAL_ERROR.getValue());
				context.sendBroadcast(progress);
				return;
			}

			// Returns without a broadcast, so the caller gets no result for the refused request.
			if(gattDeviceUpgrade!=null){
				showLog("Already in processing");
				return;
			}

			// The file length is cut to a short, as the DOWNLOAD command carries 16 bits; the
			// transfer loop reads it as unsigned, so images up to 65535 bytes keep their true length.
			gattDeviceUpgrade = new GattDeviceUpgrade(new FileInputStream(fileFireware), ((Long) fileFireware.length()).shortValue(), context);

			if (!gattDeviceUpgrade.init()) {
				gattDeviceUpgrade = null;
				showLog("GattDeviceUpgrade init failed");
				Intent progress = new Intent("com.beltaria.device.progressfirewareupgrade");
				progress.putExtra("UpgradeState", FirmwareUpgradeState.DONE.getValue());
				progress.putExtra("UpgradeResult", FirmwareUpgradeResult.NO_OTA_SERVICE.getValue());
				context.sendBroadcast(progress);
				return;
			}
			// Runs PREPARE, which queues the CCCD write and posts the queue itself.
			gattDeviceUpgrade.processUpgrade(handler);

		} catch (FileNotFoundException e) {
			gattDeviceUpgrade = null;
			showLog("FileNotFoundException:"+e.toString());
			e.printStackTrace();
			Intent progress = new Intent("com.beltaria.device.progressfirewareupgrade");
			progress.putExtra("UpgradeState", FirmwareUpgradeState.DONE.getValue());
			progress.putExtra("UpgradeResult", FirmwareUpgradeResult.NO_OTA_SERVICE.getValue());
			context.sendBroadcast(progress);
		}
	}

	public boolean isReadyForDetect() {
		return isReadyForDetect;
	}

	public byte getSensorState() {
		return deviceState;
	}

	public long getSensitivityCode() {
		return sensitivityCode;
	}

	protected void setGattCallbackTrans(BluetoothGattCallback callbackTrans){
		this.gattCallbackTrans=callbackTrans;

	}

	/**
	 * READ, WRITE and WRITE_DESCRIPTOR map to GATT operations; INIT_DONE is an in-queue marker
	 * that calls initDone.
	 */
	public enum GattCommandState {  READ
			,WRITE
			,WRITE_DESCRIPTOR
			,INIT_DONE
	}


	/**
	 * getValue() is the integer sent in the "UpgradeState" broadcast extra.
	 */
	public enum FirmwareUpgradeState {
		CHECKVERSION(-2),
		DOWNLOD_FIRMWARE(-1),
		PREPARE(0),
		READY_DESCRIPTOR(1),
		READY(2),
		DOWNLOAD(3),
		TRANSFER(4),
		VERIFY(5),
		VERIFIED(6),
		DONE(7),
		ABORD(8),
		ABORDSEND(9);

		private final int value;

		FirmwareUpgradeState(int value){
			this.value=value;
		}
		public int getValue() {
			return value;
		}


	}

	/**
	 * Chooses between USER_ABORD and LOST_CONNECTION when ABORDSEND reports the result.
	 */
	public enum FirmwareAbordCause {
		USER(0),
		TIMEOUT(1),
		LOST_CONNECTION(2);

		private final int value;

		FirmwareAbordCause(int value){
			this.value=value;
		}
		public int getValue() {
			return value;
		}


	}

	/**
	 * getValue() is the integer sent in the "UpgradeResult" broadcast extra.
	 */
	public enum FirmwareUpgradeResult {
		SUCCESS(0),
		NETWORK_NOT_AVAILABLE(1),
		NO_NEW_VERSION(2),
		DOWNLOAD_FAILED(3),
		USER_ABORD(4),
		VERIFY_FAILED(5),
		LOST_CONNECTION(6),
		CURRENT_VERSION(7),
		NO_OTA_SERVICE(8),
		LATSTET_VERSION(9),
		INTERNAL_ERROR(10),
		NO_DC(11);

		private final int value;

		FirmwareUpgradeResult(int value){
			this.value=value;
		}
		public int getValue() {
			return value;
		}


	}
	
	/**
	 * One queued GATT operation. handler and runnable are filled in by GattQueue once it is
	 * issued, so commandDone can cancel its timeout.
	 */
	protected static class  GattCommand{
		GattCommandState command;
		/**
		 * Holds a BluetoothGattCharacteristic for READ and WRITE, a BluetoothGattDescriptor for
		 * WRITE_DESCRIPTOR, and null for INIT_DONE; GattQueue and commandDone cast by command
		 * type.
		 */
		Object           characteristic;
		String           action="";
		byte[]				data;
		Handler 		handler;
		Runnable		runnable;
		 
		GattCommand(GattCommandState command,Object characteristic) {
		    this.command        = command;
		    this.characteristic = characteristic;
		    this.action="";
		 }

		GattCommand(GattCommandState command,Object characteristic,byte[] data) {
		    this.command        = command;
		    this.characteristic = characteristic;
		    this.action="";
			this.data=data;
		}
		
		GattCommand(GattCommandState command,Object characteristic,String action) {
		    this.command        = command;
		    this.characteristic = characteristic;
		    this.action=action;
		 }

		GattCommand(GattCommandState command,Object characteristic,byte[] data,String action) {
			this.command        = command;
			this.characteristic = characteristic;
			this.action=action;
			this.data=data;

		}
	}
	
	/**
	 * Most calls come on the main looper through handler, but connect() calls
	 * onConnectStateChanged directly on the caller's thread.
	 */
	public interface IOTDeviceCallback {
		void onConnectStateChanged(IOTDevice device);
		void statusChange(final String status,final String info);
		void displayDebug(String message);
		void readSettings(final byte calibrationRequest,final byte display,final boolean co2AutoCal,
						  final boolean demandCtrlVentilate,final byte highAlarmConc,final byte idleBrightness,final byte measurementPeriod,
						  final byte zeroMinutes);
	}

}
