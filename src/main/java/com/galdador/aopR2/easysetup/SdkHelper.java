/*
 * Wraps a CcdiClient so callers can start the SDK, forward account calls, set a remote device's
 * baud rate, read a device's stored SSID and wait for a named IoT device to come online. initSDK
 * must report result 0 first; until then mIsInit stays false and the account and device calls
 * return -10003, false or -1 without touching the SDK. setOnDeviceOnlineListener stores the name
 * and listener, then runs GetDeviceByNameTask to scan the device list. If the device is not
 * online, an event queue is registered whose device callbacks post MESSAGE_DEVICE_CHANGED to
 * mHandler, which restarts the lookup with the stored name and listener. Once the device is found,
 * the listener gets its id and the queue is destroyed.
 */
package com.galdador.aopR2.easysetup;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.aop.serviceclient.RemoteControl;

import belvolia.protobuf.RpcLayerException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkHelper {
    private static final String TAG = SdkHelper.class.getSimpleName();

    /**
     * The store id is this prefix plus the decimal device id, so device 42 reads store
     * "iotStorage-42".
     */
    private static final String DAS_STORE_ID_PREFIX = "iotStorage-";
    /**
     * Compared exactly against each device's className during the lookup.
     */
    private static final String DEVICE_CLASS_NAME = "IotModule";

    /**
     * Posted by both device event callbacks; the handler answers it by rerunning the lookup.
     */
    private static final int MESSAGE_DEVICE_CHANGED = 1;

    /**
     * Passed as the timeout argument of RemoteControl.setBaudRateSetting.
     */
    private static final int SET_BAUDRATE_TIMEOUT = 3;

    private final Context mContext;

    private final CcdiClient mCcdiClient;

    /**
     * Stays null until init reports 0; the account methods check mIsInit first, so they never
     * dereference it earlier.
     */
    private AccountApi mAccountApi = null;

    /**
     * Can stay null even after a successful init if getDataAccessService throws, which is why
     * getIoTDeviceSSID checks it rather than mIsInit.
     */
    private DataAccessService mDAS = null;

    private CcdiClient.OnSDKInitListener mSDKInitListener = null;

    private boolean mIsInit = false;

    /**
     * The last name and listener accepted by setOnDeviceOnlineListener; read by the task on both
     * threads and reused by the handler retry.
     */
    private String mIoTDeviceName = null;
    private OnDeviceOnlineListener mDeviceOnlineListener = null;

    /**
     * Only the newest task is kept; a still running one is cancelled when a new lookup starts.
     */
    private GetDeviceByNameTask mGetDeviceByNameTask = null;
    /**
     * Set when a lookup fails and an event queue is requested, cleared after a successful lookup,
     * so repeated failures register only one queue.
     */
    private OnDeviceEventCallbackListener mOnDeviceEventCallbackListener = null;

    /**
     * Built with no Looper argument, so it runs on the looper of the thread that created this
     * helper; event callbacks reach the lookup only through this message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
            case MESSAGE_DEVICE_CHANGED:
                // Reuses the stored name and listener, so every retry looks for the same device
                // and reports to the same listener.
                setOnDeviceOnlineListener(mIoTDeviceName, mDeviceOnlineListener);
                break;
            }
        }
    };

    /**
     * Receives the device id, or -1 when the SDK is not initialized or the name is empty.
     */
    public interface OnDeviceOnlineListener {
        void onDeviceOnline(long deviceID);
    }

    public SdkHelper(Context context) {
        mContext = context;
        mCcdiClient = new CcdiClient(context);
    }

    public void initSDK(final CcdiClient.OnSDKInitListener listener) {
        mSDKInitListener = listener;

        try {
            mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                @Override
                public void onResult(int result) {
                    // Only 0 counts as success; any other code leaves mIsInit false and the
                    // account API unbuilt.
                    if (result == 0) {
                        mIsInit = true;
                        mAccountApi = new AccountApi(mContext);
                        try {
                            // A failure here is only logged; mIsInit is already true while mDAS
                            // stays null.
                            mDAS = mCcdiClient.getDataAccessService();
                        } catch (AcerCloudIllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    // The caller's listener sees every result code, but is never called if
                    // mCcdiClient.initSDK itself throws below.
                    if (mSDKInitListener != null) {
                        mSDKInitListener.onResult(result);
                    }
                }
            }, false);
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void deInitSDK() {
        try {
            mCcdiClient.deInitSDK();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    public int createAccount(int flags) {
        // Before a successful init this returns -10003 without calling the account API; afterwards
        // the API's own code is passed through, as in the three methods below.
        return mIsInit ? mAccountApi.createAccount(flags) : -10003;
    }

    public int login(int flags) {
        return mIsInit ? mAccountApi.login(flags) : -10003;
    }

    public int relogin(String accountName, int flags) {
        return mIsInit ? mAccountApi.relogin(accountName, flags) : -10003;
    }

    public int logout() {
        return mIsInit ? mAccountApi.logout() : -10003;
    }

    public String getPairingTokenOfIotDevice(String hwInfo, String password) throws AcerCloudException {
        String result = null;
        try {
            result = mCcdiClient.getPairingTokenOfIotDevice(hwInfo, password);
            Log.i(TAG, "hwInfo: " + hwInfo);
        } catch (AcerCloudException e) {
            // Rethrown unchanged, so the hwInfo log line only appears on success.
            throw e;
        }
        return result;
    }

    public String getAccountName() {
        // Stays null when the client throws.
        String result = null;
        try {
            result = mCcdiClient.getUserName();
        } catch (AcerCloudException e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean setBaudRateSetting(long deviceID, int baudRate) {
        boolean result = false;
        int iResult = -10003;
        // True needs all of: init succeeded, a remote control is available, deviceID is not -1 and
        // the call returns 0; every other path gives false.
        if (mIsInit) {
            try {
                RemoteControl remoteControl = mCcdiClient.getRemoteControl();
                // -1 is the value the lookup reports for a device it could not find online.
                if (remoteControl != null && deviceID != -1) {
                    iResult = remoteControl.setBaudRateSetting(deviceID, baudRate, SET_BAUDRATE_TIMEOUT);
                    Log.i(TAG, "setBaudRateSetting, result code: " + iResult);
                    if (iResult == 0) {
                        result = true;
                    }
                }
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public void setOnDeviceOnlineListener(String iotName, OnDeviceOnlineListener listener) {
        // With no init or an empty name the listener is called at once with -1, on the caller's
        // thread, and the stored name and listener stay as they were.
        if (!mIsInit) {
            listener.onDeviceOnline(-1);
            return;
        }

        if (TextUtils.isEmpty(iotName)) {
            listener.onDeviceOnline(-1);
            return;
        }

        mIoTDeviceName = iotName;
        mDeviceOnlineListener = listener;

        // Only a RUNNING task is cancelled; a cancelled AsyncTask calls onCancelled instead of
        // onPostExecute, so the superseded task never reports.
        if (mGetDeviceByNameTask != null && mGetDeviceByNameTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetDeviceByNameTask.cancel(true);
        }
        mGetDeviceByNameTask = new GetDeviceByNameTask();
        // The thread pool executor lets it run beside other AsyncTasks rather than waiting in the
        // serial queue; the Object argument is ignored.
        mGetDeviceByNameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object());
    }

    public String getIoTDeviceSSID(long deviceID) {
        String result = null;
        // Null is returned when mDAS is missing, deviceID is -1, the fetch throws or the text is
        // not JSON; optString gives "" when the key is absent.
        if (mDAS != null && deviceID != -1) {
            String id = DAS_STORE_ID_PREFIX + String.valueOf(deviceID);
            String jsonStr = null;
            try {
                jsonStr = mDAS.getStoreContents(id);
                Log.i(TAG, "getIoTDeviceSSID, id: " + deviceID + ", result: " + jsonStr);


                JSONObject json = new JSONObject(jsonStr);
                result = json.optString("SSID");
            } catch (AcerCloudException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }



    private class GetDeviceByNameTask extends AsyncTask<Object, Object, Long> {
        @Override
        protected Long doInBackground(Object... params) {
            // -1 means not found or not online; the catch keeps it -1 if listing devices fails.
            long result = -1;
            try {
                List<CcdiClient.DeviceInfo> list = mCcdiClient.getDevices();
                for (CcdiClient.DeviceInfo device : list) {
                    // The first entry whose class and name both match decides the result; the
                    // break below ignores any later duplicates.
                    if (device.className.equals(DEVICE_CLASS_NAME) && device.name.equals(mIoTDeviceName)) {
                        // Only status 2 is accepted; a matching device with any other status still
                        // yields -1.
                        if (device.status == 2) {
                            result = device.id;
                            Log.i(TAG, "device: " + mIoTDeviceName + " is found");
                        } else {
                            Log.i(TAG, "device is offline! wait for it to be online!");
                            result = -1;
                        }
                        break;
                    }
                }
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }

            if (result == -1) {
                Log.i(TAG, "can not find device, wait for device change!");
            }

            return result;
        }

        @Override
        protected void onPostExecute(Long result) {
            // On -1 the lookup waits for device events instead of polling; the null check keeps a
            // second failure from creating another queue.
            if (result == -1) {
                if (mOnDeviceEventCallbackListener == null) {
                    mOnDeviceEventCallbackListener = new OnDeviceEventCallbackListener();
                    try {
                        mCcdiClient.createEventQueue(mOnDeviceEventCallbackListener);
                    } catch (RpcLayerException e) {
                        e.printStackTrace();
                    } catch (AcerCloudIllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (AcerCloudIllegalStateException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // Reads the listener at delivery time, so it is the one most recently stored.
                mDeviceOnlineListener.onDeviceOnline(result);
                if (mOnDeviceEventCallbackListener != null) {
                    try {
                        mCcdiClient.destroyEvevtQueue(mOnDeviceEventCallbackListener);
                    } catch (RpcLayerException e) {
                        e.printStackTrace();
                    } catch (AcerCloudIllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (AcerCloudIllegalStateException e) {
                        e.printStackTrace();
                    }
                    // Cleared even if destroying the queue threw, so a later failed lookup
                    // registers a fresh queue.
                    mOnDeviceEventCallbackListener = null;
                }

            }
        }
    }

    /**
     * Only the device status and connection callbacks act; every other event is ignored.
     */
    private class OnDeviceEventCallbackListener extends CcdiClient.OnEventCallbackListener {

        @Override
        public void onDeviceStatusChange(long deviceID, int changeType) throws RemoteException {
            // Each event posts its own message, so a burst of events starts several lookups, each
            // cancelling the previous one if it is still running.
            mHandler.sendEmptyMessage(MESSAGE_DEVICE_CHANGED);
            Log.i(TAG, "onDeviceStatusChange deviceID :" + deviceID + ", changeType :" + changeType);
        }

        @Override
        public void onDeviceConnectionChange(long deviceID, int changeType) throws RemoteException {
            mHandler.sendEmptyMessage(MESSAGE_DEVICE_CHANGED);
            Log.i(TAG, "onDeviceConnectionChange deviceID :" + deviceID + ", changeType :" + changeType);
        }

        @Override
        public void onUserSessionChange(UserSession session) throws RemoteException {

        }

        @Override
        public void onFindSdkUpdate(int sdkVer) throws RemoteException {

        }

        @Override
        public void onDriveStatusChange(long driveId, int changeType) throws RemoteException {

        }

        @Override
        public void onDriveConnectionChange(long driveId, int changeType) throws RemoteException {

        }

        @Override
        public void onSyncStatusChange(int changeType, int syncType) throws RemoteException {

        }

        @Override
        public void onDriveContentChange(long driveId) throws RemoteException {

        }

        @Override
        public void onCloudFilesContentChange() throws RemoteException {

        }

        @Override
        public void onAppUpgradeStatusChange(String errorString)
                throws RemoteException {
        }

        @Override
        public void onSsoFailed(int errorType) throws RemoteException {

        }

        @Override
        public void onReceiveEndpointMessage(String message)
                throws RemoteException {

        }
    }
}
