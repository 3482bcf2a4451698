package com.galdador.aop.httpclient;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudAccountException;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.belvolia.Utils;

import belvolia.gvm.pb.CcdiRpc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a PCS to deal with requests
 * relative to camera roll.
 */
public class PcsManager extends AbstractMediaObjectBuilder {
    private final static String TAG = PcsManager.class.getSimpleName();

    
    public interface OnTransferProgressListener {
        /**
         * Called when the transfer task is started.
         * 
         * @param requestId A value used to identify the task.
         * @param totalSize A value representing total data size to be transferred.
         */
        public abstract void onStart(String requestId, long totalSize);
        /**
         * Called to update information during transfer.
         * 
         * @param requestId A value used to identify the task.
         * @param transferredSize A value representing transferred data size.
         */
        public abstract void onProgress(String requestId, long transferredSize);
        /**
         * Called to update information when the transfer task is completed.
         * 
         * @param requestId A value used to identify the task.
         * @param status Most important information, indicate whether the transfer is success or not.
         */
        public abstract void onFinish(String requestId, int status);
    }
    /**
     * These values are bit flags. UNKNOWN and WAIT share the value 1, so the two cannot be told
     * apart.
     */
    public static class RequestStatus {
        public static final int UNKNOWN = 1;
        public static final int WAIT    = 1;
        public static final int ACTIVE  = 2;
        public static final int DONE    = 4;
        public static final int ERROR   = 8;
        public static final int CANCEL  = 16;
    }
    public static class FileInfo {
        public String name;
        public long   originDeviceId;
        public String identifier;
        public String title;
        public String albumName;
        public long   dateTime;
        public long   fileSize;
        public String fullResUrl;
        public String lowResUrl;
        public String thumbnailUrl;
        public FileInfo() {}
        @Override
        public String toString() {
            return "name: " + name
                    + ", originDeviceId: " + originDeviceId
                    + ", identifier: " + identifier 
                    + ", title: " + title
                    + ", albumName: " + albumName
                    + ", dateTime: " + dateTime
                    + ", fileSize: " + fileSize
                    + ", fullResUrl: " + fullResUrl
                    + ", lowResUrl: " + lowResUrl
                    + ", thumbnailUrl: " + thumbnailUrl;
        }
        /**
         * A null object leaves all fields at their defaults. Missing keys become "" for strings
         * and 0 for longs, through optString and optLong.
         */
        public void parse(JSONObject obj) {
                if (obj != null) {
                    this.name = obj.optString("name");
                    this.originDeviceId = obj.optLong("originDevice");
                    this.identifier = obj.optString("identifier");
                    this.title = obj.optString("title");
                    this.albumName = obj.optString("albumname");
                    this.dateTime = obj.optLong("date_time");
                    this.fileSize = obj.optLong("file_size");
                    this.fullResUrl = obj.optString("full_res_url");
                    this.lowResUrl = obj.optString("low_res_url");
                    this.thumbnailUrl = obj.optString("thumb_url");
                }
        }
    }

    public final static int TYPE_FULL_RES = 0;
    public final static int TYPE_LOW_RES  = 1;
    public final static int TYPE_THUMBNAIL = 2;
    
    // picstream url, expected format:
    // LocalHttpPort/picstream/file/{title}?compId={compId}&type={type}
    private final static String DOWNLOAD_URL_REG = "/picstream/file/|\\?compId=|&type=";
    
    private final static String NAMESPACE_PICSTREAM = "/picstream";
    private final static String URL_PREFIX_QUERY_ITEM = "/fileinfo";
    private final static String URL_PREFIX_DELETE_ITEM = "/file";
    private final static String URL_PREFIX_DOWNLOAD_ITEM = "/file";

    private final static String PARAMETER_USER_ID = "x-ac-userId";
    private final static String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
    private final static String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";
    private final static String PARAMETER_COMP_ID = "compId";
    private final static String PARAMETER_ALBUM_NAME = "albumname";
    private final static String PARAMETER_ITEM_TYPE = "type";
    
