/*
 * Shows and manages the saved commands of one IoT device. onCreate reads the device extras, builds
 * the provider, the presenter and the list adapter, then starts the SDK client. The presenter gets
 * that client and first loads the commands only after initialisation reports success. The
 * presenter calls back through the CommandsContract.View methods here to show lists, forms,
 * results and errors. Saving, editing and importing go straight through DevicesProviderImpl, and
 * each finishes by asking the presenter to reload. onDestroy stops any sensor-data session and
 * tears down the presenter's and the activity's client.
 */
package com.galdador.aopR2.iotmodule.commands;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.airmonitor.R;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aopR2.iotmodule.data.Command;
import com.galdador.aopR2.iotmodule.data.DevicesProvider;
import com.galdador.aopR2.iotmodule.data.DevicesProviderImpl;
import com.galdador.aopR2.iotmodule.data.LocalFilesProviderImpl;
import com.galdador.aopR2.iotmodule.data.SensorData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The command console of one IoT device (started with its id, name and connection status): its
 * saved commands, grouped by CommandsPresenter. A tap on a command sends, edits or deletes it; a
 * sensor-data command shows what the device streams while its dialog is open. Commands are added
 * by hand or imported from a script, one of the app's or one in the script folder of the SD card.
 */
public class CommandsActivity extends AppCompatActivity implements CommandsContract.View {
    public static final String EXTRA_DEVICE_ID = "device-id";
    public static final String EXTRA_DEVICE_NAME = "device-name";
    public static final String EXTRA_DEVICE_STATUS = "device-status";

