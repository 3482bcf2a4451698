package com.galdador.aop.serviceclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.util.NetworkUtility;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Peer messaging over a cloud store plus a push stream. Each sender/receiver pair keeps a queue
 * record "msg-src-dst" that lists up to 32 entries, each pointing at a separate data record
 * "msg-src-dst-data-N". The receiver keeps "rmsg-src-resp" holding its last read time. Push
 * notifications only tell the peer to re-read the store.
 */
public class MessagingApi {
    private static final String TAG = MessagingApi.class.getSimpleName();

    public static class MessageIndex {
        public String sendTime;     // message send time
        public long srcDeviceId;    // message source device ID
    }

    public interface MessageContentListener {
        void onNewMessage(long srcDeviceId, String lastReadTime, String data);
        void onError(String msg);
    }

    public enum MessageType {
        MessageTypeUniDirMsg,
        MessageTypeMsg,
        MessageTypeRspMsg,
    }

    public interface MessageCallback {
        void onReceive(long srcDeviceId, MessageType type, String lastReadTime, byte[] data);
        void onError(int errCode, String errMsg);
    }

    /**
     * Marker payloads pushed after a store write. The receiving stream recognises them by prefix,
     * so user payloads may not start with these prefixes.
     */
    private static final String UNI_DIR_MESSAGE_FOR_MSG = "#MSGv1**********";
    private static final String UNI_DIR_MESSAGE_FOR_RMSG = "#RMSGv1*********";
    private static final String FULL_MSG_PREFIX = "#MSGv1";
    private static final String RESP_MSG_PREFIX = "#RMSGv1";

    /**
     * Upper bound on queue entries per device pair. Once it is reached, the oldest entry's data
     * record is reused instead of a new one being made.
     */
    private static final int MESSAGE_QUEUE_SIZE = 32;

    private static final String FORMAT_RESPONSE_MESSAGE_STORE_ID = "rmsg-%d-%d";
    private static final String FORMAT_MESSAGE_QUEUE_STORE_ID = "msg-%d-%d";
    /**
     * The trailing number is the slot index that findNextIndex parses back out after the last '-'.
     */
    private static final String FORMAT_MESSAGE_DATA_STORE_ID = "msg-%d-%d-data-%d";

    // store content key
    private static final String STORE_KEY_LAST_READ_TIME = "lastReadTime";
    private static final String STORE_KEY_LAST_SENT_TIME = "lastSentTime";
    private static final String STORE_KEY_MESSAGE = "message";
    private static final String STORE_KEY_DATA = "data";
    private static final String STORE_KEY_SEND_TIME = "sendTime";
    private static final String STORE_KEY_DATA_STORE_ID = "dataStoreId";

    // API paths
    private static final String MESSAGES_V1_API_NAMESPACE = "/peer/v1/messages";

    // milliseconds unit
    private static final double MS_UNIT = 1000.0;

    private static final int ERROR_ALREADY_REGISTERED = -1000;
    private static final int ERROR_UNEXPECTED_ERROR = -1001;

    private static final String HEADER_CREDENTIAL = "X-aop-credential";

    private static final String MSG_INTERNAL_ERROR = "internal error";

    private GetStreamThread mThread;

    private final Context mContext;
    private final CcdiClient mCcdiClient;
    private final DataAccessService mDataAccessService;
    private final NetworkUtility mNetworkUtility;

    /**
     * Starts as online, so only a real offline-to-online change seen by the receiver triggers an
     * unread check.
     */
    private boolean mLastConnectionState = true;

    private ConnectionChangeReceiver mReceiver;

