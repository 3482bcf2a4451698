/*
 * Mediates between a commands screen and DevicesProvider for one device: it loads that device's
 * commands, groups them for display, and sends, deletes, cancels or imports them. setCcdiClient
 * must run first. It hands the client to the provider and registers an event listener whose
 * connection callback keeps mDeviceConnectionStatus current. setDeviceInfo must run next, since
 * loadCommands and sendCommand abort while the client is null or mDeviceId is still -1. Provider
 * results come back through callbacks and go straight to the view, and teardownCcdiClient
 * unregisters the same listener.
 */
package com.galdador.aopR2.iotmodule.commands;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.airmonitor.R;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aopR2.iotmodule.data.Command;
import com.galdador.aopR2.iotmodule.data.CommandResult;
import com.galdador.aopR2.iotmodule.data.DevicesProvider;

import belvolia.protobuf.RpcLayerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommandsPresenter implements CommandsContract.UserActionsListener {

    private static final String TAG = CommandsPresenter.class.getSimpleName();
    private final CommandsContract.View mView;
    private final DevicesProvider mDevicesProvider;
    private CcdiClient mCcdiClient;
    /**
     * -1 marks that setDeviceInfo has not run yet; while it holds, loadCommands and sendCommand
     * bail out and connection events are ignored.
     */
    private long mDeviceId = -1;
    // 2 means the device is connected
    private int mDeviceConnectionStatus = 2;
    private final NetworkUtility mNetworkUtility;
    private Context mContext;

    public CommandsPresenter(DevicesProvider device, CommandsContract.View commandsView,
                             NetworkUtility networkUtility, Context context) {
        mDevicesProvider = device;

        mView = commandsView;
        mNetworkUtility = networkUtility;
        mContext = context;
    }

    @Override
    public void setCcdiClient(CcdiClient ccdiClient) {
        mCcdiClient = ccdiClient;
        mDevicesProvider.setCcdiClient(mCcdiClient);
        try {
            // Failures are only printed, so the presenter carries on without connection updates
            // and keeps whatever status setDeviceInfo gave it.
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
        if (mCcdiClient != null) {
            try {
                // Unregisters the same listener instance that setCcdiClient registered; with no
                // client set there is nothing to undo.
                mCcdiClient.destroyEvevtQueue(mOnEventCallbackListener);
            } catch (RpcLayerException e) {
                e.printStackTrace();
            } catch (AcerCloudIllegalArgumentException e) {
                e.printStackTrace();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only onDeviceConnectionChange acts; every other callback here has an empty body and ignores
     * its event.
     */
    private CcdiClient.OnEventCallbackListener mOnEventCallbackListener = new CcdiClient.OnEventCallbackListener() {

        @Override
        public void onFindSdkUpdate(int result) throws RemoteException {
        }

        @Override
        public void onReceiveEndpointMessage(String uuid) throws RemoteException {

        }

        @Override
        public void onSsoFailed(int status) throws RemoteException {

        }

        @Override
        public void onAppUpgradeStatusChange(String titleId) throws RemoteException {

        }

        @Override
        public void onDeviceStatusChange(long deviceId, int status) throws RemoteException {
        }

        @Override
        public void onDriveStatusChange(long driveId, int status) throws RemoteException {
        }

        @Override
        public void onDriveConnectionChange(long deviceId, int connectionType) throws RemoteException {
        }

        @Override
        public void onCloudFilesContentChange() throws RemoteException {
        }

        @Override
        public void onUserSessionChange(UserSession session) throws RemoteException {
        }

        @Override
        public void onSyncStatusChange(int status, int syncType) throws RemoteException {
        }

        @Override
        public void onDeviceConnectionChange(long deviceId, int status) throws RemoteException {
            // Events are filtered to the device set by setDeviceInfo, so status changes of other
            // devices never reach mDeviceConnectionStatus, which sendCommand compares against 2.
            if (mDeviceId != -1) {
                if (deviceId == mDeviceId) {
                    Log.i(TAG, "device connection status changed, deviceId: " + deviceId
                            + ", connectionType: " + status);
                    mDeviceConnectionStatus = status;
                }
            }
        }

        @Override
        public void onDriveContentChange(long driveId) throws RemoteException {

        }
    };

    @Override
    public void setDeviceInfo(long deviceId, int deviceConnectionStatus) {
        // Seeds the connection status from the caller; later onDeviceConnectionChange events for
        // this device overwrite it.
        mDeviceId = deviceId;
        mDeviceConnectionStatus = deviceConnectionStatus;
    }

    @Override
    public void loadCommands() {

        if (mCcdiClient == null) {
            Log.e(TAG, "load devices before set ccdiClient, abort!");
            // On these early aborts the view gets null rather than an empty list, so showCommands
            // must accept null.
            mView.showCommands(null);
            return;
        }

        if (mDeviceId == -1) {
            Log.e(TAG, "load devices before set device info, abort!");
            mView.showCommands(null);
            return;
        }

        // The progress indicator stays on and the empty state off until the provider callback
        // answers.
        mView.setProgressIndicator(true);
        mView.setEmptyCommand(false);
        mDevicesProvider.getCommands(mDeviceId, new DevicesProvider.LoadCommandCallback() {
            @Override
            public void onCommandLoaded(long deviceId, List<Command> results) {
                mView.setProgressIndicator(false);
                // An empty result turns on the empty-state view and still passes the empty list to
                // showCommands.
                if(results.size() == 0){
                    mView.setEmptyCommand(true);
                    mView.showCommands(results);
                } else {
                    // Splits the commands by type, and commands with any other type value are
                    // dropped. Example: [R1, S1, R2] becomes [remote header, R1, R2, sensor
                    // header, S1].
                    List<Command> remoteList = new ArrayList<>();
                    List<Command> sensoringList =new ArrayList<>();
                    for (Command command: results) {
                        if (command.type == Command.TYPE_REMOTE) {
                            remoteList.add(command);
                        } else if (command.type == Command.TYPE_SENSOR_DATA) {
                            sensoringList.add(command);
                        }
                    }

                    if(remoteList.size() != 0) {
                        // A header row is added only for a non-empty group; its isSeparate flag
                        // lets sendCommand ignore taps on it.
                        Command separate = new Command();
                        separate.title = mContext.getString(R.string.remote_command);
                        separate.isSeparate = true;
                        remoteList.add(0, separate);
                    }

                    if(sensoringList.size() != 0) {
                        Command separate = new Command();
                        separate.title = mContext.getString(R.string.sensor_data_command);
                        separate.isSeparate = true;
                        sensoringList.add(0, separate);
                    }

                    // The remote group comes first and the sensor group after it, each kept in
                    // provider order.
                    remoteList.addAll(sensoringList);
                    mView.showCommands(remoteList);
                }
            }
        });
    }

    @Override
    public void sendCommand(Command command) {

        if (mCcdiClient == null) {
            Log.e(TAG, "sendCommand before set ccdiClient, abort!");
            return;
        }

        if (mDeviceId == -1) {
            Log.e(TAG, "sendCommand before set device info, abort!");
            return;
        }

        // Header rows carry no command data, so nothing is sent for them.
        if(command.isSeparate){
            return;
        }

        // The checks run in order, network first and device connection second, so with both down
        // only the network error shows.
        if (!mNetworkUtility.isNetworkConnected()) {
            mView.showNetworkError();
            return;
        }

        if (mDeviceConnectionStatus != 2) {
            mView.showDeviceOffline();
            return;
        }

        // Sensor-data commands are not sent through the provider; the view shows monitor data for
        // them directly.
        if(command.type == Command.TYPE_SENSOR_DATA){
            mView.showMonitorData(command);
        } else {
            mView.setProgressDialog(true);
            mDevicesProvider.sendCommand(command, new DevicesProvider.ExecuteCommandCallback() {
                @Override
                public void onResult(CommandResult result) {
                    mView.setProgressDialog(false);
                    // The reply is shown only when result is 0 and the HTTP status is 200; any
                    // other outcome just closes the dialog with no message.
                    if (result.result == 0) {
                        if (result.httpResponse.statusCode == 200) {
                            String response = "";
                            if (result.data != null) {
                                // The bytes are decoded with the platform default charset, and
                                // null data shows as an empty string.
                                response = new String(result.data);
                            }
                            mView.showSendCommandResult(response);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void addCommand() {
        mView.showAddCommand();
    }

    @Override
    public void cancelCommand() {
        // No command is passed, so the provider decides what gets cancelled; the view only
        // receives the boolean outcome.
        mDevicesProvider.cancelCommand(new DevicesProvider.CancelCommandCallback() {
            @Override
            public void onResult(boolean result) {
                mView.showCancelCommandResult(result);
            }
        });
    }

    @Override
    public void editCommand(Command command) {
        mView.showEditCommand(command);
    }

    @Override
    public void deleteCommand(Command command) {
        mDevicesProvider.deleteCommand(command, new DevicesProvider.OperateCommandCallback() {
            @Override
            public void onResult(boolean result) {
                mView.showDeleteCommandResult(result);
            }
        });
    }

    @Override
    public void loadPreloadScriptList() {
        ArrayList<String> scriptList = mDevicesProvider.loadPreloadScript();
        // A null list and an empty list both skip the menu and go straight to import with no
        // preset script.
        if (scriptList == null || scriptList.size() == 0) {
            mView.showImportCommand(null);
        } else {
            // Sorting happens first so that the import-from-storage entry appended next always
            // stays last.
            Collections.sort(scriptList);
            scriptList.add(mContext.getString(R.string.action_import_from_sdcard));
            mView.showImportCommandMenu(scriptList);
        }
    }

    @Override
    public void importScript(String scriptTitle) {
        if(!TextUtils.isEmpty(scriptTitle)) {
            // Picking that appended entry means import with no preset, the same as the empty-list
            // case; any other title is passed on, and null or empty titles do nothing.
            if (scriptTitle.endsWith(mContext.getString(R.string.action_import_from_sdcard))) {
                mView.showImportCommand(null);
            } else {
                mView.showImportCommand(scriptTitle);
            }
        }
    }
}
