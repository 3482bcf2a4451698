/*
 * Wraps a CcdiClient to manage photo sharing. Toggling sharing, storing, sharing, unsharing,
 * deleting and querying files are passed straight to the client after argument checks, while
 * downloads run as background AsyncTasks. A download request gives either a full URL or its
 * feature, compId and type parts. It refreshes the user id, base URL and session credentials from
 * the client, then starts a DownloadFileTask that sends a GET and streams the body to
 * destPath/storeName. Each task is stored under an id from an incrementing counter so
 * cancelAsyncTransferRequest can find it, and every public method but the constructor first calls
 * ensureInitCompleted, directly or through ensurePermission.
 */
package com.galdador.aop.httpclient;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudAccountException;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.belvolia.SharedFilesStoredObject;

import belvolia.gvm.pb.CcdiRpc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class PhotoShareManager extends AbstractMediaObjectBuilder {

    private static final String TAG = PhotoShareManager.class.getSimpleName();
    private static final int SOCKET_BUFFER_SIZE = 8192;
    /**
     * Size of each read from the response stream: 4 * 1024 = 4096 bytes per chunk.
     */
    private static final int INPUT_STREAM_BLOCK_SIZE = 4 * 1024;
    /**
     * Used as both the connect timeout and the read timeout: 40 * 1000 = 40000 ms.
     */
    private static final int CONNECT_TIMEOUT = 40 * 1000;  // milli second
    /**
     * Minimum gap between mid-download onProgress callbacks, so a fast stream does not flood the
     * main thread with updates.
     */
    private static final long DOWNLOAD_PROGRESS_INTERVAL = 500; // milli second

    private static final String DOWNLOAD_URL_REG = "/share/file\\?feature=|&compId=|&type=";

    private static final String URL_PREFIX_DOWNLOAD_ITEM = "/file";

    /**
     * Header names sent by addAttributeInHeader on every download; their values come from the user
     * id and LocalHttpInfo that ensureCcdiClient last fetched.
     */
    private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
    private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";
    private static final String PARAMETER_USER_ID = "x-ac-userId";
    /**
     * Query parameter names used when doInBackground builds the download URL.
     */
    private static final String PARAMETER_FEATURE = "feature";
    private static final String PARAMETER_COMP_ID = "compId";
    private static final String PARAMETER_ITEM_TYPE = "type";

    private static final String NO_ACCOUNT_EXCEPTION = "No AcerID was found.";

    /**
     * The only feature values downloadAsync accepts; any other value throws.
     */
    public static final int FEATURE_SHARED_BY_ME = 81;
    public static final int FEATURE_SHARED_WITH_ME = 82;

    /**
     * downloadAsync rejects any type outside the range TYPE_REGULAR..TYPE_PREVIEW.
     */
    public static final int TYPE_REGULAR = 0;
    public static final int TYPE_PREVIEW = 1;

    /**
     * Joined with URL_PREFIX_DOWNLOAD_ITEM, this gives the download path "/share/file".
     */
    private static final String NAMESPACE_PHOTOSHARE = "/share";

    /**
     * Set from LocalHttpInfo.urlPrefix by ensureCcdiClient, and refreshed on every download and
     * cancel call.
     */
    private String mBaseUrl;
    /**
     * Pre-incremented before use, so the first request id is "1".
     */
    private long mDownloadIndex = 0;
    private long mUserId;
    private CcdiClient mCcdiClient = null;
    /**
     * Reused holder that getLocalHttpInfo fills; it supplies urlPrefix, sessionHandle and
     * serviceTicket.
     */
    private CcdiClient.LocalHttpInfo mLocalHttpInfo = null;

    /**
     * Maps each request id to its task; downloadAsync adds entries and cancelAsyncTransferRequest
     * looks them up.
     */
    private HashMap<String, DownloadFileTask> mTransferTaskPool;

    /**
     * The codes are distinct powers of two, and UNKNOWN is the same value as WAIT.
     */
    public static class RequestStatus {
        public static final int WAIT = 1;
        public static final int ACTIVE = 2;
        public static final int DONE = 4;
        public static final int ERROR = 8;
        public static final int CANCEL = 16;
        public static final int UNKNOWN = WAIT;
    }

    /**
     * Callbacks arrive through onProgressUpdate, onPostExecute and onCancelled, which AsyncTask
     * runs on the main thread. If the connection fails or the server answers with neither 200 nor
     * 206, only onFinish(ERROR) arrives.
     */
    public interface OnTransferProgressListener {
        /**
         * is called when the transfer is started
         *
         * @param requestId requested ID returned by method of upload/download.
         * @param totalSize    the total byte to be transferred.
         */
        void onStart(final String requestId, final long totalSize );
        /**
         * is called periodically according to the transfer progress of the task being operated.
         * 
         * @param requestId requested ID returned by method of upload/download.
         * @param transferredSize byte is transferred.
         */
        void onProgress(final String requestId, final long transferredSize);
        /**
         * is called when the task is finished <br>
         * 
         * @param requestId requested ID returned by method of upload/download.
         * @param status one of these return status: <br>
         *            DONE: successfully completed.<br>
         *            CANCEL: operation is cancelled.<br>
         *            ERROR: an error occurred, complete abnormally.<br>
         */
        void onFinish(final String requestId, final int status);
    }

    /**
     * checkAccessPermission runs before any field is set, so if it throws, no instance is built.
     * The user id and URL are not read here; ensureCcdiClient loads them later.
     */
    public PhotoShareManager(CcdiClient client, final String titleId,
                             final Context context) throws AcerCloudIllegalStateException {
        checkAccessPermission(client, titleId, context);
        mCcdiClient = client;
        mLocalHttpInfo = new CcdiClient.LocalHttpInfo();
        mTransferTaskPool = new HashMap<String, DownloadFileTask>();
    }

    /**
     * Adds a login check on top of ensureInitCompleted; it throws AcerCloudAccountException when
     * the client reports no logged-in account.
     */
    private void ensurePermission() throws AcerCloudException {
        ensureInitCompleted();
        if (!mCcdiClient.isLoggedIn()) {
            throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
        }
    }

    /**
     * Refreshes the user id, local HTTP info and base URL from the client. It returns false when
     * the client is unbound, or when a call throws; the exception is then printed, not propagated.
     * A throw from getLocalHttpInfo leaves mUserId updated but mBaseUrl unchanged.
     */
    private boolean ensureCcdiClient() {
        boolean result = false;
        if (mCcdiClient.isBound()) {
            try {
                mUserId = mCcdiClient.getUserId();
                mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
                mBaseUrl = mLocalHttpInfo.urlPrefix;
                L.i(TAG, "user id : " + mUserId + ", ccd user id: " + mCcdiClient.getUserId());
                result = true;
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns mBaseUrl followed by the given path and query. It returns null when mUserId equals
     * the constant checked below, when mLocalHttpInfo is null, or when building throws.
     */
    private StringBuilder newRestfulUrl(final String fileThumbsUrl) {
        StringBuilder resultBuf = null;
        try {
            resultBuf = new StringBuilder(mBaseUrl + fileThumbsUrl);
            if (mUserId == -32238L || mLocalHttpInfo == null) {
                L.e(TAG, "newRestfulUrl() error, corrupt userId or LocalHttpInfo");
                resultBuf = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultBuf = null;
        }
        return resultBuf;
    }

    /**
     * Turns off caching and sends the user id, session handle and service ticket as headers. It
     * reads fields set by ensureCcdiClient, so that refresh must come first. A null connection is
     * ignored.
     */
    private void addAttributeInHeader(HttpURLConnection httpUrlConnection) {
        if (httpUrlConnection == null)
            return;

        httpUrlConnection.setUseCaches(false);

        httpUrlConnection.setRequestProperty(PARAMETER_USER_ID, String.valueOf(mUserId));

        httpUrlConnection.setRequestProperty(PARAMETER_SESSION_HANDLE, mLocalHttpInfo.sessionHandle);

        httpUrlConnection.setRequestProperty(PARAMETER_SERVICE_TICKET, mLocalHttpInfo.serviceTicket);
    }

    /**
     * Without a read timeout, a server that stops sending would keep the worker thread blocked on
     * read.
     */
    private void addParameterInRequest(HttpURLConnection httpUrlConnection) {
        httpUrlConnection.setConnectTimeout(CONNECT_TIMEOUT);
        httpUrlConnection.setReadTimeout(CONNECT_TIMEOUT);
    }

    /**
     * Handles one download per instance. The String params are ignored, progress comes as Long
     * pairs, and the Integer result is a RequestStatus code. status is written on the worker
     * thread and read in the main-thread callbacks.
     */
    private class DownloadFileTask extends AsyncTask<String, Long, Integer> {

        private OnTransferProgressListener mListener;

        private String mRequestId;
        private String mCompId;
        private String mDestPath;
        private String mStoreName;
        private int mFeature;
        private int mType;
        /**
         * Starts at WAIT, becomes ACTIVE once the body is being read, and ends as DONE, ERROR or
         * CANCEL.
         */
        private int status;

        /**
         * totalSize stays -1 if the server sends no Content-Length, since getContentLength returns
         * -1 in that case.
         */
        private long totalSize = -1;
        private long transferredSize = -1;

        public DownloadFileTask(final String requestId, final int feature, final String compId, final int type,
                                final String destPath, final String storeName, final OnTransferProgressListener listener) {
            mRequestId = requestId;
            mFeature = feature;
            mCompId = compId;
            mType = type;
            mDestPath = destPath;
            mStoreName = storeName;
            mListener = listener;
            status = RequestStatus.WAIT;
        }

        @Override
        protected Integer doInBackground(String... params) {
            HttpURLConnection httpUrlConnection = null;
            int statusCode = 0;
            InputStream bufferedInputStream = null;
            URL thumbnailUrl = null;
            try {
                // Each query value is URL-encoded, so a compId holding a reserved character such
                // as '&' cannot break the query apart.
                String feature = URLEncoder.encode(String.valueOf(mFeature), "UTF-8");
                String companyId = URLEncoder.encode(mCompId, "UTF-8");
                String type = URLEncoder.encode(String.valueOf(mType), "UTF-8");

                // For feature 81, compId "abc" and type 1, this builds mBaseUrl +
                // "/share/file?feature=81&compId=abc&type=1".
                StringBuilder httpUrl = newRestfulUrl(NAMESPACE_PHOTOSHARE + URL_PREFIX_DOWNLOAD_ITEM +
                        "?" + PARAMETER_FEATURE + "=" + feature +
                        "&" + PARAMETER_COMP_ID + "=" + companyId +
                        "&" + PARAMETER_ITEM_TYPE + "=" + type);

                thumbnailUrl = new URL(httpUrl.toString());
                httpUrlConnection = (HttpURLConnection) thumbnailUrl.openConnection();
                httpUrlConnection.setRequestMethod("GET");
                addAttributeInHeader(httpUrlConnection);
                addParameterInRequest(httpUrlConnection);
                // Requests the whole body from byte 0. The server may then answer 206 Partial
                // Content instead of 200, which is why both codes are accepted below.
                httpUrlConnection.setRequestProperty("Range", "bytes=0-");
                statusCode = httpUrlConnection.getResponseCode();
                L.i(TAG, "DownloadTask() Url = " + thumbnailUrl.toString() + ", statusCode =" + statusCode);

                if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL) {

                    bufferedInputStream = httpUrlConnection.getInputStream();
                    // Opened with append set to false, so an existing file of this name under
                    // destPath is overwritten.
                    final FileOutputStream localDestinationFile =
                            new FileOutputStream(mDestPath + "/" + mStoreName, false);

                    try {
                        totalSize = httpUrlConnection.getContentLength();
                        status = RequestStatus.ACTIVE;
                        if (mListener != null) {
                            // Progress values come as pairs. A first element of 0 marks the start
                            // event and carries totalSize; 1 marks a progress event and carries
                            // the bytes so far. onProgressUpdate decodes them.
                            publishProgress(new Long[] {0L, totalSize});
                        }

                        transferredSize = 0;
                        byte[] largeFileBuffer = new byte[INPUT_STREAM_BLOCK_SIZE];
                        int bytesRead;

                        long lastIpdateTime = System.currentTimeMillis();
                        long currentTime;
                        // read returns -1 at end of stream; the > 0 test also ends the loop on a
                        // zero-byte read.
                        while (((bytesRead = bufferedInputStream.read(largeFileBuffer)) > 0)) {
                            // Cancellation is checked once per chunk. Returning here skips DONE,
                            // and the finally block below still closes both streams.
                            if (isCancelled()) {
                                status = RequestStatus.CANCEL;
                                L.e(TAG, "DownloadTask() thread is interrupted while read buffer, finish it");

                                return status;
                            }
                            localDestinationFile.write(largeFileBuffer, 0, bytesRead);

                            transferredSize += bytesRead;
                            if (mListener != null) {
                                currentTime = System.currentTimeMillis();
                                // With a 500 ms interval, a chunk arriving 300 ms after the last
                                // update publishes nothing. One arriving at 520 ms publishes and
                                // resets the timer.
                                if ( currentTime - lastIpdateTime >= DOWNLOAD_PROGRESS_INTERVAL ) {
                                    publishProgress(new Long[] {1L, transferredSize});
                                    lastIpdateTime = currentTime;
                                }
                            }
                        }

                        // Checked again after the loop, because a cancel can arrive while the last
                        // read blocks.
                        if (isCancelled()) {
                            status = RequestStatus.CANCEL;
                            L.e(TAG, "DownloadTask() thread is interrupted after read buffer, finish it");

                            return status;
                        }
                        // A final update reports the full byte count, since the throttle may have
                        // held back the last chunks.
                        if (mListener != null) {
                            publishProgress(new Long[] {1L, transferredSize});
                        }
                        status = RequestStatus.DONE;
                    } catch (IOException e) {
                        e.printStackTrace();
                        status = RequestStatus.ERROR;
                    } finally {
                        // Runs on every exit from the inner block, including the cancel returns.
                        // An IOException from close falls to the outer catch and sets ERROR.
                        if (bufferedInputStream != null)
                            bufferedInputStream.close();
                        if (localDestinationFile != null)
                            localDestinationFile.close(); // end download
                    }
                } else {
                    // Any other HTTP status, such as 404, gives ERROR without creating the local
                    // file.
                    status = RequestStatus.ERROR;
                }

            } catch (IOException e) {
                // Covers building the URL, connecting, reading the response code, opening the file
                // and closing the streams.
                status = RequestStatus.ERROR;
                e.printStackTrace();

            } finally {
                // Also runs on the early cancel returns, so the connection is always released.
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }

            }
            // onPostExecute reads the status field, not its result argument; both hold the same
            // value.
            return status;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            L.i(TAG);
            if (mListener != null) {
                if (values[0] == 0L) {
                    mListener.onStart(mRequestId, values[1]);
                } else {
                    mListener.onProgress(mRequestId, values[1]);
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            L.i(TAG);
            if (mListener != null) {
                mListener.onFinish(mRequestId, status);
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            L.i(TAG);
            status = RequestStatus.CANCEL;
            if (mListener != null) {
                mListener.onFinish(mRequestId, status);
            }
        }

        @Override
        protected void onCancelled() {
            L.i(TAG);
            status = RequestStatus.CANCEL;
            if (mListener != null) {
                mListener.onFinish(mRequestId, status);
            }
        }
    }

    /**
     * Passes the flag straight to the client and returns the client's int result.
     */
    public int setEnable(boolean share) throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClient.updatePhotoSharingSettings(share);
    }

    /**
     * Only filePath is checked; metadata and previewFilePath are passed on as given.
     */
    public SharedFilesStoredObject storeFile(final String filePath,
                                             final String metadata, final String previewFilePath)
                                             throws AcerCloudException {
        ensureInitCompleted();
        if (filePath == null)
            throw new AcerCloudIllegalStateException("filePath cannot be null");

        return mCcdiClient.sharedFilesStoreFile(filePath,metadata,previewFilePath);
    }

    /**
     * A compId of 0 is accepted; only negative values are rejected. The checks run in order, so
     * the first bad argument decides the message.
     */
    public int shareFile(final long compId, final String storedName, final String email, final boolean isSendMail)
                  throws AcerCloudException {
        ensureInitCompleted();

        if (compId < 0)
            throw new AcerCloudIllegalStateException("compId error");

        if (storedName == null)
            throw new AcerCloudIllegalStateException("storedName cannot be null");

        if (email == null)
            throw new AcerCloudIllegalStateException("email cannot be null");

        return mCcdiClient.sharedFilesShareFile(compId, storedName, email,isSendMail);
    }

    /**
     * Unlike shareFile, email is not checked, so a null email is passed to the client.
     */
    public int unShareFile(final long compId, final String storedName, final String email)
                    throws AcerCloudException {
        ensureInitCompleted();

        if (compId < 0)
            throw new AcerCloudIllegalStateException("compId error");

        if (storedName == null)
            throw new AcerCloudIllegalStateException("storedName cannot be null");

        return mCcdiClient.sharedFilesUnShareFile(compId, storedName, email);
    }

    /**
     * Same compId and storedName checks as shareFile, with no email argument.
     */
    public int deleteShareFile(final long compId, final String storedName) throws AcerCloudException {
        ensureInitCompleted();

        if (compId < 0)
            throw new AcerCloudIllegalStateException("compId error");

        if (storedName == null)
            throw new AcerCloudIllegalStateException("storedName cannot be null");

        return mCcdiClient.sharedFilesDeleteShareFile(compId, storedName);
    }

    /**
     * selection and sort are passed to the client without checks.
     */
    public List<CcdiRpc.SharedFilesQueryObject> querySharedByMe(final String selection, final String sort)
                           throws AcerCloudException {
        ensureInitCompleted();

        return mCcdiClient.sharedFilesQuerySharedByMe(selection, sort);
    }

    public List<CcdiRpc.SharedFilesQueryObject> querySharedWithMe(final String selection, final String sort)
                           throws AcerCloudException {
        ensureInitCompleted();

        return mCcdiClient.sharedFilesQuerySharedWithMe(selection, sort);
    }

    /**
     * download a photo item to local file path
     * 
     * @param url The select item HTTP full URL that will be used to download the item.
     *  there is an example of URL: 
     *  http://localhost/share/file?
     *      feature=81
     *      &compId=xxx
     *      &type=1
     * 
     * @param destPath local storage path
     * @param storeName name of the local file to write
     * @param listener transfer listener that needs to be implemented to deal with the life cycle of the download task.
     * 
     * @throws AcerCloudException
     * @return requestId, used to identify the asynchronous task. this value can be used to cancel the task
     */
    public String downloadAsync(final String url, final String destPath, final String storeName,
                                OnTransferProgressListener listener) throws AcerCloudException {
        // Login is checked before the URL is parsed, so a logged-out caller gets the account error
        // even for a malformed URL.
        ensurePermission();

        if (url == null) {
            throw new AcerCloudIllegalStateException("url cannot be null");
        }
        String[] strings = url.split(DOWNLOAD_URL_REG);

        // Fewer than four pieces means a marker is missing; pieces past the fourth are ignored.
        if (strings == null || (strings.length) < 4) {
            throw new AcerCloudIllegalStateException("url format error");
        }

        // Integer.valueOf throws NumberFormatException, not an AcerCloudException, when feature or
        // type is not numeric. The overload called here repeats the permission check.
        return downloadAsync(Integer.valueOf(strings[1]), strings[2], Integer.valueOf(strings[3]),
                destPath, storeName, listener);
    }

    /**
     * download a photo item to local file path
     * 
     * @param feature feature id, FEATURE_SHARED_BY_ME or FEATURE_SHARED_WITH_ME
     * @param compId id of the shared item
     * @param type item type: regular type or preview type
     * @param destPath local storage path
     * @param storeName name of the local file to write
     * @param listener transfer listener that needs to be implemented to deal with the life cycle of downloadAsync task with server.
     * @throws AcerCloudException
     * @return requestId, used to identify the asynchronous task. this value can be used to cancel the task
     */
    public String downloadAsync(final int feature, final String compId, final int type,
                                final String destPath, final String storeName, OnTransferProgressListener listener)
                                throws AcerCloudException {
        ensurePermission();

        // Must succeed here, because the task builds its URL and headers from the values this
        // refreshes.
        if (!ensureCcdiClient()) {
            throw new AcerCloudIllegalStateException("sdk initiation is incompleted, " +
                    "make sure OnSDKInitListener.onResult() is returned");
        }
        if (feature != FEATURE_SHARED_BY_ME && feature != FEATURE_SHARED_WITH_ME) {
            throw new AcerCloudIllegalStateException("feature not supported");
        }
        if (compId == null) {
            throw new AcerCloudIllegalStateException("compId cannot be null");
        }
        if (type < TYPE_REGULAR || type > TYPE_PREVIEW) {
            throw new AcerCloudIllegalStateException("type not supported");
        }
        if (destPath == null) {
            throw new AcerCloudIllegalArgumentException("destPath cannot be null.");
        }
        // Pre-incrementing gives ids "1", "2", and so on; they are unique only within one manager.
        String requestId = String.valueOf(++mDownloadIndex);
        DownloadFileTask downloadFileTask = new DownloadFileTask(requestId, feature, compId, type,
                destPath, storeName, listener);
        // From Honeycomb on, execute() runs tasks one at a time on a serial executor, so the
        // thread pool lets downloads run in parallel. doInBackground ignores the "" argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            downloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            downloadFileTask.execute("");
        }
        // The task is added to the map only after it has started, and cancelAsyncTransferRequest
        // can reach it only through this map.
        mTransferTaskPool.put(requestId, downloadFileTask);

        return requestId;
    }

    /**
     * cancel the async transfer request with the given id number
     * 
     * @param requestId requested ID returned by method of downLoadAsync.
     * @return true if the task was cancelled by this call
     * 
     * @throws AcerCloudException
     */
    public boolean cancelAsyncTransferRequest(final String requestId)
            throws AcerCloudException {
        ensurePermission();

        boolean isCancelled;

        if (!ensureCcdiClient()) {
            throw new AcerCloudIllegalStateException("sdk initiation is incompleted, " +
                    "make sure OnSDKInitListener.onResult() is returned");
        }
        if (requestId == null) {
            throw new AcerCloudIllegalArgumentException("requestId cannot be null.");
        }
        // An unknown id is reported as AcerCloudNetworkException with code 404.
        DownloadFileTask downloadFileTask = mTransferTaskPool.get(requestId);
        if (downloadFileTask == null) {
            throw new AcerCloudNetworkException("requestId does not exist.", 404);
        }

        // A task that is already cancelled returns false without a second cancel. cancel(true)
        // also returns false when the task has already finished, so a completed download gives
        // false.
        if ( downloadFileTask.isCancelled() == true) {
            L.i(TAG, "the task is cancelled or cancelling");
            isCancelled = false;
        } else {
            // interrupt the task thread
            isCancelled = downloadFileTask.cancel(true);
        }
        return isCancelled;
    }
}
