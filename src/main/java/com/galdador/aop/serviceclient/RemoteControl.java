package com.galdador.aop.serviceclient;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudIllegalStateException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Sends requests to remote devices through MessagingApi and matches incoming responses to pending
 * tasks by a one-byte request id.
 */
public class RemoteControl {
    private static final String TAG = RemoteControl.class.getSimpleName();

    private static final int REQ_ID_START_VALUE = 0;
    private static final int REQ_ID_MAX_VALUE = 255;
    private static final int DEFAULT_REQUEST_TIMEOUT = 60; // seconds, as sendReq takes its timeout
    /**
     * Cap on a V1 request. Cell indexes travel in one byte, so at most 256 cells of 11 payload
     * bytes fit: 256 × 11 = 2816.
     */
    private static final int MSG_FORMAT_PAYLOAD_MAX_SIZE = 2816;
    private static final String MESSAGE_TYPE_REQUEST_ONE_RESP = "000";
    private static final String MESSAGE_TYPE_REQUEST_NO_RESP = "001";
    private static final String MESSAGE_TYPE_REQUEST_SESSION = "010";
    private static final String MESSAGE_TYPE_RESPONSE = "101";
    private static final String MESSAGE_TYPE_SDK_LEVEL_REQUEST_ONE_RESP = "110";
    private static final String MESSAGE_TYPE_SDK_LEVEL_REQUEST_NO_RESP = "111";
    private static final int MSG_V0_PAYLOAD_START_BYTE = 2;
    private static final int MSG_V0_PAYLOAD_SIZE = 14;
    private static final int MSG_V1_PAYLOAD_START_BYTE = 5;
    private static final int MSG_V1_PAYLOAD_SIZE = 11;

    private static final Integer PREDEFINE_CMD_GET_FIRMWARE_VERSION = 0;
    private static final Integer PREDEFINE_CMD_CHECK_NEW_UPDATE = 1;
    private static final Integer PREDEFINE_CMD_INSTALL_UPDATE = 2;
    private static final Integer PREDEFINE_CMD_GET_BAUD_RATE = 3;
    private static final Integer PREDEFINE_CMD_SET_BAUD_RATE = 4;

    private static final int SECOND_TO_MILLISEC = 1000;

    private enum MsgVer {V0, V1}//add +1 per version upgrade, v0 start from 0

    private int mCurrentReqId = REQ_ID_START_VALUE;

    private CcdiClient mCcdiClient;
    private MessagingApi mMessagingApi;

    List<RemoteTask> mRemoteTaskList = Collections.synchronizedList(new ArrayList<RemoteTask>());

