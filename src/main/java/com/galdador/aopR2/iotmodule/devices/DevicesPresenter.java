/*
 * Presents the device list and per-device actions to a view and runs them against a cloud client
 * and its remote-control service. A client must be passed to setCcdiClient first. That call
 * registers an event listener whose device status and connection events post a message that
 * reloads the list, and most actions log and abort while no client is set. Remote calls for
 * firmware and baud rate run on plain worker threads and post their results back through mHandler,
 * so the view is updated only on the handler's thread. After an install is accepted,
 * CheckStatusThread polls every device in mUpdatingList until the list empties or a device can't
 * be checked.
 */
package com.galdador.aopR2.iotmodule.devices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.galdador.airmonitor.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.FirmwareUpdateStatus;
import com.galdador.aop.serviceclient.RemoteControl;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aopR2.iotmodule.data.Device;
import com.galdador.aopR2.iotmodule.data.DevicesProvider;

import belvolia.protobuf.RpcLayerException;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter of the device views.
 */
public class DevicesPresenter implements DevicesContract.UserActionsListener {
    private static final String TAG = DevicesPresenter.class.getSimpleName();
    /**
     * Only message code handled by mHandler; sending it makes the handler call loadDevices.
     */
    private static final int MESSAGE_DEVICE_STATUS_CHANGE = 0;
    /**
     * Milliseconds. It is the delay before polling starts and also the sleep between polling
     * rounds, so a device is first checked about 5 s after an install is accepted.
     */
    private static final int DELAYTIME = 5000;
    private CcdiClient mCcdiClient;
    /**
     * Created lazily from mCcdiClient and then reused. It stays null if creation throws, and the
     * worker threads turn that into a result of -1.
     */
    private RemoteControl mRemoteControl;
    private final DevicesProvider mDevicesProvider;
    private final DevicesContract.View mView;
    private final NetworkUtility mNetworkUtility;
    /**
     * Devices whose firmware install is being followed. They are added on the handler thread by
     * startCheckStatusThread and removed by CheckStatusThread, so the list is read and written
     * from two threads.
     */
    private List<Device> mUpdatingList = new ArrayList<>();
    /**
     * A new polling thread is made only when this is null or the previous one has finished, so at
     * most one poller runs at a time.
     */
    private CheckStatusThread mCheckStatusThread = null;
    /**
     * Created without a Looper, so it binds to the looper of the thread that constructs the
     * presenter. Every post below runs there, which is what lets worker threads update the view.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_DEVICE_STATUS_CHANGE:
                    loadDevices();
                    break;
            }
        }
    };

    /**
     * Registered in setCcdiClient and removed in teardownCcdiClient; only the device status and
     * device connection callbacks do anything.
     */
    private CcdiClient.OnEventCallbackListener mOnEventCallbackListener = new CcdiClient.OnEventCallbackListener() {
        @Override
        public void onCloudFilesContentChange() throws RemoteException {

        }

        @Override
        public void onDriveContentChange(long driveId) throws RemoteException {

        }

        @Override
        public void onSyncStatusChange(int feature, int state) throws RemoteException {

        }

        @Override
        public void onDriveStatusChange(long deviceId, int changeType) throws RemoteException {

        }

        @Override
        public void onDriveConnectionChange(long deviceId, int connectionType) throws RemoteException {

        }

        @Override
        public void onDeviceStatusChange(long deviceID, int changeType) throws RemoteException {
            // Events may arrive off the handler thread, so the reload is routed through mHandler
            // instead of calling loadDevices directly.
            mHandler.sendEmptyMessage(MESSAGE_DEVICE_STATUS_CHANGE);
            L.i(TAG, "onDeviceStatusChange deviceID :" + deviceID + ", changeType :" + changeType);
        }

        @Override
        public void onDeviceConnectionChange(long id, int connectionStatus) throws RemoteException {
            // column 3: connection status
            mDevicesProvider.updateToDB(id, null, 3, connectionStatus);
            mHandler.sendEmptyMessage(MESSAGE_DEVICE_STATUS_CHANGE);
            L.i(TAG, "onDeviceConnectionChange deviceID :" + id + ", connectionType :" + connectionStatus);
        }

        @Override
        public void onUserSessionChange(UserSession userSession) throws RemoteException {

        }

        @Override
        public void onFindSdkUpdate(int updateBit) throws RemoteException {

        }

        @Override
        public void onAppUpgradeStatusChange(String titleId) throws RemoteException {

        }

        @Override
        public void onSsoFailed(int error) throws RemoteException {

        }

        @Override
        public void onReceiveEndpointMessage(String message) throws RemoteException {

        }
    };