    /**
     * Fails fast unless the client is already bound. The title ID is only checked for being
     * non-empty and is not kept.
     */
    public MessagingApi(CcdiClient ccdiClient, String titleId, Context context) throws AcerCloudIllegalStateException {
        if (context == null) {
            L.e(TAG, "invalid null context");
            throw new AcerCloudIllegalStateException("invalid parameter");
        }

        if (ccdiClient == null || !ccdiClient.isBound()) {
            throw new AcerCloudIllegalStateException("sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
        }

        if (titleId == null || titleId.length() <= 0) {
            throw new AcerCloudIllegalStateException("invalid application Title ID");
        }

        mContext = context;
        mCcdiClient = ccdiClient;
        mDataAccessService = ccdiClient.getDataAccessService();
        mNetworkUtility = new NetworkUtility(context);
    }

    /**
     * Starts three things: a one-off scan for unread messages, the long-lived push stream thread,
     * and a connectivity receiver. Returns ERROR_ALREADY_REGISTERED without starting anything if
     * the stream is already holding a handle.
     */
    public int registerService(MessageCallback callback) {
        int result = 0;
        // Registration is judged by the stream thread's handle. Until run() has created that
        // handle, a second call can still pass this check.
        if (isRegistered()) {
            L.w(TAG, "Service is already registered.");
            result = ERROR_ALREADY_REGISTERED;
        } else {
            new CheckUnreadMessageThread(callback).start();

            mThread = new GetStreamThread(callback);
            mThread.start();

            mReceiver = new ConnectionChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mReceiver, filter);
        }
        return result;
    }

