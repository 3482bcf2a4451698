package com.galdador.aopR2.easysetup.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.beltaria.ui.R2Activity;
import com.galdador.airmonitor.Messages;
import com.galdador.airmonitor.R;
import com.galdador.aopR2.easysetup.EasySetupHelper;

import java.util.List;

/**
 * Wi-Fi easy setup of a sensor's IoT Wi-Fi module, started from the sensor's settings with the
 * extras macAddress, wifiVersion and ssid (the end of the module's soft-AP name). The steps:
 * IotEnsureWifiFrag, IotDeviceListFrag (with SelectWifiFrag when the module cannot see the
 * phone's network), IotDevicePairingFrag, SetDeviceBaudRateFrag, SetupIotDeviceSuccessFrag. Once
 * the module is paired, Messages.EASYSETUP_COMPLETE goes out with its name as aopDeviceId.
 */
public class EasySetupActivity extends R2Activity {
    /** The steps after the Wi-Fi profile is sent have two minutes in all. */
    private static final long SETUP_TIMEOUT = 2 * 60 * 1000;
    /**
     * Time allowed to rejoin the phone's own network when the screen closes while on the module's
     * soft-AP.
     */
    private static final long RECONNECT_TIMEOUT = 60 * 1000;

    /** Error code of the step that failed last, shown with a generic connect failure. */
    public String lastError = null;

    private EasySetupHelper mEasySetupHelper = null;
    private String mVersion = null;
    private String mAssignedSSID = null;

    private ProgressDialog mProgressDialog = null;
    private View mOverlay = null;
    private IotDeviceListFrag mIotDeviceListFrag = null;
    /**
     * Zero means the timer has not started, and isSetupTimeout stays false until startSetupTimer
     * is called.
     */
    private long mSetupStartTime = 0;