    public DevicesPresenter(DevicesProvider devicesProvider, DevicesContract.View view, NetworkUtility networkUtility) {
        mDevicesProvider = devicesProvider;
        mView = view;
        mNetworkUtility = networkUtility;
    }

    @Override
    public void setCcdiClient(CcdiClient ccdiClient) {
        // The client is kept even if registering the listener below fails. The failure is only
        // printed, so later actions still proceed, but no change events will trigger reloads.
        mCcdiClient = ccdiClient;
        mDevicesProvider.setCcdiClient(ccdiClient);
        try {
            mCcdiClient.createEventQueue(mOnEventCallbackListener);
        } catch (RpcLayerException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void teardownCcdiClient() {
        // Guarded because teardown may run without setCcdiClient ever having been called.
        if (mCcdiClient != null) {
            try {
                mCcdiClient.destroyEvevtQueue(mOnEventCallbackListener);
            } catch (RpcLayerException e) {
                e.printStackTrace();
            } catch (AcerCloudIllegalArgumentException e) {
                e.printStackTrace();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }

        // Runs on a fresh thread whether or not a client was set, keeping updateAllDeviceStatus
        // off the caller's thread; mCcdiClient itself is not cleared here.
        new Thread(){
            @Override
            public void run() {
                mDevicesProvider.updateAllDeviceStatus();
            }
        }.start();
    }

    @Override
    public void loadDevices() {
        // Without a client the view gets null rather than an empty list, and the progress and
        // empty-state indicators are left untouched.
        if (mCcdiClient == null) {
            Log.e(TAG, "load devices before set ccdiClient, abort!");
            mView.showDevices(null);
        } else {
            mView.setProgressIndicator(true);
            mView.setEmptyDevice(false);
            mDevicesProvider.getDevices(new DevicesProvider.LoadDevicesCallback() {
                @Override
                public void onDevicesLoaded(List<Device> deviceList) {
                    mView.setProgressIndicator(false);
                    mView.showDevices(deviceList);
                    // The empty flag is cleared when loading starts and raised here only when the
                    // provider returns zero devices.
                    if (deviceList.size() == 0) {
                        mView.setEmptyDevice(true);
                    } else {
                        mView.setEmptyDevice(false);
                    }
                }
            });
        }
    }

    @Override
    public void addDevice() {
        if (mCcdiClient == null) {
            Log.e(TAG, "try to add device before set ccdiClient, abort!");
        } else {
            // Only opens the add screen; nothing is sent to the cloud here.
            mView.showAddDevice();
        }
    }

    @Override
    public void unlinkDevice(Device device, boolean force) {
        if (mCcdiClient == null) {
            Log.e(TAG, "try to add device before set ccdiClient, abort!");
        } else if(isOnline(device)){
            // Two-step flow: a call with force false only opens the confirmation dialog. The
            // network check and the unlink happen on a later call with force true.
            if (!force) {
                mView.showUnlinkDeviceDialog(device);
            } else if (mNetworkUtility.isNetworkConnected()) {
                // The argument passed to execute is ignored by doInBackground.
                new UnlinkDeviceTask(device).execute(new Object());
            } else {
                mView.showNetworkError();
            }
        }
    }

    @Override
    public void renameDevice(Device device) {
        // Unlike most actions, this does not require a client, only an online device.
        if(isOnline(device)){
            mView.showRenameDevice(device);
        }
    }

    @Override
    public void openDeviceCommands(Device device) {
        if (mCcdiClient == null) {
            Log.e(TAG, "try to open device commands before set ccdiClient, abort!");
        } else {
            mView.showDeviceCommands(device);
        }
    }

    @Override
    public void checkFirmwareVersion(final Device device) {
        if (mCcdiClient == null) {
            Log.e(TAG, "try to check firmware version before set ccdiClient, abort!");
        } else if(isNetworkConnected() && isOnline(device)) {
            getRemoteControl();
            mView.showFirmwareCheckingProgress(true);
            // Filled in by the worker thread and read by the posted runnable only after the remote
            // call has returned.
            final FirmwareUpdateStatus status = new FirmwareUpdateStatus();
            new Thread() {
                @Override
                public void run() {
                    // A missing remote control becomes -1 and lands in the failure branch below;
                    // only 0 counts as success.
                    final int result = mRemoteControl != null ? mRemoteControl.getFirmwareVersion(device.id, status, 60) : -1;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mView.showFirmwareCheckingProgress(false);
                            if (result == 0) {
                                mView.showFirmwareVersion(status.currentFirmwareVersion);
                            } else {
                                mView.showFirmwareVersion(null);
                            }
                        }
                    });
                }
            }.start();
        }
    }