    private final static String NO_ACCOUNT_EXCEPTION = "No AcerID was found.";
    
    private CcdiClient.LocalHttpInfo mLocalHttpInfo; 
    
    private static final int CONNECT_TIMEOUT = 40 * 1000; // 40 seconds
    private static final int INPUT_STREAM_BLOCK_SIZE = 4 * 1024; // 4kB
    private static final long DOWNLOAD_PROGRESS_INTERVAL = 500; // 500ms
    private static final int SOCKET_BUFFER_SIZE = 8 * 1024; // 8kB
    
    private long mDownloadIndex = 0L;
    private String mBaseUrl;
    private long mUserId;
    
    private CcdiClient mCcdiClient = null;
    
    private HashMap<String, DownloadFileTask> mTransferTaskPool;

    /**
     * Create a new PcsManager object.
     *
     * @param ccdiClient binder processes the request
     * @param titleId app title
     * @param context app context
     * @throws AcerCloudIllegalStateException if the access permission check fails
     */
    public PcsManager(CcdiClient ccdiClient, String titleId, Context context)
            throws AcerCloudIllegalStateException {
        super();
        // The permission check runs before any field is set, so a failed check leaves no usable
        // instance.
        checkAccessPermission(ccdiClient, titleId, context);
        mCcdiClient = ccdiClient;
        mLocalHttpInfo = new CcdiClient.LocalHttpInfo();
        mTransferTaskPool = new HashMap<String, DownloadFileTask>();
    }

    /**
     * Permission check.
     *
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    private void ensurePermission() throws AcerCloudException {
        // The login check comes after init so an uninitialized SDK reports init failure rather
        // than a missing account.
        ensureInitCompleted();
        if (!mCcdiClient.isLoggedIn()) {
            throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
        }
    }

    // ------------------------------------------------------------------------
    // * Public APIs
    // ------------------------------------------------------------------------

    /**
     * Add camera roll directories to be uploaded.
     *
     * @return please refer to {@link #ACTION_RESULT_SUCCESS}.
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public int addUploadDirs() throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.addCameraRollUploadDirs();
    }

    /**
     * Remove camera roll directories to be uploaded.
     *
     * @param path paths of the directories
     * @return please refer to {@link #ACTION_RESULT_SUCCESS}.
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public int removeUploadDirs(List<String> path) throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.removeCameraRollUploadDirs(path);
    }

    /**
     * Add camera roll directories to be downloaded with full resolution.
     *
     * @param path path of the directories
     * @param global global or local
     * @return please refer to {@link #ACTION_RESULT_SUCCESS}.
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public int addDownloadFullResDir(String path, int global) throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.addCameraRollDownloadFullResDir(path, global);
    }

    /**
     * Remove camera roll directories to be downloaded with full resolution.
     *
     * @param path path of the directories
     * @return please refer to {@link #ACTION_RESULT_SUCCESS}.
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public int removeDownloadFullResDir(String path) throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.removeCameraRollDownloadFullResDir(path);
    }

    /**
     * Add camera roll directories to be downloaded with low resolution.
     *
     * @param path path of the directories
     * @param global global or local
     * @return please refer to {@link #ACTION_RESULT_SUCCESS}.
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public int addDownloadLowResDir(String path, int global) throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.addCameraRollDownloadLowResDir(path, global);
    }

    /**
     * Remove camera roll directories to be downloaded with low resolution.
     *
     * @param path path of the directories
     * @return please refer to {@link #ACTION_RESULT_SUCCESS}.
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public int removeDownloadLowResDir(String path) throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.removeCameraRollDownloadLowResDir(path);
    }

    /**
     * Add camera roll directories to be downloaded with thumnail resolution.
     *
     * @param path path of the directories
     * @param global global or local
     * @return please refer to {@link #ACTION_RESULT_SUCCESS}.
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public int addDownloadThumbnailDir(String path, int global) throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.addCameraRollDownloadThumbnailDir(path, global);
    }

    /**
     * Remove camera roll directories to be downloaded with thumnail resolution.
     *
     * @param path path of the directories
     * @return please refer to {@link #ACTION_RESULT_SUCCESS}.
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public int removeDownloadThumbnailDir(String path) throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.removeCameraRollDownloadThumbnailDir(path);
    }

    /**
     * Whether camera roll upload is enabled or not.
     *
     * @return Yes, if camera roll upload is enabled.
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public boolean isUploadEnabled() throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.isCameraRollUploadEnabled();
    }

    /**
     * Get upload directories of camera roll.
     *
     * @return A string list of directory paths
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public List<String> getUploadDirs() throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.getCameraRollUploadDirs();
    }

    /**
     * Get low resolution download directories of camera roll.
     *
     * @return A string list of directory paths
     * @throws AcerCloudException if not initialized yet
     */
    public List<String> getLowResDownloadDirs() throws AcerCloudException {
        // Unlike the other getters, this one requires only init, not a logged-in account.
        ensureInitCompleted();
        return mCcdiClient.getCameraRollLowResDownloadDirs();
    }

