package com.galdador.aopR2.iotmodule.devices;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.airmonitor.DeviceNewActivity;
import com.galdador.airmonitor.R;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.FirmwareUpdateStatus;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aopR2.easysetup.EasySetupHelper;
import com.galdador.aopR2.easysetup.ui.SetDeviceBaudRateFrag;
import com.galdador.aopR2.easysetup.ui.SwitchWifiActivity;
import com.galdador.aopR2.easysetup.ui.SwitchWifiPrepareActivity;
import com.galdador.aopR2.iotmodule.commands.CommandsActivity;
import com.galdador.aopR2.iotmodule.data.Device;
import com.galdador.aopR2.iotmodule.data.DevicesProviderImpl;

import java.util.List;

/**
 * The IoT module's device list: the IoT devices linked to the signed-in user, with their state.
 * A tap on a device offers its actions, which DevicesPresenter runs; Add device adds a sensor, whose
 * Wi-Fi module the easy setup pairs.
 */
public class DevicesActivity extends AppCompatActivity implements DevicesContract.View {
    private static final int REQUEST_SWITCH_WIFI = 1;
    private static final long RECONNECT_TIMEOUT = 10000;

    private DevicesProviderImpl mDevicesProvider;
    private DevicesPresenter mPresenter;
    private CcdiClient mCcdiClient;
    private ArrayAdapter<Device> mAdapter;
    private ProgressDialog mProgressDialog;
    /** The device whose Wi-Fi is being switched, and the phone's network that it is to join. */
    private Device mSwitching;
    private EasySetupHelper.WifiInfo mNetwork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iot_activity_devices);
        mDevicesProvider = new DevicesProviderImpl(this);
        mPresenter = new DevicesPresenter(mDevicesProvider, this, new NetworkUtility(this));
        mAdapter = new ArrayAdapter<Device>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).name);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).status == 2 ? R.string.iot_device_online : R.string.iot_device_offline);
                return row;
            }
        };
        ListView list = findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> showActions(mAdapter.getItem(position)));
        findViewById(R.id.add_device).setOnClickListener(view -> mPresenter.addDevice());

        mCcdiClient = new CcdiClient(this);
        try {
            mCcdiClient.initSDK(result -> {
                if (result == 0 && !isFinishing()) {
                    mPresenter.setCcdiClient(mCcdiClient);
                    mPresenter.loadDevices();
                }
            }, false);
        } catch (AcerCloudIllegalArgumentException | AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.teardownCcdiClient();
        try {
            mCcdiClient.deInitSDK();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void showActions(final Device device) {
        new AlertDialog.Builder(this).setTitle(device.name).setItems(R.array.iot_device_actions, (dialog, which) -> {
            switch (which) {
                case 0: mPresenter.openDeviceCommands(device); break;
                case 1: mPresenter.renameDevice(device); break;
                case 2: mPresenter.unlinkDevice(device, false); break;
                case 3: mPresenter.switchDeviceWiFi(this, device); break;
                case 4: mPresenter.checkFirmwareVersion(device); break;
                case 5: mPresenter.checkFirmwareUpdates(device); break;
                case 6: mPresenter.getBaudrate(device); break;
                default: mPresenter.setBaudrate(device); break;
            }
        }).show();
    }

    private void say(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /** Shows a progress dialog with this message, or none when it is null. */
    private void progress(String message) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = message == null ? null : ProgressDialog.show(this, null, message, true);
    }

    @Override
    public void setProgressIndicator(boolean enable) {
        findViewById(R.id.progress).setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setProgressDialog(boolean enable, int messageId) {
        progress(enable ? getString(messageId) : null);
    }

    @Override
    public void setEmptyDevice(boolean emptyTaskType) {
        findViewById(R.id.empty).setVisibility(emptyTaskType ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showDevices(List<Device> deviceList) {
        mAdapter.clear();
        if (deviceList != null) {
            mAdapter.addAll(deviceList);
        }
    }

    @Override
    public void showUnlinkDeviceDialog(final Device device) {
        new AlertDialog.Builder(this).setTitle(R.string.unlink_dialog_title).setMessage(getString(R.string.iot_unlink_question, device.name))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> mPresenter.unlinkDevice(device, true)).show();
    }

    @Override
    public void showDeviceCommands(Device device) {
        startActivity(new Intent(this, CommandsActivity.class).putExtra(CommandsActivity.EXTRA_DEVICE_ID, device.id)
                .putExtra(CommandsActivity.EXTRA_DEVICE_NAME, device.name).putExtra(CommandsActivity.EXTRA_DEVICE_STATUS, device.status));
    }

    @Override
    public void showSwitchDeviceWiFi(Device device) {
        mSwitching = device;
        mNetwork = EasySetupHelper.getInstance(this).getCurrentConnectedWifi();
        startActivityForResult(new Intent(this, SwitchWifiPrepareActivity.class).putExtra(SwitchWifiPrepareActivity.KEY_IOT_DEVICE_ID, device.id)
                .putExtra(SwitchWifiPrepareActivity.KEY_IOT_DEVICE_NAME, device.name), REQUEST_SWITCH_WIFI);
    }

    /**
     * SwitchWifiPrepareActivity leaves the phone on the device's soft-AP: it goes back to its own
     * network, which the device is to join, before SwitchWifiActivity asks for that network's key.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SWITCH_WIFI) {
            EasySetupHelper.getInstance(this).connectToWifiNetwork(mNetwork, null, new EasySetupHelper.OnConnectWifiListener() {
                @Override
                public void onConnected() {
                    runOnUiThread(() -> switchWifi(resultCode == RESULT_OK));
                }

                @Override
                public void onTimedOut() {
                    onConnected();
                }
            }, RECONNECT_TIMEOUT);
        }
    }

    private void switchWifi(boolean found) {
        if (found) {
            startActivity(new Intent(this, SwitchWifiActivity.class).putExtra(SwitchWifiActivity.EXTRA_DEVICE_ID, mSwitching.id)
                    .putExtra(SwitchWifiActivity.EXTRA_DEVICE_NAME, mSwitching.name));
        } else {
            say(getString(R.string.error_cannot_connect_to_configured_device, mSwitching.name));
        }
    }

    @Override
    public void showBaudrateOption(final Device device) {
        final String[] rates = SetDeviceBaudRateFrag.BAUDRATES;
        new AlertDialog.Builder(this).setTitle(R.string.set_device_baud_rate_title)
                .setItems(rates, (dialog, which) -> mPresenter.setBaudrateToDevice(device, Integer.parseInt(rates[which]))).show();
    }

    @Override
    public void showFirmwareVersion(String version) {
        say(version == null ? getString(R.string.iot_firmware_version_fail) : getString(R.string.iot_firmware_version, version));
    }

    @Override
    public void showUnlinkDeviceResult(boolean success) {
        say(getString(success ? R.string.iot_unlinked : R.string.iot_unlink_fail));
    }

    @Override
    public void showRenameDevice(final Device device) {
        final EditText name = new EditText(this);
        name.setHint(R.string.iot_device_name);
        name.setText(device.name);
        new AlertDialog.Builder(this).setTitle(R.string.iot_rename_title).setView(name).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> rename(device, name.getText().toString())).show();
    }

    /** Renames the device in the cloud, then in the cache, which keeps it as a pending rename until the cloud lists it so. */
    private void rename(final Device device, final String name) {
        new Thread(() -> {
            int status;
            try {
                status = mCcdiClient.updateDeviceName(device.id, name);
            } catch (AcerCloudException e) {
                status = -1;
            }
            final boolean renamed = status == 200;
            if (renamed) {
                mDevicesProvider.updateToDB(device.id, name, Device.OPERATION_RENAME, device.status);
            }
            runOnUiThread(() -> {
                if (renamed) {
                    mPresenter.loadDevices();
                } else {
                    say(getString(R.string.iot_rename_fail));
                }
            });
        }).start();
    }

    @Override
    public void showFirmwareCheckingProgress(boolean enable) {
        progress(enable ? getString(R.string.firmware_update_check_title) : null);
    }

    @Override
    public void showFirmwareUpdates(FirmwareUpdateStatus status, final Device device) {
        if (status == null) {
            say(getString(R.string.firmware_update_check_fail));
        } else if (status.updateType == 0) {
            say(getString(R.string.firmware_update_no_update_description));
        } else if (status.updateType == 1) {
            new AlertDialog.Builder(this).setTitle(R.string.firmware_update_optional_title).setMessage(R.string.firmware_update_optional_description)
                    .setNegativeButton(R.string.firmware_update_skip, null)
                    .setPositiveButton(R.string.firmware_update_install, (dialog, which) -> mPresenter.installFirmwareUpdates(device)).show();
        }
    }

    @Override
    public void showFirmwareInstallProgress(Device device) {
        progress(getString(R.string.firmware_update_install_title));
    }

    @Override
    public void showFirmwareInstallCompleted(Device device) {
        progress(null);
        say(getString(R.string.iot_firmware_installed, device.name));
    }

    @Override
    public void showFirmwareInstallFailed() {
        progress(null);
        say(getString(R.string.firmware_update_install_fail));
    }

    @Override
    public void showSetBaudrateResult(boolean success) {
        say(getString(success ? R.string.iot_baud_rate_set : R.string.iot_baud_rate_set_fail));
    }

    @Override
    public void showGettingBaudrateProgress(boolean enable) {
        progress(enable ? getString(R.string.iot_baud_rate_reading) : null);
    }

    @Override
    public void showSettingBaudrateProgress(boolean enable, int baudrate) {
        progress(enable ? getString(R.string.iot_baud_rate_setting, baudrate) : null);
    }

    @Override
    public void showGetBaudrateResult(boolean success, int baudrate) {
        say(success ? getString(R.string.iot_baud_rate, baudrate) : getString(R.string.iot_baud_rate_fail));
    }

    /** The app's way to a new device's easy setup: the sensor picked, then its Wi-Fi set up. */
    @Override
    public void showAddDevice() {
        startActivity(new Intent(this, DeviceNewActivity.class));
    }

    @Override
    public void showNoWiFiConnection() {
        say(getString(R.string.no_connection_description));
    }

    @Override
    public void showNetworkError() {
        say(getString(R.string.connection_error_message));
    }

    @Override
    public void showDeviceOffline() {
        say(getString(R.string.message_byoc_device_offline));
    }
}