    @Override
    public void checkFirmwareUpdates(final Device device) {
        if (mCcdiClient == null) {
            Log.e(TAG, "try to check firmware updates before set ccdiClient, abort!");
        } else if(isNetworkConnected() && isOnline(device)) {
            getRemoteControl();
            mView.showFirmwareCheckingProgress(true);
            new Thread() {
                @Override
                public void run() {
                    final FirmwareUpdateStatus status = new FirmwareUpdateStatus();
                    // Here the status object is made on the worker thread; the posted runnable
                    // reads it only after the call has returned.
                    final int result = mRemoteControl != null ? mRemoteControl.checkIfNewUpdate(device.id, status, 60) : -1;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mView.showFirmwareCheckingProgress(false);
                            L.i(TAG, "Result = " + result + " ,FirmwareStatus_updateType= " + status.updateType
                                    + " ,status_newFirmwareVersion = " + status.newFirmwareVersion + " ,status_downloadStatus"
                                    + status.downloadStatus + " ,status_waitSeconds = " + status.waitSeconds);
                            if (result == 0) {
                                mView.showFirmwareUpdates(status, device);
                                // With updateType 2, polling starts and install progress is shown
                                // in addition to the result. Any other type with result 0 only
                                // shows the result.
                                if(status.updateType == 2){ //@TODO : to turn off thread when closing app
                                    startCheckStatusThread(device);
                                    mView.showFirmwareInstallProgress(device);
                                }
                            } else {
                                // A non-zero result passes a null status for this device.
                                mView.showFirmwareUpdates(null, device);
                            }
                        }
                    });
                }
            }.start();
        }
    }

    @Override
    public void installFirmwareUpdates(final Device device) {
        if (mCcdiClient == null) {
            Log.e(TAG, "try to install firmware version before set ccdiClient, abort!");
        } else if(isNetworkConnected() && isOnline(device)) {
            getRemoteControl();
            // Progress is shown before the request is sent. On success it is not hidden here; the
            // polling thread later reports completion or errors.
            mView.showFirmwareInstallProgress(device);
            new Thread() {
                @Override
                public void run() {
                    final FirmwareUpdateStatus status = new FirmwareUpdateStatus();
                    final int result = mRemoteControl != null ? mRemoteControl.installUpdate(device.id, status, 60) : -1;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result == 0) {
                                // Polling begins DELAYTIME ms after the install call succeeds.
                                startCheckStatusThread(device);
                            } else {
                                mView.showFirmwareCheckingProgress(false);
                                mView.showFirmwareInstallFailed();
                            }
                        }
                    });
                }
            }.start();
        }
    }

    @Override
    public void getBaudrate(final Device device) {
        if (mCcdiClient == null) {
            Log.e(TAG, "try to check firmware version before set ccdiClient, abort!");
        } else {
            // If getRemoteControl throws, mRemoteControl stays null and the worker thread below
            // reports a failure.
            if (mRemoteControl == null) {
                try {
                    mRemoteControl = mCcdiClient.getRemoteControl();
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                }
            }
            // The remote control is fetched before these checks, so it may be created even when
            // the request is then refused.
            if (!mNetworkUtility.isNetworkConnected()) {
                mView.showNetworkError();
            } else if(device.status != 2) {
                mView.showDeviceOffline();
            } else {
                mView.showGettingBaudrateProgress(true);
                new Thread() {
                    @Override
                    public void run() {
                        final int result = mRemoteControl != null ? mRemoteControl.getBaudRateSetting(device.id, 60) : -1;
                        Log.e(TAG, "get baud rate result: " + result);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mView.showGettingBaudrateProgress(false);
                                // Any positive result counts as success and is itself the rate
                                // shown: 9600 gives (true, 9600), while 0 and -1 both count as
                                // failure. The set call differs, treating only 0 as success.
                                mView.showGetBaudrateResult(result > 0, result);
                            }
                        });
                    }
                }.start();
            }
        }
    }

    @Override
    public void setBaudrate(final Device device) {
        // Only opens the option picker. The chosen rate is applied later through
        // setBaudrateToDevice, which also requires a client.
        if (!mNetworkUtility.isNetworkConnected()) {
            mView.showNetworkError();
        } else if(device.status != 2) {
            mView.showDeviceOffline();
        } else {
            mView.showBaudrateOption(device);
        }
    }


    @Override
    public void setBaudrateToDevice( final Device device , final int baudrate ) {
        if (mCcdiClient == null) {
            Log.e(TAG, "try to check firmware version before set ccdiClient, abort!");
        } else {
            if (mRemoteControl == null) {
                try {
                    mRemoteControl = mCcdiClient.getRemoteControl();
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                }
            }
            if (!mNetworkUtility.isNetworkConnected()) {
                mView.showNetworkError();
            } else if(device.status != 2) {
                mView.showDeviceOffline();
            } else {
                mView.showSettingBaudrateProgress(true, baudrate);
                new Thread() {
                    @Override
                    public void run() {
                        final int result = mRemoteControl != null ? mRemoteControl.setBaudRateSetting(device.id, baudrate, 60) : -1;
                        Log.e(TAG, "set baud rate result: " + result);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mView.showSettingBaudrateProgress(false, baudrate);
                                // For setting, only a result of 0 counts as success.
                                mView.showSetBaudrateResult(result == 0);
                            }
                        });
                    }
                }.start();
            }
        }
    }

    @Override
    public void switchDeviceWiFi(Context context, Device device) {
        boolean isConnected;
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = null;
        // From API 23 (M) the networks are scanned for the first one of Wi-Fi type; older releases
        // ask for the Wi-Fi network info by type directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network[] networks = mConnectivityManager.getAllNetworks();
            for (Network network : networks) {
                wifiNetwork = mConnectivityManager.getNetworkInfo(network);
                if (null != wifiNetwork) {
                    if (wifiNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                        break;
                }
                // Reached only when this network is not Wi-Fi, so after the loop wifiNetwork is
                // null unless a Wi-Fi network was found. For example, with mobile then Wi-Fi, the
                // loop breaks on the Wi-Fi entry.
                wifiNetwork = null;
            }
        } else {
            wifiNetwork = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        // A Wi-Fi network that exists but is not yet connected counts as no connection.
        isConnected = wifiNetwork != null && wifiNetwork.isConnected();

        if(!isConnected){
            mView.showNoWiFiConnection();
        } else {
            mView.showSwitchDeviceWiFi(device);
        }
    }

    /**
     * After DELAYTIME ms, both the list update and the thread check run on the handler thread, so
     * two calls cannot start two pollers together. A device already present, by equals, is not
     * added twice, and a poller that is still alive picks up the new device in its next round.
     */
    private void startCheckStatusThread(final Device device){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!mUpdatingList.contains(device)) {
                    mUpdatingList.add(device);
                }
                if (mCheckStatusThread == null || !mCheckStatusThread.isAlive()) {
                    mCheckStatusThread = new CheckStatusThread();
                    mCheckStatusThread.start();
                }
            }
        }, DELAYTIME);
    }

    /**
     * Has a side effect: shows the network error on failure, so callers must not show it again.
     */
    private boolean isNetworkConnected() {
        if (!mNetworkUtility.isNetworkConnected()) {
            mView.showNetworkError();
            return false;
        }
        return true;
    }

    /**
     * Has a side effect: shows the offline message when status is not 2, the only status treated
     * as online.
     */
    private boolean isOnline(Device device) {
        if(device.status != 2) {
            mView.showDeviceOffline();
            return false;
        }
        return true;
    }

    /**
     * Lazily creates the remote control once. Callers must already have checked that mCcdiClient
     * is non-null, and a failure leaves the field null so the next call retries.
     */
    private void getRemoteControl(){
        if (mRemoteControl == null) {
            try {
                mRemoteControl = mCcdiClient.getRemoteControl();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public class UnlinkDeviceTask extends AsyncTask<Object, Object, Integer> {
        private final Device device;

        public UnlinkDeviceTask(Device device) {
            this.device = device;
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // Stays -1 if unlinkDevice throws, which onPostExecute treats as failure.
            int resultCode = -1;
            try {
                resultCode = mCcdiClient.unlinkDevice(device.id);
                if (resultCode == 0) {
                    // column 2: removed flag
                    mDevicesProvider.updateToDB(device.id, null, 2, device.status);
                }
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }
            return resultCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mView.setProgressDialog(true, R.string.unlink_dialog_title);
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            L.i(TAG, "unlink device result code = " + resultCode);
            // Only a successful unlink reloads the list. The result is shown in both cases, and
            // the dialog is closed last.
            if (resultCode == 0) {
                loadDevices();
            }
            mView.showUnlinkDeviceResult(resultCode == 0);
            mView.setProgressDialog(false, -1);
        }
    }

    /**
     * Polls firmware status for each device in mUpdatingList every DELAYTIME ms until the list is
     * empty or a check cannot be made.
     */
    private class CheckStatusThread extends Thread{
        @Override
        public void run() {
            while ( !mUpdatingList.isEmpty() ){
                // A snapshot is iterated so that removals from mUpdatingList inside the loop do
                // not disturb the iteration.
                List<Device> checkList = new ArrayList<>();
                checkList.addAll(mUpdatingList);
                for( final Device device : checkList ){
                    if (mCcdiClient == null) {
                        Log.e(TAG, "try to check firmware updates before set ccdiClient, abort!");
                        // Returning ends the thread but leaves the list intact, so a later
                        // startCheckStatusThread starts a new poller for the remaining devices.
                        return;
                    } else if(mNetworkUtility.isNetworkConnected() && device.status == 2) {
                        getRemoteControl();
                        FirmwareUpdateStatus status = new FirmwareUpdateStatus();
                        // Polling passes 10 as the last argument instead of the 60 used by the
                        // user-triggered calls.
                        int result = mRemoteControl != null ? mRemoteControl.checkIfNewUpdate(device.id, status, 10) : -1;
                        L.i(TAG, "Check : " + device.name + " UpdateResult = " + result + " ,FirmwareStatus_updateType= " + status.updateType
                                + " ,status_newFirmwareVersion = " + status.newFirmwareVersion + " ,status_downloadStatus"
                                + status.downloadStatus + " ,status_waitSeconds = " + status.waitSeconds);
                        // A failed check is reported, but the device stays in the list and is
                        // retried next round.
                        if (result != 0) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mView.showFirmwareUpdates(null, device);
                                }
                            });
                        } else if (result == 0 && status.updateType == 0){
                            mUpdatingList.remove(device);
                            L.i(TAG, "mUpdatingList remove : " + device.name + " ,mUpdatingList size : " + mUpdatingList.size());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mView.showFirmwareInstallCompleted(device);
                                }
                            });
                        }
                    } else {
                        // The message is shown on the handler thread, which checks the network
                        // again there, so either the network error or the offline message appears.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isNetworkConnected()) {
                                    isOnline(device);
                                }
                            }
                        });
                        // Stops the whole poller, including devices not yet checked in this round;
                        // they stay in the list.
                        return;
                    }
                }
                try {
                    // An interrupt only cuts the sleep short; the loop keeps running while the
                    // list is non-empty.
                    Thread.sleep( DELAYTIME );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
