/*
 * Talks to a file-share web service over HttpURLConnection: list, create, readFileMetadata and
 * delete run synchronously, while uploadAsync and downloadAsync start AsyncTasks that report
 * progress to a listener. The constructor picks the service host once from the client's infra
 * domain, and list, create, readFileMetadata, delete, uploadAsync and downloadAsync each first
 * call ensureCcdiClient. Running tasks are kept in mTransferTaskPool by file id: the async methods
 * add them, the tasks' main-thread finish and cancel callbacks remove them, and
 * cancelAsyncTransferRequest and listAsyncTransferRequest read them. An upload fetches an upload
 * URL, PUTs the file in blocks, then commits the list of block ids. A download follows at most one
 * manual redirect and streams to a local path.
 */
package com.galdador.aop.serviceclient;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudAccountException;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.exception.AcerCloudParseException;
import com.galdador.aop.util.belvolia.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FileShare class implements the FileShare service which provides to
 * create, list, upload, download and delete shared files.
 */
public class FileShare {

    private static final String TAG = FileShare.class.getSimpleName();

    /**
     * Source of the login and bound checks, the user id, the credential and the infra domain name
     * used by every request in this class.
     */
    private CcdiClient mCcdiClient = null;
    private Context mContext = null;
    /**
     * Read once in the constructor and sent again as the hostname header by getUploadUrl.
     */
    private String mInfraDomain = "";
    /**
     * Stays empty when the infra domain is empty, and then ensureCcdiClient throws on every later
     * call.
     */
    private String mHostName = "";
    /**
     * Holds one task per id. A task of the other operation started for the same id replaces the
     * entry, because isTransferring only matches the same operation.
     */
    private HashMap<String, FileTransferTask> mTransferTaskPool;

    /**
     * Chunk size for each write within an upload block, and the read buffer size for downloads.
     */
    private static final int STREAM_BLOCK_SIZE = 4096; // bytes
    /**
     * Size of each uploaded block, 4 * 1024 * 1024 bytes, so a 10 MiB file is sent as blocks of 4,
     * 4 and 2 MiB when each read fills the buffer.
     */
    private static final int AZURE_BLOCK_SIZE = 4194304; // 4M bytes
    /**
     * Used as both the connect timeout and the read timeout in addParameterInRequest.
     */
    private static final int CONNECT_TIMEOUT = 40 * 1000; // 40 seconds
    /**
     * Minimum gap between two throttled progress callbacks, measured with
     * System.currentTimeMillis.
     */
    private static final long PROGRESS_INTERVAL = 500L; // 0.5 seconds

    private static final String NO_HOST_NAME = "No host name was found.";
    private static final String NO_ACCOUNT_EXCEPTION = "No AcerID was found.";
    /**
     * Matched as a substring of the infra domain in the constructor; any other non-empty domain
     * selects HOST_NAME_DEV.
     */
    private static final String ACT_PROD_DOMAIN = "cloud.galdador.com";
    private static final String HOST_NAME_PROD = "https://fileshare-c1810.cloud.galdador.com";
    private static final String HOST_NAME_DEV = "https://fileshare-c200.pc-test.belvolia.net";
    /**
     * Endpoints are built as host + prefix + "/" + fileId + suffix; for example, readFileMetadata
     * of id F requests host/api/storefile/F/metadata.
     */
    private static final String URI_PREFIX = "/api/storefile";
    /**
     * list appends "/partnerId/userId" to this path.
     */
    private static final String URI_LIST = URI_PREFIX + "/user";
    private static final String URI_METADATA = "/metadata";
    private static final String URI_UPLOAD_INFO = "/upload_info";
    private static final String URI_COMMIT = "/commit";

    /**
     * These three headers are added only by getUploadUrl; the other requests carry no headers
     * besides the timeouts.
     */
    private static final String HEADER_CREDENTIAL = "X-acp-credential";
    private static final String HEADER_HOSTNAME = "X-acp-protocolAndHostname";
    private static final String HEADER_USER_ID = "X-acp-userid";

    /**
     * Keys of the JSON body that create posts.
     */
    private static final String PARAMETER_PARTNER_ID = "partnerid";
    private static final String PARAMETER_USER_ID = "userid";
    private static final String PARAMETER_FILE_NAME = "filename";
    /**
     * Key of the JSON array that commitBlockIdList sends.
     */
    private static final String PARAMETER_BLOCK_ID_LIST = "blockidlist";

    private static final String NOT_INIT_EXCEPTION = "This method must be called after initSDK";

    /**
     * Constructs FileShare instance.
     * 
     * @param ccdiClient
     *            The CcdiClient.
     * @param context
     *            The Context.
     */
    public FileShare(CcdiClient ccdiClient, Context context)
            throws AcerCloudException {
        mCcdiClient = ccdiClient;
        mContext = context;
        // The pool exists before the domain lookup, so it is not null on any object that
        // construction returns.
        mTransferTaskPool = new HashMap<String, FileTransferTask>();
        try {
            // A failure here propagates out of the constructor, so no FileShare object is created.
            mInfraDomain = mCcdiClient.getInfraDomainName(true);
            // An empty domain leaves mHostName empty. The object is still built, but any call that
            // goes through ensureCcdiClient will then fail.
            if (!TextUtils.isEmpty(mInfraDomain)) {
                if (mInfraDomain.contains(ACT_PROD_DOMAIN))
                    mHostName = HOST_NAME_PROD;
                else
                    mHostName = HOST_NAME_DEV;
            }
        } catch (AcerCloudException e) {
            throw e;
        }
    }