    private EasySetupHelper.WifiInfo mPickedWifi = null;
    private EasySetupHelper.WifiInfo mCurrentConnectedWifi = null;
    private String mCurrentConnectedWifiPassword = null;
    private EasySetupHelper.IotDeviceInfo mSelectedDevice = null;
    private List<EasySetupHelper.WifiInfo> mWifiList = null;
    private String mDeviceNewName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ezsetup_activity);
        mOverlay = findViewById(R.id.overlay);
        mEasySetupHelper = EasySetupHelper.getInstance(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mVersion = extras.getString("wifiVersion");
            mAssignedSSID = extras.getString("ssid");
            logHelper(android.util.Log.INFO, "EasySetup for " + extras.getString("macAddress") + ", module " + mAssignedSSID);
        }
        showStep(new IotEnsureWifiFrag());
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        mEasySetupHelper.stopDiscoverIotDevices();
        // Read before forgetConnectedDevice, so the hot-spot check below still sees the device as
        // it was.
        EasySetupHelper.IotDeviceInfo device = mEasySetupHelper.getConnectedIotDevice();
        mEasySetupHelper.forgetConnectedDevice();
        // Leaving while the phone is still on the module's soft-AP takes it back to its own network.
        if (device != null && device.isHotSpot && mCurrentConnectedWifi != null) {
            mEasySetupHelper.connectToWifiNetwork(mCurrentConnectedWifi, mCurrentConnectedWifiPassword, null, RECONNECT_TIMEOUT);
        }
        super.onDestroy();
    }

    private void showStep(Fragment fragment) {
        // Steps can be shown by callbacks that arrive after the state is saved; commit() would
        // throw an IllegalStateException then.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    // ---- steps ----

    public void onWifiEnsured() {
        // The previous step may have left the veil up, so the device list starts uncovered.
        showOverlay(false);
        mIotDeviceListFrag = new IotDeviceListFrag();
        showStep(mIotDeviceListFrag);
    }

    public void onGetWifiListFromDevice(EasySetupHelper.IotDeviceInfo device, List<EasySetupHelper.WifiInfo> wifiList) {
        mSelectedDevice = device;
        mWifiList = wifiList;
        showStep(new SelectWifiFrag());
    }

    public void onPairingDevice(EasySetupHelper.WifiInfo wifi, String password, boolean withKey) {
        // This network and password are what onDestroy rejoins when the phone is left on the
        // soft-AP.
        mCurrentConnectedWifi = wifi;
        mCurrentConnectedWifiPassword = password;
        showStep(new IotDevicePairingFrag());
    }

    public void onCancelPairingDevice() {
        mEasySetupHelper.forgetConnectedDevice();
    }

    /** Tells the sensor's settings, paused behind this screen, so that they show the module when they resume. */
    public void onDevicePared() {
        Intent intent = new Intent(Messages.EASYSETUP_COMPLETE);
        // Restricting the broadcast to this package keeps it inside the app.
        intent.setPackage(getPackageName());
        // Null unless setDeviceNewName was called before pairing finished.
        intent.putExtra("aopDeviceId", mDeviceNewName);
        sendBroadcast(intent);
        showStep(new SetDeviceBaudRateFrag());
    }

    public void onBaudrateSet() {
        showStep(new SetupIotDeviceSuccessFrag());
    }

    public void onFinishSetup() {
        finish();
    }

    // ---- setup state ----

    public String getVersion() {
        return mVersion;
    }

    /** The end of the soft-AP name of the module to set up; a module found with it is chosen at once. */
    public String getAssignedSSID() {
        return mAssignedSSID;
    }

    public void setPickedWifiInfo(EasySetupHelper.WifiInfo wifi) {
        mPickedWifi = wifi;
    }

    /** The network picked from the module's list, if any. */
    public EasySetupHelper.WifiInfo getWifiFromDevice() {
        return mPickedWifi;
    }

    public List<EasySetupHelper.WifiInfo> getWifiList() {
        return mWifiList;
    }

    public EasySetupHelper.IotDeviceInfo getSelectedDevice() {
        return mSelectedDevice;
    }

    public void setCurrentConnectedWifi(EasySetupHelper.WifiInfo wifi) {
        mCurrentConnectedWifi = wifi;
    }

    public void setCurrentConnectedWifiPassword(String password) {
        mCurrentConnectedWifiPassword = password;
    }

    /** A password known for the network is entered for the user. */
    public void setupCurrentWifiInfo(int encryptType, String ssid, String password) {
        logHelper(android.util.Log.INFO, "setupCurrentWifiInfo: " + ssid + ", encryption " + encryptType);
        // Only the device list step takes a password, and only once onWifiEnsured has created it;
        // a null password leaves its field as it is.
        if (password != null && mIotDeviceListFrag != null) {
            mIotDeviceListFrag.setPassword(password);
        }
    }

    public void setDeviceNewName(String name) {
        mDeviceNewName = name;
    }

    public String getDeviceNewName() {
        return mDeviceNewName;
    }

    public void startSetupTimer() {
        mSetupStartTime = System.currentTimeMillis();
    }

    public boolean isSetupTimeout() {
        // With the timer started at t, this turns true once the clock passes t + 120000 ms.
        return mSetupStartTime > 0 && System.currentTimeMillis() - mSetupStartTime > SETUP_TIMEOUT;
    }

    // ---- views ----

    public void setProgressDialogEnable(boolean enable, String message, DialogInterface.OnCancelListener cancelListener) {
        if (enable) {
            // One dialog is reused, so a second call only updates the message and the cancel
            // listener.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
            }
            mProgressDialog.setDescription(message);
            mProgressDialog.setOnCancelListener(cancelListener);
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } else if (mProgressDialog != null) {
            // The instance is kept so the next enable shows it again.
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void dismissProgressDialog() {
        super.dismissProgressDialog();
        // The base class's dialog and this activity's own are both closed.
        setProgressDialogEnable(false, null, null);
    }

    /** Covers the step with a veil that takes the touches while a choice is being carried out. */
    public void showOverlay(boolean show) {
        mOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Marks the dots of the page indicator up to this step (1 to 5). */
    public void setupProgressIndicator(View indicator, int step) {
        ViewGroup dots = (ViewGroup) indicator;
        for (int i = 0; i < dots.getChildCount(); i++) {
            // For example, step 2 selects the first two dots, and step 0 selects none.
            dots.getChildAt(i).setSelected(i < step);
        }
    }
}