    private long mDeviceId;
    private DevicesProviderImpl mDevicesProvider;
    private CommandsPresenter mPresenter;
    private CcdiClient mCcdiClient;
    private ArrayAdapter<Command> mAdapter;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iot_activity_commands);
        setTitle(getIntent().getStringExtra(EXTRA_DEVICE_NAME));
        // Falls back to -1 when the extra is missing; this id is written onto every command saved
        // or imported here.
        mDeviceId = getIntent().getLongExtra(EXTRA_DEVICE_ID, -1);
        mDevicesProvider = new DevicesProviderImpl(this);
        mPresenter = new CommandsPresenter(mDevicesProvider, this, new NetworkUtility(this), this);
        // A missing status extra is passed as 0.
        mPresenter.setDeviceInfo(mDeviceId, getIntent().getIntExtra(EXTRA_DEVICE_STATUS, 0));
        // The two-line row shows the title above the data; super.getView first fills text1 from
        // the item's toString, and both lines are then overwritten below.
        mAdapter = new ArrayAdapter<Command>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public boolean isEnabled(int position) {
                // Separator entries are group headers: a disabled row gets no click, so
                // showActions is never called for one.
                return !getItem(position).isSeparate;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).data);
                return row;
            }
        };
        ListView list = findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> showActions(mAdapter.getItem(position)));
        findViewById(R.id.add_command).setOnClickListener(view -> mPresenter.addCommand());
        findViewById(R.id.import_commands).setOnClickListener(view -> mPresenter.loadPreloadScriptList());

        mCcdiClient = new CcdiClient(this);
        try {
            // Only a result of 0 on an activity that is not finishing hands the client to the
            // presenter and loads the list; any other result leaves the list unloaded.
            mCcdiClient.initSDK(result -> {
                if (result == 0 && !isFinishing()) {
                    mPresenter.setCcdiClient(mCcdiClient);
                    mPresenter.loadCommands();
                }
            }, false);
        } catch (AcerCloudIllegalArgumentException | AcerCloudIllegalStateException e) {
            // If initialisation throws, the presenter never gets the client and no commands are
            // loaded; the exception is only printed.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends any receive session still open, even one whose dialog's dismiss listener never ran.
        mDevicesProvider.stopReceiveData();
        mPresenter.teardownCcdiClient();
        try {
            mCcdiClient.deInitSDK();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void showActions(final Command command) {
        // Maps by position in R.array.iot_command_actions: 0 sends, 1 edits, and any other index
        // deletes.
        new AlertDialog.Builder(this).setTitle(command.title).setItems(R.array.iot_command_actions, (dialog, which) -> {
            if (which == 0) {
                mPresenter.sendCommand(command);
            } else if (which == 1) {
                mPresenter.editCommand(command);
            } else {
                mPresenter.deleteCommand(command);
            }
        }).show();
    }

    private void say(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /** The form of a new command, or of this one; an empty name or command is not saved. */
    private void showCommandForm(final Command command) {
        View form = getLayoutInflater().inflate(R.layout.iot_dialog_command, null);
        final EditText title = form.findViewById(R.id.command_title);
        final EditText data = form.findViewById(R.id.command_data);
        final CheckBox reply = form.findViewById(R.id.command_reply);
        final CheckBox sensorData = form.findViewById(R.id.command_sensor_data);
        if (command != null) {
            title.setText(command.title);
            data.setText(command.data);
            reply.setChecked(command.isAck);
            sensorData.setChecked(command.type == Command.TYPE_SENSOR_DATA);
        }
        new AlertDialog.Builder(this).setTitle(command == null ? R.string.iot_add_command : R.string.iot_edit_command).setView(form)
                .setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.button_save, (dialog, which) -> {
                    // The positive button has already closed the form when this runs, so an empty
                    // name or command discards the input and only shows a message.
                    if (title.length() == 0 || data.length() == 0) {
                        say(getString(R.string.iot_command_empty));
                        return;
                    }
                    // When editing, the passed-in Command object is changed in place before it is
                    // stored.
                    Command saved = command == null ? new Command() : command;
                    saved.deviceId = mDeviceId;
                    saved.title = title.getText().toString();
                    saved.data = data.getText().toString();
                    saved.isAck = reply.isChecked();
                    // Only these two types are written, so saving any command here leaves it as
                    // either a sensor-data or a remote command.
                    saved.type = sensorData.isChecked() ? Command.TYPE_SENSOR_DATA : Command.TYPE_REMOTE;
                    if (command == null) {
                        // Both paths reload the list whatever the success flag says.
                        mDevicesProvider.saveCommand(saved, success -> mPresenter.loadCommands());
                    } else {
                        mDevicesProvider.editCommand(saved, success -> mPresenter.loadCommands());
                    }
                }).show();
    }

    /** Lists the scripts of a folder that LocalFilesProviderImpl reads; a folder picked is listed in turn. */
    private void showScripts(final File folder) {
        new LocalFilesProviderImpl().getFiles(folder.getPath(), files -> {
            // Either no readable list or an empty folder ends here with a message that names the
            // folder path.
            if (files == null || files.isEmpty()) {
                say(getString(R.string.iot_no_scripts, folder.getPath()));
                return;
            }
            String[] names = new String[files.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = files.get(i).getName();
            }
            new AlertDialog.Builder(this).setTitle(R.string.action_import_from_sdcard).setItems(names, (dialog, which) -> {
                // A directory opens a new dialog one level down, so the user can walk through
                // nested folders until a file is picked.
                if (files.get(which).isDirectory()) {
                    showScripts(files.get(which));
                } else {
                    // The provider parses the picked file into commands and passes them to
                    // importCommands.
                    mDevicesProvider.loadCommandsFromScript(files.get(which).getPath(), this::importCommands);
                }
            }).show();
        });
    }

    private void importCommands(List<Command> commands) {
        // A null list is taken as a failed import; an empty list falls through, saves nothing and
        // still reloads.
        if (commands == null) {
            say(getString(R.string.iot_import_fail));
            return;
        }
        for (Command command : commands) {
            // Imported commands carry no usable owner, so each is bound to this device before
            // saving.
            command.deviceId = mDeviceId;
        }
        mDevicesProvider.saveCommands(new ArrayList<>(commands), success -> mPresenter.loadCommands());
    }

    @Override
    public void setProgressIndicator(boolean enable) {
        findViewById(R.id.progress).setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /** The answer to a command comes on another thread. */
    @Override
    public void setProgressDialog(final boolean enable) {
        // Any dialog already showing is dismissed first, so at most one exists; a call with false
        // only dismisses it and clears the field.
        runOnUiThread(() -> {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = enable ? new ProgressDialog(this) : null;
            if (enable) {
                mProgressDialog.setMessage(getString(R.string.iot_command_sending));
                // Back cannot close it; the only way out is the Cancel button, which asks the
                // presenter to cancel the command in flight.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> mPresenter.cancelCommand());
                mProgressDialog.show();
            }
        });
    }

    @Override
    public void setEmptyCommand(boolean empty) {
        findViewById(R.id.empty).setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showCommands(List<Command> commands) {
        mAdapter.clear();
        if (commands != null) {
            mAdapter.addAll(commands);
        }
    }

    @Override
    public void showAddCommand() {
        showCommandForm(null);
    }

    @Override
    public void showEditCommand(Command command) {
        showCommandForm(command);
    }

    @Override
    public void showSendCommandResult(final String response) {
        // An empty reply shows a plain "sent" message, and any other reply is trimmed first, so
        // "OK\r\n" is shown as "OK".
        runOnUiThread(() -> say(response.isEmpty() ? getString(R.string.iot_command_sent) : getString(R.string.iot_command_answer, response.trim())));
    }

    @Override
    public void showCancelCommandResult(boolean success) {
        say(getString(success ? R.string.iot_command_cancelled : R.string.iot_command_cancel_fail));
    }

    @Override
    public void showDeleteCommandResult(boolean success) {
        // A successful delete refreshes the list; a failed one leaves the list as it is and
        // explains.
        if (success) {
            mPresenter.loadCommands();
        } else {
            say(getString(R.string.iot_command_delete_fail));
        }
    }

    @Override
    public void showImportCommand(String scriptTitle) {
        // A non-null title names a script bundled with the app; null means browsing the script
        // folder on external storage.
        if (scriptTitle != null) {
            mDevicesProvider.loadCommandsFromPreloadScript(scriptTitle, this::importCommands);
        } else {
            showScripts(new File(Environment.getExternalStorageDirectory(), DevicesProviderImpl.SCRIPT_FOLDER_NAME));
        }
    }

    @Override
    public void showImportCommandMenu(final ArrayList<String> scriptList) {
        new AlertDialog.Builder(this).setTitle(R.string.iot_import_commands)
                .setItems(scriptList.toArray(new String[0]), (dialog, which) -> mPresenter.importScript(scriptList.get(which))).show();
    }

    /** Opens a receive session with the command, whose readings the dialog shows until it is closed. */
    @Override
    public void showMonitorData(Command command) {
        // The Stop button has no listener of its own, so it just closes the dialog; the dismiss
        // listener then stops the receive session, whichever way the dialog is closed.
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(command.title).setMessage(R.string.wait)
                .setPositiveButton(R.string.iot_stop, null).setOnDismissListener(d -> mDevicesProvider.stopReceiveData()).show();
        mDevicesProvider.startReceiveData(mDeviceId, command.data, new DevicesProvider.RxSessionCallback() {
            @Override
            public void onReveived(List<SensorData> sensorDataList) {
                StringBuilder text = new StringBuilder();
                for (SensorData data : sensorDataList) {
                    text.append(data.title).append(": ").append(data.value).append('\n');
                }
                // Each batch replaces the previous text with one "title: value" line per reading;
                // for two readings this gives "Temp: 25" and "Humidity: 40" on two lines, with the
                // final newline trimmed.
                dialog.setMessage(text.toString().trim());
            }

            @Override
            public void OnError(int errorCode) {
                // An error replaces the readings with a message that carries the code; the session
                // is only stopped when the dialog is dismissed.
                dialog.setMessage(getString(R.string.iot_monitor_error, errorCode));
            }
        });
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
