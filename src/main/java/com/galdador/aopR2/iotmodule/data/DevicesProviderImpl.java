/*
 * Implements the device and command data layer. Device and command rows are cached through a
 * content provider, command lists are read from JSON script files or packaged assets, and commands
 * and receive sessions go through the remote control obtained from the CcdiClient. Each public
 * operation starts an AsyncTask: its background step does the database or network work, and
 * results reach callbacks through onPostExecute or through posts to mHandler from the
 * remote-control listeners. setCcdiClient must run before any device, send or receive task is
 * created, since those tasks read mCcdiClient. Running send and receive tasks, their request and
 * session ids, and a per-device title cache are shared between calls through fields.
 */
package com.galdador.aopR2.iotmodule.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.AopResponse;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.RemoteControl;
import com.galdador.aopR2.iotmodule.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicesProviderImpl implements DevicesProvider {

    private static final String TAG = DevicesProviderImpl.class.getSimpleName();
    /**
     * Read by every task that talks to the device. It stays null until setCcdiClient runs, and the
     * task constructors call getRemoteControl on it directly.
     */
    private CcdiClient mCcdiClient;
    private final Context mContext;
    private static final String DEVICE_CLASS_NAME = "IotModule";
    /**
     * Request id reported by SendCommandTask's onSend. SendCommandTask.cancel passes it to
     * cancelAsyncResp, so it names only the most recent acknowledged send.
     */
    public int mRequestId;
    /**
     * Only the latest task of each kind is kept. Starting a new send replaces the reference, so
     * cancelCommand reaches only that one.
     */
    public SendCommandTask mSendCommandTask = null;
    public SendCommandWithoutAckTask mSendCommandWithoutAckTask = null;
    public ReceiveDataTask mReceiveDataTask = null;
    /**
     * Session id reported by ReceiveDataTask's onSend and used by ReceiveDataTask.cancel to stop
     * the receive session.
     */
    public int mRxSessionId;
    public static final String SCRIPT_FOLDER_NAME = "script";
    /**
     * Passed as the interval and timeout arguments of startUartRxSession.
     */
    public static final int SESSION_INTERVAL = 10;
    public static final int SESSION_TIMEOUT = 60;

    /**
     * Device whose command titles are held in mCachedCommandTitleList. -1 means no device is
     * cached, so the next title check reloads titles from the database.
     */
    private long mCachedCommandDeviceId = -1;
    private ArrayList<String> mCachedCommandTitleList = new ArrayList<String>();

    /**
     * Bound to the looper of the thread that constructs the provider. Listener callbacks that
     * arrive on other threads are posted here before the caller's callbacks run.
     */
    private  Handler mHandler = new Handler();

    public DevicesProviderImpl(Context context) {
        mContext = context;
    }

    @Override
    public void setCcdiClient(CcdiClient ccdiClient) {
        mCcdiClient = ccdiClient;
    }

    @Override
    public void getDevices(LoadDevicesCallback callback) {
        new GetDeviceTask(callback).execute();
    }

    private List<Command> loadCommndsFromJSON(String JSON) {
        List<Command> cmdList;
        // Null or empty text gives a null list. This is distinct from the empty list returned when
        // parsing fails before any entry.
        if (TextUtils.isEmpty(JSON)) {
            cmdList = null;
        } else {
            cmdList = new ArrayList<>();
            // Entries parsed before a JSONException stay in the returned list, and a malformed
            // top-level array gives an empty list.
            try {
                JSONArray cmdArray = new JSONArray(JSON);
                for (int i = 0; i < cmdArray.length(); i++) {
                    JSONObject cmd = cmdArray.getJSONObject(i);
                    Command item = new Command();
                    // optString, optBoolean and optInt give "", false and 0 for missing keys, so
                    // an entry without these keys still produces a Command.
                    item.title = cmd.optString("cmd.TITLE");
                    item.data = cmd.optString("cmd.DATA");
                    item.isAck = cmd.optBoolean("cmd.NEED_RESPONSE");
                    item.type = cmd.optInt("cmd.TYPE");
                    cmdList.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cmdList;
    }

    @Override
    public void loadCommandsFromScript(String path, LoadScriptCallback callback) {
        // The callback is called exactly once on every path: with null when the file is missing,
        // and otherwise from the finally block.
        File file = new File(path);
        if (file.exists()) {
            List<Command> cmdList = null;
            try {
                // The buffer is sized from the file length. An empty file therefore yields an
                // empty string, and loadCommndsFromJSON returns null.
                byte[] byteData = new byte[(int) file.length()];
                InputStream inputStream = new FileInputStream(file);
                inputStream.read(byteData);
                inputStream.close();
                cmdList = loadCommndsFromJSON(new String(byteData));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs even after an IOException, in which case cmdList is still null.
                callback.onScriptLoaded(cmdList);
            }
        } else {
            callback.onScriptLoaded(null);
        }
    }

    @Override
    public void loadCommandsFromPreloadScript(String preloadScriptName, LoadScriptCallback callback) {
        if (TextUtils.isEmpty(preloadScriptName)) {
            callback.onScriptLoaded(null);
        } else {
            List<Command> cmdList = null;
            try {
                // Preload scripts live in the assets folder "script", the same folder that
                // loadPreloadScript lists.
                InputStream is = mContext.getResources().getAssets().open(SCRIPT_FOLDER_NAME + '/' + preloadScriptName);
                byte[] buffer = new byte[2048];
                StringBuffer sb = new StringBuffer();
                int len;
                // Reads in 2048-byte chunks until read returns -1 at the end of the stream.
                while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                    sb.append(new String(buffer, 0, len));
                }
                is.close();

                cmdList = loadCommndsFromJSON(sb.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Outside the try, so the callback also runs with null after an IOException.
            callback.onScriptLoaded(cmdList);
        }
    }

    @Override
    public ArrayList<String> loadPreloadScript() {
        ArrayList<String> result = null;
        try {
            String[] scripts = mContext.getResources().getAssets().list(SCRIPT_FOLDER_NAME);
            // An empty or unreadable folder gives null rather than an empty list.
            if (scripts != null && scripts.length > 0) {
                result = new ArrayList<>(Arrays.asList(scripts));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void getCommands(long deviceId, LoadCommandCallback callback) {
        // -1 as the command id makes GetCommandsTask return every command of the device.
        new GetCommandsTask(-1, deviceId, callback).execute(new Object());
    }

    @Override
    public void getCommand(int commandId, long deviceId, LoadCommandCallback callback) {
        new GetCommandsTask(commandId, deviceId, callback).execute(new Object());
    }

    @Override
    public void saveCommand(Command command, OperateCommandCallback callback) {
        // A single command goes through the same bulk path as a list.
        ArrayList<Command> commandList = new ArrayList<>();
        commandList.add(command);
        new SaveCommandsTask(commandList, callback).execute(new Object());
    }

    @Override
    public void saveCommands(ArrayList<Command> commandList, OperateCommandCallback callback) {
        new SaveCommandsTask(commandList, callback).execute(new Object());
    }

    @Override
    public void sendCommand(Command command, ExecuteCommandCallback callback) {
        // Commands that need a response use the request/response path with a listener. Others are
        // sent once, and the result is reported in onPostExecute.
        if (command.isAck) {
            mSendCommandTask = new SendCommandTask(callback);
            mSendCommandTask.execute(command);
        } else {
            mSendCommandWithoutAckTask = new SendCommandWithoutAckTask(callback);
            mSendCommandWithoutAckTask.execute(command);
        }
    }

    @Override
    public void cancelCommand(CancelCommandCallback callback) {
        // SendCommandTask has its own cancel(), which also cancels the pending remote response.
        // The no-ack task is only cancelled as an AsyncTask.
        if (mSendCommandTask != null)
            mSendCommandTask.cancel();
        if (mSendCommandWithoutAckTask != null)

            mSendCommandWithoutAckTask.cancel(true);
        // Reports true without waiting for or checking either cancellation.
        callback.onResult(true);
    }

    @Override
    public void editCommand(Command command, final OperateCommandCallback callback) {
        new OperateCommandsTask(command, callback, OperateCommandsTask.EDIT).execute(new Object());
    }

    @Override
    public void deleteCommand(Command command, final OperateCommandCallback callback) {
        new OperateCommandsTask(command, callback, OperateCommandsTask.DELETE).execute(new Object());
    }

    @Override
    public void startReceiveData(long deviceID, String data, RxSessionCallback callBack) {
        mReceiveDataTask = new ReceiveDataTask(deviceID, data, callBack);
        // Runs on the thread pool, so a long receive session does not hold up the other tasks,
        // which execute() runs one at a time.
        mReceiveDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, callBack);
    }

    @Override
    public void stopReceiveData() {
        if (mReceiveDataTask != null)
            mReceiveDataTask.cancel();
    }

    @Override
    public void updateToDB(long deviceID, String newName, int operation, int connectionType) {
        final Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI, "devicelist");
        // The selection is built by concatenation; for example, deviceId 42 gives "_id=42".
        final String selection = "_id" + '=' + deviceID;
        ContentValues cv = new ContentValues();
        // 1 writes a new name and marks the row renamed, and 2 marks it unlinked so GetDeviceTask
        // leaves it out of the list. 3 only stores the connection status, and any other value
        // leaves cv empty.
        switch (operation) {
            case 1:
                cv.put("deviceName", newName);
                cv.put("operation", operation);
                Log.e("device", "OPERATION_RENAME" );
                break;
            case 2:
                cv.put("operation", operation);
                Log.e("device", "OPERATION_UNLINK");
                break;
            case 3:
                cv.put("status", connectionType);
                Log.e("device", "DEVICE_STATUS_CHANGE");
                break;
        }
        int count = mContext.getContentResolver().update(uri, cv, selection, null);
        Log.i(TAG, "update device, result: " + (count > 0));
    }

    @Override
    public void updateAllDeviceStatus() {
        Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI, "devicelist");
        ContentValues cv = new ContentValues();
        // Sets status 1 on every row, since no selection is given.
        cv.put("status", 1);
        int count = mContext.getContentResolver().update(uri, cv, null, null);
        Log.i(TAG, "updateAllDeviceStatus, result: " + (count > 0));
    }

    /**
     * Holds one receive session. The constructor obtains the remote control and doInBackground
     * starts the session. The listener then posts parsed sensor data or errors through mHandler
     * until the task is cancelled.
     */
    private class ReceiveDataTask extends AsyncTask<Object, Object, Void> {

        long deviceId;
        String commandData;
        RemoteControl remoteControl = null;
        AopResponse response;
        int result;

        RxSessionCallback rxSessionCallback;

        public ReceiveDataTask(long deviceid, String commandData, RxSessionCallback rxSessionCallback) {
            this.deviceId = deviceid;
            this.commandData = commandData;
            this.rxSessionCallback = rxSessionCallback;
            try {
                // Leaves remoteControl null when the client is not ready. doInBackground then
                // reports error -1 instead of starting a session.
                remoteControl = mCcdiClient.getRemoteControl();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }

        public void cancel() {
            // The AsyncTask is cancelled only when stopping the session returns 0, or when there
            // was no remote control at all.
            int result = remoteControl != null ? remoteControl.stopUartRxSession(mRxSessionId) : 0;
            if (result == 0) {
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            if (remoteControl == null) {
                // Called directly on the background thread. onError itself posts to mHandler, so
                // the error callback still runs on the handler's thread.
                responseCallback.onError(0, -1);
                return null;
            }
            // The return value is kept in result. Data arrives later through responseCallback, not
            // through this call.
            result = remoteControl.startUartRxSession(deviceId, commandData.getBytes(), SESSION_INTERVAL, SESSION_TIMEOUT, response, responseCallback);

            return null;
        }

        private RemoteControl.onReceiveRespListener responseCallback = new RemoteControl.onReceiveRespListener() {
            @Override
            public void onSend(int reqId, AopResponse resp) {
                // Saved so cancel() can stop this session.
                mRxSessionId = reqId;
                response = resp;
            }

            @Override
            public void onReceive(int reqId, final byte[] payload) {
                // Payload bytes are decoded with the platform default charset before parsing.
                final ArrayList<SensorData> sensorDataArrayList = parser(new String(payload));
                // Once the task is cancelled, further data is dropped rather than posted.
                if (!isCancelled()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            rxSessionCallback.onReveived(sensorDataArrayList);
                        }
                    });
                }
            }

            @Override
            public void onCancel(int reqId) {

            }

            @Override
            public void onError(int reqId, final int errorCode) {
                if (!isCancelled()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            rxSessionCallback.OnError(errorCode);
                        }
                    });
                }
            }
        };

        // parses "\r"-separated lines of comma-separated "title":value pairs, sorted by title
        private ArrayList<SensorData> parser(String dataFromModule) {
            Log.e("test_dataFromModule", "" + dataFromModule);

            // For example, the payload line s:"temp":25,"hum":60 drops "s:", splits into "temp":25
            // and "hum":60, and yields titles temp and hum with values 25 and 60.
            ArrayList<SensorData> arrayList = new ArrayList<SensorData>();
            String[] rawData = dataFromModule.split("\r");
            for (int i = 0; i < rawData.length; i++) {
                String data_1 = rawData[i].trim();
                int position = data_1.indexOf(":");
                // Drops everything up to and including the first colon. When a line has no colon,
                // indexOf returns -1 and the whole line is kept.
                data_1 = data_1.substring(position + 1, data_1.length());
                String[] data = data_1.split(",");
                for (int j = 0; j < data.length; j++) {
                    // Fragments without a colon are skipped.
                    if (data[j].contains(":")) {
                        String[] items = data[j].split(":");
                        SensorData sensorData = new SensorData();
                        // Strips the first and last character, which are the quotes around the
                        // title.
                        sensorData.title = items[0].substring(1, items[0].length() - 1);
                        sensorData.value = items[1];
                        arrayList.add(sensorData);
                    }
                }
            }
            Collections.sort(arrayList, new DataComparator());
            return arrayList;
        }

        private class DataComparator implements Comparator<SensorData> {
            @Override
            public int compare(SensorData lhs, SensorData rhs) {
                return lhs.title.compareToIgnoreCase(rhs.title);
            }
        }
    }

    /**
     * Sends one acknowledged command. doInBackground converts the data to bytes and calls
     * sendReqAsyncResp, and the listener posts a CommandResult to the callback when a reply or an
     * error arrives.
     */
    private class SendCommandTask extends AsyncTask<Command, Object, Object> {
        RemoteControl remoteControl = null;
        int result;
        ExecuteCommandCallback executeCommandCallback;

        public SendCommandTask(ExecuteCommandCallback executeCommandCallback) {
            this.executeCommandCallback = executeCommandCallback;
            try {
                remoteControl = mCcdiClient.getRemoteControl();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }

        public void cancel() {

            // Stops the pending response for the request id saved by onSend; the AsyncTask is
            // cancelled in either case.
            if (remoteControl != null)
                remoteControl.cancelAsyncResp(mRequestId);   //cancel sendAsyncResp
            cancel(true);  //cancel asyncTask
        }

        @Override
        protected Object doInBackground(Command... params) {
            byte[] byteData;
            // Hex commands are converted from their hex text by Utils.hexStringToByteArray. Other
            // data is sent as the string's bytes in the default charset.
            if (params[0].isHex) {
                byteData = Utils.hexStringToByteArray(params[0].data);
            } else {
                byteData = params[0].data.getBytes();
            }
            if (remoteControl == null) {
                responseCallback.onError(0, -1);
                return null;
            }
            result = remoteControl.sendReqAsyncResp(params[0].deviceId, byteData, responseCallback);
            return null;
        }

        private RemoteControl.onReceiveRespListener responseCallback = new RemoteControl.onReceiveRespListener() {
            AopResponse response;

            @Override
            public void onSend(int reqId, AopResponse resp) {
                // Shared so cancelCommand can cancel this request.
                mRequestId = reqId;
                response = resp;
            }

            @Override
            public void onReceive(int reqId, byte[] payload) {
                final CommandResult commandResult = new CommandResult();
                // Combines the payload with the response saved in onSend and the value
                // sendReqAsyncResp returned.
                commandResult.httpResponse = response;
                commandResult.data = payload;
                commandResult.result = result;

                if (!isCancelled()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            executeCommandCallback.onResult(commandResult);
                        }
                    });
                }
                Log.e("reqId", toString());
            }

            @Override
            public void onCancel(int reqId) {
            }

            @Override
            public void onError(int reqId, int error) {
                final CommandResult commandResult = new CommandResult();
                commandResult.httpResponse = response;
                // On error no data is set, and the error code takes the place of the send result.
                commandResult.result = error;
                if (!isCancelled()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            executeCommandCallback.onResult(commandResult);
                        }
                    });
                }
            }
        };
    }

    /**
     * Sends a command that expects no reply. The callback gets the return value of sendReqNoResp,
     * or -1 when no remote control was available.
     */
    private class SendCommandWithoutAckTask extends AsyncTask<Command, Object, Integer> {
        RemoteControl remoteControl = null;
        ExecuteCommandCallback executeCommandCallback;

        public SendCommandWithoutAckTask(ExecuteCommandCallback executeCommandCallback) {
            this.executeCommandCallback = executeCommandCallback;
            try {
                remoteControl = mCcdiClient.getRemoteControl();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Integer doInBackground(Command... params) {
            byte[] byteData;
            if (params[0].isHex) {
                byteData = Utils.hexStringToByteArray(params[0].data);
            } else {
                byteData = params[0].data.getBytes();
            }
            return remoteControl != null ? remoteControl.sendReqNoResp(params[0].deviceId, byteData) : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (executeCommandCallback != null) {
                CommandResult commandResult = new CommandResult();
                commandResult.httpResponse = new AopResponse();
                // The response object is built here with status 200 in every case. The outcome of
                // the send is carried only in result.
                commandResult.httpResponse.statusCode = 200;
                commandResult.result = result;
                executeCommandCallback.onResult(commandResult);
            }
        }

    }


    /**
     * Edits or deletes one command row by its id, as chosen by the operation constant, and reports
     * the boolean outcome to the callback in onPostExecute.
     */
    private class OperateCommandsTask extends AsyncTask<Object, Object, Boolean> {
        public static final int EDIT = 1;
        public static final int DELETE = 2;

        private final Command command;
        private final OperateCommandCallback callback;
        private final int operation;

        public OperateCommandsTask(Command command, OperateCommandCallback callback, int operation) {
            this.command = command;
            this.callback = callback;
            this.operation = operation;
        }

        private boolean updateToDB() {
            final Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI, "commands");
            final String selection = "_id" + '=' + command.id;
            // Forces getCommandTitleAndCheckDuplicate to reload titles from the database. The
            // check then sees current rows, without this command's own title.
            mCachedCommandDeviceId = -1;
            String title = getCommandTitleAndCheckDuplicate(command);

            ContentValues cv = new ContentValues();
            cv.put("deviceId", command.deviceId);
            cv.put("title", command.title);
            cv.put("data", command.data);
            cv.put("createDate", command.createDate);
            cv.put("isAck", command.isAck);
            cv.put("isHex", command.isHex);
            cv.put("type", command.type);

            boolean result;
            // A changed title means another command of the same device already had it. The row is
            // then replaced under a new id from generateId with the adjusted title; otherwise it
            // is updated in place. For example, renaming a command to "Fan" when "Fan" exists
            // stores "Fan (2)" in a new row.
            if (!title.equals(command.title)) {
                Log.i(TAG, "update command duplicate, delete original one and add new");
                mContext.getContentResolver().delete(uri, selection, null);
                command.title = title;
                cv.put("_id", command.generateId());
                cv.put("title", command.title);
                Uri insertedUri = mContext.getContentResolver().insert(uri, cv);
                result = insertedUri != null;
            } else {
                int count = mContext.getContentResolver().update(uri, cv, selection, null);
                result = count > 0;
            }
            Log.i(TAG, "update command, result: " + result);
            return result;
        }

        private boolean deleteFromDB() {
            final Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI, "commands");
            final String selection = "_id" + '=' + command.id;
            // Success means at least one row matched the id.
            int count = mContext.getContentResolver().delete(uri, selection, null);
            Log.i(TAG, "delete command, result: " + (count > 0));
            return count > 0;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result = false;
            // Unknown operation values return false.
            switch (operation) {
                case EDIT:
                    result = updateToDB();
                    break;
                case DELETE:
                    result = deleteFromDB();
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }

    /**
     * Inserts a batch of new commands with one bulkInsert. Each command first gets a unique title,
     * a generated id and the current time as its creation date.
     */
    private class SaveCommandsTask extends AsyncTask<Object, Object, Boolean> {

        private final ArrayList<Command> commandList;
        private final OperateCommandCallback callback;

        public SaveCommandsTask(ArrayList<Command> commandList, OperateCommandCallback callback) {
            this.commandList = commandList;
            this.callback = callback;
        }

        private ContentValues checkIsExist(Command command) {
            ContentValues cv = new ContentValues();

            cv.put("deviceId", command.deviceId);
            // Writes the adjusted title back to the caller's Command, so generateId and the caller
            // see the same title.
            command.title = getCommandTitleAndCheckDuplicate(command);
            cv.put("title", command.title);
            cv.put("_id", command.generateId());
            cv.put("data", command.data);
            // The creation date is set to now, ignoring the command's own createDate.
            cv.put("createDate", System.currentTimeMillis());
            cv.put("isAck", command.isAck);
            cv.put("isHex", command.isHex);
            cv.put("type", command.type);

            return cv;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result = false;
            if (commandList != null && commandList.size() > 0) {
                final Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI, "commands");
                // Sorting groups commands of one device together, so the title cache is reloaded
                // once per device instead of each time the device changes between entries. For
                // example, device ids 3, 5, 3 sort to 5, 3, 3.
                Collections.sort(commandList, new CommandComparator());

                ArrayList<ContentValues> valueList = new ArrayList<>();
                ContentValues cv;
                for (Command command : commandList) {
                    cv = checkIsExist(command);
                    if (cv != null) {
                        valueList.add(cv);
                    }
                }

                int count = 0;
                if (valueList.size() > 0) {
                    count = mContext.getContentResolver().bulkInsert(uri, valueList.toArray(new ContentValues[valueList.size()]));
                    Log.i(TAG, "bulk insert commands, count: " + count);
                }

                // Returns false when the list is null or empty, or when bulkInsert reports no
                // rows.
                result = count > 0;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                callback.onResult(result);
            }
        }

        private class CommandComparator implements Comparator<Command> {

            @Override
            public int compare(Command lhs, Command rhs) {
                // Orders by deviceId descending: a larger rhs id returns 1 and places lhs after
                // it.
                return rhs.deviceId > lhs.deviceId ? 1 : (rhs.deviceId < lhs.deviceId ? -1 : 0);
            }
        }
    }

    private String getCommandTitleAndCheckDuplicate(Command command) {
        // The title list is reloaded from the database only when the device changes. For the same
        // device it is reused, and each title returned is added to it.
        if (mCachedCommandDeviceId != command.deviceId) {
            mCachedCommandDeviceId = command.deviceId;
            mCachedCommandTitleList.clear();

            Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI, "commands");
            String selection = "deviceId" + '=' + mCachedCommandDeviceId;
            String orderBy = "title" + " ASC";

            Cursor cursor = mContext.getContentResolver().query(uri, null, selection, null, orderBy);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Skips the command's own row so an edit can keep its title. Column 0 is
                        // the id and column 2 the title, as read in GetCommandsTask.
                        if (cursor.getInt(0) != command.id) {
                            mCachedCommandTitleList.add(cursor.getString(2));
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        // Suffixes start at 2 and count up until a title is unused. For example, with "Lamp" and
        // "Lamp (2)" listed, "Lamp" becomes "Lamp (3)".
        String title = command.title;
        int i = 2;
        while (mCachedCommandTitleList.contains(title)) {
            title = command.title + " (" + i + ")";
            i++;
        }
        mCachedCommandTitleList.add(title);
        return title;
    }

    /**
     * Loads the commands of one device, or a single command when commandId is not -1, ordered by
     * creation date. The list is handed to the callback together with the device id.
     */
    private class GetCommandsTask extends AsyncTask<Object, Object, List<Command>> {

        private final int commandId;
        private final long deviceId;
        private final LoadCommandCallback callback;

        public GetCommandsTask(int commandId, long deviceId, LoadCommandCallback callback) {
            this.commandId = commandId;
            this.deviceId = deviceId;
            this.callback = callback;
        }

        @Override
        protected List<Command> doInBackground(Object... params) {
            ArrayList<Command> commandList = new ArrayList<>();
            Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI, "commands");
            String selection = "deviceId" + '=' + deviceId;
            // For example, device 7 and command 12 give "deviceId=7 AND _id=12".
            if (commandId != -1) {
                selection = selection + " AND " + "_id" + '=' + commandId;
            }
            String orderBy = "createDate" + " ASC";

            Cursor cursor = mContext.getContentResolver().query(uri, null, selection, null, orderBy);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Command command = new Command();
                        // Columns are read by position, so this order must match the commands
                        // table layout.
                        command.id = cursor.getInt(0);
                        command.deviceId = cursor.getLong(1);
                        command.title = cursor.getString(2);
                        command.data = cursor.getString(3);
                        command.createDate = cursor.getLong(4);
                        command.isAck = cursor.getInt(5) == 1;
                        command.isHex = cursor.getInt(6) == 1;
                        command.type = cursor.getInt(7);

                        commandList.add(command);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // Returns an empty list, never null, when nothing matches or the query returns no
            // cursor.
            return commandList;
        }

        @Override
        protected void onPostExecute(List<Command> commands) {
            callback.onCommandLoaded(deviceId, commands);
        }
    }

    /**
     * Refreshes the device list in two steps. It first publishes the cached rows, then reconciles
     * them with the devices reported by CcdiClient, and publishes again only if the cache changed.
     */
    private class GetDeviceTask extends AsyncTask<Object, ArrayList<Device>, ArrayList<Device>> {

        Uri uri = Uri.withAppendedPath(CacheProvider.CONTENT_URI, "devicelist");
        LoadDevicesCallback loadDevicesCallback;

        public GetDeviceTask(LoadDevicesCallback loadDevicesCallback) {
            this.loadDevicesCallback = loadDevicesCallback;
        }

        /**
         * A null selection loads every row. Columns are read by position in the devicelist layout.
         */
        private ArrayList<Device> getFromDB(String selction) {
            ArrayList<Device> dbDeviceList = new ArrayList<Device>();
            Cursor cursor = mContext.getContentResolver().query(uri, null, selction, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Device device = new Device();
                        device.id = cursor.getLong(0);
                        device.name = cursor.getString(1);
                        device.status = cursor.getInt(2);
                        device.lanStatus = cursor.getInt(3);
                        device.operation = cursor.getInt(4);
                        dbDeviceList.add(device);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            Log.i(TAG, "Load device from DB: " + dbDeviceList.size());
            return dbDeviceList;
        }


        @Override
        protected ArrayList<Device> doInBackground(Object... params) {
            ArrayList<Device> result = null;

            ArrayList<Device> dbDeviceList = getFromDB(null);
            Collections.sort(dbDeviceList, new DeviceComparator());

            ArrayList<Device> deviceArrayList = new ArrayList<Device>();
            for (Device dbDevice : dbDeviceList) {
                // Unlinked devices (operation 2) stay in the database but are left out of what the
                // callback receives.
                if (dbDevice.operation != 2) {
                    deviceArrayList.add(dbDevice);
                }
            }
            // Delivers the cached list at once through onProgressUpdate, before the slower cloud
            // query.
            publishProgress(deviceArrayList);

            CcdiClient.DeviceInfo deviceInfo;
            ArrayList<Device> deviceList = new ArrayList<>();
            try {
                List<CcdiClient.DeviceInfo> deviceInfoList = mCcdiClient.getDevices();
                for (int i = 0; i < deviceInfoList.size(); i++) {
                    deviceInfo = deviceInfoList.get(i);
                    // Only devices whose class name is "IotModule" are kept.
                    if (deviceInfo.className.equals(DEVICE_CLASS_NAME)) {
                        Device device = new Device();
                        device.id = deviceInfo.id;
                        device.name = deviceInfo.name;
                        device.status = deviceInfo.status;
                        deviceList.add(device);
                    }
                }
            } catch (AcerCloudException e) {
                // If the query fails, the reconciliation below is skipped and the cached list
                // already published stands.
                e.printStackTrace();
                return result;
            }

            Device device;
            Device dbDevice;
            ArrayList<Device> updateList = new ArrayList<>();
            boolean statusChanged = false;
            // Walks both lists backwards so removing a matched entry does not shift the entries
            // still to be visited. After the loop, dbDeviceList holds cached devices the cloud no
            // longer lists, and deviceList holds cloud devices not yet cached.
            for (int i = dbDeviceList.size() - 1; i >= 0; i--) {
                dbDevice = dbDeviceList.get(i);
                for (int j = deviceList.size() - 1; j >= 0; j--) {
                    device = deviceList.get(j);
                    if (device.id == dbDevice.id) {
                        // A pending rename is finished once the cloud reports the same name; the
                        // row's operation is then reset to 0 below.
                        if (dbDevice.operation == 1 && device.name.equals(dbDevice.name)) {
                            Log.e("device_Provider", "OPERATION_RENAME" );
                            updateList.add(device);

                        }
                        // The connection status that the cloud reports is taken, whatever the operation.
                        if (device.status != dbDevice.status) {
                            updateToDB(device.id, null, Device.DEVICE_STATUS_CHANGE, device.status);
                            statusChanged = true;
                        }
                        deviceList.remove(device);
                        dbDeviceList.remove(dbDevice);
                    }
                }
            }

            Log.e("updateList_device", updateList.size() + "");
            Log.e("device", deviceList.size() + "");
            Log.e("DB_device", dbDeviceList.size() + "");


            int count;
            if (updateList.size() > 0) {
                count = 0;
                for (Device device1:updateList) {
                    // Each finished rename clears the operation flag of its row.
                    ContentValues cv = new ContentValues();
                    cv.put("operation", 0);

                    count += mContext.getContentResolver().update(uri, cv, ("_id" + '=' + device1.id), null);
                }
               Log.i(TAG, "modified device: " + count);
            }

            if (dbDeviceList.size() > 0) {
                // For example, leftover ids 4 and 9 give the selection "_id IN(4,9)".
                String where = " IN(";
                for (int i = 0; i < dbDeviceList.size(); i++) {
                    if (i == 0) {
                        where += dbDeviceList.get(i).id;
                    } else {
                        where += "," + dbDeviceList.get(i).id;
                    }
                }
                where += ")";

                String selection = "_id" + where;

                count = mContext.getContentResolver().delete(uri, selection, null);
                Log.i(TAG, "delete non-exist devices: " + count);
            }

            if (deviceList.size() > 0) {
                ArrayList<ContentValues> contentValues = new ArrayList<>();
                for (Device device2 : deviceList) {
                    // New rows start with operation 0. lanStatus is whatever the Device holds by
                    // default, since the cloud data sets only id, name and status.
                    ContentValues cv = new ContentValues();
                    cv.put("_id", device2.id);
                    cv.put("deviceName", device2.name);
                    cv.put("status", device2.status);
                    cv.put("lanStatus", device2.lanStatus);
                    cv.put("operation", 0);
                    contentValues.add(cv);
                }

                count = mContext.getContentResolver().bulkInsert(uri, contentValues.toArray(new ContentValues[contentValues.size()]));
                Log.i(TAG, "insert new devices: " + count);
            }

            // The list is reloaded only if a row was changed, deleted or inserted. Otherwise
            // result stays null, onPostExecute sends nothing, and the first published list stands.
            if (updateList.size() != 0 || dbDeviceList.size() != 0 || deviceList.size() != 0 || statusChanged) {
                result = getFromDB("operation" + "!=" + 2);
                Collections.sort(result, new DeviceComparator());
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(ArrayList<Device>... values) {
            loadDevicesCallback.onDevicesLoaded(values[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<Device> deviceList) {
            // Null means nothing changed or the cloud query failed, so no second callback is made.
            if (deviceList != null) {
                loadDevicesCallback.onDevicesLoaded(deviceList);
            }
        }

        private class DeviceComparator implements Comparator<Device> {

            @Override
            public int compare(Device lhs, Device rhs) {
                // Names are compared ignoring case.
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        }
    }
}