    /**
     * Checks run in this order, so a client that is neither logged in nor bound reports the
     * account exception, not the state exception.
     */
    private void ensureCcdiClient() throws AcerCloudException {
        if (!mCcdiClient.isLoggedIn()) {
            throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
        }
        if (!mCcdiClient.isBound()) {
            throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
        }
        if (TextUtils.isEmpty(mHostName)) {
            throw new AcerCloudIllegalStateException(NO_HOST_NAME);
        }
    }

    /**
     * Retrieves the FileShare informations of the user.
     * <p>
     * The service must be called after initSDK finished successfully.
     * </p>
     * 
     * @return The list of @{link FileShareInfo} objects.
     * @throws AcerCloudException
     * <ul>
     * <li>AccountException: no account is signed in</li>
     * <li>IllegalStateException: the SDK is not initialized</li>
     * </ul>
     */
    public List<FileShareInfo> list() throws AcerCloudException {
        HttpURLConnection connection = null;
        List<FileShareInfo> filesList = null;
        try {
            ensureCcdiClient();
            // With partner id P and user id 42, the URL becomes host + "/api/storefile/user/P/42".
            StringBuilder sbUrl = new StringBuilder(mHostName).append(URI_LIST);
            sbUrl.append("/").append(PartnerAuthenticator.getPartnerId(mContext));
            sbUrl.append("/").append(mCcdiClient.getUserId());
            String surl = sbUrl.toString();
            L.i(TAG, "url: " + surl);

            URL url = new URL(surl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            // Must come before getResponseCode, which opens the connection, or the timeouts would
            // not apply.
            addParameterInRequest(connection);

            // getResponseCode sends the GET and blocks for at most the read timeout.
            int statusCode = connection.getResponseCode();
            String response = Utils.getResponseString(connection);
            L.i(TAG, "statusCode = " + statusCode + ", response = " + response);
            // Only 200 counts as success. Any other code, including other 2xx codes, becomes a
            // network exception that carries the code and the message from getErrorMessage.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                filesList = parseShareFileList(response);
                // parseShareFileList returns null when the body is not a JSON array.
                if (filesList == null) {
                    throw new AcerCloudParseException("Parse json result failed.");
                }
            } else {
                throw new AcerCloudNetworkException(
                        getErrorMessage(statusCode, response), statusCode);
            }
        } catch (AcerCloudException e) {
            throw e;
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return filesList;
    }

    /**
     * Create a FileShare entry for the given fileName.
     * 
     * @param fileName
     * @return the FileShareInfo
     * @throws AcerCloudException
     * <ul>
     * <li>AccountException: no account is signed in</li>
     * <li>IllegalStateException: the SDK is not initialized</li>
     * </ul>
     */
    public FileShareInfo create(String fileName) throws AcerCloudException {
        FileShareInfo fileShareInfo = null;
        HttpURLConnection connection = null;
        try {
            ensureCcdiClient();
            // create posts to the bare prefix; the server chooses the file id, which comes back in
            // the parsed FileShareInfo.
            StringBuilder sbUrl = new StringBuilder(mHostName)
                    .append(URI_PREFIX);
            String surl = sbUrl.toString();
            L.i(TAG, "url: " + surl);

            URL url = new URL(surl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");

            addParameterInRequest(connection);

            // setDoOutput is required before getOutputStream, which also makes the request carry a
            // body.
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // Body example: {"partnerid":"P","userid":42,"filename":"a.txt"}, encoded as UTF-8
            // below.
            JSONObject jsonSend = new JSONObject();
            jsonSend.put(PARAMETER_PARTNER_ID,
                    PartnerAuthenticator.getPartnerId(mContext));
            jsonSend.put(PARAMETER_USER_ID, mCcdiClient.getUserId());
            jsonSend.put(PARAMETER_FILE_NAME, fileName);

            byte[] outputInBytes = jsonSend.toString().getBytes("UTF-8");
            OutputStream os = connection.getOutputStream();
            os.write(outputInBytes);
            // The stream is closed before getResponseCode so that the body is complete when the
            // response is read.
            os.close();

            int statusCode = connection.getResponseCode();
            String response = Utils.getResponseString(connection);
            L.i(TAG, "statusCode = " + statusCode + ", response = " + response);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // parseShareFile returns an object whose fields keep their defaults when the body
                // cannot be parsed.
                fileShareInfo = parseShareFile(response);
                if (fileShareInfo == null) {
                    throw new AcerCloudParseException("Parse json result failed.");
                }
            } else {
                throw new AcerCloudNetworkException(
                        getErrorMessage(statusCode, response), statusCode);
            }
        } catch (AcerCloudException e) {
            throw e;
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return fileShareInfo;
    }

    /**
     * Read a file metadata.
     * 
     * @param fileId
     * @return the FileShareInfo
     * @throws AcerCloudException
     * <ul>
     * <li>AccountException: no account is signed in</li>
     * <li>IllegalStateException: the SDK is not initialized</li>
     * </ul>
     */
    public FileShareInfo readFileMetadata(String fileId)
            throws AcerCloudException {
        FileShareInfo fileShareInfo = null;
        HttpURLConnection connection = null;
        try {
            ensureCcdiClient();
            StringBuilder sbUrl = new StringBuilder(mHostName)
                    .append(URI_PREFIX);
            // The id is appended as given, without URL encoding.
            sbUrl.append("/").append(fileId);
            sbUrl.append(URI_METADATA);
            String surl = sbUrl.toString();
            L.i(TAG, "url: " + surl);

            URL url = new URL(surl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            addParameterInRequest(connection);

            int statusCode = connection.getResponseCode();
            String response = Utils.getResponseString(connection);
            L.i(TAG, "statusCode = " + statusCode + ", response = " + response);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                fileShareInfo = parseShareFile(response);
                if (fileShareInfo == null) {
                    throw new AcerCloudParseException(
                            "Parse json result failed.");
                }
            } else {
                throw new AcerCloudNetworkException(
                        getErrorMessage(statusCode, response), statusCode);
            }
        } catch (AcerCloudException e) {
            throw e;
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return fileShareInfo;
    }

    /**
     * Delete a file from FileShare.
     * 
     * @param fileId
     * @return true when the delete succeeded.
     * @throws AcerCloudException
     * <ul>
     * <li>AccountException: no account is signed in</li>
     * <li>IllegalStateException: the SDK is not initialized</li>
     * <li>NetworkException: the server did not accept the request</li>
     * </ul>
     */
    public boolean delete(String fileId) throws AcerCloudException {
        HttpURLConnection connection = null;
        try {
            // delete is also run from UploadFileTask.deleteUploadFile on a worker thread when an
            // upload is cancelled.
            ensureCcdiClient();
            StringBuilder sbUrl = new StringBuilder(mHostName)
                    .append(URI_PREFIX);
            sbUrl.append("/").append(fileId);

            String surl = sbUrl.toString();
            L.i(TAG, "url: " + surl);

            URL url = new URL(surl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("DELETE");

            addParameterInRequest(connection);

            int statusCode = connection.getResponseCode();
            String response = Utils.getResponseString(connection);
            L.i(TAG, "statusCode = " + statusCode + ", response = " + response);
            // Success returns true; every failure throws instead, so the method never returns
            // false.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                throw new AcerCloudNetworkException(getErrorMessage(statusCode, response), statusCode);
            }
        } catch (AcerCloudException e) {
            throw e;
        } catch (IOException e) {
            L.e(TAG, "IOException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Exception, e = " + e);
            throw new AcerCloudException(e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Upload a file, start a thread to transfer the data.
     * 
     * @param fileId
     * @param fileName
     * @param sourcePath
     * @param listener
     * @return the request id, or an empty string if an upload of the file
     *         is already running.
     * @throws AcerCloudIllegalStateException
     *            The SDK is not initialized.
     * @throws AcerCloudIllegalArgumentException
     *            The source path is null.
     */
    public String uploadAsync(String fileId, String fileName,
            String sourcePath, OnTransferProgressListener listener)
            throws AcerCloudException {
        String requestId = "";
        // Runs before the argument check, so a missing login or an unbound client is reported
        // ahead of a null path.
        ensureCcdiClient();

        if (sourcePath == null) {
            throw new AcerCloudIllegalArgumentException(
                    "sourcePath cannot be null.");
        }

        // A duplicate upload for the same id is logged and the method returns the empty string; no
        // exception is thrown.
        if (isTransferring(fileId, FileTransferTask.OPERATION_UPLOAD)) {
            L.e(TAG, "Upload task has already existed!");
        } else {
            // The request id is the file id, so it also serves as the server id in the task's
            // upload_info, commit and delete URLs.
            requestId = fileId;
            UploadFileTask uploadFileTask = new UploadFileTask(requestId, fileName,
                    sourcePath, listener);

            // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor.
            // THREAD_POOL_EXECUTOR lets several transfers run at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Honeycomb +
                uploadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                // before honeycomb
                uploadFileTask.execute("");
            }

            // The task's removal from the pool happens in onPostExecute or onCancelled, which run
            // on the main thread.
            mTransferTaskPool.put(requestId, uploadFileTask);
        }
        return requestId;
    }

    /**
     * Download a file, start a thread to transfer the data.
     * 
     * @param fileId
     * @param destPath
     * @param listener
     * @return the request id, or an empty string if a download of the file
     *         is already running.
     * @throws AcerCloudIllegalStateException
     *            The SDK is not initialized.
     * @throws AcerCloudIllegalArgumentException
     *            The destination path is null.
     */
    public String downloadAsync(String fileId, String destPath,
            OnTransferProgressListener listener) throws AcerCloudException {
        // Returned unchanged when a download of this id is already in the pool.
        String requestId = "";
        ensureCcdiClient();

        if (destPath == null) {
            throw new AcerCloudIllegalArgumentException(
                    "destPath cannot be null.");
        }

        // Only a running download of the same id blocks this call; a running upload of that id
        // does not.
        if (isTransferring(fileId, FileTransferTask.OPERATION_DOWNLOAD)) {
            L.e(TAG, "Download task has already existed!");
        } else {
            // Like uploads, the request id is the file id, and the download URL is built from it.
            requestId = fileId;
            DownloadFileTask downTask = new DownloadFileTask(requestId, destPath,
                    listener);

            // Uses the same executor choice as uploadAsync so that downloads can run alongside
            // other transfers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Honeycomb +
                downTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                // before honeycomb
                downTask.execute("");
            }

            mTransferTaskPool.put(requestId, downTask);
        }
        return requestId;
    }

    /**
     * Set the transfer request to cancel.
     * 
     * @param reqId
     *            The request id.
     * @return boolean
     * <ul>
     * True: set cancel succeed.
     * </ul>
     * <ul>
     * False: set cancel failed.
     * </ul>
     * @throws AcerCloudNetworkException
     *            The requestId does not exist.
     */
    public boolean cancelAsyncTransferRequest(String reqId)
            throws AcerCloudException {
        // A finished task has already removed itself from the pool, so cancelling a completed
        // request also throws not-found with code 404.
        FileTransferTask task = mTransferTaskPool.get(reqId);
        if (task == null) {
            throw new AcerCloudNetworkException("requestId does not exist.",
                    HttpURLConnection.HTTP_NOT_FOUND);
        }

        boolean bResult;
        // A second cancel request returns false without calling cancel again.
        if (task.isCancelled()) {
            L.i(TAG, "the task is cancelled or cancelling");
            bResult = false;
        } else {
            // cancel(true) interrupts the worker thread. The tasks also poll isCancelled between
            // blocks, and cancel returns false if the task has already completed.
            bResult = task.cancel(true);
        }
        return bResult;
    }

    /**
     * Get all of the async transfer requests.
     * 
     * @return list of @{link RequestStatus} objects.
     */
    public List<RequestStatus> listAsyncTransferRequest()
            throws AcerCloudException {
        // Each RequestStatus is a copy of the task's fields at call time. With no tasks, an empty
        // list is returned, never null.
        List<RequestStatus> statusList = new ArrayList<RequestStatus>();
        if ((mTransferTaskPool != null) && (mTransferTaskPool.size() > 0)) {
            for (FileTransferTask task : mTransferTaskPool.values()) {
                RequestStatus req = new RequestStatus();
                fillRequestStatusByTask(req, task);
                statusList.add(req);
            }
        }
        return statusList;
    }

    /**
     * Base for both transfers. It holds the fields that RequestStatus copies and the main-thread
     * callbacks that notify the listener and maintain the pool; subclasses implement the work and
     * set status.
     */
    private class FileTransferTask extends AsyncTask<String, Long, Integer> {
        public String requestId;
        public int status;
        /**
         * Stays -1 until doInBackground measures the file or reads the content length.
         */
        public long totalSize = -1;
        /**
         * Stays -1 until the transfer loop starts counting bytes.
         */
        public long transferredSize = -1;

        public static final int OPERATION_DOWNLOAD = 1;
        public static final int OPERATION_UPLOAD = 2;
        /**
         * Compared by isTransferring to tell an upload from a download that share an id.
         */
        public int operation;

        public OnTransferProgressListener mListener;

        @Override
        protected Integer doInBackground(String... params) {
            // Never used directly; UploadFileTask and DownloadFileTask override it and return
            // their status.
            return null;
        }

        /**
         * Progress arrives as a pair: a first value of 0 means start, with the total size second;
         * any other first value means progress, with bytes so far second. For example,
         * publishProgress(0L, 5000L) calls onStart(id, 5000).
         */
        @Override
        protected void onProgressUpdate(Long... values) {
            L.i(TAG);
            if (mListener != null) {
                if (values[0] == 0) {
                    // first time to send out to show total size
                    mListener.onStart(requestId, values[1]);
                } else {
                    mListener.onProgress(requestId, values[1]);
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            L.i(TAG);
            // The entry is removed before the listener runs, so onFinish can start a new transfer
            // for the same id without it being taken as a duplicate.
            mTransferTaskPool.remove(requestId);
            if (mListener != null) {
                // Reports the status field, which both subclasses set to the value they return.
                mListener.onFinish(requestId, status);
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            L.i(TAG);
            mTransferTaskPool.remove(requestId);
            status = RequestStatus.CANCEL;
            if (mListener != null) {
                mListener.onFinish(requestId, status);
            }
        }

        @Override
        protected void onCancelled() {
            L.i(TAG);
            mTransferTaskPool.remove(requestId);
            status = RequestStatus.CANCEL;
            if (mListener != null) {
                mListener.onFinish(requestId, status);
            }
        }
    };

    private class UploadFileTask extends FileTransferTask {
        private String fileName;
        private String sourcePath;

        /**
         * status stays WAIT until doInBackground starts, and listAsyncTransferRequest may report
         * it in between.
         */
        public UploadFileTask(String requestId, String fileName, String sourcePath,
                OnTransferProgressListener listener) {
            mListener = listener;
            this.requestId = requestId;
            this.fileName = fileName;
            this.sourcePath = sourcePath;
            this.status = RequestStatus.WAIT;
            this.operation = OPERATION_UPLOAD;
        }

        @Override
        protected Integer doInBackground(String... params) {
            File file = new File(sourcePath);
            // File.length returns 0 for a missing file. Opening the stream later then throws
            // FileNotFoundException, which ends as ERROR.
            totalSize = file.length();
            status = RequestStatus.ACTIVE;
            if (mListener != null) {
                // first time to send out to show total file size
                publishProgress(0L, totalSize);
            }

            // null or "" both count as failure. The server entry is not deleted on this path.
            String uploadUrl = getUploadUrl();
            if (TextUtils.isEmpty(uploadUrl)) {
                L.e(TAG, "get upload url failed!");
                status = RequestStatus.ERROR;
                return status;
            }

            // A cancel that arrives before any block is sent still removes the server entry for
            // this id.
            if (isCancelled()) {
                status = RequestStatus.CANCEL;
                deleteUploadFile();
                return status;
            }

            // Reset from -1 so that progress counts from zero.
            transferredSize = 0;
            long start = System.currentTimeMillis();
            List<String> commitList = new ArrayList<String>();
            // One 4 MiB buffer is reused for every block.
            byte[] buffer = new byte[AZURE_BLOCK_SIZE];
            
            HttpURLConnection connection = null;
            try {
                FileInputStream fis = new FileInputStream(file);
                int size = 0;
                // Each read becomes one block of exactly the bytes read, which can be fewer than
                // the buffer holds. An empty file ends the loop at once, and an empty id list is
                // committed.
                while ((size = fis.read(buffer)) > 0) {
                    if (isCancelled()) {
                        status = RequestStatus.CANCEL;
                        deleteUploadFile();
                        return status;
                    }
                    
                    // Block ids are random UUID text in Base64. Base64.DEFAULT appends a newline,
                    // which URLEncoder turns into %0A in the URL, and the same string goes into
                    // commitList so that the commit order matches the upload order.
                    String base64Id = UUID.randomUUID().toString();
                    base64Id = Base64.encodeToString(base64Id.getBytes(), Base64.DEFAULT);
                    commitList.add(base64Id);

                    StringBuilder sbUrl = new StringBuilder(uploadUrl);
                    // The encoded id is appended directly to the server-supplied upload URL.
                    sbUrl.append(URLEncoder.encode(base64Id));
                    String surl = sbUrl.toString();
                    URL url = new URL(surl);
                    L.i(TAG, "url: " + surl);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("PUT");

                    connection.setDoOutput(true);
                    // Sets Content-Length to this block's size and streams without buffering the
                    // whole body; the writes below must add up to exactly size bytes.
                    connection.setFixedLengthStreamingMode(size);

                    // Must precede getOutputStream, which opens the connection.
                    addParameterInRequest(connection);

                    if (buffer == null) {
                        status = RequestStatus.ERROR;
                        break;
                    }

                    // Bytes sent in earlier blocks, used as the base for this block's progress.
                    long temp = transferredSize;
                    OutputStream os = null;
                    try {
                        os = connection.getOutputStream();
                        // Writes the block in 4096-byte chunks so progress can be reported inside
                        // a 4 MiB block; for size 10000 the writes are 4096, 4096 and 1808 bytes
                        // at i = 0, 4096 and 8192.
                        for (int i = 0; i < size; i += STREAM_BLOCK_SIZE) {
                            if (size - i >= STREAM_BLOCK_SIZE) {
                                os.write(buffer, i, STREAM_BLOCK_SIZE);
                            } else {
                                os.write(buffer, i, size - i);
                            }
                            // Counts the bytes before the current chunk, so in the example above
                            // the last value reported for that block is temp + 8192, not temp +
                            // 10000.
                            transferredSize = temp + i;
                            // Throttled to at most one callback per PROGRESS_INTERVAL.
                            if (mListener != null
                                    && System.currentTimeMillis() - start >= PROGRESS_INTERVAL) {
                                publishProgress(1L, transferredSize);
                                start = System.currentTimeMillis();
                            }
                        }
                    } catch (IOException e) {
                        // A write failure stops the block loop with ERROR, so no commit is
                        // attempted.
                        status = RequestStatus.ERROR;
                        e.printStackTrace();
                        break;
                    } finally {
                        if (os != null) {
                            // Flushing and closing complete the fixed-length body before the
                            // response code is read.
                            os.flush();
                            os.close();
                        }
                    }

                    int statusCode = connection.getResponseCode();
                    String response = Utils.getResponseString(connection);
                    L.i(TAG, "statusCode = " + statusCode + ", response = " + response);
                    // A block succeeds on 200 or 201; any other code stops the loop with ERROR.
                    if ((statusCode != HttpURLConnection.HTTP_OK)
                            && (statusCode != HttpURLConnection.HTTP_CREATED)) {
                        status = RequestStatus.ERROR;
                        break;
                    }
                    
                    if (connection != null) {
                        // Each block uses its own connection, released here before the next block
                        // opens a new one.
                        connection.disconnect();
                    }
                }
                
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                // Covers failures opening or reading the file and reading the response. Any of
                // them ends the upload as ERROR.
                status = RequestStatus.ERROR;
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Cancel takes priority over an error, and the commit runs only when neither applies.
            if (isCancelled()) {
                status = RequestStatus.CANCEL;
                deleteUploadFile();
                return status;
            } else if (status == RequestStatus.ERROR) {
                L.e(TAG, "upload file failed!");
                return status;
            } else if (!commitBlockIdList(commitList)) {
                L.e(TAG, "commit block list failed!");
                status = RequestStatus.ERROR;
                return status;
            }

            // A cancel that arrives during the commit still deletes the committed file on the
            // server.
            if (isCancelled()) {
                status = RequestStatus.CANCEL;
                deleteUploadFile();
                return status;
            } else {
                status = RequestStatus.DONE;
            }

            return status;
        }

        /**
         * PUTs {"blockidlist":[id1,id2,...]} to host/api/storefile/{id}/commit in upload order. It
         * returns true only on 200, and I/O or JSON failures are swallowed and return false.
         */
        private boolean commitBlockIdList(List<String> blockIdList) {
            boolean bResult = false;
            HttpURLConnection connection = null;
            try {
                StringBuilder sbUrl = new StringBuilder(mHostName)
                        .append(URI_PREFIX);
                sbUrl.append("/").append(requestId);
                sbUrl.append(URI_COMMIT);

                String surl = sbUrl.toString();
                URL url = new URL(surl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                addParameterInRequest(connection);

                JSONArray blockIdArray = new JSONArray();
                for (String blockId : blockIdList) {
                    blockIdArray.put(blockId);
                }

                JSONObject jsonSend = new JSONObject();
                jsonSend.put(PARAMETER_BLOCK_ID_LIST, blockIdArray);

                String body = jsonSend.toString();
                L.i(TAG, "url: " + surl + ", body: " + body);

                byte[] outputInBytes = body.getBytes("UTF-8");
                OutputStream os = connection.getOutputStream();
                os.write(outputInBytes);
                // The body is closed before the response code is read, as in create.
                os.close();

                int statusCode = connection.getResponseCode();
                String response = Utils.getResponseString(connection);
                L.i(TAG, "statusCode = " + statusCode + ", response = " + response);

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    bResult = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return bResult;
        }

        /**
         * GETs host/api/storefile/{id}/upload_info and returns the "url" field of the JSON reply.
         * It returns null on a non-200 code or any failure, and "" when the reply lacks the key.
         */
        private String getUploadUrl() {
            String uploadUrl = null;
            HttpURLConnection connection = null;

            try {
                StringBuilder sbUrl = new StringBuilder(mHostName)
                        .append(URI_PREFIX);
                sbUrl.append("/").append(requestId);
                sbUrl.append(URI_UPLOAD_INFO);

                String surl = sbUrl.toString();
                L.i(TAG, "url: " + surl);
                URL url = new URL(surl);
                connection = (HttpURLConnection) url.openConnection();

                String acpCredential = mCcdiClient.getAcpCredential();
                String credential = null;
                try {
                    // A null credential is parsed as "", which throws JSONException, so the
                    // credential header is simply left off.
                    JSONObject json = new JSONObject(acpCredential != null ? acpCredential : "");
                    credential = json.getString("acpCredentialHeader");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(credential)) {
                    connection.addRequestProperty(HEADER_CREDENTIAL, credential);
                }

                // String.valueOf turns whatever getUserId returns into header text.
                String userId = String.valueOf(mCcdiClient.getUserId());
                connection.addRequestProperty(HEADER_HOSTNAME, mInfraDomain);
                connection.addRequestProperty(HEADER_USER_ID, userId);
                // The method must be set before getResponseCode connects.
                connection.setRequestMethod("GET");

                addParameterInRequest(connection);

                int statusCode = connection.getResponseCode();
                String response = Utils.getResponseString(connection);
                L.i(TAG, "statusCode = " + statusCode + ", response = "
                        + response);

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject json = new JSONObject(response);
                        uploadUrl = json.optString("url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (AcerCloudException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return uploadUrl;
        }

        @Override
        protected void onCancelled(Integer result) {
            L.i(TAG);
            deleteUploadFile();
            super.onCancelled(result);
        }

        @Override
        protected void onCancelled() {
            L.i(TAG);
            deleteUploadFile();
            super.onCancelled();
        }

        /**
         * Calls delete() for this request on a separate thread.
         */
        private void deleteUploadFile() {
            // delete does blocking network I/O and onCancelled runs on the main thread, so the
            // call runs on a new thread. Failures there are only printed.
            new Thread() {
                @Override
                public void run() {
                    try {
                        delete(requestId);
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    };

    private class DownloadFileTask extends FileTransferTask {
        private String destPath;

        /**
         * The request id is the server file id used in the download URL.
         */
        public DownloadFileTask(String requestId, String destPath,
                OnTransferProgressListener listener) {
            this.mListener = listener;
            this.requestId = requestId;
            this.destPath = destPath;
            this.status = RequestStatus.WAIT;
            this.operation = OPERATION_DOWNLOAD;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // GETs host/api/storefile/{id}; the body is either the file itself or a redirect.
            HttpURLConnection connection = null;
            try {
                StringBuilder sbUrl = new StringBuilder(mHostName)
                        .append(URI_PREFIX);
                sbUrl.append("/").append(requestId);

                String surl = sbUrl.toString();
                L.i(TAG, "url: " + surl);

                URL url = new URL(surl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoInput(true);

                addParameterInRequest(connection);

                // HttpURLConnection follows same-protocol redirects by default, so 301, 302 or 303
                // can still arrive here, for example on a protocol change, and are handled by hand
                // below.
                int statusCode = connection.getResponseCode();
                L.i(TAG, "statusCode = " + statusCode + ", destPath = "
                        + destPath);

                boolean redirected = false;
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    // download directly
                } else if ((statusCode == HttpURLConnection.HTTP_MOVED_TEMP)
                        || (statusCode == HttpURLConnection.HTTP_MOVED_PERM)
                        || (statusCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                    redirected = true;
                } else {
                    // error handling
                    status = RequestStatus.ERROR;
                    return status;
                }

                // if this is a redirect, attempt to connect to the new location
                if (redirected) {
                    // Only one hop is followed; a second redirect returns a non-200 code and ends
                    // as ERROR.
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    connection = (HttpURLConnection) new URL(location).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);

                    // The redirected request gets only the timeouts, like every other request in
                    // this class.
                    addParameterInRequest(connection);

                    statusCode = connection.getResponseCode();
                    L.i(TAG, "redirect to url: " + location + ", statusCode = "
                            + statusCode + ", destPath = " + destPath);

                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        // error handling
                        status = RequestStatus.ERROR;
                        return status;
                    }
                }

                // Opened before the output file, so a failure here leaves destPath untouched.
                InputStream fis = connection.getInputStream();
                // The file is opened for writing from the start, so any existing content at
                // destPath is replaced.
                FileOutputStream fos = new FileOutputStream(destPath);

                // get input stream from connection, and set to local file
                totalSize = connection.getContentLength();
                // getContentLength is -1 when the server sends no length, so onStart can receive
                // -1.
                status = RequestStatus.ACTIVE;
                if (mListener != null) {
                    // first time to send out to show total size
                    publishProgress(0L, totalSize);
                }
                try {
                    transferredSize = 0;
                    byte[] buffer = new byte[STREAM_BLOCK_SIZE];
                    long start = System.currentTimeMillis();
                    while (true) {
                        // read returns -1 at end of stream, which the check below treats as the
                        // end.
                        int count = fis.read(buffer);
                        // At end of stream the final progress is sent regardless of the throttle,
                        // so the listener sees the full byte count unless cancel was requested.
                        if (count <= 0) {
                            if (isCancelled()) {
                                status = RequestStatus.CANCEL;
                                L.e(TAG, "DownloadTask() thread is interrupted after read buffer, finish it");
                                return status;
                            } else if (mListener != null) {
                                // last time to show total downloaded file size
                                publishProgress(1L, transferredSize);
                            }
                            break;
                        }

                        // Checked before each write; the partial file is deleted later by
                        // onCancelled.
                        if (isCancelled()) {
                            status = RequestStatus.CANCEL;
                            L.e(TAG, "DownloadTask() thread is interrupted while read buffer, finish it");
                            return status;
                        }

                        fos.write(buffer, 0, count);
                        transferredSize += count;
                        if (mListener != null
                                && System.currentTimeMillis() - start >= PROGRESS_INTERVAL) {
                            publishProgress(1L, transferredSize);
                            start = System.currentTimeMillis();
                        }
                    }
                    // Reached only through the end-of-stream break.
                    status = RequestStatus.DONE;
                } catch (IOException e) {
                    // A read or write failure gives ERROR. The partial file stays at destPath
                    // because only cancel removes it.
                    e.printStackTrace();
                    status = RequestStatus.ERROR;
                } finally {
                    // Also runs on the cancel returns inside the try, so both streams are closed
                    // on every path that reaches this block.
                    if (fis != null) {
                        fis.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                }
            } catch (IOException e) {
                // Covers connection failures and a destPath that cannot be opened for writing.
                status = RequestStatus.ERROR;
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return status;
        }

        @Override
        protected void onCancelled(Integer result) {
            L.i(TAG);
            deleteDownloadFile();
            super.onCancelled(result);
        }

        @Override
        protected void onCancelled() {
            L.i(TAG);
            deleteDownloadFile();
            super.onCancelled();
        }

        /**
         * Removes the whole destPath file on cancel, since it holds only the partly downloaded
         * content.
         */
        private void deleteDownloadFile() {
            File file = new File(destPath);
            if (file.exists()) {
                file.delete();
            }
        }
    };

    /**
     * Sets only the connect and read timeouts and adds no parameters or headers. It must be called
     * before the connection is opened.
     */
    private void addParameterInRequest(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(CONNECT_TIMEOUT);
    }

    /**
     * For 400, 404 and 500 the server's errMsg is preferred over the fallback text; 401 has a
     * fixed text, and any other code gives "unknown exception.". For example, 404 with body
     * {"errMsg":"gone"} gives "gone", and 404 with an empty body gives "path does not exist.".
     */
    private String getErrorMessage(int statusCode, String response) {
        String message = "unknown exception.";
        switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                // 400
                message = getErrorMessage(response, "other client errors.");
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                // 401
                message = "auth error";
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                // 404
                message = getErrorMessage(response, "path does not exist.");
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                // 500
                message = getErrorMessage(response, "other server errors");
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * The fallback is kept when the body is empty, is not a JSON object, or has no errMsg key,
     * since getString throws on a missing key.
     */
    private String getErrorMessage(String response, String value) {
        String errMsg = value;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject json = new JSONObject(response);
                errMsg = json.getString("errMsg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return errMsg;
    }

    /**
     * Expects a JSON array of objects. A body that is not an array returns null, and an empty
     * array returns an empty list.
     */
    private List<FileShareInfo> parseShareFileList(String shareFileListResult) {
        List<FileShareInfo> fileShareList = null;
        try {
            JSONArray jsonArray = new JSONArray(shareFileListResult);
            if (jsonArray == null) {
                return null;
            }

            fileShareList = new ArrayList<FileShareInfo>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // optString gives the element's JSON text, which parseShareFile then parses again.
                String shareFileResult = jsonArray.optString(i);
                FileShareInfo fileShare = parseShareFile(shareFileResult);
                fileShareList.add(fileShare);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fileShareList;
    }

    /**
     * Always returns a new object. On a JSONException the fields keep Java defaults (0 or null),
     * and missing keys give 0, 0L or "" through the opt getters.
     */
    private FileShareInfo parseShareFile(String shareFileResult) {
        FileShareInfo fileShareInfo = new FileShareInfo();
        try {
            JSONObject json = new JSONObject(shareFileResult);
            fileShareInfo.id = json.optInt("id");
            fileShareInfo.fileId = json.optString("fileid");
            fileShareInfo.fileName = json.optString("filename");
            fileShareInfo.fileSize = json.optLong("filesize");
            fileShareInfo.userId = json.optString("userid");
            fileShareInfo.partnerId = json.optString("partnerid");
            fileShareInfo.createTime = json.optString("createtime_unix");
            fileShareInfo.expireTime = json.optString("expirationtime_unix");
            fileShareInfo.url = json.optString("url");
            fileShareInfo.previewUrl = json.optString("previewurl");
            fileShareInfo.redirectUrl = json.optString("redirecturl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fileShareInfo;
    }

    /**
     * Copies the task's fields into the caller's object; later changes on the task do not affect
     * this copy.
     */
    private void fillRequestStatusByTask(RequestStatus status, FileTransferTask task) {
        status.id = task.requestId;
        status.status = task.status;
        status.totalSize = task.totalSize;
        status.transferredSize = task.transferredSize;
    }

    /**
     * True only when the pool holds this id and its task has the same operation.
     */
    private boolean isTransferring(String fileId, int operation) {
        boolean exist = false;
        if (mTransferTaskPool.containsKey(fileId)) {
            FileTransferTask task = mTransferTaskPool.get(fileId);
            if (task.operation == operation) {
                exist = true;
            }
        }
        return exist;
    }

    /**
     * The class to record the information of the file share.
     */
    public class FileShareInfo {
        /**
         * Filled by parseShareFile from JSON keys, for example fileid into fileId and
         * createtime_unix into createTime.
         */
        public int id;
        public String fileId;
        public String fileName;
        public long fileSize;
        public String userId;
        public String partnerId;
        public String createTime;
        public String expireTime;
        public String url;
        public String previewUrl;
        public String redirectUrl;
    }

    /**
     * The class to show the status of the upload/download task.
     */
    public static class RequestStatus {
        /**
         * the request wait to be active.
         */
        public static final int WAIT = (1 << 0);

        /**
         * the request is active.
         */
        public static final int ACTIVE = (1 << 1);

        /**
         * the request is done or commit.
         */
        public static final int DONE = (1 << 2);

        /**
         * the request occur some error.
         */
        public static final int ERROR = (1 << 3);

        /**
         * the request is cancelled by user.
         */
        public static final int CANCEL = (1 << 4);

        /**
         * the request status is unknown.
         */
        public static final int UNKNOWN = 0;

        public RequestStatus() {
        }

        public String id;
        /**
         * Holds one of the single-bit constants above, copied from the task's status.
         */
        public int status;
        /**
         * Copied from the task, so it is -1 while the size is not yet known.
         */
        public long totalSize;
        public long transferredSize;

        @Override
        public String toString() {
            // Example output: "id: F, status: 2, totalSize: 5000, transferredSize: 4096" for an
            // active transfer.
            return "id: " + id + ", status: " + status + ", totalSize: "
                    + totalSize + ", transferredSize: " + transferredSize;
        }
    };

    /**
     * Interface definition for a callback to be invoked indicating a status of a
     * transfer event.
     */
    public interface OnTransferProgressListener {
        /**
         * Called before the transfer process starts.
         * 
         * @param requestId
         * @param total
         *            the total size of the transferred file.
         */
        public void onStart(String requestId, long total);

        /**
         * Called to update the progress status, heads up to any progress bars
         * the listener has.
         * 
         * @param requestId
         * @param progress
         *            the progress information
         */
        public void onProgress(String requestId, long progress);

        /**
         * Called when a transfer event is finished.
         * 
         * @param requestId
         * @param status
         * <ul>
         * <li> RequestStatus.DONE: transfer done.</li>
         * <li> RequestStatus.ERROR: error occur.</li>
         * <li> RequestStatus.CANCEL: transfer removed by user.</li>
         * </ul>
         */
        public void onFinish(String requestId, int status);
    }
}
