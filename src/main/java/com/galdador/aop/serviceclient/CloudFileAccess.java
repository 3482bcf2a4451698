package com.galdador.aop.serviceclient;

import android.os.RemoteException;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;

import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud file access wrapper class.
 * The query methods block the caller until the requested operation is done or an error
 * occurs, so they should be called in a worker thread. Transfers run asynchronously.<br>
 * The service client must be bound before it can be used.<br>
 */
public class CloudFileAccess {

    /**
     * Callback interface to get data and progress of asynchronous data stream download
     */
    public interface OnStreamProgressListener {

        /**
         * Receive stream data
         * @param handle {@code HttpServiceHandle}
         * @param readCount the bytes already received
         * @param buf data just received in byte array
         */
        public void onProgress(long handle, long readCount, byte[] buf);

        /**
         * Notify start of stream receiving
         * @param handle {@code HttpServiceHandle}
         * @param size the total bytes to be received
         */
        public void onStart(long handle, long size);

        /**
         * Notify finish of stream receiving
         * @param handle {@code HttpServiceHandle}
         * @param httpStatusCode the stream response code
         */
        public void onFinish(long handle, int httpStatusCode);
    }

    /**
     * Callback interface to get data and progress of asynchronous file download and upload
     */
    public interface OnTransferProgressListener {

        /**
         * Receive stream progress data
         * @param handle {@code HttpServiceHandle}
         * @param readCount the bytes already transferred
         */
        public void onProgress(long handle, long readCount);

        /**
         * Notify start of data transfer
         * @param handle {@code HttpServiceHandle}
         * @param size the total bytes to transfer
         */
        public void onStart(long handle, long size);

        /**
         * Notify finish of data transfer
         * @param handle {@code HttpServiceHandle}
         * @param httpStatusCode the stream response code
         */
        public void onFinish(long handle, int httpStatusCode);
    }

    public static class CloudFileInfo {
        /** The composition Id of the cloud file */
        public long compId;
        /** The cloud file path which does not include dataset name */
        public String path;
    }

    public static class FileChangeInfo {
        /** List of cloud files retrieved */
        public ArrayList<CloudFileInfo> cloudFileList = new ArrayList<CloudFileInfo>();
        /**
         * The next version to retrieve changes since last change.
         * pass this value to argument changeSince in getFileChanges(int, int, FileChangeInfo)
         */
        public long nextVersion;
    }

    /** The query operation succeeded */
    public static final int HTTP_RESPONSE_SUCCESS               = 200;
    /** The query parameter is invalid */
    public static final int HTTP_RESPONSE_INVALID_REQUEST       = 400;
    /** The cloud authorization failed */
    public static final int HTTP_RESPONSE_UNAUTHORIZED         = 401;
    /** The requested resource not found */
    public static final int HTTP_RESPONSE_NOT_FOUND             = 404;
    /** The invalid operation requested, normally should not happen */
    public static final int HTTP_RESPONSE_INVALID_METHOD        = 405;
    public static final int HTTP_RESPONSE_INTERNAL_ERROR        = 500;
    /**
     * JSON keys expected in the file changes response.
     */
    public static final String FILE_CHANGES_KEY_CHANGE_LIST     = "changeList";
    public static final String FILE_CHANGES_KEY_CURRENT_VERSION = "currentVersion";
    public static final String FILE_CHANGES_KEY_NEXT_VERSION    = "nextVersion";
    public static final String FILE_CHANGES_KEY_COMP_ID         = "compId";
    public static final String FILE_CHANGES_KEY_PATH            = "path";
    public static final String HEADER_FIELD_CONTENT_LENGTH      = "Content-Length";

    /**
     * Charset used for every URL encode and decode call in this class.
     */
    public static final String URL_ENCODE_METHOD                = "UTF-8";

    private static final String TAG                  = "CloudFileAccess";
    private static final String CLOUD_FILES_DATASET  = "IoT Files";
    private static final String PATH_CHANGE_LIST     = "/cloud/v2/filechanges";
    private static final String PATH_TRANSFER_FILE_PATH = "/cloud/v2/files";
    private static final String HEADER_CREDENTIAL    = "X-aop-credential";
    /**
     * Sentinel returned when the cloud files dataset is absent or the lookup failed.
     */
    private static final int DATASET_NOT_FOUND       = -1;