    /**
     * Get full resolution download directories of camera roll.
     *
     * @return A string list of directory paths
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public List<String> getFullResDownloadDirs() throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.getCameraRollFullResDownloadDirs();
    }

    /**
     * Get thumbnail download directories of camera roll.
     *
     * @return A string list of directory paths
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public List<String> getThumbnailDownloadDirs() throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.getCameraRollThumbnailDownloadDirs();
    }

    /**
     * Send a request to enable/disable camera roll upload.
     *
     * @param enabled enable or disable
     * @return please refer to {@link #ACTION_RESULT_SUCCESS}.
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public int setUpload(boolean enabled) throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.setCameraRollUpload(enabled);
    }

    /**
     * Send a file to camera roll.
     *
     * @param uri uri of the file
     * @return please refer to {@link #ACTION_RESULT_SUCCESS}.
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public int sendFile(String uri) throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.sendFileToCameraRoll(uri);
    }

    /**
     * Get the number of uploading files of camera roll.
     *
     * @return 0 if not uploading
     * @throws AcerCloudException  if not initialized yet or not login yet
     */
    public int getUploadingFilesCount() throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.getPicstreamUploadingFilesCount();
    }

    /**
     * Query pictures of the specified account.
     *
     * @param selection condition used to filter media objects, usually be null
     * @param sortOrder comparison used to sort media objects, ascending ASC or descending DESC,
     *                  "date_time ASC", "date_time DESC" or null
     * @return list of PicStreamQueryObject objects
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public List<CcdiRpc.PicStreamQueryObject> queryItem(String selection, String sortOrder) throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.queryPicStreamItem(selection, sortOrder);
    }

    /**
     * Query albums of the specified account.
     *
     * @param selection condition used to filter albums, usually be null
     * @param sortOrder comparison used to sort albums, ascending ASC or descending DESC, or null
     * @return list of PicStreamAlbumFields objects
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public List<CcdiRpc.PicStreamAlbumFields> queryAlbum(String selection, String sortOrder) throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.queryPicStreamAlbum(selection, sortOrder);
    }

    /**
     * Delete one file.
     *
     * @param title illustrate the item we want to delete
     * @param compId id of this file
     * @return true for success while false for fail
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public boolean deleteFullResItem(String title, String compId) throws AcerCloudException {
        ensurePermission();

        if (!ensureCcdiClient()) {
            throw new AcerCloudIllegalStateException("sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
        }

        if (title == null) {
            throw new AcerCloudIllegalStateException("title cannot be null");
        }

        if (compId == null) {
            throw new AcerCloudIllegalStateException("compId cannot be null");
        }

        // result stays true unless URL creation fails. Any non-200 reply throws instead of
        // returning false.
        boolean result = true;
        HttpURLConnection conn = null;
        try {
            StringBuilder requestUrl = newRestfulUrl(NAMESPACE_PICSTREAM + URL_PREFIX_DELETE_ITEM
                    + "/" + URLEncoder.encode(title, "UTF-8")
                    + "?" + PARAMETER_COMP_ID + "="
                    + URLEncoder.encode(compId, "UTF-8"));

            if (requestUrl == null) {
                L.e(TAG, "can't create http request");
                // This returns false, the negation of result, when the request URL cannot be
                // built.
                return !result;
            }

            URL url = new URL(requestUrl.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("DELETE");
            addAttributeInHeader(conn);
            addParameterInRequest(conn);
            int statusCode = conn.getResponseCode();
            L.i(TAG, "deleteFullResItem() Url = " + requestUrl.toString() +
                    ", statusCode =" + statusCode);
            // Only 200 counts as success. Other codes map to a message, and codes not listed fall
            // back to "unknown exception."
            if (statusCode != HttpURLConnection.HTTP_OK) {
                String errorMessage = "unknown exception.";
                switch (statusCode) {
                case HttpURLConnection.HTTP_NOT_FOUND:
                    errorMessage = "no such file";
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    errorMessage = "auth error";
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    errorMessage = "failed due to error on server side";
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    errorMessage = "other errors due to client request";
                    break;
                }
                throw new AcerCloudNetworkException(errorMessage, statusCode);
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
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }
    /**
     * Download any file. Supproted URL format is
     * 127.0.0.1:[PORT]/picstream/file/[TITLE]?compId=[COMPID]&type=[TYPE]
     *
     * @param requestUrl An URL to illustrate the download target.
     * @param destPath path of the file after download
     * @param listener transfer progress listener
     * @return download identifier
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public String downloadAsync(String requestUrl, String destPath, OnTransferProgressListener listener) throws AcerCloudException {
        ensurePermission();

        if (requestUrl == null) {
            throw new AcerCloudIllegalStateException("url cannot be null");
        }

        // Splitting on the three fixed markers yields [prefix, title, compId, type], so a
        // well-formed URL gives at least 4 parts. Index 1 is the title, 2 the compId, 3 the type.
        // Integer.valueOf throws NumberFormatException if the type part is not a number.
        String[] parts = requestUrl.split(DOWNLOAD_URL_REG);
        if (parts != null && parts.length >= 4) {
            String title;
            String compId;
            try {
                title = URLDecoder.decode(parts[1], "UTF-8");
                compId = URLDecoder.decode(parts[2], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new AcerCloudException(e.getMessage());
            }
            return downloadAsync(title, compId, Integer.valueOf(parts[3]), destPath, listener);
        } else {
            throw new AcerCloudIllegalStateException("url format error");
        }
    }

    /**
     * Download any file. This method is a non-blocking invocation. It will return before the
     * actual download is complete. Internally it launches an async task to download the file.
     *
     * @param title illustrate the item we want to download
     * @param compId id of this file
     * @param type set dowloaded type to be full, low, or thumbnail
     * @param destPath path of the file after download
     * @param listener transfer progress listener
     * @return key of the request identity
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public String downloadAsync(String title, String compId, int type, String destPath, OnTransferProgressListener listener) throws AcerCloudException {
        ensurePermission();

        if (!ensureCcdiClient()) {
            throw new AcerCloudIllegalStateException("sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
        }

        if (title == null) {
            throw new AcerCloudIllegalStateException("title cannot be null");
        }

        if (compId == null) {
            throw new AcerCloudIllegalStateException("compId cannot be null");
        }

        // Valid types are exactly TYPE_FULL_RES (0), TYPE_LOW_RES (1) and TYPE_THUMBNAIL (2).
        if (type < 0 || type > 2) {
            throw new AcerCloudIllegalStateException("type not supported");
        }

        if (destPath == null) {
            throw new AcerCloudIllegalArgumentException("destPath cannot be null.");
        }

        // Ids increase by one per request, starting at "1", and are never reused. The counter is
        // not synchronized, so it must be called from a single thread.
        String requestIndex = String.valueOf(++mDownloadIndex);
        DownloadFileTask task = new DownloadFileTask(requestIndex, title, compId, type, destPath, listener);
        // Tasks are added before they start and removed from the pool when they finish or are
        // cancelled.
        mTransferTaskPool.put(requestIndex, task);
        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool is chosen to
        // let downloads run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
        } else {
            task.execute(new String[]{""});
        }

        return requestIndex;
    }

    /**
     * Cancel an async download request.
     *
     * @param requestId the key which is generated when the download request be sent
     * @return true for request canceled, while false for not
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public boolean cancelAsyncTransferRequest(String requestId) throws AcerCloudException {
        ensurePermission();

        if (!ensureCcdiClient()) {
            throw new AcerCloudIllegalStateException("sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
        }

        if (requestId == null) {
            throw new AcerCloudIllegalArgumentException("requestId cannot be null.");
        }

        // An unknown id is reported as a 404 network exception, not as an argument error.
        DownloadFileTask task = mTransferTaskPool.get(requestId);
        if (task != null) {
            if (!task.isCancelled()) {
                // cancel(true) also interrupts the worker thread. The loop sees isCancelled() at
                // its next block.
                return task.cancel(true);
            } else {
                L.i(TAG, "the task is cancelled or cancelling");
                return false;
            }
        } else {
            throw new AcerCloudNetworkException("requestId does not exist.", HttpURLConnection.HTTP_NOT_FOUND);
        }
    }

    /**
     * Get detailed information of all items.
     *
     * @param title illustrate the item we want to query
     * @param albumName album relative url of the item
     * @param type set dowloaded type to be full, low, or thumbnail
     * @return A FileInfo list.
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public List<FileInfo> getItemInfo(String title, String albumName,
            int type) throws AcerCloudException {
        ensurePermission();

        if (!ensureCcdiClient()) {
            throw new AcerCloudIllegalStateException(
                    "sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
        }

        if (title == null) {
            throw new AcerCloudIllegalStateException("title cannot be null");
        }

        if (albumName == null) {
            throw new AcerCloudIllegalStateException("album name cannot be null");
        }

        if (type < 0 || type > 2) {
            throw new AcerCloudIllegalStateException("type not supported");
        }

        List<FileInfo> infos = null;
        HttpURLConnection conn = null;
        try {
            StringBuilder requestUrl = newRestfulUrl(NAMESPACE_PICSTREAM
                    + URL_PREFIX_QUERY_ITEM + "/" + URLEncoder.encode(title, "UTF-8")
                    + "?" + PARAMETER_ALBUM_NAME + "="
                    + URLEncoder.encode(albumName, "UTF-8")
                    + "&" + PARAMETER_ITEM_TYPE + "="
                    + URLEncoder.encode(String.valueOf(type), "UTF-8"));

            if (requestUrl == null) {
                L.e(TAG, "can't create http request");
                // This returns null rather than an empty list when the URL cannot be built, so
                // callers must handle both.
                return null;
            }

            URL url = new URL(requestUrl.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            addAttributeInHeader(conn);
            addParameterInRequest(conn);
            int statusCode = conn.getResponseCode();
            // The body is read before the status check so it can be logged even for error replies.
            String response = Utils.getResponseString(conn);
            L.i(TAG, "getItemInfo() Url = " + requestUrl.toString()
                    + ", statusCode =" + statusCode + ", response = " + response);
            if (statusCode != HttpURLConnection.HTTP_OK) {
                String errorMessage = "unknown exception.";
                switch (statusCode) {
                case HttpURLConnection.HTTP_NOT_FOUND:
                    errorMessage = "no such file";
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    errorMessage = "auth error";
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    errorMessage = "failed due to error on server side";
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    errorMessage = "other errors due to client request";
                    break;
                }
                throw new AcerCloudNetworkException(errorMessage, statusCode);
            }

            infos = new ArrayList<FileInfo>();
            try {
                JSONObject jsonObj = new JSONObject(response);
                // getJSONArray throws when "PhotoList" is missing. That is logged and an empty
                // list is returned, not an error.
                JSONArray infoArray = jsonObj.getJSONArray("PhotoList");
                if (infoArray.length() > 0) {
                    JSONObject obj = null;
                    FileInfo info = null;
                    for (int i = 0; i < infoArray.length(); ++i) {
                        obj = infoArray.getJSONObject(i);
                        if (obj != null) {
                            info = new FileInfo();
                            info.parse(obj);
                            infos.add(info);
                        }
                    }
                }

            } catch (JSONException e) {
                L.e(TAG, "JSONException, e = " + e);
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
            if (conn != null) {
                conn.disconnect();
            }
        }
        return infos;
    }

    /**
     * Whether picstream index syncdown is enabled or not.
     *
     * @return Yes, if picstream index syncdown is enabled.
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public boolean isIndexSyncdownEnabled() throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.isPicstreamIndexSyncdownEnabled();
    }

    /**
     * Enable or disable picstream index syncdown.
     *
     * @param enable enable or disable
     * @return please refer to {@link #ACTION_RESULT_SUCCESS}.
     * @throws AcerCloudException if not initialized yet or not login yet
     */
    public int updatePicstreamIndexSyncdown(boolean enable) throws AcerCloudException {
        ensurePermission();
        return mCcdiClient.updatePicstreamIndexSyncdown(enable);
    }

    /**
     * Deprecated, always throws.
     *
     * @param enable ignored
     * @return never returns
     * @throws AcerCloudException always
     */
    @Deprecated
    public int updatePicStreamGlobalDeleteState(boolean enable) throws AcerCloudException {
        throw new AcerCloudIllegalStateException("API is deprecated");
    }
    
    // ------------------------------------------------------------------------
    // * Private APIs
    // ------------------------------------------------------------------------

    private class DownloadFileTask extends AsyncTask<String, Long, Integer> {
        private String  mRequestId;
        private String  mTitle;
        private String  mCompId;
        private int     mType;
        private String  mDestPath;
        private long    totalSize = -1;
        private long    transferredSize = -1;
        private OnTransferProgressListener mListener;
        private int status;

        public DownloadFileTask(String requestId, String title, String compId,
                int type, String destPath, OnTransferProgressListener listener) {
            mRequestId = requestId;
            mTitle = title;
            mCompId = compId;
            mType = type;
            mDestPath = destPath;
            mListener = listener;
            status = RequestStatus.WAIT;
        }

        @Override
        protected Integer doInBackground(String... urls) {
            HttpURLConnection conn = null;
            int statusCode;
            InputStream in = null;
            FileOutputStream fos = null;

            try {
                String title = URLEncoder.encode(mTitle, "UTF-8");
                String compId = URLEncoder.encode(mCompId, "UTF-8");
                String type = URLEncoder.encode(String.valueOf(mType), "UTF-8");

                // Both paths are canonicalized so ".." segments and links in mTitle are resolved
                // before the containment check. A title such as "../x" would otherwise let the
                // file land outside destPath.
                File destDir = new File(mDestPath + "/").getCanonicalFile();
                File destFile = new File(mDestPath + "/" + mTitle).getCanonicalFile();
                // A destination that resolves outside destPath ends the task as ERROR before any
                // connection is opened.
                if (!isInsideDir(destDir, destFile)) {
                    L.e(TAG, "DownloadTask() destination is outside of destPath: " + mTitle);
                    status = RequestStatus.ERROR;
                    return status;
                }

                // The parts were URL-encoded above, so no encoding happens here, unlike the other
                // request builders. newRestfulUrl may return null, which ends the task as ERROR.
                StringBuilder requestUrl = newRestfulUrl(NAMESPACE_PICSTREAM
                        + URL_PREFIX_DOWNLOAD_ITEM + "/" + title + "?"
                        + PARAMETER_COMP_ID + "=" + compId + "&"
                        + PARAMETER_ITEM_TYPE + "=" + type);
                if (requestUrl == null) {
                    L.e(TAG, "can't create http request");
                    status = RequestStatus.ERROR;
                    return status;
                }

                URL url = new URL(requestUrl.toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                addAttributeInHeader(conn);
                addParameterInRequest(conn);
                statusCode = conn.getResponseCode();

                L.i(TAG, "DownloadTask() Url = " + url.toString() +
                        ", statusCode =" + statusCode);
                // 206 Partial Content is accepted as well as 200. Any other code ends the task as
                // ERROR with nothing written.
                if ((statusCode != HttpURLConnection.HTTP_OK) &&
                    (statusCode != HttpURLConnection.HTTP_PARTIAL)) {
                    status = RequestStatus.ERROR;
                    return status;
                }

                in = conn.getInputStream();
                
                // The file is opened in overwrite mode, so an existing file at destFile is
                // replaced rather than extended.
                fos = new FileOutputStream(destFile, false);
                // getContentLength() returns -1 when the server sends no length, and onStart then
                // receives -1 as totalSize.
                totalSize = conn.getContentLength();
                status = RequestStatus.ACTIVE;

                if (mListener != null) {
                    // The first value of the progress pair is a kind flag. 0 means start, carrying
                    // totalSize, and 1 means progress, carrying transferredSize. onProgressUpdate
                    // branches on it.
                    publishProgress((long)0, totalSize);
                }

                long startTime = 0;
                long endTime = 0;
                long duration = 0;

                try {
                    transferredSize = 0;
                    byte[] byteArray = new byte[INPUT_STREAM_BLOCK_SIZE];
                    int bytesRead = -1;
                    startTime = System.currentTimeMillis();

                    // Each pass moves up to INPUT_STREAM_BLOCK_SIZE (4096) bytes. The loop ends
                    // when read returns -1 at end of stream.
                    while ((bytesRead = in.read(byteArray)) > 0) {
                        // Cancellation is checked once per block. A block already read is dropped,
                        // and the partial file stays on disk.
                        if (isCancelled()) {
                            status = RequestStatus.CANCEL;
                            L.e(TAG, "DownloadTask() thread is interrupted while read buffer, finish it");
                            return status;
                        }

                        fos.write(byteArray, 0, bytesRead);
                        transferredSize += bytesRead;
                        endTime = System.currentTimeMillis();
                        duration = endTime - startTime;

                        // Progress is sent at most about once per DOWNLOAD_PROGRESS_INTERVAL (500
                        // ms). For example, blocks finishing at 200, 450 and 520 ms after the last
                        // report produce only one report, at 520 ms.
                        if ((mListener != null) && (duration >= DOWNLOAD_PROGRESS_INTERVAL)) {
                            publishProgress((long)1, transferredSize);
                            startTime = System.currentTimeMillis();
                        }
                    }

                    // This catches a cancel that arrives after the last block, so DONE is never
                    // set for a cancelled task.
                    if (isCancelled()) {
                        status = RequestStatus.CANCEL;
                        L.e(TAG, "DownloadTask() thread is interrupted after read buffer, finish it");
                        return status;
                    }

                    // This final report always carries the full byte count, even if the last
                    // interval was shorter than 500 ms.
                    if (mListener != null) {
                        publishProgress((long)1, transferredSize);
                    }

                    status = RequestStatus.DONE;

                } catch (IOException e) {
                    status = RequestStatus.ERROR;
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                }
            } catch (IOException e) {
                status = RequestStatus.ERROR;
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return status;
        }

        /**
         * This runs on the UI thread, so listener callbacks arrive there and not on the download
         * thread.
         */
        @Override
        protected void onProgressUpdate(Long... progress) {
            L.i(TAG);
            if (mListener != null) {
                if (progress[0] == (long) 0) {
                    mListener.onStart(mRequestId, progress[1]);
                } else {
                    mListener.onProgress(mRequestId, progress[1]);
                }
            }
        }

        /**
         * The status field is reported rather than result, so the listener sees the last state set
         * on the worker thread.
         */
        @Override
        protected void onPostExecute(Integer result) {
            L.i(TAG);
            mTransferTaskPool.remove(mRequestId);
            if (mListener != null) {
                mListener.onFinish(mRequestId, status);
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute once cancel() has been called. onFinish
         * therefore fires exactly once, with CANCEL.
         */
        @Override
        protected void onCancelled(Integer result) {
            L.i(TAG);
            mTransferTaskPool.remove(mRequestId);
            status = RequestStatus.CANCEL;
            if (mListener != null) {
                mListener.onFinish(mRequestId, status);
            }
        }

        /**
         * This is the no-argument variant used by older platform levels. It reports CANCEL the
         * same way as the variant above.
         */
        @Override
        protected void onCancelled() {
            L.i(TAG);
            mTransferTaskPool.remove(mRequestId);
            status = RequestStatus.CANCEL;
            if (mListener != null) {
                mListener.onFinish(mRequestId, status);
            }
        }
    }

    /**
     * Returns true only when file's path starts with dir's path plus a trailing separator. The
     * separator keeps a sibling such as "/a/bc" from matching dir "/a/b". Both arguments are
     * expected to be canonical already.
     */
    private static boolean isInsideDir(File dir, File file) {
        String dirPath = dir.getPath();
        // Canonicalizing strips any trailing separator except on a root path, so one is re-added
        // here only when it is missing.
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return file.getPath().startsWith(dirPath);
    }

    private StringBuilder newRestfulUrl(String nameSpace) {
        StringBuilder url = null; 
        try {
            // If ensureCcdiClient() has not yet run, mBaseUrl is null, and the URL starts with the
            // text "null".
            url = new StringBuilder(mBaseUrl + nameSpace);
            // -32238 is treated as a marker for an invalid user id. Either that id or a missing
            // LocalHttpInfo makes the method return null, and callers check for it.
            if ((mUserId == -32238) || (mLocalHttpInfo == null)) {
                L.e(TAG, "newRestfulUrl() error, corrupt userId or LocalHttpInfo");
                url = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            url = null;
        }
        return url;
    }
    /**
     * This sends the user id, session handle and service ticket as custom headers. Caching is
     * disabled so every request reaches the local server.
     */
    private void addAttributeInHeader(HttpURLConnection conn) {
        if (conn != null) {
            conn.setUseCaches(false);
            conn.setRequestProperty(PARAMETER_USER_ID, String.valueOf(mUserId));
            conn.setRequestProperty(PARAMETER_SESSION_HANDLE, mLocalHttpInfo.sessionHandle);
            conn.setRequestProperty(PARAMETER_SERVICE_TICKET, mLocalHttpInfo.serviceTicket);
        }
    }
    /**
     * The same 40 s limit applies to both connecting and each read. A stalled download therefore
     * fails with an IOException after 40 s without data.
     */
    private void addParameterInRequest(HttpURLConnection conn) {
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(CONNECT_TIMEOUT);
    }
    /**
     * This refreshes the user id, session data and base URL from the service on every call. The
     * header and URL helpers read these fields, so each request method calls this first. It
     * returns false when the client is not bound or a lookup fails.
     */
    private boolean ensureCcdiClient() {
        if (mCcdiClient.isBound()) {
            try {
                mUserId = mCcdiClient.getUserId();
                // This fills the shared mLocalHttpInfo object in place. The object was allocated
                // in the constructor, so it is never null here.
                mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
                mBaseUrl = mLocalHttpInfo.urlPrefix;
                L.i(TAG, "user id : " + mUserId +
                        ", ccd user id: " + mCcdiClient.getUserId());
                return true;
            } catch (AcerCloudException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }
}