    public void unregisterService() {
        // The receiver is removed first so that a connectivity change cannot start a new unread
        // check against a thread that is being stopped.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mThread != null && mThread.isRegistered()) {
            mThread.stopTask();
        }
        mThread = null;
    }

    public boolean isRegistered() {
        return mThread != null && mThread.isRegistered();
    }

    /**
     * Returns 0 on success, -10005 for null data and -10010 for a payload that uses a reserved
     * prefix. The HTTP result is only reported through response.
     */
    public int uniDirMessageSend(final long dstDeviceId, final byte[] data, AopResponse response) {
        int ret;
        if (data == null) {
            ret = -10005;
        } else {
            // The prefix test uses the platform default charset, while the receiver decodes as
            // UTF-8.
            final String message = new String(data);
            // reserved prefixes are used by the internal message protocol
            if (message.startsWith(FULL_MSG_PREFIX) || message.startsWith(RESP_MSG_PREFIX)) {
                ret = -10010;
            } else {
                ret = uniDirMessageSendInternal(dstDeviceId, data, response);
            }
        }
        return ret;
    }

    /**
     * Posts {"data": base64} to /peer/v1/messages/<dst>. The return value only reflects local
     * failures (-10003). The HTTP status goes into response.statusCode even when it is not 200.
     */
    private int uniDirMessageSendInternal(final long dstDeviceId, final byte[] data, AopResponse response) {
        int ret = 0;
        try {
            final long handle = mCcdiClient.httpServiceCreate();
            final String[] aopResp = new String[1];
            String url = MESSAGES_V1_API_NAMESPACE.concat("/").concat(String.format("%d", dstDeviceId));
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(STORE_KEY_DATA, Base64.encodeToString(data, Base64.NO_WRAP).toString());
            String post_content = jsonObject.toString();
            int rc = mCcdiClient.httpServicePost(handle, url, addCredentialToHeader(null), post_content.getBytes("UTF-8"), aopResp);
            L.i(TAG, "url: " + url + ", result: " + rc + ", response: " + aopResp[0]);
            // The handle is destroyed only when the post returns normally. If an exception is
            // thrown before this line, the handle is not destroyed.
            mCcdiClient.httpServiceDestroy(handle);
            if (response != null) {
                response.statusCode = rc;
                response.response = aopResp[0];
            }
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
            L.e(TAG, e.getMessage());
            ret = -10003;
        } catch (JSONException e) {
            e.printStackTrace();
            L.e(TAG, e.getMessage());
            ret = -10003;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            L.e(TAG, e.getMessage());
            ret = -10003;
        }
        return ret;
    }

    /**
     * Milliseconds are zero-padded to three digits, so 1700000000005 ms becomes "1700000000.005".
     * Parsing it as a double gives back the same ordering.
     */
    private String getCurrentTime() {
        long cur = System.currentTimeMillis();
        // time format: sec.msec
        return cur / 1000 + "." + String.format("%03d", cur % 1000);
    }

    /**
     * Returns null on failure, with the reason in errMsg[0]. On success it returns a list that is
     * empty, or that holds the send time of the entry that was overwritten because the queue was
     * full.
     */
    public List<String> messageSend(final long dstDeviceId, final String data, String[] errMsg) {
        List<String> result;
        if (data == null) {
            fillErrorMsg(errMsg, "invalid parameter");
            result = null;
        } else {
            long srcDeviceId;
            try {
                srcDeviceId = mCcdiClient.getDeviceId();
            } catch (AcerCloudException e) {
                e.printStackTrace();
                fillErrorMsg(errMsg, e.getMessage());
                return null;
            }

            // to get last update time for source device ID
            String queueStoreId = String.format(FORMAT_MESSAGE_QUEUE_STORE_ID, srcDeviceId, dstDeviceId);
            String tmpErrMsg[] = new String[1];
            // A missing queue record (404 or empty) comes back as a fresh empty queue, so the
            // first send needs no special case.
            String queueContentStr = getStoreResponse(queueStoreId, tmpErrMsg);
            if (tmpErrMsg[0] != null) {
                fillErrorMsg(errMsg, tmpErrMsg[0]);
                result = null;
            } else {
                String curTime = getCurrentTime();
                JSONObject postDataJson = new JSONObject();
                JSONObject queueContentJson = null;
                JSONArray messageQueueJsonArray = null;
                String dataStoreId = null;
                try {
                    queueContentJson = new JSONObject(queueContentStr);
                    queueContentJson.put(STORE_KEY_LAST_SENT_TIME, curTime);
                    messageQueueJsonArray = queueContentJson.getJSONArray(STORE_KEY_MESSAGE);
                    postDataJson.put(STORE_KEY_DATA, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    fillErrorMsg(errMsg, e.getMessage());
                    return null;
                }

                // to check the message queue size
                String overwrittenMsgTime = null;
                int queueSize = messageQueueJsonArray.length();
                // Below the limit a new slot is added. Its index is one past the highest index
                // already used, so a slot number is never reused while the queue is growing.
                if (queueSize < MESSAGE_QUEUE_SIZE) {
                    // a) if it has empty seats, we forward the free seats
                    int nextIndex = findNextIndex(messageQueueJsonArray, queueSize);
                    dataStoreId = String.format(FORMAT_MESSAGE_DATA_STORE_ID, srcDeviceId, dstDeviceId, nextIndex);
                    JSONObject messageQueueJson = new JSONObject();
                    try {
                        messageQueueJson.put(STORE_KEY_SEND_TIME, curTime);
                        messageQueueJson.put(STORE_KEY_DATA_STORE_ID, dataStoreId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        fillErrorMsg(errMsg, e.getMessage());
                        return null;
                    }
                    messageQueueJsonArray.put(messageQueueJson);
                } else {
                    // b) we overwrite the oldest message
                    JSONObject oldestMessageJson = findOldestMessage(messageQueueJsonArray, queueSize);
                    try {
                        // If no entry had a parsable send time, oldestMessageJson is null here.
                        overwrittenMsgTime = oldestMessageJson.getString(STORE_KEY_SEND_TIME);
                        dataStoreId = oldestMessageJson.getString(STORE_KEY_DATA_STORE_ID);
                        oldestMessageJson.put(STORE_KEY_SEND_TIME, curTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        fillErrorMsg(errMsg, e.getMessage());
                        return null;
                    }
                }
                try {
                    // set message data to store content
                    int ret = mDataAccessService.setStoreContents(dataStoreId, postDataJson.toString(), 0);
                    if (ret == 200) {
                        // set new message store content to cloud
                        ret = mDataAccessService.setStoreContents(queueStoreId, queueContentJson.toString(), 0);
                        if (ret == 200) {
                            result = new ArrayList<String>();
                            if (overwrittenMsgTime != null) {
                                result.add(overwrittenMsgTime);
                            }

                            // send message to sink node
                            AopResponse response = new AopResponse();
                            // The push result only goes to the log. The message counts as sent
                            // once both store writes return 200.
                            int rc = uniDirMessageSendInternal(dstDeviceId, UNI_DIR_MESSAGE_FOR_MSG.getBytes(), response);
                            L.i(TAG, "result: " + rc + ", statusCode: " + response.statusCode + ", response: " + response.response);
                        } else {
                            fillErrorMsg(errMsg, "failed to set message store content, error: " + ret);
                            L.e(TAG, "failed to set message store content, error: " + ret);
                            result = null;
                        }
                    } else {
                        fillErrorMsg(errMsg, "failed to set data store content, error: " + ret);
                        L.e(TAG, "failed to set data store content, error: " + ret);
                        result = null;
                    }
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                    fillErrorMsg(errMsg, e.getMessage());
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Returns the indices of queued messages from srcDeviceId sent at or after the last read time.
     * The message bodies are delivered later through listener.onNewMessage on a background thread.
     */
    public List<MessageIndex> messageAsyncRead(final long srcDeviceId, final MessageContentListener listener) {
        long respDeviceId;
        try {
            respDeviceId = mCcdiClient.getDeviceId();
        } catch (AcerCloudException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e.getMessage());
            }
            return null;
        }

        List<MessageIndex> result;
        String lastReadTimeStr = getLastReadTime(srcDeviceId, respDeviceId);
        if (lastReadTimeStr == null) {
            result = null;
            if (listener != null) {
                listener.onError(MSG_INTERNAL_ERROR);
            }
        } else {
            // Commas are not replaced here, unlike other parse sites. getLastReadTime already
            // normalises its result.
            long lastReadTime = (long)(Double.parseDouble(lastReadTimeStr) * MS_UNIT);

            // to get last update time for source device ID

            String queueStoreId = String.format(FORMAT_MESSAGE_QUEUE_STORE_ID, srcDeviceId, respDeviceId);
            String tmpErrMsg[] = new String[1];
            String queueContentStr = getStoreResponse(queueStoreId, tmpErrMsg);
            if (tmpErrMsg[0] != null) {
                result = null;
                if (listener != null) {
                    listener.onError(tmpErrMsg[0]);
                }
            } else {
                JSONObject queueContentJson;
                JSONArray messageQueueJsonArray;
                try {
                    queueContentJson = new JSONObject(queueContentStr);
                    messageQueueJsonArray = queueContentJson.getJSONArray(STORE_KEY_MESSAGE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onError(e.getMessage());
                    }
                    return null;
                }

                result = new ArrayList<MessageIndex>();

                // to gather message indices
                int queueSize = messageQueueJsonArray.length();
                if (queueSize > 0) {
                    for (int i = 0; i < queueSize; i ++) {
                        try {
                            JSONObject messageQueueJson = messageQueueJsonArray.getJSONObject(i);
                            MessageIndex messageIndex = new MessageIndex();
                            // Commas are replaced with dots because a time written with a comma
                            // decimal separator would otherwise not parse.
                            messageIndex.sendTime = messageQueueJson.getString(STORE_KEY_SEND_TIME).replace(",", ".");
                            // This test uses >=, while MessageReadThread skips times <=
                            // lastReadTime. A message sent exactly at the last read time is
                            // indexed here but its body is not delivered.
                            if (((long)(Double.parseDouble(messageIndex.sendTime) * MS_UNIT)) >= lastReadTime) {
                                messageIndex.srcDeviceId = srcDeviceId;
                                result.add(messageIndex);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                MessageReadThread messageReadThread = new MessageReadThread(srcDeviceId, lastReadTime, messageQueueJsonArray, listener);
                messageReadThread.start();
            }
        }
        return result;
    }

    /**
     * Reads the last read time that this device recorded for messages from dstDeviceId.
     */
    public String getLastReadTime(long dstDeviceId) {
        long srcDeviceId;
        try {
            srcDeviceId = mCcdiClient.getDeviceId();
        } catch (AcerCloudException e) {
            e.printStackTrace();
            return null;
        }
        return getLastReadTime(srcDeviceId, dstDeviceId);
    }

    /**
     * Treats 404 and empty content as an empty queue whose lastSentTime is now. It returns null
     * only with errMsg[0] set, so callers test errMsg, not the result.
     */
    private String getStoreResponse(String id, String[] errMsg) {
        String result = null;
        String storeResponse = null;
        try {
            storeResponse = mDataAccessService.getStoreContents(id);
        } catch (AcerCloudNetworkException e) {
            e.printStackTrace();
            if (e.getErrorCode() != 404) {
                fillErrorMsg(errMsg, e.getMessage());
                return result;
            } else {
                L.i(TAG, "store content not exist");
            }
        } catch (AcerCloudException e) {
            e.printStackTrace();
            fillErrorMsg(errMsg, e.getMessage());
            return result;
        }

        String curTime = getCurrentTime();
        if (TextUtils.isEmpty(storeResponse)) {
            try {
                JSONObject newStoreContent = new JSONObject();
                newStoreContent.put(STORE_KEY_LAST_SENT_TIME, curTime);
                newStoreContent.put(STORE_KEY_MESSAGE, new JSONArray());
                storeResponse = newStoreContent.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                fillErrorMsg(errMsg, e.getMessage());
                return result;
            }
        }
        result = storeResponse;
        return result;
    }

    /**
     * Unlike getStoreResponse, there is no default on 404. It returns null, or the raw content,
     * and errMsg may be null.
     */
    private String getDataStoreResponse(String id, String[] errMsg) {
        String result = null;
        String storeResponse = null;
        try {
            storeResponse = mDataAccessService.getStoreContents(id);
        } catch (AcerCloudNetworkException e) {
            e.printStackTrace();
            if (e.getErrorCode() != 404) {
                fillErrorMsg(errMsg, e.getMessage());
            } else {
                L.i(TAG, "store content not exist");
            }
        } catch (AcerCloudException e) {
            e.printStackTrace();
            fillErrorMsg(errMsg, e.getMessage());
        }
        result = storeResponse;
        return result;
    }

    /**
     * Returns "0.000" when the record does not exist, so that every queued message counts as
     * unread. Returns null on any other failure, including bad JSON.
     */
    private String getLastReadTime(long srcDeviceId, long respDeviceId) {
        String lastReadTime = null;
        try {
            // get rmsg store content and check the last read time
            String respMsgStoreId = String.format(FORMAT_RESPONSE_MESSAGE_STORE_ID, srcDeviceId, respDeviceId);
            String respMsgContentStr;
            try {
                respMsgContentStr = mDataAccessService.getStoreContents(respMsgStoreId);
            } catch (AcerCloudNetworkException e) {
                e.printStackTrace();
                if (e.getErrorCode() == 404) {
                    // First time, we return 0 to get all message with source match
                    lastReadTime = "0.000";
                }
                return lastReadTime;
            }

            JSONObject respMsgContentJson = null;
            try {
                respMsgContentJson = new JSONObject(respMsgContentStr);
                lastReadTime = respMsgContentJson.getString(STORE_KEY_LAST_READ_TIME).replace(",", ".");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (AcerCloudException e) {
            L.e(TAG, e.getMessage());
        }
        return lastReadTime;
    }

    /**
     * Writes the whole rmsg record, replacing any other keys it had. Returns the store status, or
     * -10003.
     */
    private int updateLastReadTime(long srcDeviceId, String lastReadTime) {
        int result = -10003;
        long respDeviceId;
        try {
            respDeviceId = mCcdiClient.getDeviceId();
        } catch (AcerCloudException e) {
            e.printStackTrace();
            return result;
        }
        String respMsgStoreId = String.format(FORMAT_RESPONSE_MESSAGE_STORE_ID, srcDeviceId, respDeviceId);

        JSONObject respMsgContentJson = new JSONObject();
        try {
            respMsgContentJson.put(STORE_KEY_LAST_READ_TIME, lastReadTime);
            int ret = mDataAccessService.setStoreContents(respMsgStoreId, respMsgContentJson.toString(), 0);
            result = ret;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (AcerCloudException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns one past the highest parsable trailing number across the data IDs, or 0 when there
     * are none. Entries with missing or odd IDs are skipped.
     */
    private int findNextIndex(JSONArray messageQueueJsonArray, int size) {
        int result = -1;
        if (size > 0) {
            for (int i = 0; i < size; i ++) {
                try {
                    JSONObject messageQueueJson = messageQueueJsonArray.getJSONObject(i);
                    String dataStoreId = messageQueueJson.getString(STORE_KEY_DATA_STORE_ID);
                    if(TextUtils.isEmpty(dataStoreId)) {
                        continue;
                    }

                    String[] strSplit = dataStoreId.split("-");
                    if (strSplit.length == 0)
                        continue;

                    int index = -1;
                    try {
                        index = Integer.parseInt(strSplit[strSplit.length - 1]);
                    } catch (NumberFormatException e) {
                        continue;
                    }

                    if (index > result) {
                        result = index;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result + 1;
    }

    /**
     * Returns the entry with the smallest parsable send time, or null if none can be parsed.
     */
    private JSONObject findOldestMessage(JSONArray messageQueueJsonArray, int size) {
        JSONObject result = null;
        double ret = Double.MAX_VALUE;
        if (size > 0) {
            for (int i = 0; i < size; i ++) {
                try {
                    JSONObject messageQueueJson = messageQueueJsonArray.getJSONObject(i);
                    double current;
                    try {
                        current = Double.parseDouble(messageQueueJson.getString(STORE_KEY_SEND_TIME).replace(",", "."));
                    } catch (NumberFormatException e) {
                        continue;
                    }

                    if (current < ret) {
                        ret = current;
                        result = messageQueueJson;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Fires onReceive once with null data when the queue's lastSentTime is after this device's
     * last read time. A missing queue record gets lastSentTime = now, which also passes this test.
     */
    private void checkUnreadMsg(long srcDeviceId, MessageCallback callback) {
        if (callback != null) {
            long respDeviceId;
            try {
                respDeviceId = mCcdiClient.getDeviceId();
            } catch (AcerCloudException e) {
                e.printStackTrace();
                return;
            }
            String lastReadTimeStr = getLastReadTime(srcDeviceId, respDeviceId);

            if (lastReadTimeStr != null) {
                long lastReadTime = (long) (Double.parseDouble(lastReadTimeStr) * MS_UNIT);

                // get message store content and check to the last sent time
                String queueStoreId = String.format(FORMAT_MESSAGE_QUEUE_STORE_ID, srcDeviceId, respDeviceId);
                String tmpErrMsg[] = new String[1];
                String queueContentStr = getStoreResponse(queueStoreId, tmpErrMsg);
                if (tmpErrMsg[0] == null) {

                    JSONObject queueContentJson;
                    try {
                        queueContentJson = new JSONObject(queueContentStr);
                        long lastSentTime = (long) (Double.parseDouble(queueContentJson.getString(STORE_KEY_LAST_SENT_TIME).replace(",", ".")) * MS_UNIT);
                        if (lastSentTime > lastReadTime) {
                            callback.onReceive(srcDeviceId, MessageType.MessageTypeMsg, lastReadTimeStr, null);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    private void fillErrorMsg(String[] errM, String msg) {
        if (errM != null && errM.length > 0)
            errM[0] = msg;
    }

    /**
     * Appends an "X-aop-credential: <cred>" line to a copy of the headers. If no credential is
     * available, the input is returned unchanged, which may be null.
     */
    private String[] addCredentialToHeader(final String[] inputHeader) {
        String cred = null;
        try {
            cred = mCcdiClient.httpServiceGetCredential();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
        String[] ret = inputHeader;
        if (!TextUtils.isEmpty(cred)) {
            if (inputHeader == null) {
                ret = new String[] { HEADER_CREDENTIAL + ": " + cred };
            } else {
                int length = inputHeader.length;
                ret = new String[length + 1];
                int i;
                for (i = 0; i < length; i++) {
                    ret[i] = inputHeader[i];
                }
                ret[i] = HEADER_CREDENTIAL + ": " + cred;
            }
        }
        return ret;
    }

    /**
     * Holds one stream request until it ends or is cancelled. mServiceHandle != 0 is what marks
     * the service as registered.
     */
    private class GetStreamThread extends Thread {
        private boolean isStopped;
        private MessageCallback mCallback;
        private long mServiceHandle;

        public GetStreamThread(MessageCallback callback) {
            super();
            this.mServiceHandle = 0L;
            this.mCallback = callback;
            this.isStopped = false;
        }

        /**
         * Only has an effect once run() has stored a handle. Calling it earlier leaves isStopped
         * false, and the stream still starts.
         */
        public void stopTask() {
            if (mServiceHandle != 0) {
                try {
                    mCcdiClient.httpServiceCancelRequest(mServiceHandle);
                    mCcdiClient.httpServiceDestroy(mServiceHandle);
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                }
                mServiceHandle = 0L;
                isStopped = true;
            }
        }

        public boolean isRegistered() {
            return mServiceHandle != 0;
        }

        public MessageCallback getCallback() {
            return mCallback;
        }

        public void run() {
            super.run();
            try {
                mServiceHandle = mCcdiClient.httpServiceCreate();
                String[] responseString = new String[1];
                int ret = mCcdiClient.httpServiceGetStream(mServiceHandle,
                        MESSAGES_V1_API_NAMESPACE,
                        addCredentialToHeader(null),
                        null,
                        new CcdiClient.OnHttpServiceOperationCallback() {
                            @Override
                            public int cbFunc(byte[] buf) throws RemoteException {
                                int result = 0;
                                if (isStopped) {
                                    L.e(TAG, "GetStreamThread already stopped, drop buf.");
                                    // Once stopped, every chunk is consumed without parsing. buf
                                    // is read here before the null check below.
                                    result = buf.length;
                                } else {
                                    if (buf == null) {
                                        L.e(TAG, "message buffer got null.");
                                    } else {
                                        String message = new String(buf);
                                        L.i(TAG, "received: " + message);
                                        JSONObject msgJson;
                                        try {
                                            msgJson = new JSONObject(message);
                                            if (msgJson.has("srcDeviceId") && msgJson.has("data")) {
                                                long srcDeviceId = Long.parseLong(msgJson.getString("srcDeviceId"));
                                                message = msgJson.getString("data");
                                                byte[] decoded = Base64.decode(message, Base64.NO_WRAP);
                                                String decodedMessage = null;
                                                MessageType msgType = MessageType.MessageTypeUniDirMsg;
                                                String lastReadTime = null;
                                                try {
                                                    decodedMessage = new String(decoded, "UTF-8");
                                                    // Marker payloads carry no user data. The listener
                                                    // gets a null array and must read from the store.
                                                    if (decodedMessage.startsWith(FULL_MSG_PREFIX)) {
                                                        msgType = MessageType.MessageTypeMsg;
                                                        decoded = null;
                                                    } else if (decodedMessage.startsWith(RESP_MSG_PREFIX)) {
                                                        msgType = MessageType.MessageTypeRspMsg;
                                                        long respDeviceId = 0;
                                                        try {
                                                            respDeviceId = mCcdiClient.getDeviceId();
                                                        } catch (AcerCloudException e) {
                                                            L.e(TAG, e.getMessage());
                                                        }
                                                        // For a response marker, the IDs are swapped so that
                                                        // the value read is the time at which the peer last
                                                        // read this device's messages.
                                                        lastReadTime = getLastReadTime(respDeviceId, srcDeviceId);
                                                        decoded = null;
                                                    }
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                    L.e(TAG, e.getMessage());
                                                }

                                                mCallback.onReceive(srcDeviceId, msgType, lastReadTime, decoded);
                                            } else if (msgJson.has("errCode")) {
                                                L.e(TAG, "encountered error.");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            L.e(TAG, e.getMessage());
                                        }
                                        // Consuming the whole chunk is reported even when parsing
                                        // failed. A partial or malformed chunk is therefore
                                        // dropped, not buffered.
                                        result = buf.length;
                                    }
                                }
                                return result;
                            }
                        });
                L.i(TAG, "error: " + ret + ", resp: " + responseString[0]);
                // An ending caused by stopTask is not reported as an error. responseString is
                // never filled by the call and stays null.
                if (ret != 200 && !isStopped) {
                    mCallback.onError(ret, responseString[0]);
                }
                mServiceHandle = 0;
            } catch (AcerCloudIllegalStateException e) {
                L.e(TAG, e.getMessage());
                e.printStackTrace();
                mCallback.onError(ERROR_UNEXPECTED_ERROR, e.getMessage());
            }
        }
    }

    private class CheckUnreadMessageThread extends Thread {
        private MessageCallback mCallback;

        public CheckUnreadMessageThread(MessageCallback callback) {
            mCallback = callback;
        }

        /**
         * Runs one unread check for each device on the account, on its own thread, so that
         * registerService does not block.
         */
        public void run() {
            try {
                List<CcdiClient.DeviceInfo> devices = mCcdiClient.getDevices();
                for (final CcdiClient.DeviceInfo dev : devices) {
                    checkUnreadMsg(dev.id, mCallback);
                }
            } catch (AcerCloudException e) {
                L.w(TAG, "Failed to list devices: " + e.getMessage());
            }
        }
    }

    private class MessageReadThread extends Thread {
        private final long mSrcDeviceId;
        private final long mLastReadTime;
        private final JSONArray mMessages;
        private final MessageContentListener mListener;

        public MessageReadThread(final long srcDeviceId, final long lastReadTime, final JSONArray messages, final MessageContentListener listener) {
            mSrcDeviceId = srcDeviceId;
            mLastReadTime = lastReadTime;
            mMessages = messages;
            mListener = listener;
        }

        /**
         * Delivers each queued message newer than the last read time. It then records the newest
         * delivered send time and tells the sender that it was read.
         */
        public void run() {
            super.run();

            String dataStoreId;
            String data;
            String curTimeStr = null;
            long sentTime;
            long curTime = 0;
            String sentTimeStr;
            String curDataStoreStr;
            JSONObject curDataStoreJson;
            JSONObject messageQueueJson;
            int queueSize = mMessages.length();
            if (queueSize > 0) {
                for (int i = 0; i < queueSize; i++) {
                    try {
                        messageQueueJson = mMessages.getJSONObject(i);

                        sentTimeStr = messageQueueJson.getString(STORE_KEY_SEND_TIME).replace(",", ".");
                        try {
                            sentTime = (long) (Double.parseDouble(sentTimeStr) * MS_UNIT);
                            // Times are compared in whole milliseconds, so a rounding difference
                            // of under 1 ms is treated as equal.
                            if (sentTime <= mLastReadTime)
                                continue;
                        } catch (NumberFormatException e) {
                            continue;
                        }

                        dataStoreId = messageQueueJson.getString(STORE_KEY_DATA_STORE_ID);
                        if(TextUtils.isEmpty(dataStoreId)) {
                            L.w(TAG, "failed to get data store id.");
                            continue;
                        }
                        curDataStoreStr = getDataStoreResponse(dataStoreId, null);

                        if(TextUtils.isEmpty(curDataStoreStr)) {
                            L.w(TAG, "failed to get data store data.");
                            continue;
                        }
                        curDataStoreJson = new JSONObject(curDataStoreStr);
                        data = curDataStoreJson.getString(STORE_KEY_DATA);

                        // The queue is a ring without ordering, so the newest time has to be found
                        // by scanning, not taken from the last entry.
                        if (sentTime > curTime) {
                            curTime = sentTime;
                            curTimeStr = sentTimeStr;
                        }

                        if (mListener != null) {
                            mListener.onNewMessage(mSrcDeviceId, sentTimeStr, data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Nothing is acknowledged or stored when nothing was delivered. This avoids moving the
            // read time forward on an empty read.
            if (curTimeStr != null) {
                // store last read time for next read, before the sender is told to read it
                updateLastReadTime(mSrcDeviceId, curTimeStr);

                AopResponse response = new AopResponse();
                int result = uniDirMessageSendInternal(mSrcDeviceId, UNI_DIR_MESSAGE_FOR_RMSG.getBytes(), response);
                L.i(TAG, "result: " + result + ", statusCode: " + response.statusCode + ", response: " + response.response);
            }
        }
    }

    private class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Called on the main thread. The store work is done on a separate thread below.
            boolean connectionState = mNetworkUtility.isNetworkConnected();

            L.i(TAG, "connectionState: " + connectionState + ", mLastConnectionState: " + mLastConnectionState);

            // check had states and decide to do actions
            if (!mLastConnectionState && connectionState) {
                // state become from offline to online
                L.i(TAG, "Network became online, to check unread message");
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        if (isRegistered()) {
                            try {
                                List<CcdiClient.DeviceInfo> devices = mCcdiClient.getDevices();
                                for (final CcdiClient.DeviceInfo dev : devices) {
                                    // The check is repeated for each device so that a service
                                    // unregistered during the scan stops early. mThread can still
                                    // become null between this check and the next line.
                                    if (isRegistered()) {
                                        checkUnreadMsg(dev.id, mThread.getCallback());
                                    } else {
                                        break;
                                    }
                                }
                            } catch (AcerCloudException e) {
                                L.w(TAG, "Failed to list devices: " + e.getMessage());
                            }
                        }
                    }
                }.start();
            }

            mLastConnectionState = connectionState;
        }
    }

}