    /**
     * Initial RemoteControl Object.
     *
     * @param ccdiClient ACER CDI Client Service Object to initial RemoteControl Object
     * @throws AcerCloudIllegalStateException when ccdiClient is null or unbinding
     */
    public RemoteControl(CcdiClient ccdiClient) throws AcerCloudIllegalStateException{
        // Requires a bound client. Registers the single receive callback, which deInit
        // unregisters.
        if (ccdiClient != null && ccdiClient.isBound() == true) {
            mCcdiClient = ccdiClient;
        } else {
            throw new AcerCloudIllegalStateException("sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
        }

        mMessagingApi = mCcdiClient.getMessagingApi();
        mMessagingApi.registerService(new MessagingApi.MessageCallback() {
            @Override
            public void onReceive(long srcDeviceId, MessagingApi.MessageType messageType, String timestamp, byte[] data) {
                if (data != null) {
                    if (isValidMessage(data) == false) {
                        L.i(TAG, "Malformed message, skip.");
                        return;
                    }
                    RemoteControlMessage msg = new RemoteControlMessage(data);
                    L.i(TAG, "[Profile][v" + msg.version + "] onReceive from:" + srcDeviceId + ", req:" + data[1] + ", responseId: " + msg.responseId + " curInx: " +msg.cellIndex +", msg: " + dumpHexData(msg.payload));

                    // Only response-type frames are matched against pending tasks; every other
                    // type is ignored.
                    if (msg.type.equals(MESSAGE_TYPE_RESPONSE) == false) {
                        L.i(TAG, "Massage was not a response type, skip.");
                        return;
                    }

                    RemoteTask rt = getRemoteTask(msg.requestId);
                    if (rt != null) {
                        synchronized (rt) {
                            boolean completeReceived = false;
                            // A V0 message is a single frame, so one append completes the task.
                            if (msg.version == MsgVer.V0.ordinal()) {
                                rt.appendData(msg.payload, msg.payloadSize);
                                completeReceived = true;
                            } else if (msg.version == MsgVer.V1.ordinal()) {
                                // A cell at or below the last accepted index is a repeat or
                                // arrived late, so it is dropped. proceedIndex starts at -1, so
                                // cell 0 is always accepted.
                                if (msg.cellIndex <= rt.proceedIndex) {
                                    return;
                                }
                                // Cell 0 starts a new response. It adopts that response id and
                                // discards any partial data, so a restarted transfer does not mix
                                // with an older one.
                                if (msg.cellIndex == 0) {
                                    rt.responseId = msg.responseId;
                                    rt.data = null;
                                }
                                // Cells carrying another response id are not appended, yet they
                                // still advance proceedIndex below.
                                if (msg.responseId == rt.responseId && msg.payload != null) {
                                    rt.appendData(msg.payload, msg.payloadSize);
                                    if (msg.cellIndex == msg.cellMaxIndex) {
                                        completeReceived = true;
                                    }
                                }
                                rt.proceedIndex = msg.cellIndex;
                            }
                            if (completeReceived == true) {
                                rt.isComplete = true;
                                // Back to -1 so that a session's next response, which starts again
                                // at cell 0, passes the repeat check.
                                rt.proceedIndex = -1;
                                L.i(TAG, "completeReceived req:" + msg.requestId + " rsp:" + msg.responseId + " count:" + msg.cellMaxIndex + " index:" + msg.cellIndex);
                                // Only wakes the sendReq worker; sendReq copies the data and
                                // removes the task itself.
                                if (rt.isSyncTask == true) {
                                    L.i(TAG, "isSyncTask");
                                    synchronized (rt.workerThread) {
                                        rt.workerThread.notifyAll();
                                    }
                                } else if (rt.isAsyncTask == true) {
                                    L.i(TAG, "isAsyncTask");
                                    (new Thread() {
                                        @Override
                                        public void run() {
                                            rt.callback.onReceive(rt.requestId, rt.data);
                                        }
                                    }).start();
                                    mRemoteTaskList.remove(rt);
                                } else if (rt.isRxSession == true) {
                                    L.i(TAG, "isRxSession");
                                    (new Thread() {
                                        @Override
                                        public void run() {
                                            rt.callback.onReceive(rt.requestId, rt.data);
                                            rt.resetTimer();
                                        }
                                    }).start();

                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int erroeCode, String errorMessage) {
            }
        });
    }

    /**
     * Use to de-initial RemoteControl Object.
     *
     * @return void
     */
    void deInit() {
        // Walking backwards keeps indexes valid as tasks are removed. Iterating a synchronized
        // list has to hold its lock. The heartbeat and timer stops do nothing for tasks that never
        // started them.
        synchronized (mRemoteTaskList) {
            for (int i = mRemoteTaskList.size() - 1; i >= 0; i--) {
                RemoteTask rt = mRemoteTaskList.get(i);
                if (rt != null) {
                    rt.stopSendHeartbeat();
                    rt.stopTimer();
                    mRemoteTaskList.remove(rt);
                }
            }
        }

        if (mMessagingApi != null) {
            mMessagingApi.unregisterService();
        }
    }

    /**
     * Blocking function until remote response data received.
     *
     * @param deviceId Node ID of remote device
     * @param message binary format data to be sent to remote device
     * @param timeout timeout second, 0 means never timeout, negative number uses the default timeout
     * @param aopResponse AOP response message
     * @param remoteResponse response data from remote device
     * @return AOP error code, 0 is no error
     * @see AOPApiErrorCode
     */
    public int sendReq(long deviceId, byte[] message, int timeout, AopResponse aopResponse, RemoteResponse remoteResponse) {
        return sendReq(deviceId, message, timeout, aopResponse, remoteResponse, false);
    }

    /**
     * Blocking function until remote response data received.
     *
     * @param deviceId Node ID of remote device
     * @param message binary format data to be sent to remote device
     * @param timeout timeout second, 0 means never timeout, negative number uses the default timeout
     * @param aopResponse AOP response message
     * @param remoteResponse response data from remote device
     * @param isPredefineCmd set as true, if it is predefine command.
     * @return AOP error code, 0 is no error
     * @see AOPApiErrorCode
     */
    private int sendReq(final long deviceId, final byte[] message, int timeout, final AopResponse aopResponse, final RemoteResponse remoteResponse, final boolean isPredefineCmd) {
        if (aopResponse == null || remoteResponse == null || message == null || message.length > MSG_FORMAT_PAYLOAD_MAX_SIZE) {
            return -10005;
        }
        // Blocking here would stall the UI thread, so the platform's own exception is raised. The
        // check comes after argument validation, so invalid arguments on the main thread still
        // return -10005 instead of throwing.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new NetworkOnMainThreadException();
        }
        if (timeout < 0) {
            timeout = DEFAULT_REQUEST_TIMEOUT; // set default timeout
        }

        final int[] result = new int[1];
        final int reqId = generateReqTaskId();
        // Seconds to milliseconds. A negative timeout has already become 60 here, giving 60000 ms,
        // while 0 stays 0 for an unbounded wait.
        final int finalTimeout = timeout * SECOND_TO_MILLISEC;

        final RemoteTask rt = new RemoteTask(reqId);
        Thread t = new Thread() {
            @Override
            public void run() {
                if (isPredefineCmd == true) {
                    result[0] = sendMessage(deviceId, MESSAGE_TYPE_SDK_LEVEL_REQUEST_ONE_RESP, reqId, message, aopResponse);
                } else {
                    result[0] = sendMessage(deviceId, MESSAGE_TYPE_REQUEST_ONE_RESP, reqId, message, aopResponse);
                }
                if (result[0] != 0) {
                    return;
                }
                // The completion check and the wait both hold this thread's monitor. The receive
                // callback takes the same monitor before notifyAll, so a response landing between
                // sendMessage and wait still wakes the worker.
                synchronized (this ) {
                    try {
                        if (rt.isComplete) {
                            return;
                        } else if (finalTimeout == 0) {
                            this.wait(); //never timeout
                        } else {
                            this.wait(finalTimeout);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        try {
            rt.workerThread = t;
            // Registered before sending, so a response that arrives while cells are still going
            // out finds its task.
            mRemoteTaskList.add(rt);
            t.start(); //async do
            t.join(); //sync wait
            // Whatever data was assembled is copied even when the response did not complete;
            // -10006 then follows.
            if (rt.data != null) {
                remoteResponse.length = rt.data.length;
                remoteResponse.data = new byte[rt.data.length];
                System.arraycopy(rt.data, 0, remoteResponse.data, 0, remoteResponse.length);
            }
            mRemoteTaskList.remove(rt);
            if (result[0] != 0) {
                return result[0];
            }

            // check if finish ?
            if (rt.isComplete == false) {
                // No complete response arrived within the timeout.
                return -10006;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Interrupted while joining; nothing here interrupts the worker thread itself.
            return -10003;
        }

        return 0;
    }

    /**
     * Blocking function to send data to remote device without waiting for a response.
     *
     * @param deviceId Node ID of remote device
     * @param message binary format data to be sent to remote device
     * @return AOP error code, 0 is no error
     * @see AOPApiErrorCode
     */
    public int sendReqNoResp(long deviceId, byte[] message) {
        return sendReqNoResp(deviceId, message, false);
    }

    /**
     * Blocking function to send data to remote device without waiting for a response.
     *
     * @param deviceId Node ID of remote device
     * @param message binary format data to be sent to remote device
     * @param isPredefineCmd set as true, if it is predefine command.
     * @return AOP error code, 0 is no error
     * @see AOPApiErrorCode
     */
    private int sendReqNoResp(final long deviceId, final byte[] message, final boolean isPredefineCmd) {
        if (message == null || message.length > MSG_FORMAT_PAYLOAD_MAX_SIZE) {
            return -10005;
        }

        final AopResponse aopResponse = new AopResponse();
        final int reqId = generateReqTaskId();
        final int result[] = new int[1];
        Thread t = new Thread() {
            @Override
            public void run() {
                if (isPredefineCmd == true) {
                    result[0] = sendMessage(deviceId, MESSAGE_TYPE_SDK_LEVEL_REQUEST_NO_RESP, reqId, message, aopResponse);
                } else {
                    result[0] = sendMessage(deviceId, MESSAGE_TYPE_REQUEST_NO_RESP, reqId, message, aopResponse);
                }
            }
        };

        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result[0];
    }

    /**
     * Non-blocking function until remote response data received.
     *
     * @param deviceId Node ID of remote device
     * @param message binary format data to be sent to remote device
     * @param callback calling the function to handle remote device response data
     * @return AOP error code, 0 is no error
     * @see AOPApiErrorCode
     */
    public int sendReqAsyncResp(final long deviceId, final byte[] message, final onReceiveRespListener callback) {
        if (message == null || callback == null || message.length > MSG_FORMAT_PAYLOAD_MAX_SIZE) {
            return -10005;
        }

        final int[] result = new int[1];
        final int reqId = generateReqTaskId();
        final AopResponse aopResponse = new AopResponse();

        // Registered before sending. As a result, a response can reach onReceive on its own thread
        // before onSend has run on this one.
        mRemoteTaskList.add(new RemoteTask(reqId, callback));

        Thread t = new Thread() {
            @Override
            public void run() {
                result[0] = sendMessage(deviceId, MESSAGE_TYPE_REQUEST_ONE_RESP, reqId, message, aopResponse);
            }
        };
        try {
            t.start();
            t.join();
            if (result[0] == 0) {
                callback.onSend(reqId, aopResponse);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result[0];
    }

    /**
     * cancel intent to receive response from remote device.
     *
     * @param requestId request ID return from sendReqAsyncResp()
     */
    public int cancelAsyncResp(int requestId) {
        synchronized (mRemoteTaskList) {
            for (int i = 0; i < mRemoteTaskList.size(); i++) {
                RemoteTask rt = mRemoteTaskList.get(i);
                if (rt.requestId == requestId) {
                    // onCancel runs on the caller's thread while the list lock is held.
                    rt.callback.onCancel(rt.requestId);
                    mRemoteTaskList.remove(i);
                    return 0;
                }
            }
        }
        return -10011;
    }

    /**
     * Blocking function to set baud rate.
     *
     * @param deviceId Node ID of remote device
     * @param baudRate baud rate to be set to remote device
     * @param timeout timeout second, 0 means never timeout, negative number uses the default timeout
     * @return AOP error code, 0 is no error
     * @see AOPApiErrorCode
     */
    public int setBaudRateSetting(long deviceId, int baudRate, int timeout) {
        AopResponse aopResponse = new AopResponse();
        RemoteResponse remoteResponse = new RemoteResponse();
        byte[] bytesPredefineCmd;
        byte[] bytesCmd;
        byte[] bytesBaudRate;
        // ByteBuffer writes big-endian, so the bytes are reversed to little-endian. For 115200
        // (0x0001C200) the full command is 04 00 C2 01 00.
        byte[] tmpArray = ByteBuffer.allocate(4).putInt(baudRate).array();
        bytesBaudRate = new byte[tmpArray.length];
        for (int i = 0; i < bytesBaudRate.length; i++) {
            bytesBaudRate[i] = tmpArray[tmpArray.length - 1 - i];
        }
        bytesPredefineCmd = new byte[1];
        bytesPredefineCmd[0] = PREDEFINE_CMD_SET_BAUD_RATE.byteValue();
        bytesCmd = ByteBuffer.allocate(bytesPredefineCmd.length + bytesBaudRate.length).put(bytesPredefineCmd).put(bytesBaudRate).array();

        return sendReq(deviceId, bytesCmd, timeout, aopResponse, remoteResponse, true);
    }

    /**
     * Blocking function to get baud rate setting.
     *
     * @param deviceId Node ID of remote device
     * @param timeout timeout second, 0 means never timeout, negative number uses the default timeout
     * @return baud rate setting when return value is greater than 0;
     *         Otherwise, Acer defined error codes defined in AOPApiErrorCode.
     * @see AOPApiErrorCode
     */
    public int getBaudRateSetting(long deviceId, int timeout) {
        AopResponse aopResponse = new AopResponse();
        RemoteResponse remoteResponse = new RemoteResponse();
        byte[] bytesPredefineCmd;

        bytesPredefineCmd = new byte[1];
        bytesPredefineCmd[0] = PREDEFINE_CMD_GET_BAUD_RATE.byteValue();
        int result = sendReq(deviceId, bytesPredefineCmd, timeout, aopResponse, remoteResponse, true);
        if (result == 0) {
            byte[] bytesBaudRate;
            // baud rate is 4 bytes in little-endian order after the command byte
            byte[] tmpArray = Arrays.copyOfRange(remoteResponse.data, 1, 1 + 4);
            bytesBaudRate = new byte[tmpArray.length];
            for (int i = 0; i < bytesBaudRate.length; i++) {
                bytesBaudRate[i] = tmpArray[tmpArray.length - 1 - i];
            }

            // Reversed back to big-endian for getInt. A non-zero result from sendReq skips this
            // and is returned unchanged.
            result = ByteBuffer.wrap(bytesBaudRate).getInt();
        }
        return result;
    }

    /**
     * Blocking function to get firmware version.
     *
     * @param deviceId Node ID of remote device
     * @param firmwareUpdateStatus Object contains all information when function return
     * @param timeout timeout second, 0 means never timeout, negative number uses the default timeout
     * @return AOP error code, 0 is no error
     * @see AOPApiErrorCode
     * @see FirmwareUpdateStatus
     */
    public int getFirmwareVersion(long deviceId, FirmwareUpdateStatus firmwareUpdateStatus, int timeout) {
        if (firmwareUpdateStatus == null) {
            return -10005;
        }

        int result;
        AopResponse aopResponse = new AopResponse();
        RemoteResponse remoteResponse = new RemoteResponse();
        byte[] bytesCmd;

        bytesCmd = new byte[1];
        bytesCmd[0] = PREDEFINE_CMD_GET_FIRMWARE_VERSION.byteValue();

        result = sendReq(deviceId, bytesCmd, timeout, aopResponse, remoteResponse, true);
        if (result == 0) {
            // Decoded with the platform default charset. The first character, which comes from the
            // first response byte, is dropped.
            String firmwareVersion = new String(remoteResponse.data).substring(0, remoteResponse.length);
            firmwareUpdateStatus.currentFirmwareVersion = firmwareVersion.substring(1);
        }

        return result;
    }

    /**
     * Blocking function to check latest firmware is available.
     *
     * @param deviceId Node ID of remote device
     * @param firmwareUpdateStatus Object contains all information when function return
     * @param timeout timeout second, 0 means never timeout, negative number uses the default timeout
     * @return AOP error code, 0 is no error
     * @see AOPApiErrorCode
     * @see FirmwareUpdateStatus
     */
    public int checkIfNewUpdate(long deviceId, FirmwareUpdateStatus firmwareUpdateStatus, int timeout) {
        if (firmwareUpdateStatus == null) {
            return -10005;
        }

        int result;
        AopResponse aopResponse = new AopResponse();
        RemoteResponse remoteResponse = new RemoteResponse();
        byte[] bytesCmd;

        bytesCmd = new byte[1];
        bytesCmd[0] = PREDEFINE_CMD_CHECK_NEW_UPDATE.byteValue();

        result = sendReq(deviceId, bytesCmd, timeout, aopResponse, remoteResponse, true);
        if (result == 0) {
            // Bytes 1 and 2 form 16 bits, most significant first. The fields are 2 bits of update
            // type, 1 bit of download status and 13 bits of wait seconds (0 to 8191). For example,
            // 0x81 0x2C gives type "10", status "0" and 300 seconds.
            String responseDataStr = String.format("%8s", Integer.toBinaryString(remoteResponse.data[1] & 0xFF)).replace(' ', '0');
            responseDataStr += String.format("%8s", Integer.toBinaryString(remoteResponse.data[2] & 0xFF)).replace(' ', '0');

            firmwareUpdateStatus.parseUpdateTypeStr(responseDataStr.substring(0, 2));
            firmwareUpdateStatus.parseDownloadStatusStr(responseDataStr.substring(2, 3));
            firmwareUpdateStatus.waitSeconds = Integer.valueOf(responseDataStr.substring(3, 16), 2);

            // Everything from byte 3 on is the new version text, so the response must be at least
            // 3 bytes long.
            byte[] bytesLatestFirmware;
            bytesLatestFirmware = new byte[remoteResponse.length - 3];
            System.arraycopy(remoteResponse.data, 3, bytesLatestFirmware, 0, remoteResponse.length - 3);
            firmwareUpdateStatus.newFirmwareVersion = new String(bytesLatestFirmware);
        }

        return result;
    }

    /**
     * Blocking function to request the remote device to install the firmware update.
     *
     * @param deviceId Node ID of remote device
     * @param firmwareUpdateStatus Object contains all information when function return
     * @param timeout timeout second, 0 means never timeout, negative number uses the default timeout
     * @return AOP error code, 0 is no error
     * @see AOPApiErrorCode
     * @see FirmwareUpdateStatus
     */
    public int installUpdate(long deviceId, FirmwareUpdateStatus firmwareUpdateStatus, int timeout) {
        if (firmwareUpdateStatus == null) {
            return -10005;
        }

        int result;
        AopResponse aopResponse = new AopResponse();
        RemoteResponse remoteResponse = new RemoteResponse();
        byte[] bytesCmd;

        bytesCmd = new byte[1];
        bytesCmd[0] = PREDEFINE_CMD_INSTALL_UPDATE.byteValue();

        result = sendReq(deviceId, bytesCmd, timeout, aopResponse, remoteResponse, true);
        if (result == 0) {
            String responseDataStr = String.format("%8s", Integer.toBinaryString(remoteResponse.data[1] & 0xFF)).replace(' ', '0');
            responseDataStr += String.format("%8s", Integer.toBinaryString(remoteResponse.data[2] & 0xFF)).replace(' ', '0');
            // Here all 16 bits of bytes 1 and 2 are the wait time, 0 to 65535 seconds. For
            // example, 0x01 0x2C gives 300.
            firmwareUpdateStatus.waitSeconds = Integer.valueOf(responseDataStr, 2);
        }

        return result;
    }

    /**
     * Open a uart receinve session with the remote device, once the receinve session is opened,
     * the received response will be returned through the callback function.
     * Once the request is sent, heartbeat messages are sent to the remote device at the given
     * interval to maintain the UART connection until stopUartRxSession is called.
     *
     * @param deviceId Node ID of remote device
     * @param message binary format data to be sent to remote device to request for RX session.
     * @param interval the interval to send heartbeat message to remote device to maintain the
     *                 connection.
     * @param timeout timeout second to close the session in the unexpect case.
     * @param aopResponse AOP response message
     * @param callback calling the function to handle remote device response data
     * @return AOP error code, 0 is no error
     * @see AOPApiErrorCode
     */
    public int startUartRxSession(final long deviceId, final byte[] message,
                                  int interval, int timeout,
                                  final AopResponse aopResponse, final onReceiveRespListener callback) {
        if (message == null || callback == null || message.length > MSG_FORMAT_PAYLOAD_MAX_SIZE) {
            return -10005;
        }

        final int[] result = new int[1];
        final int reqId = generateReqTaskId();

        final RemoteTask rt = new RemoteTask(reqId, deviceId, interval, timeout, callback);

        // The inactivity timer starts before the request is sent, so sending time counts toward
        // the timeout. Heartbeats start only after a successful send.
        mRemoteTaskList.add(rt);
        rt.startTimer();

        Thread t = new Thread() {
            @Override
            public void run() {
                result[0] = sendMessage(deviceId, MESSAGE_TYPE_REQUEST_SESSION, reqId, message, aopResponse);
            }
        };
        try {
            t.start();
            t.join();
            if (result[0] == 0) {
                callback.onSend(reqId, aopResponse);
                rt.startSendHeartbeat();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result[0];
    }

    /**
     * Stop the receive session with the specific session id.
     *
     * @param sessionId request ID return from startUartRxSession()
     */
    public int stopUartRxSession(int sessionId) {
        // Matches session tasks only, so ids from other requests return -10011.
        RemoteTask rt = getRxSessionTask(sessionId);
        if (rt != null) {
            rt.stopSendHeartbeat();
            rt.stopTimer();
            mRemoteTaskList.remove(rt);

            return 0;
        } else {
            return -10011;
        }
    }

    /**
     * Parsed view of one received 16-byte frame. responseId, cellMaxIndex and cellIndex are set
     * only for V1.
     */
    private class RemoteControlMessage {
        private final int[] MSG_LENGTH = {MSG_V0_PAYLOAD_SIZE, MSG_V1_PAYLOAD_SIZE};
        private final int[] MSG_PAYLOAD_START_BYTE = {MSG_V0_PAYLOAD_START_BYTE, MSG_V1_PAYLOAD_START_BYTE};

        public int version;
        public String type;
        public int payloadSize;
        public int requestId;
        public byte[]  payload;

        public int responseId;
        public int cellMaxIndex;
        public int cellIndex;

        public RemoteControlMessage(byte[] msg) {
            // The first byte packs three fields. Bit 7 is the version, bits 6 to 4 are the
            // three-character type, and bits 3 to 0 are the count of valid payload bytes. For
            // example, 0xDB reads as version 1, type "101", 11 bytes.
            String byte0 = String.format("%8s", Integer.toBinaryString(msg[0] & 0xFF)).replace(' ', '0');
            version = Integer.valueOf(byte0.substring(0, 1), 2);
            type = byte0.substring(1, 4);
            payloadSize = Integer.valueOf(byte0.substring(4), 2);
            // Unsigned value of byte 1, from 0 to 255, matched against registered task ids.
            requestId = Integer.valueOf(String.format("%8s", Integer.toBinaryString(msg[1] & 0xFF)).replace(' ', '0'), 2);

            // The payload array always has the full fixed length of its version, 14 or 11 bytes,
            // even when payloadSize is smaller. Consumers must use payloadSize, not
            // payload.length.
            payload = new byte[MSG_LENGTH[version]];
            if (version == MsgVer.V0.ordinal()) {
                System.arraycopy(msg, MSG_PAYLOAD_START_BYTE[version], payload, 0, MSG_LENGTH[version]);
            } else if (version == MsgVer.V1.ordinal()) {
                responseId = Integer.valueOf(String.format("%8s", Integer.toBinaryString(msg[2] & 0xFF)).replace(' ', '0'), 2);
                cellMaxIndex = Integer.valueOf(String.format("%8s", Integer.toBinaryString(msg[3] & 0xFF)).replace(' ', '0'), 2);
                cellIndex = Integer.valueOf(String.format("%8s", Integer.toBinaryString(msg[4] & 0xFF)).replace(' ', '0'), 2);
                System.arraycopy(msg, MSG_PAYLOAD_START_BYTE[version], payload, 0, MSG_LENGTH[version]);
            }
        }

        public void appendPayload(byte[] newPayload, int payloadSize) {
            byte[] tmp = new byte[this.payloadSize + payloadSize];
            System.arraycopy(this.payload, 0, tmp, 0, this.payloadSize);
            System.arraycopy(newPayload, 0, tmp, this.payloadSize, payloadSize);
            this.payload = tmp;
            this.payloadSize += payloadSize;
        }
    }

    /**
     * Ids cycle 1, 2, …, 255, then 0, so the first id after construction is 1. Up to 256 tries
     * cover every value from 0 to 255. An id is free when no registered task holds it; if all are
     * taken, -10003 is the result. Ids used by sendReqNoResp are never registered, so they are not
     * reserved.
     */
    private int generateReqTaskId() {
        int generateLimit = REQ_ID_MAX_VALUE;
        int reqId = 0;
        synchronized (this) {
            for (int i = 0; i <= generateLimit; i++) {
                mCurrentReqId++;
                // Keeps ids within 0..255 because the request id travels in one byte.
                if (mCurrentReqId >= REQ_ID_MAX_VALUE + 1) {
                    mCurrentReqId = REQ_ID_START_VALUE;
                }
                if (isReqIdAvailable(mCurrentReqId) == true) {
                    reqId = mCurrentReqId;
                    break; //pick available reqId and return
                } else {
                    reqId = -10003;
                }
            }
        }

        return reqId;
    }

    /**
     * Runs before RemoteControlMessage is built, because that constructor copies a full
     * fixed-length payload. Both versions need at least 16 bytes (2 + 14 or 5 + 11), and the 4-bit
     * size must not exceed the version's payload length.
     */
    private static boolean isValidMessage(byte[] data) {
        if (data.length < MSG_V0_PAYLOAD_START_BYTE) {
            return false;
        }
        int version = (data[0] & 0xFF) >> 7;
        int payloadSize = data[0] & 0x0F;
        if (version == MsgVer.V0.ordinal()) {
            return data.length >= MSG_V0_PAYLOAD_START_BYTE + MSG_V0_PAYLOAD_SIZE && payloadSize <= MSG_V0_PAYLOAD_SIZE;
        }
        return data.length >= MSG_V1_PAYLOAD_START_BYTE + MSG_V1_PAYLOAD_SIZE && payloadSize <= MSG_V1_PAYLOAD_SIZE;
    }

    private boolean isReqIdAvailable(int reqId) {
        synchronized (mRemoteTaskList) {
            for (int i = 0; i < mRemoteTaskList.size(); i++) {
                if (mRemoteTaskList.get(i).requestId == reqId) {
                    return false;
                }
            }
        }
        return true;
    }

    private RemoteTask getRemoteTask(int requestId) {
        RemoteTask rt = null;
        synchronized (mRemoteTaskList) {
            for (int i = 0; i < mRemoteTaskList.size(); i++) {
                rt = mRemoteTaskList.get(i);
                if (rt.requestId == requestId) {
                    return rt;
                }
            }
        }
        return null;
    }

    private RemoteTask getRxSessionTask(int SessionId) {
        RemoteTask rt = null;
        synchronized (mRemoteTaskList) {
            for (int i = 0; i < mRemoteTaskList.size(); i++) {
                rt = mRemoteTaskList.get(i);
                if (rt.isRxSession == true && rt.requestId == SessionId) {
                    return rt;
                }
            }
        }
        return null;
    }

    private byte[] prepareMessage(MsgVer version, String type, int requestId, byte[] payload) {
        int payloadSize = 0;
        if (payload != null) {
            payloadSize = payload.length;
        }

        // Both versions produce a 16-byte frame. Payload bytes beyond 14 are not copied, and
        // unused bytes stay zero.
        byte[] bytes = new byte[MSG_V0_PAYLOAD_SIZE + MSG_V0_PAYLOAD_START_BYTE]; //prepare byte size
        String byte0 = "";
        byte0 += version.ordinal();
        byte0 += type;
        // The size must fit these 4 bits. The predefined commands sent this way are 1 or 5 bytes.
        byte0 += String.format("%4s", Integer.toBinaryString(payloadSize)).replace(' ', '0');
        bytes[0] = Integer.valueOf(byte0, 2).byteValue();
        bytes[1] = Integer.valueOf(String.format("%8s", Integer.toBinaryString(requestId)).replace(' ', '0'), 2).byteValue();

        for (int i = 0; i < MSG_V0_PAYLOAD_SIZE; i++) {
            if (i >= payloadSize) {
                byte0 = String.format("%8s", Integer.toBinaryString(0)).replace(' ', '0');
            } else {
                byte0 = String.format("%8s", Integer.toBinaryString(payload[i]& 0xFF)).replace(' ', '0');
            }
            bytes[i + MSG_V0_PAYLOAD_START_BYTE] = Integer.valueOf(byte0, 2).byteValue();
        }

        return bytes;
    }

    private byte[] prepareMessage(String type, int requestId, byte[] payload, int cellMaxIndex, int cellIndex) {
        int payloadSize = 0;
        if (payload != null) {
            payloadSize = payload.length;
        }

        // Five header bytes: header, request id, response id, last cell index and this cell index.
        // They are followed by 11 payload bytes, zero-padded.
        byte[] bytes = new byte[MSG_V1_PAYLOAD_SIZE + MSG_V1_PAYLOAD_START_BYTE];
        String byte0 = "";
        byte0 += MsgVer.V1.ordinal();
        byte0 += type;
        byte0 += String.format("%4s", Integer.toBinaryString(payloadSize)).replace(' ', '0');
        bytes[0] = Integer.valueOf(byte0, 2).byteValue();
        bytes[1] = Integer.valueOf(String.format("%8s", Integer.toBinaryString(requestId)).replace(' ', '0'), 2).byteValue();
        bytes[2] = Integer.valueOf(String.format("%8s", Integer.toBinaryString(0)).replace(' ', '0'), 2).byteValue(); //response id is always 0 on send
        bytes[3] = Integer.valueOf(String.format("%8s", Integer.toBinaryString(cellMaxIndex)).replace(' ', '0'), 2).byteValue();
        bytes[4] = Integer.valueOf(String.format("%8s", Integer.toBinaryString(cellIndex)).replace(' ', '0'), 2).byteValue();

        for (int i = 0; i < MSG_V1_PAYLOAD_SIZE; i++) {
            if (i >= payloadSize) {
                byte0 = String.format("%8s", Integer.toBinaryString(0)).replace(' ', '0');
            } else {
                byte0 = String.format("%8s", Integer.toBinaryString(payload[i]& 0xFF)).replace(' ', '0');
            }
            bytes[i + MSG_V1_PAYLOAD_START_BYTE] = Integer.valueOf(byte0, 2).byteValue();
        }

        return bytes;
    }

    private int sendMessage(long srcDeviceId, String msgType, int reqId, byte[] message, AopResponse aopResponse) {
        int ret = 0;
        // SDK-level commands go out as one V0 frame of at most 14 payload bytes; all other types
        // are split into V1 cells.
        if(msgType.equals(MESSAGE_TYPE_SDK_LEVEL_REQUEST_ONE_RESP) || msgType.equals(MESSAGE_TYPE_SDK_LEVEL_REQUEST_NO_RESP)) {
            byte[] arrayData;
            arrayData = prepareMessage(MsgVer.V0, msgType, reqId, message);
            L.i(TAG, "[Profile][v0] sendMessage to:" + srcDeviceId + ", req:" + reqId + ", cellData:" + ((message == null) ? "NULL" : new String(message)) + " length:" + ((message == null) ? 0 : message.length));
            ret = mMessagingApi.uniDirMessageSend(srcDeviceId, arrayData, aopResponse);
        } else {
            int payloadSize = 0;
            if (message != null) {
                payloadSize = message.length;
            }

            //calc how many cell needed
            int cellNum = 0;
            if (message == null) {
                cellNum = 1;
            } else {
                // One cell per 11 bytes, rounded up. For example, 25 bytes give 3 cells of 11, 11
                // and 3 bytes, sent with last index 2. An empty array gives 0 cells, so nothing is
                // sent and 0 is returned.
                cellNum = (int) Math.ceil(payloadSize / (double) MSG_V1_PAYLOAD_SIZE);
            }

            for (int i = 0; i < cellNum; i++) {
                byte[] cellData;
                if ((i + 1) * MSG_V1_PAYLOAD_SIZE > payloadSize) { //tail
                    cellData = new byte[payloadSize - i * MSG_V1_PAYLOAD_SIZE];
                    System.arraycopy(message, i * MSG_V1_PAYLOAD_SIZE, cellData, 0, payloadSize - i * MSG_V1_PAYLOAD_SIZE);
                } else {
                    cellData = new byte[MSG_V1_PAYLOAD_SIZE];
                    System.arraycopy(message, i * MSG_V1_PAYLOAD_SIZE, cellData, 0, MSG_V1_PAYLOAD_SIZE);
                }

                byte[] arrayData = prepareMessage(msgType, reqId, cellData, cellNum - 1, i);
                L.i(TAG, "[Profile][v1] sendMessage to:" + srcDeviceId + ", req:" + reqId + ", cellData:" + new String(cellData) + " length:" + cellData.length);
                ret = mMessagingApi.uniDirMessageSend(srcDeviceId, arrayData, aopResponse);
                if (ret != 0) {
                    return ret;
                } else if (i < (cellNum - 1)) {
                    //pause between cells
                    try {
                        // The wait in sendReq starts only after the last cell is sent. A full
                        // 256-cell request therefore spends 255 × 0.5 s = 127.5 s in these pauses
                        // before its timeout begins. An interrupt here is swallowed and sending
                        // continues.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    private static String dumpHexData(byte[] arrData) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < arrData.length; i++) {
            stringBuilder.append(String.format("%02X ", arrData[i]));
        }
        return stringBuilder.toString();
    }

    /**
     * One task per pending request. Exactly one of isSyncTask, isAsyncTask and isRxSession is set,
     * depending on the constructor used. proceedIndex is the last accepted V1 cell, or -1 when
     * none has been accepted.
     */
    private class RemoteTask {
        boolean isSyncTask = false;
        boolean isAsyncTask = false;
        boolean isRxSession = false;
        int proceedIndex = -1;
        boolean isComplete = false;
        int responseId;
        int requestId;
        Thread workerThread;
        Thread timeoutControlThread;
        byte[] data;
        Integer costTime;
        onReceiveRespListener callback;

        long deviceId;
        int interval;
        int timeout;
        private Thread heartbeatThread;

        public RemoteTask(int requestId) {
            this.isSyncTask = true;
            this.requestId = requestId;
        }

        public RemoteTask(int requestId, onReceiveRespListener callback) {
            this.isAsyncTask = true;
            this.requestId = requestId;
            this.callback = callback;
        }

        public RemoteTask(int requestId, long deviceId, int interval, int timeout, onReceiveRespListener callback) {
            this.isRxSession = true;
            this.requestId = requestId;
            this.deviceId = deviceId;
            this.callback = callback;
            this.interval = interval;
            this.timeout = timeout;
        }

        public void appendData(byte[] payload, int payloadSize) {
            byte[] tmp;
            int length = 0;

            tmp = new byte[payloadSize];
            if (data != null) {
                length = data.length;
                tmp = new byte[length + payloadSize];
                System.arraycopy(data, 0, tmp, 0, length);
            }
            System.arraycopy(payload, 0, tmp, length, payloadSize);
            data = tmp;
        }

        public void startSendHeartbeat() {
            final int heartbeatInterval = interval;

            heartbeatThread = new Thread() {
                @Override
                public void run() {
                    boolean isCancel = false;
                    AopResponse aopResponse = new AopResponse();

                    try {
                        // Interval is in seconds. The first heartbeat goes out one interval after
                        // the session request, not immediately.
                        Thread.sleep(heartbeatInterval * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        isCancel = true;
                    }

                    while (isCancel == false) {
                        try {
                            if (this.isInterrupted()) {
                                isCancel = true;
                                L.d(TAG, "heartbeatThread interrupt " + requestId);
                            }

                            // Each heartbeat is the 9 ASCII bytes of "heartbeat": one V1 cell with
                            // the session's request id and type.
                            int result = sendMessage(deviceId, MESSAGE_TYPE_REQUEST_SESSION, requestId, "heartbeat".getBytes(), aopResponse);
                            L.i(TAG, "RxSession req " + requestId + " send heartbeat resule " + result + " " + aopResponse.response);

                            // A failed heartbeat is reported through onError and ends the
                            // heartbeats; the inactivity timer keeps running.
                            if (result != 0) {
                                callback.onError(requestId, result);
                                isCancel = true;
                            }

                            Thread.sleep(heartbeatInterval * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            isCancel = true;
                            L.d(TAG, "heartbeatThread InterruptedException " + requestId);
                        }
                    }
                }
            };

            heartbeatThread.start();
        }

        public void stopSendHeartbeat() {
            if (heartbeatThread != null) {
                heartbeatThread.interrupt();
            }
        }

        public void startTimer() {
            costTime = 0;

            timeoutControlThread = new Thread() {
                @Override
                public void run() {
                    boolean isCancel = false;
                    while (isCancel == false) {
                        try {
                            if (this.isInterrupted()) {
                                isCancel = true;
                                L.d(TAG, "timeoutControlThread interrupt " + requestId);
                            }

                            synchronized (costTime) {
                                // One tick per second. resetTimer sets it back to 0 when a
                                // response is delivered.
                                costTime++;
                                L.i(TAG, "RxSession req " + requestId + " cost " + costTime + " sec");
                                // costTime is 1 at the first check and only grows, so a timeout of
                                // 0 or less never matches and the session never times out on its
                                // own. Reaching the timeout reports -10006 and stops both threads.
                                if (costTime == timeout) {
                                    callback.onError(requestId, -10006);
                                    isCancel = true;
                                    stopTimer();
                                    stopSendHeartbeat();
                                }
                            }

                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            isCancel = true;
                            L.d(TAG, "timeoutControlThread InterruptedException " + requestId);
                        }
                    }
                }
            };

            timeoutControlThread.start();
        }

        public void resetTimer() {
            synchronized (costTime) {
                costTime = 0;
            }
        }

        public void stopTimer() {
            if (timeoutControlThread != null) {
                timeoutControlThread.interrupt();
            }
        }
    }

    public interface onReceiveRespListener {
        void onSend(int reqId, AopResponse aopResponse);
        void onReceive(int reqId, byte[] data);
        void onCancel(int reqId);
        void onError(int reqId, int errNo);
    }
}