    private CcdiClient mCcdiClient;
    /**
     * Constructor of cloud file storage accessing class.
     * If the cloud file storage dataset is not found, cloud files are enabled in the background.
     * @param ccdiClient the client objet of SDK manager
     * @throws AcerCloudIllegalStateException if SDK service is not bound
     */
    public  CloudFileAccess(CcdiClient ccdiClient) throws AcerCloudIllegalStateException {
        // Both a null client and an unbound client are rejected before any service call is made.
        if (ccdiClient == null || !ccdiClient.isBound()) {
            throw new AcerCloudIllegalStateException("sdk initiation is incompleted,"
                    + " make sure OnSDKInitListener.onResult() is returned");
        }

        mCcdiClient = ccdiClient;

        // The dataset lookup and the enabling call both go to the service, so they run on a
        // background thread and the constructor returns before they finish.
        new Thread(){
            @Override
            public void run() {
                if (getDatasetId() == DATASET_NOT_FOUND) {
                    try {
                        int result = mCcdiClient.updateCloudFilesSettings(true);
                        L.i(TAG, "Enable cloud files with result " + result);
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Return all the changes since changeSince argument.
     * when all the query result retrieved, the <code>nextVersion</code> is updated accordingly.
     * @param changeSince return the changes from given version number
     * @param maxEntries the maximum entries to be return, 0 for no upper limit
     * @param result the query result
     * @return 0 if success, otherwise refer to HTTP_RESPONSE_* for details
     */
    public int getFileChanges(int changeSince, int maxEntries, FileChangeInfo result) {
        /* input validation */
        if (result == null) {
            L.e(TAG, "invalid null parameter");
            return HTTP_RESPONSE_INVALID_REQUEST;
        }

        int responseCode = 0;
        int[] httpResponse = new int[1];
        try {
            // The one-element array is how the worker thread hands back the HTTP status.
            Thread t = new QueryFileChangesThread(changeSince, maxEntries, false, result, httpResponse);
            t.start();
            // join makes this call block until the query thread ends, which is why query methods
            // belong on a worker thread.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A 200 result is mapped to 0. If the worker never recorded a response the array still
        // holds its initial 0, so 0 is returned.
        if (httpResponse[0] != HTTP_RESPONSE_SUCCESS) {
            responseCode = httpResponse[0];
        }

        return responseCode;
    }

    /**
     * Return all cloud files
     * @param result the query result
     * @return 0 if success, otherwise refer to HTTP_RESPONSE_* for details
     */
    public int getAllFiles(FileChangeInfo result) {
        int changeSince = 0;
        int maxEntries = 0;
        /* input validation */
        if (result == null) {
            L.e(TAG, "invalid null parameter");
            return HTTP_RESPONSE_INVALID_REQUEST;
        }

        int responseCode = 0;
        int[] httpResponse = new int[1];
        try {
            // Passing 0 and 0 with the all-files flag starts at version 0 with no limit on the
            // first page, then pages until the version is current.
            Thread t = new QueryFileChangesThread(changeSince, maxEntries, true, result, httpResponse);
            t.start();
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (httpResponse[0] != HTTP_RESPONSE_SUCCESS) {
            responseCode = httpResponse[0];
        }

        return responseCode;
    }

    /**
     * Uploading files in asychronize way
     * @param sourcePath the source file path which will be uploaded
     * @param destinationPath the destination file path in cloud
     * @param progressListener the callback for caller to get the progress
     * @return the handle of started file upload or 0 if there is an error
     */
    public long uploadFileAsync(String sourcePath, String destinationPath, OnTransferProgressListener progressListener) {
        long httpServiceHandle = 0;
        try {
            // Each transfer gets its own service handle, which the transfer thread destroys when
            // it ends.
            httpServiceHandle = mCcdiClient.httpServiceCreate();
            Thread uploadThread = new UploadFileThread(sourcePath, destinationPath, httpServiceHandle,
                    progressListener);
            uploadThread.start();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }

        return httpServiceHandle;
    }

    /**
     * Downloading files in asychronize way
     * @param sourcePath the source file path in cloud which will be downloaded
     * @param destinationPath the local destination directory
     * @param progressListener the callback for caller to get the progress
     * @return the handle of started file download or 0 if there is an error
     */
    public long downloadFileAsync(String sourcePath, String destinationPath, OnTransferProgressListener progressListener) {
        long httpServiceHandle = 0;
        try {
            httpServiceHandle = mCcdiClient.httpServiceCreate();
            Thread downloadThread = new DownloadFileThread(sourcePath, destinationPath, httpServiceHandle,
                    progressListener);
            downloadThread.start();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }

        return httpServiceHandle;
    }

    /**
     * Cancel an asynchronize file transfer.
     * @param handle the handle of the file transfer
     * @return the service cancel return code
     */
    public int cancelAsyncTransfer(long handle) {
        // -1 is returned when the service reports an illegal state. The handle is destroyed right
        // after the cancel request, so it must not be reused.
        int result = -1;
        try {
            result = mCcdiClient.httpServiceCancelRequest(handle);
            mCcdiClient.httpServiceDestroy(handle);
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Streaming a cloud file
     * @param path the file path to be downloaded
     * @param progressListener the callback receiving the streamed data
     * @return always 0
     */
    public long streamFileAsync(String path, OnStreamProgressListener progressListener) {
        // The handle is created here but not returned. The caller only sees it through the
        // listener callbacks.
        try {
            long httpServiceHandle = mCcdiClient.httpServiceCreate();
            Thread downloadThread = new DownloadFileThread(path, httpServiceHandle, progressListener);
            downloadThread.start();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Only the first owned dataset with the exact name "IoT Files" counts. A service failure is
     * treated the same as not found and returns -1.
     */
    private long getDatasetId() {
        try {
            ArrayList<VsDirectoryServiceTypes.DatasetDetail> datasetList = mCcdiClient.listOwnedDataSetsDetail(true);
            L.i(TAG, "Number of dataset fetched " + datasetList.size());
            for (int i = 0; i < datasetList.size(); i++) {
                VsDirectoryServiceTypes.DatasetDetail dataset = datasetList.get(i);
                if (dataset.getDatasetName().equals(CLOUD_FILES_DATASET)) {
                    return dataset.getDatasetId();
                }
            }
        } catch (AcerCloudException e) {
            e.printStackTrace();
        }

        return DATASET_NOT_FOUND;
    }

    private String prepareGetFileChangeUrl(long changeSince, long maxEntries) {
        StringBuilder url = new StringBuilder(PATH_CHANGE_LIST);

        // Each URL build performs a service lookup. When the dataset is missing, -1 is placed in
        // the path.
        url.append("/").append(getDatasetId());
        url.append("?");
        // Negative versions are clamped to 0.
        if (changeSince < 0) {
            changeSince = 0;
        }
        /* append mandatory argument first */
        try {
            url.append("changeSince=")
                    .append(URLEncoder.encode(String.valueOf(changeSince), URL_ENCODE_METHOD));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /* append optional argument second */
        if (maxEntries > 0) {
            try {
                url.append("&max=")
                    .append(URLEncoder.encode(String.valueOf(maxEntries), URL_ENCODE_METHOD));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return url.toString();
    }

    private String[] addCredentialToHeader(String[] originalHeader) {
        String credential = null;
        try {
            credential = mCcdiClient.httpServiceGetCredential();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }

        String[] result = null;
        // The credential header is always added last, and the input array is not modified. A null
        // input yields a one-entry array. When no credential is available the input is returned
        // unchanged, which may be null.
        if (!TextUtils.isEmpty(credential)) { /* add credential to header if exists */
            if (originalHeader == null) {
                result = new String[1];
                result[0] = HEADER_CREDENTIAL + ": " + credential;
            } else {
                result = new String[originalHeader.length + 1]; /* add credential header */

                int i = 0;
                for (i = 0; i < originalHeader.length; i++) {
                    result[i] = originalHeader[i];
                }
                result[i] = HEADER_CREDENTIAL + ": " + credential;
            }
        } else { /* no credential, return original header */
            result = originalHeader;
        }

        return result;
    }

    /**
     * Thread to query cloud file changes
     */
    private class QueryFileChangesThread extends Thread {
        /**
         * Page size used for every page after the first in all-files mode.
         */
        private static final int DEFAULT_CHANGES_MAX_SIZE = 500;

        private int mChangeSince;
        private int mMaxResult;
        private int mHttpResponse;
        private int[] mResponseCode;
        private int mCurrentVersion;
        private boolean mQueryAllFiles = false; /* flag for to query all files */
        private FileChangeInfo mResult;

        QueryFileChangesThread(int changeSince, int maxResult, boolean queryAllFiles,
                FileChangeInfo result, int[] responseCode) {
            mChangeSince = changeSince;
            mMaxResult = maxResult;
            mQueryAllFiles = queryAllFiles;
            mResult = result;
            mHttpResponse = responseCode[0];
            mResponseCode = responseCode;
        }

        @Override
        public void run() {
            long httpServiceHandle = 0;
            String[] response = new String[1];
            String[] responseHeader = null;

            /* add credential to header */
            responseHeader = addCredentialToHeader(null);

            /* results are returned through the caller's FileChangeInfo */
            mHttpResponse = 0;
            String url;
            if (mQueryAllFiles) {
                url = prepareGetFileChangeUrl(0, 0);
            } else {
                url = prepareGetFileChangeUrl(mChangeSince, mMaxResult);
            }
            do {
                try {
                    httpServiceHandle = mCcdiClient.httpServiceCreate();
                    if (httpServiceHandle != 0) {
                        mHttpResponse = mCcdiClient.httpServiceGet(
                                httpServiceHandle, url, responseHeader, null, response);
                        L.i(TAG, "http response " + mHttpResponse);
                    }
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                    mHttpResponse = HTTP_RESPONSE_INTERNAL_ERROR;
                } finally {
                    try {
                        mCcdiClient.httpServiceDestroy(httpServiceHandle);
                    } catch (AcerCloudIllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                /* report the server http response to the caller */
                mResponseCode[0] = mHttpResponse;
                /* verify the server http response and parse the result */
                if (mHttpResponse != HTTP_RESPONSE_SUCCESS) {
                    // A non-200 page stops the whole query. Entries already appended from earlier
                    // pages stay in the caller's list.
                    return;
                }
                try {
                    JSONObject jsonResponse = new JSONObject(response[0]);
                    JSONArray changeList = jsonResponse.getJSONArray(FILE_CHANGES_KEY_CHANGE_LIST);
                    mCurrentVersion = jsonResponse.getInt(FILE_CHANGES_KEY_CURRENT_VERSION);
                    // nextVersion is written into the caller's object on every page, so after a
                    // full query it holds the last page's value.
                    mResult.nextVersion = jsonResponse.getInt(FILE_CHANGES_KEY_NEXT_VERSION);
                    for (int i = 0; i < changeList.length(); i++) {
                        JSONObject element = changeList.getJSONObject(i);
                        CloudFileInfo data = new CloudFileInfo();
                        data.compId = element.getLong(FILE_CHANGES_KEY_COMP_ID);
                        try {
                            data.path = URLDecoder.decode(
                                    element.getString(FILE_CHANGES_KEY_PATH), URL_ENCODE_METHOD);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        mResult.cloudFileList.add(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Later pages always ask for at most DEFAULT_CHANGES_MAX_SIZE entries, whatever
                // the caller's first limit was.
                url = prepareGetFileChangeUrl(mResult.nextVersion, DEFAULT_CHANGES_MAX_SIZE);
            } while (mQueryAllFiles && mResult.nextVersion < mCurrentVersion);
        }

    }

    /**
     * Thread to upload a local file to cloud
     */
    private class UploadFileThread extends Thread {

        private static final int UPLOAD_MAX_BUFFER_SIZE     = 4096;
        private File mSourceFile;
        private BufferedInputStream mReadInputStream;
        private int  mUploadFileSize;
        private int  mReadCount;
        private byte[] mReadBuffer;
        private String mSourcePath;
        private String mDestPath;
        private long   mHttpServiceHandle = 0;
        private OnTransferProgressListener mTransferListener = null;


        UploadFileThread(String sourcePath, String destPath, long httpServiceHandle, OnTransferProgressListener transferListener) {
            mSourcePath = sourcePath;
            mDestPath = destPath;
            mTransferListener = transferListener;
            mHttpServiceHandle = httpServiceHandle;
        }

        @Override
        public void run() {
            String[] response = new String[1];
            int httpResponse = -1;

            mSourceFile = new File(mSourcePath);
            if (!mSourceFile.exists()) { /* check file exists */
                L.e(TAG, "Local file does not exist.");
                // A missing source file is reported through onFinish with 400, and no onStart is
                // sent first.
                if (mTransferListener != null) {
                    mTransferListener.onFinish(mHttpServiceHandle, HTTP_RESPONSE_INVALID_REQUEST);
                }
                return;
            } else { /* initialize file specific parameters */
                mUploadFileSize = (int) mSourceFile.length();
                mReadCount = 0;
                try {
                    mReadInputStream = new BufferedInputStream(new FileInputStream(mSourceFile));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    try {
                        mCcdiClient.httpServiceDestroy(mHttpServiceHandle);
                    } catch (AcerCloudIllegalStateException e1) {
                        e1.printStackTrace();
                    }
                    if (mTransferListener != null) {
                        mTransferListener.onFinish(mHttpServiceHandle, HTTP_RESPONSE_INVALID_REQUEST);
                    }
                    return;
                }
            }

            // The header advertises the local file size, which must match the total bytes the
            // callback returns.
            String[] requestHeader = {HEADER_FIELD_CONTENT_LENGTH + ":" + String.valueOf(mUploadFileSize)};
            L.i(TAG, "request header : " + requestHeader);
            /* add credential to header */
            requestHeader = addCredentialToHeader(requestHeader);

            /*
             * syntax of file URI :
             * /cloud/v2/files/<datasetId>/<targetPath>
             */
            String uri;
            /* e.g. /abc/bc/ */
            if (mDestPath.startsWith("/")) {
                mDestPath = mDestPath.substring(1);
            }

            if (!mDestPath.endsWith("/")) {
                mDestPath = mDestPath+"/";
            }

            // At this point "/" can only come from an input of "/" or "", so it is turned into the
            // root.
            if (mDestPath.equals("/")) {
                mDestPath = "";
            }

            /* e.g. abc/def/ghi.jpg  */
            String fileName = mSourcePath.substring(mSourcePath.lastIndexOf("/") + 1);
            try {
                // The whole relative path, including slashes, is URL-encoded into a single path
                // segment. For example, "abc/ghi.jpg" becomes "abc%2Fghi.jpg".
                mDestPath = URLEncoder.encode(mDestPath + fileName, URL_ENCODE_METHOD);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            uri = PATH_TRANSFER_FILE_PATH + "/" + getDatasetId() + "/" + mDestPath;
            L.i(TAG, "Upload uri " + uri);

            try {
                if (mCcdiClient != null) {
                    if (mTransferListener != null) {
                        mTransferListener.onStart(mHttpServiceHandle, mUploadFileSize);
                    }

                    httpResponse = mCcdiClient.httpServicePutStream(mHttpServiceHandle, uri,
                            requestHeader, new CcdiClient.OnHttpServiceOperationCallback() {

                        @Override
                        public int cbFunc(byte[] dataBuf) throws RemoteException {
                            int bytesToBeRead = 0;

                            if (mReadCount < mUploadFileSize) {
                                // Each callback supplies at most 4096 bytes. A 10000-byte file is
                                // sent as 4096, 4096 and 1808 bytes, and the next call returns 0,
                                // which ends the stream.
                                bytesToBeRead =
                                        ((mReadCount + UPLOAD_MAX_BUFFER_SIZE) > mUploadFileSize) ?
                                                (mUploadFileSize - mReadCount) : UPLOAD_MAX_BUFFER_SIZE;

                                try {
                                    mReadBuffer = new byte[bytesToBeRead];
                                    mReadInputStream.read(dataBuf, 0, bytesToBeRead);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                mReadCount += bytesToBeRead;
                                /* notify caller */
                                if (mTransferListener != null) {
                                    mTransferListener.onProgress(mHttpServiceHandle, mReadCount);
                                }
                            }

                            // Returning 0 signals that there is no more data to send.
                            return bytesToBeRead;
                        }
                    }, response);
                }
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The handle is destroyed whether or not the upload succeeded. The handle
                    // value passed to onFinish afterwards is only an identifier.
                    mCcdiClient.httpServiceDestroy(mHttpServiceHandle);
                    mReadInputStream.close();
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (mTransferListener != null) {
                // httpResponse stays -1 when the put was never attempted or threw.
                mTransferListener.onFinish(mHttpServiceHandle, httpResponse);
            }

            L.i(TAG, "response : " + response[0]);
        }
    }

    private class DownloadFileThread extends Thread {

        private static final int STATUS_START = 0;
        private static final int STATUS_PROGRESS = 1;
        private static final int STATUS_FINISH = 2;

        private String mSourcePath;
        private String mDestPath;
        private long   mHttpServiceHandle = 0;
        private int    mContentLength;
        private int    mReadCount;
        private FileOutputStream mFileOutputStream = null;
        private boolean mFirstPackage = true;
        private boolean mIsStreaming = false;
        private boolean mWriteFailed = false;
        private OnTransferProgressListener mTransferListener = null;
        private OnStreamProgressListener   mStreamListener = null;

        DownloadFileThread(String sourcePath, String destPath, long httpServiceHandle,
                OnTransferProgressListener transferListener) {
            mSourcePath = sourcePath;
            mDestPath = destPath;
            mTransferListener = transferListener;
            mHttpServiceHandle = httpServiceHandle;
        }

        DownloadFileThread(String sourcePath, long httpServiceHandle, OnStreamProgressListener streamListener) {
            mSourcePath = sourcePath;
            mIsStreaming = true;
            mStreamListener = streamListener;
            mHttpServiceHandle = httpServiceHandle;
        }

        @Override
        public void run() {
            String[] response = new String[1];
            String[] responseHeader = null;
            int httpResponsecode = -1;
            /* add credential to header */
            responseHeader = addCredentialToHeader(null);

            if (!mIsStreaming) { /* download request from caller */
                try { /* filename is appended to destination path automatically */

                    // The local file name is the last segment of the cloud path. A trailing slash
                    // is added to the destination directory before the name is appended.
                    String[] pathSegment = mSourcePath.split("/");
                    String sourceFileName = pathSegment[pathSegment.length - 1];
                    if (!mDestPath.endsWith("/")) {
                        mDestPath += "/";
                    }
                    // In streaming mode no output stream is opened, so body bytes only reach the
                    // stream listener.
                    mFileOutputStream = new FileOutputStream(mDestPath + sourceFileName);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    try {
                        mCcdiClient.httpServiceDestroy(mHttpServiceHandle);
                    } catch (AcerCloudIllegalStateException e1) {
                        e1.printStackTrace();
                    }
                    postProgress(STATUS_FINISH, 0, 0, null, HTTP_RESPONSE_INVALID_REQUEST);
                    return;
                }
            }

            try {
                if (mCcdiClient != null) {

                    // The whole cloud path, including slashes, is encoded as one segment, matching
                    // the form used by the upload.
                    mSourcePath = URLEncoder.encode(mSourcePath, URL_ENCODE_METHOD);

                    String uri = PATH_TRANSFER_FILE_PATH + "/" + getDatasetId() + "/" + mSourcePath;
                    // The counters are reset before the request so the final length check compares
                    // only this transfer.
                    mReadCount = 0;
                    mContentLength = 0;
                    mFirstPackage = true;

                    httpResponsecode = mCcdiClient.httpServiceGetStreamWithHttpHeaderResponse(mHttpServiceHandle,
                            uri, responseHeader, null, new CcdiClient.OnHttpServiceOperationCallback() {

                        @Override
                        public int cbFunc(byte[] dataBuf) throws RemoteException {
                            int writeBufferLen = 0;

                            // The first callback carries the response header text, not body data.
                            // Its bytes are never written to the file and never added to
                            // mReadCount. Its length is still returned so the service treats the
                            // chunk as consumed.
                            if (mFirstPackage) {
                                mFirstPackage = false;

                                /* parse content length from header */
                                String responseHeader = new String(dataBuf);
                                // The expected length must be parsed before STATUS_START is
                                // posted, because onStart reports it as the total size.
                                mContentLength = getContenLengthFromHeader(responseHeader);
                                postProgress(STATUS_START, mContentLength, writeBufferLen, dataBuf, 0);

                                writeBufferLen = dataBuf.length;
                            } else { /* not the first package */

                                try {
                                    // The stream is null when streaming. Progress is still posted
                                    // in that case.
                                    if (mFileOutputStream != null) {
                                        mFileOutputStream.write(dataBuf);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    mWriteFailed = true;
                                }
                                mReadCount += dataBuf.length;
                                postProgress(STATUS_PROGRESS, 0, mReadCount, dataBuf, 0);

                                writeBufferLen = dataBuf.length;
                            }

                            return writeBufferLen;
                        }

                    });

                }
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mFileOutputStream != null) {
                        mFileOutputStream.close();
                    }

                    // The handle is released in every case, after the local file is closed.
                    mCcdiClient.httpServiceDestroy(mHttpServiceHandle);
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Any mismatch between the bytes written and the header's Content-Length replaces the
            // service result with 500. For example, a header of 1000 with 900 bytes received
            // reports 500. If no Content-Length header was found (a chunked body) the expected
            // length is 0, and the body is not measured against it.
            if (mWriteFailed || (mContentLength > 0 && mReadCount != mContentLength)) {
                postProgress(STATUS_FINISH, 0, 0, null, HTTP_RESPONSE_INTERNAL_ERROR);
                httpResponsecode = HTTP_RESPONSE_INTERNAL_ERROR;
            } else {
                postProgress(STATUS_FINISH, 0, 0, null, httpResponsecode);
            }

            L.i(TAG, "response : " + response[0]);
        }

        /**
         * A thread holds only one of the two listeners, so each event goes to whichever one is
         * set.
         */
        private void postProgress(int status, int contentLength, int readCount, byte[] readBuffer, int httpResponse) {
            switch (status) {
                case STATUS_START:
                    if (mTransferListener != null) {
                        mTransferListener.onStart(mHttpServiceHandle, contentLength);
                    }

                    if (mStreamListener != null) {
                        mStreamListener.onStart(mHttpServiceHandle, contentLength);
                    }
                    break;

                case STATUS_PROGRESS:
                    if (mTransferListener != null) {
                        mTransferListener.onProgress(mHttpServiceHandle, readCount);
                    }

                    if (mStreamListener != null) {
                        mStreamListener.onProgress(mHttpServiceHandle, readCount, readBuffer);
                    }
                    break;

                case STATUS_FINISH:
                    if (mTransferListener != null) {
                        mTransferListener.onFinish(mHttpServiceHandle, httpResponse);
                    }

                    if (mStreamListener != null) {
                        mStreamListener.onFinish(mHttpServiceHandle, httpResponse);
                    }
                    break;

                default:
                    break;
            }
        }

        private int getContenLengthFromHeader(String responseHeader) {
            int contentLength = 0;
            // Header lines are split on CRLF, so the header text must use CRLF line endings for a
            // match.
            String[] split = responseHeader.split("\r\n");
            for (int i = 0; i < split.length; i++) {
                // Header names are matched in any case, as HTTP allows.
                if (split[i].toLowerCase(Locale.US).contains(HEADER_FIELD_CONTENT_LENGTH.toLowerCase(Locale.US))) {
                    String[] contentLengthStringSplit = split[i].split("\\s");
                    // This takes the last whitespace-separated token of the first line containing
                    // "Content-Length" in any case. For example, "Content-Length: 2048" gives 2048. A
                    // non-numeric token throws NumberFormatException, and the method returns 0
                    // when no line matches.
                    contentLength = Integer.parseInt(contentLengthStringSplit[contentLengthStringSplit.length - 1]);
                    break;
                }
            }

            return contentLength;
        }
    }
}
