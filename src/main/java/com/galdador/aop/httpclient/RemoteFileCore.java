/*
 * Wraps a local HTTP service that exposes a remote file system as REST calls, and tracks which
 * remote datasets a caller may address as drives. getDrives fills shared lists of linked devices,
 * user storage and datasets from the service client. It then builds the drive list and a map from
 * drive id to dataset that almost every other method reads, loading it lazily when empty. Each
 * request method first checks sign-in and refreshes the user id, session headers and base URL
 * through ensureCcdiClient, so that call must come before any URL is built. Downloads run as local
 * background tasks kept in a pool under ids carrying a marker bit, while uploads are server-side
 * requests that a background task polls.
 */
package com.galdador.aop.httpclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudAccountException;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.exception.AcerCloudParseException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.belvolia.Utils;

import belvolia.gvm.pb.CcdiRpc;
import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access to remote file system through Restful APIs.
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class RemoteFileCore {
	public static final int SOCKET_BUFFER_SIZE = 8192;
	// Connect and read timeout (in milliseconds). (40 sec)
	public static final int CONNECT_TIMEOUT = 40000;
	protected static final String CLASS_NAME_DATASET = "Storage";
	
	/**
	 * The negative codes lie outside the range of HTTP status codes, while 409 and 501 equal the
	 * HTTP statuses that makeDirectory, fileOperationBase and createAsyncTransferReqeust map to
	 * their own messages.
	 */
	public static final int HTTP_REQUEST_ERROR_NOT_INIT = -1;
	public static final int HTTP_REQUEST_ERROR_IO_EXCEPTION = -101;
	public static final int HTTP_REQUEST_ERROR_EXCEPTION = -102;
	public static final int HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION = -103;
	public static final int HTTP_REQUEST_JSON_EXCEPTION = -104;
	public static final int HTTP_PATH_ALREADY_EXISTS = 409;
	public static final int HTTP_FUNCTION_NOT_IMPLEMANTED = 501;
	/**
	 * Size of each read from the download stream; one buffer of this size is reused for the whole
	 * transfer, so a 10,000-byte body needs at least three reads, for example 4096, 4096 and 1808
	 * bytes.
	 */
	private static final int INPUT_STREAM_BLOCK_SIZE = 4096;
	/**
	 * Minimum gap in milliseconds between onProgress callbacks of a download; blocks that arrive
	 * sooner only add to transferredSize, and one last progress call after the loop reports the
	 * final count.
	 */
	private static final long DOWNLOAD_PROGRESS_INTERVAL = 500;
	/**
	 * Sleep in milliseconds between two status polls of an upload task, so upload progress
	 * callbacks come from server polls at least one second apart.
	 */
	private static final long UPLOAD_PROGRESS_INTERVAL = 1000;
	
	/**
	 * Marker bit for locally created download ids: 128 * 1024 is 131072, a single set bit (2^17).
	 * mDownloadIndex starts here and is pre-incremented, so the first download id is 131073.
	 * checkSyncTransferRequestStatus and cancelAsyncTransferRequest test (id & 131072) == 131072
	 * to route an id to the local pool instead of the server; 131073 passes, while an id of 5
	 * gives 0 and goes to the server.
	 */
	private static final long DOWNLOAD_STARTING_VALUE = 128 * 1024;
	
	/**
	 * Request field names: op, datasetId, filepath and path form the async-transfer JSON body;
	 * path, searchString, disableIndex and recursive form the search body; the four is-keys form
	 * the permission body; index, max, sortBy, copyFrom and moveFrom are query parameters.
	 */
	private static final String PARAMETER_OPERATION = "op";
	private static final String PARAMETER_DATASET_ID = "datasetId";
	private static final String PARAMETER_FILEPATH = "filepath";
	private static final String PARAMETER_PATH = "path";
	private static final String PARAMETER_COPY_FROM = "copyFrom";
	private static final String PARAMETER_MOVE_FROM = "moveFrom";
	private static final String PARAMETER_RECURSIVE = "recursive";
	private static final String PARAMETER_DISABLE_INDEX = "disableIndex";
	private static final String PARAMETER_SEARCH_STRING = "searchString";
	private static final String PARAMETER_READDIR_INDEX = "index";
	private static final String PARAMETER_READDIR_MAX = "max";
	private static final String PARAMETER_READDIR_SORTBY = "sortBy";
	private static final String PARAMETER_IS_READONLY = "isReadOnly";
	private static final String PARAMETER_IS_HIDDEN = "isHidden";
	private static final String PARAMETER_IS_SYSTEM = "isSystem";
	private static final String PARAMETER_IS_ARCHIVE = "isArchive";
	/**
	 * Header names rather than query parameters: addAttributeInHeader sends the user id, session
	 * handle and service ticket under these keys on every request.
	 */
	private static final String PARAMETER_USER_ID = "x-ac-userId";
	private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
	private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";
	
	/**
	 * /async is used bare for creating (POST) and listing (GET) transfer requests, and with a
	 * request id appended for status (GET) and cancel (DELETE); /search is followed by the dataset
	 * id and one of the three search commands.
	 */
	private static final String URL_PREFIX_ASYNC_FILE_TRANSFER = "/async";
	private static final String URL_PREFIX_SEARCH_FILE = "/search";
	/**
	 * Several directory operations share /dir, so those requests differ only in HTTP method and
	 * query: GET reads, PUT creates, DELETE removes, and POST with copyFrom or moveFrom copies or
	 * moves.
	 */
	private static final String URL_PREFIX_READ_DIRECTORY = "/dir";
	private static final String URL_PREFIX_MAKE_DIRECTORY = "/dir";
	
	private static final String URL_PREFIX_READ_DIRECTORY_METADATA = "/dirmetadata";
	private static final String URL_PREFIX_DELETE_DIRECTORY = "/dir";
	
	private static final String URL_PREFIX_COPY_DIRECTORY = "/dir";
	private static final String URL_PREFIX_MOVE_DIRECTORY = "/dir";
	
	/**
	 * The same split applies to /file: GET downloads, DELETE removes and POST with a copyFrom or
	 * moveFrom query copies or moves; /filemetadata is read by GET and written by PUT in
	 * setFilePermission.
	 */
	private static final String URL_PREFIX_DOWNLOAD_FILE = "/file";
	private static final String URL_PREFIX_READ_FILE_METADATA = "/filemetadata";
	
	private static final String URL_PREFIX_DELETE_FILE = "/file";
	private static final String URL_PREFIX_COPY_FILE = "/file";
	private static final String URL_PREFIX_MOVE_FILE = "/file";
	
	/**
	 * Used only after the fixed remote-execute namespace, followed by the device id, executable
	 * name, app key and minimum version as path segments.
	 */
	private static final String URL_PREFIX_REXE_EXECUTE = "/execute";
	
	private static final String HTTP_HEADER_CONTENT_TYPE_JSON = "application/json";
	private static final String NO_ACCOUNT_EXCEPTION = "No AcerID was found.";
	/**
	 * Message of the state exception thrown whenever ensureCcdiClient fails, which happens while
	 * the service client is not bound.
	 */
	private static final String NOT_INIT_EXCEPTION = "This method must be called after initSDK";
	
	protected static final String NO_DRIVE_ID_EXCEPTION = "drive id not existed.";
	
	/**
	 * Search error codes are kept as strings and compared with the err field of a search error
	 * response in getSearchErrorMessage; a code outside this table leaves the caller's default
	 * message.
	 */
	private static final String RF_SEARCH_ERR_NOT_IMPLEMENTED_CODE = "-14530";
	private static final String RF_SEARCH_ERR_NOT_IMPLEMENTED_MESSAGE = "Initially, there will be no implementation for the orbe.";
	
	private static final String RF_SEARCH_ERR_DATASETID_DOES_NOT_EXIST_CODE = "-14532";
	private static final String RF_SEARCH_ERR_DATASETID_DOES_NOT_EXIST_MESSAGE = "The datasetId provided does not exist.";
	
	private static final String RF_SEARCH_ERR_PATH_DOES_NOT_EXIST_CODE = "-14533";
	private static final String RF_SEARCH_ERR_PATH_DOES_NOT_EXIST_MESSAGE = "The <path> in the request does not exist in target device.";
	
	private static final String RF_SEARCH_ERR_FOLDER_ACCESS_DENIED_CODE = "-14534";
	private static final String RF_SEARCH_ERR_FOLDER_ACCESS_DENIED_MESSAGE = "Access denied by remote file module.";
	
	private static final String RF_SEARCH_ERR_FOLDER_NO_PERMISSION_CODE = "-14535";
	private static final String RF_SEARCH_ERR_FOLDER_NO_PERMISSION_MESSAGE = "Access to <path> denied by the target device OS.";
	
	private static final String RF_SEARCH_ERR_MAX_ONGOING_SEARCHES_CODE = "-14536";
	private static final String RF_SEARCH_ERR_MAX_ONGOING_SEARCHES_MESSAGE = "Too many searches ongoing to satisfy this request. Wait and try again.";
	
	private static final String RF_SEARCH_ERR_SEARCH_QUEUE_ID_INVALID_CODE = "-14537";
	private static final String RF_SEARCH_ERR_SEARCH_QUEUE_ID_INVALID_MESSAGE = "The searchQueueId provided is not recognized.";
	
	private static final String RF_SEARCH_ERR_START_INDEX_JUMPED_BACKWARDS_CODE = "-14538";
	private static final String RF_SEARCH_ERR_START_INDEX_JUMPED_BACKWARDS_MESSAGE = "The startIndex provided was less than a startIndex previously received.";
	
	private static final String RF_SEARCH_ERR_START_INDEX_JUMPED_FORWARDS_CODE = "-14539";
	private static final String RF_SEARCH_ERR_START_INDEX_JUMPED_FORWARDS_MESSAGE = "The startIndex provided skips over entries never returned. (likely App bug).";
	
	/**
	 * Last path segment of the three search endpoints: begin returns the searchQueueId, and get
	 * and end then pass that id as a query parameter.
	 */
	private static final String SEARCH_COMMAND_BEGIN = "begin";
	private static final String SEARCH_COMMAND_GET = "get";
	private static final String SEARCH_COMMAND_END = "end";
	/**
	 * String sentinels returned by the id lookups when nothing matches; callers detect them with
	 * equals against these constants.
	 */
	private static final String INVALID_DEVICE_ID = "-1";
	private static final String INVALID_DATASET_ID = "-1";
	private static final String INVALID_SEARCH_QUEUE_ID = "-1";
	/**
	 * Format for addressing a syncbox through its storage drive: getSyncboxPath turns driveId 7
	 * and path a/b into [syncbox:7]/a/b, which is then URL-encoded like any other path.
	 */
	private static final String SYNCBOX_PREFIX = "[syncbox:%s]";
	
	protected static String TAG;
	
	private Context mContext;
	/**
	 * Refreshed from the service client by every ensureCcdiClient call and sent as a header;
	 * getDrives relies on it being set before the linked-device and storage queries.
	 */
	private long mUserId;
	/**
	 * Base of every REST URL, copied from the local HTTP info's urlPrefix in ensureCcdiClient;
	 * newRestfulUrl prepends it to each path.
	 */
	private String mBaseUrl;
	/**
	 * Created once in the constructor and filled in place by getLocalHttpInfo on each
	 * ensureCcdiClient call; its session handle and service ticket become request headers.
	 */
	private CcdiClient.LocalHttpInfo mLocalHttpInfo;
	protected CcdiClient mCcdiClient;
	
	/**
	 * Raw results of the last getDrives run. getRemoteFileDrives and getSyncbox add no drives if
	 * any of the three is null, and getDeviceIdByDriveId walks the device list to resolve a drive
	 * to its device.
	 */
	private List<CcdiRpc.LinkedDeviceInfo> mLinkedDeviceInfoList;
	private ArrayList<VsDirectoryServiceTypes.DatasetDetail> mDatasetDetailList;
	private List<VsDirectoryServiceTypes.UserStorage> mStorageInfoList;
	
	/**
	 * Drives returned by getDrives; the same list object is cleared and refilled on each call, so
	 * a caller holding the returned list sees later refreshes.
	 */
	protected List<RemoteFileAccess.DriveInfo> mDriveInfoList;
	/**
	 * Maps a drive id to its dataset. Remote-file drives are keyed by the dataset's cluster id and
	 * the syncbox drive by its dataset id; an empty map is the signal several lookups use to call
	 * getDrives first.
	 */
	private HashMap<Long, VsDirectoryServiceTypes.DatasetDetail> mDriveIdMapping;
	/**
	 * Local transfer tasks by request id. downloadAsync adds every download and uploadAsync adds
	 * an upload only when a listener is given; upload tasks remove themselves when they finish or
	 * are cancelled, while download entries stay and keep answering status queries after the task
	 * ends.
	 */
	private HashMap<String, FileTransferTask> mTransferTaskPool;
	/**
	 * Leading path segment of almost every request URL; launchRemoteExecutable uses the fixed
	 * remote-execute namespace instead.
	 */
	protected String mNamespace;
	
	/**
	 * Counter behind download request ids; each downloadAsync pre-increments it, so ids run
	 * 131073, 131074 and onward, carrying the marker bit of DOWNLOAD_STARTING_VALUE while the
	 * counter stays below 262144.
	 */
	private long mDownloadIndex = DOWNLOAD_STARTING_VALUE;
	

	/**
	 * Values for the leading URL segment; within this class only NAMESPACE_REMOTE_EXECUTE is
	 * referenced directly, by launchRemoteExecutable.
	 */
	public static class UrlNamespace {
		public static final String NAMESPACE_REMOTE_FILE = "/rf";
		public static final String NAMESPACE_REMOTE_EXECUTE = "/rexe";
		public static final String NAMESPACE_DOCS = "/clouddoc";
		public static final String NAMESPACE_MEDIA = "/media_rf";
		
		
	}
	
	/**
	 * Builds the service client and empty collections but contacts nothing; request methods fail
	 * with the not-initialised exception until the client reports bound, and that exception's
	 * message ties this to initSDK.
	 */
	public RemoteFileCore(Context context) {
		
		this.mContext = context;
		mLocalHttpInfo = new CcdiClient.LocalHttpInfo();
		mCcdiClient = new CcdiClient(mContext);
		mDriveInfoList = new ArrayList<RemoteFileAccess.DriveInfo>();
		mDriveIdMapping = new HashMap<Long, VsDirectoryServiceTypes.DatasetDetail>();
		
		mTransferTaskPool = new HashMap<String, RemoteFileCore.FileTransferTask>();
		
		
	}
	
	public void initSDK(CcdiClient.OnSDKInitListener listener) throws AcerCloudIllegalArgumentException, AcerCloudIllegalStateException {
		mCcdiClient.initSDK(listener, false);
	}
	
	public void deinitSDK() throws AcerCloudIllegalStateException {
		mCcdiClient.deInitSDK();
	}

	
	/**
	 * Rebuilds the drive list from scratch. Both the list and the id map are cleared before the
	 * sign-in check, so a failed call leaves them empty and the next lazy lookup tries getDrives
	 * again.
	 */
	public List<RemoteFileAccess.DriveInfo> getDrives() throws AcerCloudException {
		mDriveIdMapping.clear();
		mDriveInfoList.clear();
		
		//check user is logged in and initialized ccdi client
		if (!isSignedInAcerCloud())
			throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
		// Must run before the queries below, because it loads mUserId, which the device and
		// storage lookups pass to the service client.
		if (!ensureCcdiClient())
			throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
		
		try {
		
			//get and store device info, storage info, dataset info
			getDeviceInfoList();
			// All three lists must be loaded before the drives are built, since
			// getRemoteFileDrives and getSyncbox both read them.
			getStorageInfoList();
			getDatasetInfoList();
			
			//build drive info
			getRemoteFileDrives();
			// Runs after getRemoteFileDrives, so the syncbox drive is appended last and keyed by
			// its dataset id rather than a cluster id.
			getSyncbox();
			
		} catch (AcerCloudException ace) {
			// Typed exceptions pass through unchanged; anything else becomes the base exception
			// type, keeping only its message.
			throw ace;
		} catch (Exception e) {
			L.e(TAG, "Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		}
		return mDriveInfoList;
	}

	/**
	 * Check if a Dataset is a Syncbox by DatasetInfo
	 * @param dataset Dataset information
	 * @return true if the dataset is a syncbox with an archive storage
	 */
	private boolean isSyncboxDataset(VsDirectoryServiceTypes.DatasetDetail dataset){
		// A dataset counts as a syncbox only with the syncbox type and at least one archive
		// storage id, since getSyncboxStorageId and getSyncbox read index 0 of that list.
		if(dataset != null && 
				dataset.getDatasetType() == VsDirectoryServiceTypes.DatasetType.SYNCBOX && 
				dataset.getArchiveStorageDeviceIdCount() > 0)
			return true;
		else
			return false;
	}
	
	/*
	 * true: if driveId is an id of a valid syncbox dataset
	 * false: otherwise
	 */
	private boolean isSyncboxByDriveId(long driveId){
		// An empty map triggers a full getDrives; if that fails the drive is treated as not a
		// syncbox, and the caller goes on to its ordinary dataset lookup.
		if(mDriveIdMapping.isEmpty()){
			L.i(TAG, "Drive Id Mapping doesn't exist when check Syncbox, will create it.");
			try {
				getDrives();
			} catch (AcerCloudException e) {
				e.printStackTrace();
				return false;
			}
		}	
		
		VsDirectoryServiceTypes.DatasetDetail dataset = mDriveIdMapping.get(driveId);
		return isSyncboxDataset(dataset);
			
	}
	
	private String getSyncboxPath(String deviceOrignalPath, long driveId){
		// Returns null for a null path or for -1, the value getSyncboxStorageId and
		// getSyncboxDriveId use for no drive.
		if(deviceOrignalPath == null || driveId == -1L)
			return null;
		
		return String.format(SYNCBOX_PREFIX, String.valueOf(driveId)) + "/" + deviceOrignalPath;
	}
	
	/**
	 * Resolves a syncbox drive to the drive that holds its files. The archive storage device id
	 * equals the cluster id of the parent Device Storage dataset, as matched in getSyncbox, and
	 * remote-file drives are keyed by cluster id, so callers pass the result straight to
	 * getDatasetIdByDriveId. Returns -1 when the syncbox id is not in the map.
	 */
	private long getSyncboxStorageId(long syncboxDriveId){
		VsDirectoryServiceTypes.DatasetDetail dataset = mDriveIdMapping.get(syncboxDriveId);
		if(dataset == null)
			return -1L;
		else{
			//Get the AoP storageId from syncbox datasetinfo
			return dataset.getArchiveStorageDeviceId(0);
		}
	}
	
	/**
	 * Get drive information which are stored in mDatasetDetailList, mStorageInfoList, mLinkedDeviceInfoList.
	 * @throws AcerCloudException
	 */
	private void getRemoteFileDrives() throws AcerCloudException {
		
		// If any of the three queries gave null, no drives are added and no exception is raised,
		// so getDrives returns an empty list.
		if(mDatasetDetailList == null || mStorageInfoList == null || mLinkedDeviceInfoList == null)
			return;
		
		// Builds one drive for every dataset on each storage with remote file access enabled,
		// matched by cluster id; a dataset named exactly Music is skipped. Datasets sharing a
		// cluster id all enter the list, but only the last stays in the map, since the map key is
		// that cluster id.
		for(VsDirectoryServiceTypes.UserStorage storageInfo : mStorageInfoList){
			if(storageInfo.getFeatureRemoteFileAccessEnabled()){
				// Ignore Music Dataset
				String DATASET_MUSIC = "Music";
				long storageClusterId = storageInfo.getStorageClusterId();
				for(VsDirectoryServiceTypes.DatasetDetail datasetInfo : mDatasetDetailList){
					long datasetClusterId = datasetInfo.getClusterId();
					String datasetName = datasetInfo.getDatasetName();
					if(storageClusterId == datasetClusterId){
						if(!datasetName.equals(DATASET_MUSIC)){
							// May be null when no linked device has the storage's cluster id as
							// its device id; it is passed on as is.
							CcdiRpc.LinkedDeviceInfo deviceInfo = getDeviceInfoByUserStorage(storageInfo);
							RemoteFileAccess.DriveInfo aDrive = new RemoteFileAccess.DriveInfo();
							aDrive.parseRemoteFile(datasetInfo, deviceInfo);
							mDriveInfoList.add(aDrive);
							// Sets the drive id to the dataset's cluster id, the value callers
							// later pass back as driveId, and keys the map with the same number.
							addDriveToMapping(aDrive, datasetInfo);
							
						}
					}
					
						
				}
			}
		}
		
	}
	
	/**
	 * Find the syncbox whose parent storage has remote file access enabled.
	 * Only the first matching syncbox is added.
	 * @throws AcerCloudException
	 */
	private void getSyncbox() throws AcerCloudException{
		if(mDatasetDetailList == null || mStorageInfoList == null || mLinkedDeviceInfoList == null)
			return;
		
		String SYNCBOX_DATASET = "Device Storage";	//The parent dataset 
		// of a syncbox is assumed to be "Device Storage".
		final String DRIVE_NAME = "Syncbox"; //The drive name is always set to "Syncbox".
		
		// Walks syncbox datasets in list order; for each, looks for a parent named Device Storage
		// whose cluster id equals the syncbox's first archive storage id, then the storage entry
		// of that cluster. The method returns as soon as that storage entry is found, even when
		// remote file access is off there, so at most one syncbox drive is added.
		for(VsDirectoryServiceTypes.DatasetDetail datasetInfo : mDatasetDetailList){
			if(isSyncboxDataset(datasetInfo)){
				for(VsDirectoryServiceTypes.DatasetDetail parent : mDatasetDetailList){
					//Find the parent dataset,which is "Device Storage".
					if(parent.getDatasetName().equals(SYNCBOX_DATASET) && 
							datasetInfo.getArchiveStorageDeviceId(0) == parent.getClusterId()){
						
						//Find the right parent, then go over all the Storage list to find the right child.
						for(VsDirectoryServiceTypes.UserStorage storageInfo : mStorageInfoList){
							if(storageInfo.getStorageClusterId() == parent.getClusterId()){
								if(storageInfo.getFeatureRemoteFileAccessEnabled()){
									CcdiRpc.LinkedDeviceInfo deviceInfo = getDeviceInfoByUserStorage(storageInfo);
									RemoteFileAccess.DriveInfo aDrive = new RemoteFileAccess.DriveInfo();
									aDrive.parseRemoteFile(datasetInfo, deviceInfo);
									aDrive.name = DRIVE_NAME;
									aDrive.className = DRIVE_NAME;
									aDrive.osVersion = "";	//Syncbox doesn't need to report os version.
									// Keyed by dataset id rather than cluster id, so the syncbox
									// and its parent storage drive are separate map entries when
									// the two numbers differ.
									aDrive.id = datasetInfo.getDatasetId();
									mDriveInfoList.add(aDrive);
									mDriveIdMapping.put(aDrive.id, datasetInfo);
								}
								return;
							}
						}
					}
				}
				
				
			}
		}	
	}
	
	/**
	 * Get internet clipboard drives information which are stored in mDatasetDetailList, mStorageInfoList, mLinkedDeviceInfoList.
	 * @throws AcerCloudException
	 */
	private void getInternetClipboardDrives() throws AcerCloudException{
		if(mDatasetDetailList == null || mStorageInfoList == null || mLinkedDeviceInfoList == null)
			return;
		
		// Finds the dataset named Internet Clipboard by exact name; when none exists one is
		// created through the service client, and a negative id from that call aborts with an
		// exception.
		VsDirectoryServiceTypes.DatasetDetail datasetInternetClipboard = null;
		for(VsDirectoryServiceTypes.DatasetDetail datasetInfo : mDatasetDetailList){
			L.e(TAG, "dataset.getDatasetName():" + datasetInfo.getDatasetName());
			if(datasetInfo.getDatasetName().equals("Internet Clipboard")){
				datasetInternetClipboard = datasetInfo;
				break;
			}	
		}
		
		long datasetId_ic = -1L;
		if(datasetInternetClipboard == null){
			datasetId_ic = mCcdiClient.addDataset();
			if(datasetId_ic < 0)
				throw new AcerCloudException("Dataset cannot be added.");
		}
			
		
		// Reloads the dataset list so a just-created dataset appears in it. When the dataset was
		// found in the first pass, datasetId_ic is still -1, so the loop below leaves the earlier
		// match in place unless some dataset has id -1.
		getDatasetInfoList();
		if(mDatasetDetailList == null){
			L.e(TAG, "Cannot retrieve dataset list.");
			return;
		}
			
		for(VsDirectoryServiceTypes.DatasetDetail dataset : mDatasetDetailList){
			if(dataset.getDatasetId() == datasetId_ic){
				datasetInternetClipboard = dataset;
				break;
			}
		}
		
		//Initialize internet clipboard driver
		RemoteFileAccess.DriveInfo aDrive = new RemoteFileAccess.DriveInfo();
		aDrive.parseInterClipboard(datasetInternetClipboard);
		
		// Unlike ordinary drives, the id here comes from parseInterClipboard, and the map key is
		// that id.
		mDriveInfoList.add(aDrive);
		mDriveIdMapping.put(aDrive.id, datasetInternetClipboard);
		
	}
	/**
	 * Asks for linked devices with (true, true) first and repeats with (true, false) when that
	 * gives null or nothing, so an empty first answer costs a second call.
	 */
	private void getDeviceInfoList() throws AcerCloudException {
		try {
			mLinkedDeviceInfoList = mCcdiClient.getLinkedDevices(mUserId, true, true);
			if(mLinkedDeviceInfoList == null || mLinkedDeviceInfoList.size() == 0)
				mLinkedDeviceInfoList = mCcdiClient.getLinkedDevices(mUserId, true, false);
		} catch (AcerCloudException ace) {
			throw ace;
		}
	}
	
	/**
	 * Same fallback pattern for storage: listUserStorage with true, then with false if the first
	 * list is null or empty.
	 */
	private void getStorageInfoList() throws AcerCloudException {
		try {
			mStorageInfoList = mCcdiClient.listUserStorage(mUserId, true);
			if(mStorageInfoList == null || mStorageInfoList.size() == 0)
				mStorageInfoList = mCcdiClient.listUserStorage(mUserId, false);
		} catch (AcerCloudException ace) {
			throw ace;
		}
	}

	/**
	 * Get dataset information which are stored in mDatasetDetailList.
	 * @throws AcerCloudException
	 */
	private void getDatasetInfoList() throws AcerCloudException {
		boolean isTryUseCache = false;
		
		//try to get dataset detail by fresh query
		try {
			// A fresh query is tried first; only an IO exception with error code -9032 switches to
			// the cached query, and every other failure propagates to getDrives.
			mDatasetDetailList = mCcdiClient.listOwnedDataSetsDetail(false);
		} catch (AcerCloudIOException e) {
			if(e.getErrorCode() == -9032)
				isTryUseCache = true;
			else
				throw e;
		} catch(AcerCloudException ace) {
			throw ace;
		}
		
		//try to get dataset detail by cached query
		if(isTryUseCache)
			try {
				L.i(TAG, "try to list dataset detail by cache");
				mDatasetDetailList = mCcdiClient.listOwnedDataSetsDetail(true);
			} catch (AcerCloudException ace) {
				throw ace;
			}
	}

	/**
	 * Linear search pairing a storage with the linked device whose device id equals the storage
	 * cluster id; returns the first match or null. It reads mLinkedDeviceInfoList without a null
	 * check and is called only after the callers' null guards.
	 */
	private CcdiRpc.LinkedDeviceInfo getDeviceInfoByUserStorage(VsDirectoryServiceTypes.UserStorage storageInfo){
		long deviceId = storageInfo.getStorageClusterId();
		CcdiRpc.LinkedDeviceInfo deviceInfo = null;
		Iterator<CcdiRpc.LinkedDeviceInfo> itr = mLinkedDeviceInfoList.iterator();
		while (itr.hasNext()) {
			CcdiRpc.LinkedDeviceInfo aDeviceInfo = itr.next();
			if (aDeviceInfo.getDeviceId() == deviceId) {
				deviceInfo = aDeviceInfo;
				break;
			}
		}
		return deviceInfo;
	}
	
	/**
	 * Setting the id and the map key from the same cluster id keeps the list entry and the map
	 * entry in step for later lookups.
	 */
	private void addDriveToMapping(
			RemoteFileAccess.DriveInfo aDrive,
			VsDirectoryServiceTypes.DatasetDetail datasetInfo) {
		aDrive.id = datasetInfo.getClusterId();
		mDriveIdMapping.put(aDrive.id, datasetInfo);
	}
	
	/**
	 * Returns the DriveInfo object by scanning the list rather than the map; an empty list
	 * triggers getDrives, and a failure there returns null. With two drives of the same id, the
	 * first in list order wins.
	 */
	protected RemoteFileAccess.DriveInfo getDriveInfoByDriveId(long driveId) {
		RemoteFileAccess.DriveInfo driveInfo = null;
		if (mDriveInfoList.isEmpty()) {
			L.i(TAG, "Drive Id Mapping doesn't exist, will create it.");
			try {
				getDrives();
			} catch (AcerCloudException e) {
				e.printStackTrace();
				return driveInfo;
			}
		}
		Iterator<RemoteFileAccess.DriveInfo> itr = mDriveInfoList.iterator();
		while (itr.hasNext()) {
			RemoteFileAccess.DriveInfo aDrive = itr.next();
			if (aDrive.id == driveId) {
				driveInfo = aDrive;
				break;
			}
		}
		return driveInfo;
	}
	
	/**
	 * Resolves a drive id to its dataset id as a decimal string, or -1 when the map has no such
	 * key or the lazy getDrives fails. For a syncbox, callers first swap in the storage id, so the
	 * dataset found belongs to the storage drive.
	 */
	private String getDatasetIdByDriveId(long driveId) {
		String datasetId = INVALID_DATASET_ID;
		if (mDriveIdMapping.isEmpty()) {
			L.i(TAG, "Drive Id Mapping doesn't exist, will create it.");
			try {
				getDrives();
			} catch (AcerCloudException e) {
				e.printStackTrace();
				return datasetId;
			}
		}
		VsDirectoryServiceTypes.DatasetDetail datasetInfo = mDriveIdMapping
				.get(driveId);
		if (datasetInfo != null) {
			datasetId = String.valueOf(datasetInfo.getDatasetId());
		}

		return datasetId;
	}
	
	/**
	 * Finds the drive's dataset, then the linked device whose device id equals that dataset's
	 * cluster id, and returns it as a string, or -1 if either step fails. A non-empty map means
	 * getDrives got all three lists, so the device list it walks is not null.
	 */
	private String getDeviceIdByDriveId(long driveId) {
		String deviceId = INVALID_DEVICE_ID;
		if (mDriveIdMapping.isEmpty()) {
			L.i(TAG, "Drive Id Mapping doesn't exist, will create it.");
			try {
				getDrives();
			} catch (AcerCloudException e) {
				e.printStackTrace();
				return deviceId;
			}
		}
		
		VsDirectoryServiceTypes.DatasetDetail datasetInfo = mDriveIdMapping.get((driveId));
		if (datasetInfo != null) {
			Iterator<CcdiRpc.LinkedDeviceInfo> itr = mLinkedDeviceInfoList.iterator();
			while (itr.hasNext()) {
				CcdiRpc.LinkedDeviceInfo deviceInfo = itr.next();
				if ((deviceInfo != null) && (deviceInfo.getDeviceId() == datasetInfo.getClusterId())) {
					deviceId = String.valueOf(deviceInfo.getDeviceId());
					return deviceId;
				} else {
					continue;
				}
			}
		}
		
		return deviceId;
	}
	
	/*
	 * Get the list of files (name, modification time and create time, etc)
	 * under a specific directory.
	 */
	public List<RemoteFileAccess.FileInfo> readDirectory(long driveId, String readPath, long index, long max, String sortBy) throws AcerCloudException {
		// Paging and sort values go in the query string: index and max are sent only when at least
		// 1, sortBy only when non-null. For a syncbox the driveId is replaced by its storage id
		// before both the URL and parseDirectory.
		HttpURLConnection connection = null;
		List<RemoteFileAccess.FileInfo> fileInfoList = null;
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}
			if (readPath == null) {
				throw new AcerCloudIllegalArgumentException("readPath cannot be null.");
			}
			
			// Strips one leading slash so the path joins after the dataset segment; a bare / is
			// kept and sent encoded.
			String process_readPath = removeStartingSlash(readPath);
			
			//[syncbox] Convert to storageId and the original path in syncbox
			if(isSyncboxByDriveId(driveId)){
				process_readPath = getSyncboxPath(process_readPath, driveId);
				driveId = getSyncboxStorageId(driveId);
			}

			StringBuilder urlPrefix = new StringBuilder(
					mNamespace)
					.append(URL_PREFIX_READ_DIRECTORY)
					.append("/");
			// A drive unknown to the map yields -1, which goes into the URL unchecked here, so the
			// server's reply decides the outcome.
			String datasetId = getDatasetIdByDriveId(driveId);
			urlPrefix.append(datasetId).append("/");
			// An empty path adds nothing after the dataset id and its trailing slash.
			if (process_readPath != null && process_readPath.length() > 0) {
				urlPrefix.append(URLEncoder.encode(process_readPath, "UTF-8"));
			}
			StringBuilder url = newRestfulUrl(urlPrefix.toString());
			if (url == null) {
				L.e(TAG, "can't create http request");
				return fileInfoList;
			}

			// Every parameter is prefixed with &, so with index 2, max 50 and no sortBy the query
			// reads ?&index=2&max=50; with no parameters the URL ends in a bare ?.
			url.append("?");
			if (index >= 1) {
	
				url.append("&");
				url.append(PARAMETER_READDIR_INDEX).append("=")
						.append(URLEncoder.encode(Long.toString(index), "UTF-8"));
			}
			if (max >= 1) {
	
				url.append("&");
				url.append(PARAMETER_READDIR_MAX).append("=")
						.append(URLEncoder.encode(Long.toString(max), "UTF-8"));
			}
			if (sortBy != null) {
	
				url.append("&");
				url.append(PARAMETER_READDIR_SORTBY).append("=")
						.append(URLEncoder.encode(sortBy, "UTF-8"));
			}
			
			String request = url.toString();
			URL urlObj = new URL(request);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("GET");
			addAttributeInHeader(connection);
			addParameterInRequest(connection);
			// getResponseCode sends the request; the body is then read for success and error
			// statuses alike, and the error mapping below uses it.
			int statusCode = connection.getResponseCode();
			String response = Utils.getResponseString(connection);
			L.i(TAG, "statusCode = " + statusCode + ", response = " + response);
			// A 200 with a null body gives a null list and is reported as a parse exception; a
			// body without fileList still gives an empty list, not an error.
			if (statusCode == 200) {
				fileInfoList = parseDirectory(driveId, response);
				if(fileInfoList == null){
					throw new AcerCloudParseException("Parse json result failed.");
				}
			} else {
				// Statuses without their own case, such as 403, keep the text unknown exception;
				// 404, 400 and 500 prefer the server's errMsg, while 401 always gives auth error.
				// The exception carries the status code in every case.
				String message = "unknown exception.";
				switch (statusCode) {
				case 404:
					message = getErrorMessage(response, "dataset id or path does not exist.");
					break;
				case 401:
					message = "auth error";
					break;
				case 400:
					message = getErrorMessage(response, "other client errors.");
					break;
				case 500:
					message = getErrorMessage(response, "other server errors");
					break;
				default:
					break;
				}
				throw new AcerCloudNetworkException(message, statusCode);
			}
		} catch (AcerCloudException ace) {
			// Typed exceptions thrown above pass through; other IO errors become the IO type and
			// any other exception the base type, each keeping only the message. The connection is
			// disconnected in finally whatever the outcome.
			throw ace;
		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (Exception e) {
			L.e(TAG, "Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return fileInfoList;
	}

	/**
	 * Returns null only for a null body; the list is created before parsing, so malformed JSON
	 * yields the list built so far, possibly empty. Entries that fail to parse are skipped one by
	 * one, and when this instance is an InternetClipboardDataset and the drive is its clipboard,
	 * entries use the parseVcs form.
	 */
	private List<RemoteFileAccess.FileInfo> parseDirectory(long driveId, String result) {
		List<RemoteFileAccess.FileInfo> fileInfoList = null;
		if (result != null) {
			try {
				fileInfoList = new ArrayList<RemoteFileAccess.FileInfo>();
				JSONObject jsonObjResult = new JSONObject(result);
				if (jsonObjResult.has("fileList")) {
					JSONArray jsonArrayFileList = jsonObjResult.getJSONArray("fileList");
					if (jsonArrayFileList.length() > 0) {
						for (int indexFile = 0; indexFile < jsonArrayFileList.length(); indexFile++) {
							JSONObject jsonObjFile = jsonArrayFileList.getJSONObject(indexFile);
							if(jsonObjFile != null){
								RemoteFileAccess.FileInfo fileInfo = new RemoteFileAccess.FileInfo();
								try {
									//Internet Clipboard part
									if(this instanceof InternetClipboardDataset && ((InternetClipboardDataset)this).isInternetClipboard(driveId))
										fileInfo.parseVcs(jsonObjFile);
									else
										fileInfo.parse(jsonObjFile);
								} catch (AcerCloudException e) {
									e.printStackTrace();
									continue;
								}
								fileInfoList.add(fileInfo);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return fileInfoList;
	}

	/**
	 * Creates a directory with a PUT on /dir and no request body written. 200 is success; 409
	 * comes back as the network exception with the server's message, so callers that accept an
	 * existing directory must check the status code.
	 */
	public boolean makeDirectory(long driveId, String createPath)
			throws AcerCloudException {
		HttpURLConnection connection = null;
		boolean result = false;
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}
			if (createPath == null) {
				throw new AcerCloudIllegalArgumentException(
						"createPath cannot be null.");
			}
			
			String process_createPath = removeStartingSlash(createPath);
			
			//[syncbox] Convert to storageId and the original path in syncbox
			if(isSyncboxByDriveId(driveId)){
				
				
				process_createPath = getSyncboxPath(process_createPath, driveId);
				
				
				
				driveId = getSyncboxStorageId(driveId);
			}
			
			String datasetId = getDatasetIdByDriveId(driveId);
			// Here and in the other write and metadata methods a drive unknown to the map is
			// rejected before any request is made.
			if (INVALID_DATASET_ID.equals(datasetId))
				throw new AcerCloudIllegalArgumentException(
						NO_DRIVE_ID_EXCEPTION);
			
			// URLEncoder encodes slashes as %2F and spaces as +, so a nested path such as a/b
			// travels as the single segment a%2Fb after the dataset id.
			StringBuilder urlPrefix = new StringBuilder(
					mNamespace)
					.append(URL_PREFIX_MAKE_DIRECTORY)
					.append("/").append(datasetId).append("/").append(URLEncoder.encode(process_createPath, "UTF-8"));
			StringBuilder url = newRestfulUrl(urlPrefix.toString());
			if (url == null) {
				L.e(TAG, "can't create http request");
				return result;
			}

			String request = url.toString();
			URL urlObj = new URL(request);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("PUT");
			connection.setDoOutput(true); 
			connection.setDoInput(true); 
			addAttributeInHeader(connection);
			addParameterInRequest(connection);
			int statusCode = connection.getResponseCode();
			String response = Utils.getResponseString(connection);
			L.i(TAG, "httpStatusCode = " + statusCode + ", response = " + response);
			if (statusCode == 200) {
				result = true;
			} else {
				String message = "unknown exception.";
				switch (statusCode) {
				case 404:
					message = getErrorMessage(response, "dataset id does not exist or parent directory of path doesn't exist");
					break;
				case 409:
					message = getErrorMessage(response, "directory exists.");
					break;
				case 401:
					message = "auth error";
					break;
				case 400:
					message = getErrorMessage(response, "other client errors.");
					break;
				case 500:
					message = getErrorMessage(response, "other server errors");
					break;
				default:
					break;
				}
				throw new AcerCloudNetworkException(message, statusCode);
			}
		} catch (AcerCloudException ace) {
			throw ace;
		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (Exception e) {
			L.e(TAG, "Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * Same request flow as makeDirectory but with DELETE, and no recursive flag is sent.
	 */
	public boolean deleteDirectory(long driveId, String path)
			throws AcerCloudException {
		HttpURLConnection connection = null;
		boolean result = false;
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}

			if (path == null) {
				throw new AcerCloudIllegalArgumentException(
						"path cannot be null.");
			}
			
			String process_path = removeStartingSlash(path);
			
			//[syncbox] Convert to storageId and the original path in syncbox
			if(isSyncboxByDriveId(driveId)){
				process_path = getSyncboxPath(process_path, driveId);
				driveId = getSyncboxStorageId(driveId);
			}
			
			String datasetId = getDatasetIdByDriveId(driveId);
			if (INVALID_DATASET_ID.equals(datasetId))
				throw new AcerCloudIllegalArgumentException(
						NO_DRIVE_ID_EXCEPTION);
			StringBuilder urlPrefix = new StringBuilder(
					mNamespace)
					.append(URL_PREFIX_DELETE_DIRECTORY)
					.append("/").append(datasetId).append("/").append(URLEncoder.encode(process_path, "UTF-8"));
			StringBuilder url = newRestfulUrl(urlPrefix.toString());
			if (url == null) {
				L.e(TAG, "can't create http request");
				return result;
			}

			String request = url.toString();
			URL urlObj = new URL(request);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("DELETE");
			addAttributeInHeader(connection);
			addParameterInRequest(connection);
			int statusCode = connection.getResponseCode();
			String response = Utils.getResponseString(connection);
			L.i(TAG, "httpStatusCode = " + statusCode + ", response = " + response);
			if (statusCode == 200) {
				result = true;
			} else {
				String message = "unknown exception.";
				switch (statusCode) {
				case 404:
					message = getErrorMessage(response, "dataset id or path does not exist.");
					break;
				case 401:
					message = "auth error";
					break;
				case 400:
					message = getErrorMessage(response, "other client errors.");
					break;
				case 500:
					message = getErrorMessage(response, "other server errors");
					break;
				default:
					break;
				}
				throw new AcerCloudNetworkException(message, statusCode);
			}
		} catch (AcerCloudException ace) {
			throw ace;
		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (Exception e) {
			L.e(TAG, "Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * Thin wrapper: fileOperationBase does the validation, syncbox rewrite and request, with
	 * copyFrom as the query parameter.
	 */
	public boolean copyDirectory(long driveId, String newPath,
			String copyFrom) throws AcerCloudException {
		return fileOperationBase(driveId, newPath, copyFrom,
				URL_PREFIX_COPY_DIRECTORY, PARAMETER_COPY_FROM, "copyDirectory");
	}

	/**
	 * Same as copyDirectory with moveFrom as the query parameter.
	 */
	public boolean moveDirectory(long driveId, String newPath,
			String moveFrom) throws AcerCloudException {
		return fileOperationBase(driveId, newPath, moveFrom,
				URL_PREFIX_MOVE_DIRECTORY, PARAMETER_MOVE_FROM, "moveDirectory");
	}

	/**
	 * Read the absolute path of a directory. Only syncbox drives are allowed.
	 * 
	 * @param driveId
	 * @param filePath
	 * @return the absolute path of the directory
	 * @throws AcerCloudException
	 */
	public String readDirectoryMetadata(long driveId,
			String filePath) throws AcerCloudException {
		HttpURLConnection connection = null;
		String absPath = null;
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}

			if (filePath == null) {
				throw new AcerCloudIllegalArgumentException(
						"filePath cannot be null.");
			}
			
			String process_filePath = removeStartingSlash(filePath);
			
			//Only for Syncbox.
			if(isSyncboxByDriveId(driveId)){
				process_filePath = getSyncboxPath(process_filePath, driveId);
			}
			else throw new AcerCloudIllegalArgumentException("not allow.");
			
			// The driveId variable keeps the syncbox id here; the storage id is resolved inline
			// only for the dataset lookup.
			String datasetId = getDatasetIdByDriveId(getSyncboxStorageId(driveId));
			if (INVALID_DATASET_ID.equals(datasetId))
				throw new AcerCloudIllegalArgumentException(
						NO_DRIVE_ID_EXCEPTION);
			
			StringBuilder urlPrefix = new StringBuilder(
					mNamespace).append(URL_PREFIX_READ_DIRECTORY_METADATA).append("/")
					.append(datasetId).append("/").append(URLEncoder.encode(process_filePath, "UTF-8"));
			StringBuilder url = newRestfulUrl(urlPrefix.toString());
			if (url == null) {
				L.e(TAG, "can't create http request");
				return absPath;
			}

			String request = url.toString();
			URL urlObj = new URL(request);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("GET");
			addAttributeInHeader(connection);
			addParameterInRequest(connection);
			int statusCode = connection.getResponseCode();
			String response = Utils.getResponseString(connection);
			L.i(TAG, "readDirectoryMetadata() statusCode = " + statusCode
					+ ", response = " + response);
			if (statusCode == 200) {
				// A 200 body without an absPath field, or with invalid JSON, gives null and is
				// reported as a parse exception.
				absPath = parseDirectoryMetadata(response);
				if(absPath == null){
					throw new AcerCloudParseException("Parse json result failed.");
				}
			} else {
				String message = "unknown exception.";
				switch (statusCode) {
				case 404:
					message = getErrorMessage(response, "dataset id or path does not exist.");
					break;
				case 401:
					message = "auth error";
					break;
				case 400:
					message = getErrorMessage(response, "other client errors.");
					break;
				case 500:
					message = getErrorMessage(response, "other server errors");
					break;
				default:
					break;
				}
				throw new AcerCloudNetworkException(message, statusCode);
			}
		} catch (AcerCloudException ace) {
			throw ace;
		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (Exception e) {
			L.e(TAG, "Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return absPath;
	}

	/**
	 * Returns null when the body is null, not JSON, or lacks absPath; an absPath that is present
	 * but empty comes back as the empty string and passes the caller's null check.
	 */
	private String parseDirectoryMetadata(String response) {
		String absPath = null;
		if (response != null) {
			try {
				JSONObject jsonObjectResult = new JSONObject(response);
				if (jsonObjectResult.has("absPath")) {
					absPath = jsonObjectResult.optString("absPath");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				absPath = null;
			}
		}
		return absPath;
	}

	/**
	 * GET on /filemetadata; the parser gets the post-rewrite driveId, so a syncbox file is parsed
	 * as one of its storage drive.
	 */
	public RemoteFileAccess.FileMetadata readFileMetadata(long driveId,
			String filePath) throws AcerCloudException {
		HttpURLConnection connection = null;
		RemoteFileAccess.FileMetadata metaData = null;
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}

			if (filePath == null) {
				throw new AcerCloudIllegalArgumentException(
						"filePath cannot be null.");
			}
			
			String process_filePath = removeStartingSlash(filePath);
			
			//[syncbox] Convert to storageId and the original path in syncbox
			if(isSyncboxByDriveId(driveId)){
				process_filePath = getSyncboxPath(process_filePath, driveId);
				driveId = getSyncboxStorageId(driveId);
			}
			
			String datasetId = getDatasetIdByDriveId(driveId);
			if (INVALID_DATASET_ID.equals(datasetId))
				throw new AcerCloudIllegalArgumentException(
						NO_DRIVE_ID_EXCEPTION);
			
			StringBuilder urlPrefix = new StringBuilder(
					mNamespace).append(URL_PREFIX_READ_FILE_METADATA).append("/")
					.append(datasetId).append("/").append(URLEncoder.encode(process_filePath, "UTF-8"));
			StringBuilder url = newRestfulUrl(urlPrefix.toString());
			if (url == null) {
				L.e(TAG, "can't create http request");
				return metaData;
			}

			String request = url.toString();
			URL urlObj = new URL(request);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("GET");
			addAttributeInHeader(connection);
			addParameterInRequest(connection);
			int statusCode = connection.getResponseCode();
			String response = Utils.getResponseString(connection);
			L.i(TAG, "readFileMetadata() statusCode = " + statusCode
					+ ", response = " + response);
			if (statusCode == 200) {
				metaData = parseFileMetadata(driveId, response);
				if(metaData == null){
					throw new AcerCloudParseException("Parse json result failed.");
				}
			} else {
				String message = "unknown exception.";
				switch (statusCode) {
				case 404:
					message = getErrorMessage(response, "dataset id or path does not exist.");
					break;
				case 401:
					message = "auth error";
					break;
				case 400:
					message = getErrorMessage(response, "other client errors.");
					break;
				case 500:
					message = getErrorMessage(response, "other server errors");
					break;
				default:
					break;
				}
				throw new AcerCloudNetworkException(message, statusCode);
			}
		} catch (AcerCloudException ace) {
			throw ace;
		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (Exception e) {
			L.e(TAG, "Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return metaData;
	}

	/**
	 * Null input gives null, and any JSON or parse error also gives null, which readFileMetadata
	 * turns into a parse exception; clipboard drives of an InternetClipboardDataset use parseVcs.
	 */
	public RemoteFileAccess.FileMetadata parseFileMetadata(long driveId, String result) {
		RemoteFileAccess.FileMetadata fileMetaData = null;
		if (result != null) {
			try {
				fileMetaData = new RemoteFileAccess.FileMetadata();
				JSONObject jsonObjectResult = new JSONObject(result);

				//Internet Clipboard part
				if(this instanceof InternetClipboardDataset && ((InternetClipboardDataset)this).isInternetClipboard(driveId))
					fileMetaData.parseVcs(jsonObjectResult);
				else
					fileMetaData.parse(jsonObjectResult);
			} catch (JSONException e) {
				e.printStackTrace();
				fileMetaData = null;
			} catch (AcerCloudException e) {
				e.printStackTrace();
				fileMetaData = null;
			}
		}
		return fileMetaData;
	}

	/**
	 * Writes four attribute flags with a PUT of a JSON body to the same /filemetadata path that
	 * readFileMetadata reads. All four flags are always sent, so a caller changing one must pass
	 * the current values of the other three.
	 */
	public boolean setFilePermission(long driveId, String filePath,
			boolean isReadOnly, boolean isHidden, boolean isSystem,
			boolean isArchive) throws AcerCloudException {

		HttpURLConnection connection = null;
		boolean result = false;
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}
			if (filePath == null) {
				throw new AcerCloudIllegalArgumentException(
						"filePath cannot be null.");
			}
			
			String process_filePath = removeStartingSlash(filePath);
			
			//[syncbox] Convert to storageId and the original path in syncbox
			if(isSyncboxByDriveId(driveId)){
				process_filePath = getSyncboxPath(process_filePath, driveId);
				driveId = getSyncboxStorageId(driveId);
			}
				
			String datasetId = getDatasetIdByDriveId(driveId);
			if (INVALID_DATASET_ID.equals(datasetId))
				throw new AcerCloudIllegalArgumentException(
						NO_DRIVE_ID_EXCEPTION);

			
			StringBuilder urlPrefix = new StringBuilder(
					mNamespace).append(URL_PREFIX_READ_FILE_METADATA).append("/")
					.append(datasetId).append("/").append(URLEncoder.encode(process_filePath, "UTF-8"));
			StringBuilder url = newRestfulUrl(urlPrefix.toString());
			if (url == null) {
				L.e(TAG, "can't create http request");
				return result;
			}
			L.i(TAG, "datasetId = " + datasetId + ", filePath ="
					+ process_filePath + ", isReadOnly =" + isReadOnly
					+ ", isHidden = " + isHidden + ", isSystem = " + isSystem
					+ ", isArchive = " + isArchive);

			String request = url.toString();
			connection = (HttpURLConnection) new URL(request).openConnection();
			connection.setRequestMethod("PUT");

			addAttributeInHeader(connection);
			addParameterInRequest(connection);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Content-Type",
					"application/json");
		    connection.setDoOutput(true);
		    connection.setDoInput(true);
		    
		    JSONObject permissionsObj = new JSONObject();
			permissionsObj.put(PARAMETER_IS_READONLY, isReadOnly);
			permissionsObj.put(PARAMETER_IS_HIDDEN, isHidden);
			permissionsObj.put(PARAMETER_IS_SYSTEM, isSystem);
			permissionsObj.put(PARAMETER_IS_ARCHIVE, isArchive);
		    
		    // Headers and timeouts are set before getOutputStream, because HttpURLConnection
		    // refuses request properties once it is connected; the stream is closed before
		    // getResponseCode reads the reply.
		    byte[] outputInBytes = permissionsObj.toString().getBytes("UTF-8");
		    OutputStream os = connection.getOutputStream();
		    os.write(outputInBytes);
		    os.close();
			
			int statusCode = connection.getResponseCode();
			String response = Utils.getResponseString(connection);
			L.i(TAG, "httpStatusCode = " + statusCode + ", response = " + response);
			if (statusCode == 200) {
				result = true;
			} else {
				String message = "unknown exception.";
				switch (statusCode) {
				case 404:
					message = getErrorMessage(response, "dataset id or path does not exist");
					break;
				case 401:
					message = "auth error";
					break;
				case 400:
					message = getErrorMessage(response, "other client errors.");
					break;
				case 500:
					message = getErrorMessage(response, "other server errors");
					break;
				default:
					break;
				}
				throw new AcerCloudNetworkException(message, statusCode);
			}
		} catch (AcerCloudException ace) {
			throw ace;
		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (Exception e) {
			L.e(TAG, "Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return result;
	}

	/**
	 * Builds the download URL synchronously, then starts a DownloadFileTask and returns its id at
	 * once; the file is written by the background task. Any failure here, including the typed
	 * sign-in and argument errors, is rethrown as the base exception type with only its message.
	 */
	public String downloadAsync(long driveId,
			String destPath, String sourcePath, long startPos, RemoteFileAccess.OnTransferProgressListener listener) throws AcerCloudException {
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}
			if (destPath == null) {
				throw new AcerCloudIllegalArgumentException(
						"destPath cannot be null.");
			}

			String dwonloadUrl = getFileDownloadUrl(driveId, sourcePath);
			
			// Pre-increment, so the first download gets 131073; the counter is an instance field,
			// so ids are unique only within one instance.
			String requestId = String.valueOf(++mDownloadIndex);
			DownloadFileTask downloadTask = new DownloadFileTask(requestId, destPath, dwonloadUrl, startPos, listener);
			// The thread-pool executor lets several downloads run at once; the plain execute
			// branch covers platforms below Honeycomb.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			} else {
				downloadTask.execute("");
			}
			// The task is registered right after it starts; status, list and cancel calls look it
			// up here by id.
			mTransferTaskPool.put(requestId, downloadTask);

			return requestId;
		} catch (Exception e) {
			throw new AcerCloudException(e.getMessage());
		}
	}

	/**
	 * Same validation and syncbox rewrite as the other path methods, but returns the URL string
	 * instead of sending it; DownloadFileTask makes the GET later with the headers current at that
	 * time.
	 */
	private String getFileDownloadUrl(long driveId, String fileTargetPath)
			throws AcerCloudException {
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}
			if (fileTargetPath == null) {
				throw new AcerCloudIllegalArgumentException(
						"sourcePath cannot be null.");
			}
			
			String process_filePath = removeStartingSlash(fileTargetPath);
			
			if(isSyncboxByDriveId(driveId)){
				process_filePath = getSyncboxPath(process_filePath, driveId);
				driveId = getSyncboxStorageId(driveId);
			}
				
			String datasetId = getDatasetIdByDriveId(driveId);
			if (INVALID_DATASET_ID.equals(datasetId))
				throw new AcerCloudIllegalArgumentException(
						NO_DRIVE_ID_EXCEPTION);
			StringBuilder urlPrefix = new StringBuilder(
					mNamespace).append(URL_PREFIX_DOWNLOAD_FILE).append("/")
					.append(datasetId).append("/").append(URLEncoder.encode(process_filePath, "UTF-8"));
			StringBuilder url = newRestfulUrl(urlPrefix.toString());
			// A null from newRestfulUrl fails at toString and is wrapped by the catch below.
			return url.toString();
		} catch (Exception e) {
			throw new AcerCloudException(e.getMessage());
		}
	}
	
	/**
	 * Common state for download and upload tasks, read on the calling thread by the status and
	 * list methods while the background loop updates it. Status values used across both tasks are
	 * 1 init or accepted, 2 in progress, 4 complete, 8 error and 16 cancelled.
	 */
	private class FileTransferTask extends
			AsyncTask<String, Long, Integer> {
		public static final int OPERATION_DOWNLOAD = 1;
		public static final int OPERATION_UPLOAD = 2;
		
		public String requestId;
		public String targetPath;
		public int status;
		public String sourcePath;
		public long mStartPos;
		/**
		 * -1 means not yet known; downloads replace it with the response's content length and
		 * uploads with the server's reported total.
		 */
		public long totalSize = -1L;
		public long transferredSize = -1L;
		public RemoteFileAccess.OnTransferProgressListener mListener;
		/**
		 * Set by each subclass constructor; listAsyncTransferRequest and
		 * cancelAsyncTransferRequest use it to tell downloads from uploads in the shared pool.
		 */
		public int operation;

		/**
		 * Placeholder that each subclass overrides with its own transfer loop.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			return null;
		}

		/**
		 * 
		 * @param values
		 *            [0] index 0 means it's not in TRANSFER_ING state yet. So
		 *            onStart() will be called. index 1 means it's in
		 *            TRANSFER_ING state already. So onProgress() will be called.
		 *            [1] The first parameter is totalSize only if index is 0.
		 *            Otherwise, it means transferredSize.
		 */
		@Override
		protected void onProgressUpdate(Long... values) {
			L.i(TAG);
			if(mListener != null)
				if (values[0] == 0) {
					mListener.onStart(requestId, values[1]);
				} else {
					mListener.onProgress(requestId, values[1]);
				}
		}

		/**
		 * Reports the status field rather than the returned Integer, so the listener sees the last
		 * status the background loop stored.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			L.i(TAG);
			if(mListener != null) mListener.onFinish(requestId, status);
		}

		/**
		 * AsyncTask calls this instead of onPostExecute after a successful cancel; status is
		 * forced to 16 whatever the loop returned.
		 */
		@Override
		protected void onCancelled(Integer result) {
			L.i(TAG);
			status = 16; // cancelled
			if(mListener != null) mListener.onFinish(requestId, status);
		}
		
		/**
		 * The no-argument form is the only one platforms before Honeycomb call, so it mirrors the
		 * other override.
		 */
		@Override
		protected void onCancelled() {
			L.i(TAG);
			status = 16; // cancelled
			if(mListener != null) mListener.onFinish(requestId, status);
		}
	}
	
	
	/**
	 * The AsyncTask work with RemoteFileAccess.OnTransferProgressListener
	 * 
	 */
	private class DownloadFileTask extends FileTransferTask {

		/**
		 * Construct function
		 * @param requestId
		 * @param targetPath The target path that the file will be stored in the local device.
		 * @param downloadUrl Download url on device.
		 * @param startPos
		 * @param listener The listener to download file.
		 */
		public DownloadFileTask(String requestId, String targetPath, String downloadUrl, long startPos, RemoteFileAccess.OnTransferProgressListener listener) {
			// sourcePath holds the full download URL, not a device path, and targetPath the local
			// file; a startPos above 0 asks the server for a byte range.
			this.mListener = listener;
			this.sourcePath = downloadUrl;
			this.targetPath = targetPath;
			this.requestId = requestId;
			this.status = 1; // init
			this.mStartPos = startPos;
			operation = OPERATION_DOWNLOAD;
		}

		@Override
		protected Integer doInBackground(String... params) {
			
			HttpURLConnection connection = null;
			try {
				URL fileDownloadUrl = new URL(this.sourcePath);
				connection = (HttpURLConnection) fileDownloadUrl.openConnection();
				connection.setRequestMethod("GET");
				
				// Headers are added on the background thread, using the session values current
				// when the task runs.
				addAttributeInHeader(connection);
				addParameterInRequest(connection);
				
				// With startPos 1000 the header is Range: bytes=1000-, asking for everything from
				// byte 1000 to the end.
				if(this.mStartPos > 0) connection.setRequestProperty("Range", "bytes=" + this.mStartPos + "-");
				
				int httpStatusCode = connection.getResponseCode();
				
				L.i(TAG, "DownloadTask() sourcePath = " + sourcePath
						+ ", statusCode =" + httpStatusCode);
				
				
				// Only 200 and 206 count as data; any other status ends the task with status 8
				// before a local file is opened.
				if (httpStatusCode == 200 || httpStatusCode == 206) {
				
					InputStream input = connection.getInputStream();
					// The file is opened in append mode only for a 206 response, so a partial
					// response continues the existing local file and a full response replaces it.
					FileOutputStream output = new FileOutputStream(this.targetPath, httpStatusCode == 206); // append to local file only for a range response
					
					// Content length of this response, so for a 206 it is the remaining bytes, not
					// the whole file, and it is -1 when the server sends no length.
					this.totalSize = connection.getContentLength();
					this.status = 2; // downloading
					// First publish uses marker 0, which onProgressUpdate maps to onStart with the
					// total size.
					if(mListener != null) publishProgress(0L, this.totalSize);
					
					try {
						// Counts bytes of this response only, starting at 0 even when resuming, so
						// on a resume listeners see progress relative to startPos.
						this.transferredSize = 0;
						int readCount;
						byte[] readBuffer = new byte[INPUT_STREAM_BLOCK_SIZE];
						long nextProgressTime = System.currentTimeMillis() + DOWNLOAD_PROGRESS_INTERVAL;
						// read returns -1 at end of stream; a return of 0 also ends the loop.
						while ((readCount = input.read(readBuffer)) > 0) {
							// Cancellation is checked once per block, so cancel(true) stops the
							// loop within one read of up to 4096 bytes; the bytes written so far
							// stay in the local file.
							if(isCancelled()) {
								this.status = 16; // cancelled
								L.e(TAG, "DownloadTask() thread is interrupted while read buffer, finish it");
								return this.status;
							}
							output.write(readBuffer, 0, readCount);
							this.transferredSize += readCount;
							
							if(this.mListener != null){
								// With blocks arriving every 100 ms, roughly every fifth block
								// triggers onProgress, since the next allowed time moves 500 ms
								// past each publish.
								if(System.currentTimeMillis() >= nextProgressTime){
									publishProgress(1L, this.transferredSize);
									nextProgressTime = System.currentTimeMillis() + DOWNLOAD_PROGRESS_INTERVAL;
								}
								
							}
						}
						if(isCancelled()) {
							this.status = 16; // cancelled
							L.e(TAG, "DownloadTask() thread is interrupted after read buffer, finish it");
							return this.status;
						}
						// Final publish after the loop, so a listener sees the last byte count
						// even when the loop ended between intervals.
						if(this.mListener != null) publishProgress(1L, this.transferredSize);
					} catch (IOException e) {
						e.printStackTrace();
						this.status = 8; // error
						return this.status;
					} finally {
						if (input != null) {
							input.close();
						}
						if (output != null) {
							output.close();
						}
					}
				
					
					// Reached only when the stream drained without cancellation or an IO error.
					this.status = 4; // complete
				} else {
					this.status = 8; // error
					return this.status;
				}
			} catch (IOException e) {
				// Covers failures to connect, to open the local file and to close the streams in
				// the inner finally; each sets status 8.
				this.status = 8; // error
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return this.status;
		}
	}

	/**
	 * Moves no bytes itself: the transfer runs as the server-side request created by
	 * createAsyncTransferReqeust, and this task only polls that request's status to drive listener
	 * callbacks.
	 */
	private class UploadFileTask extends FileTransferTask {

		/**
		 * Construct function
		 * @param requestId
		 * @param targetPath The target path that the file will be uploaded to.
		 * @param sourcePath  The absolute path of local file
		 * @param listener  The listener to upload file.
		 */
		public UploadFileTask(String requestId, String targetPath, String sourcePath, RemoteFileAccess.OnTransferProgressListener listener) {
			this.mListener = listener;
			this.sourcePath = sourcePath;
			this.targetPath = targetPath;
			this.requestId = requestId;
			this.status = 1; // accepted
			operation = OPERATION_UPLOAD;
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			try {
				// 1: accepted, 2: in progress
				while (status == 2 || status == 1) {
					if(isCancelled()) {
						this.status = 16; // cancelled
						L.e(TAG, "DownloadTask() thread is interrupted while read buffer, finish it");
						return this.status;
					}
					try {
						// cancel(true) interrupts this sleep; the interruption is swallowed, one
						// more status poll runs, and the next loop pass sees isCancelled and
						// returns 16.
						Thread.sleep(UPLOAD_PROGRESS_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Each pass asks for the request's status; an exception from that call leaves
					// the loop, and the task returns the last status it stored.
					RemoteFileAccess.RequestStatus info = checkSyncTransferRequestStatus(requestId);
					this.totalSize = info.totalSize;
					// onStart fires once, on the first poll where the server reports 2 while the
					// local status is still 1, and onProgress fires on that same poll; every later
					// poll that stays at 2 fires onProgress.
					if (info.status == 2 && this.status == 1 && mListener != null) {
						publishProgress(0L, this.totalSize);
					}
					this.transferredSize = info.transferredSize;
					// Any status other than 1 or 2 ends the loop at its next test.
					this.status = info.status;
					if (this.status == 2) {
						if(mListener != null) publishProgress(1L, this.transferredSize);
					}
				}
				if (mListener != null){
					publishProgress(1L, this.transferredSize);
				}
			} catch (AcerCloudException e) {
				e.printStackTrace();
			}
			return this.status;
		}
		
		/**
		 * Uploads drop out of the pool once finished or cancelled, so cancelAsyncTransferRequest
		 * no longer finds a local poller to stop.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mTransferTaskPool.remove(requestId);
		}
		
		@Override
		protected void onCancelled(Integer result) {
			super.onCancelled(result);
			mTransferTaskPool.remove(requestId);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			mTransferTaskPool.remove(requestId);
		}
	}

	/**
	 * Same flow as deleteDirectory but on /file; a 404 without an errMsg reads file does not
	 * exist.
	 */
	public boolean deleteFile(long driveId, String path)
			throws AcerCloudException {
		HttpURLConnection connection = null;
		boolean result = false;
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}
			if (path == null) {
				throw new AcerCloudIllegalArgumentException(
						"path cannot be null.");
			}
			
			String process_path = removeStartingSlash(path);
			
			if(isSyncboxByDriveId(driveId)){
				process_path = getSyncboxPath(process_path, driveId);
				driveId = getSyncboxStorageId(driveId);
			}
			
			String datasetId = getDatasetIdByDriveId(driveId);
			if (INVALID_DATASET_ID.equals(datasetId))
				throw new AcerCloudIllegalArgumentException(
						NO_DRIVE_ID_EXCEPTION);
			
			StringBuilder urlPrefix = new StringBuilder(
					mNamespace).append(URL_PREFIX_DELETE_FILE).append("/")
					.append(datasetId).append("/").append(URLEncoder.encode(process_path, "UTF-8"));
			StringBuilder url = newRestfulUrl(urlPrefix.toString());
			if (url == null) {
				L.e(TAG, "can't create http request");
				return result;
			}

			String request = url.toString();
			URL urlObj = new URL(request);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("DELETE");
			addAttributeInHeader(connection);
			addParameterInRequest(connection);
			int statusCode = connection.getResponseCode();
			String response = Utils.getResponseString(connection);
			L.i(TAG, "httpStatusCode = " + statusCode + ", response = " + response);
			if (statusCode == 200) {
				result = true;
			} else {
				String message = "unknown exception.";
				switch (statusCode) {
				case 404:
					message = getErrorMessage(response, "file does not exist");
					break;
				case 401:
					message = "auth error";
					break;
				case 400:
					message = getErrorMessage(response, "other client errors.");
					break;
				case 500:
					message = getErrorMessage(response, "other server errors");
					break;
				default:
					break;
				}
				throw new AcerCloudNetworkException(message, statusCode);
			}
		} catch (AcerCloudException ace) {
			throw ace;
		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (Exception e) {
			L.e(TAG, "Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * copyFrom carries the source path; the destination is newPath.
	 */
	public boolean copyFile(long driveId, String newPath, String copyFrom)
			throws AcerCloudException {
		return fileOperationBase(driveId, newPath, copyFrom,
				URL_PREFIX_COPY_FILE, PARAMETER_COPY_FROM, "copyFile");
	}

	public boolean moveFile(long driveId, String newPath, String moveFrom)
			throws AcerCloudException {
		return fileOperationBase(driveId, newPath, moveFrom,
				URL_PREFIX_MOVE_FILE, PARAMETER_MOVE_FROM, "moveFile");
	}
	
	/**
	 * Sends the request synchronously and returns the server's id; a polling UploadFileTask is
	 * made only when a listener is given, so without one nothing about the upload is kept locally.
	 * The local filePath is passed as is, and a null newPath stays null and is rejected inside
	 * createAsyncTransferReqeust.
	 */
	public String uploadAsync(long driveId, String newPath, String filePath, RemoteFileAccess.OnTransferProgressListener listener) throws AcerCloudException {
		String process_newPath = removeStartingSlash(newPath);
		String requestId = createAsyncTransferReqeust(driveId, "upload", process_newPath, filePath);

		if(listener != null){
			UploadFileTask uploadTask = new UploadFileTask(requestId, process_newPath, filePath, listener);
			// Unlike downloadAsync, the task goes into the pool before it starts.
			mTransferTaskPool.put(requestId, uploadTask);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			} else {
				uploadTask.execute("");
			}
		}
		
		return requestId;
	}

	/**
	 * Posts a JSON body with the numeric dataset id, the operation name, the remote path and the
	 * local file path to /async; the whole response body is taken as the request id, with no JSON
	 * parsing.
	 */
	private String createAsyncTransferReqeust(long driveId, String opertion,
			String newPath, String filepath) throws AcerCloudException {
		HttpURLConnection connection = null;
		String requestId = null;
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}
			
			// The syncbox rewrite runs before the null check below, so a null newPath on a syncbox
			// drive reaches getSyncboxPath, comes back null, and is rejected by that check.
			if(isSyncboxByDriveId(driveId)){
				newPath = getSyncboxPath(newPath, driveId);
				driveId = getSyncboxStorageId(driveId);
			}
			
			String datasetId = getDatasetIdByDriveId(driveId);
			if (INVALID_DATASET_ID.equals(datasetId))
				throw new AcerCloudIllegalArgumentException(
						NO_DRIVE_ID_EXCEPTION);
			
			if (opertion == null || newPath == null
					|| filepath == null) {
				throw new AcerCloudIllegalArgumentException(
						"paramater cannot be null.");
			}
			
			String url_prefix = mNamespace
					+ URL_PREFIX_ASYNC_FILE_TRANSFER;
			
			StringBuilder url = newRestfulUrl(url_prefix);
			
			if (url == null) {
				L.e(TAG, "can't create http request");
				return requestId;
			}
			L.i(TAG, "datasetId = " + datasetId + ", destPath =" + newPath + ", sourcePath ="
					+ filepath);

			String request = url.toString();
			URL urlObj = new URL(request);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			addAttributeInHeader(connection);
			addParameterInRequest(connection);
			
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Content-Type", "application/json");
			
			JSONObject input = new JSONObject();
			// Long.valueOf turns the decimal dataset id back into a number so the JSON field is
			// numeric.
			input.put(PARAMETER_DATASET_ID, Long.valueOf(datasetId));
			input.put(PARAMETER_OPERATION, opertion);
			input.put(PARAMETER_PATH, newPath);
			input.put(PARAMETER_FILEPATH, filepath);

			byte[] outputInBytes = input.toString().getBytes("UTF-8");
			OutputStream os = connection.getOutputStream();
			os.write(outputInBytes);
			os.close();

			int statusCode = connection.getResponseCode();
			String response = Utils.getResponseString(connection);
			L.i(TAG, "httpStatusCode = " + statusCode + ", response = "
					+ response);
			if (statusCode == 200) {
				// A null body on 200 is reported as a parse exception; an empty body is accepted
				// and returned as an empty id.
				if (response != null) {
					requestId = response;
				}
				if(requestId == null){
					throw new AcerCloudParseException("Parse json result failed.");
				}
			} else {
				String message = "unknown exception.";
				switch (statusCode) {
				case 404:
					message = getErrorMessage(response, "dataset id or destPath or sourcePath does not exist.");
					break;
				case 401:
					message = "auth error";
					break;
				case 400:
					message = getErrorMessage(response, "other client errors.");
					break;
				case 500:
					message = getErrorMessage(response, "other server errors");
					break;
				case 501:
					message = getErrorMessage(response, "function not implemented.");
					break;
				default:
					break;
				}
				throw new AcerCloudNetworkException(message, statusCode);
			}
		} catch (AcerCloudException ace) {
			throw ace;
		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (Exception e) {
			L.e(TAG, "Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return requestId;
	}
	


	/**
	 * Merges two sources: local download tasks from the pool, in map order, then whatever the
	 * server lists. Upload tasks in the pool are skipped, so uploads appear only as the server
	 * reports them; null, not the partial list, is returned when the URL can't be built.
	 */
	public List<RemoteFileAccess.RequestInfo> listAsyncTransferRequest()
			throws AcerCloudException {
		HttpURLConnection connection = null;
		ArrayList<RemoteFileAccess.RequestInfo> transferRequestInfoList = null;
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}
			
			transferRequestInfoList = new ArrayList<RemoteFileAccess.RequestInfo>();
			
			if(mTransferTaskPool != null && mTransferTaskPool.size() > 0){
				for(FileTransferTask task : mTransferTaskPool.values()){
					if(task.operation == FileTransferTask.OPERATION_DOWNLOAD){
						RemoteFileAccess.RequestInfo info = new RemoteFileAccess.RequestInfo();
						fillRequestInfoByTask(info, task);
						transferRequestInfoList.add(info);
					}
				}
			}

			StringBuilder url = newRestfulUrl(mNamespace
					+ URL_PREFIX_ASYNC_FILE_TRANSFER);
			if (url == null) {
				L.e(TAG, "can't create http request");
				return null;
			}

			String request = url.toString();
			URL urlObj = new URL(request);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("GET");
			addAttributeInHeader(connection);
			addParameterInRequest(connection);
			int statusCode = connection.getResponseCode();
			String response = Utils.getResponseString(connection);
			L.i(TAG, "httpStatusCode = " + statusCode + ", response = "
					+ response);
			if (statusCode == 200) {
				parseAyncRequestList(response, transferRequestInfoList);
			} else {
				String message = "unknown exception.";
				switch (statusCode) {
				case 404:
					message = getErrorMessage(response, "request id does not exist.");
					break;
				case 401:
					message = "auth error";
					break;
				case 400:
					message = getErrorMessage(response, "other client errors.");
					break;
				case 500:
					message = getErrorMessage(response, "other server errors");
					break;
				default:
					break;
				}
				throw new AcerCloudNetworkException(message, statusCode);
			}
		} catch (AcerCloudException ace) {
			throw ace;
		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (Exception e) {
			L.e(TAG, "Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return transferRequestInfoList;
	}

	/**
	 * Appends to the caller's list; a body that is not valid JSON or lacks requestList is caught
	 * and logged, leaving the local download entries as the whole result.
	 */
	private void parseAyncRequestList(String result, ArrayList<RemoteFileAccess.RequestInfo> list) {
		try {
			JSONObject jsonObjResult = new JSONObject(result);
			JSONArray jsonArrayRequestList = jsonObjResult.getJSONArray("requestList");
			if (jsonArrayRequestList.length() > 0) {
				for (int requestIndex = 0; requestIndex < jsonArrayRequestList.length(); requestIndex++) {
					JSONObject jsonObjRequest = jsonArrayRequestList.getJSONObject(requestIndex);
					if(jsonObjRequest != null){
						RemoteFileAccess.RequestInfo requestInfo = new RemoteFileAccess.RequestInfo();
						requestInfo.parse(jsonObjRequest);
						list.add(requestInfo);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes exactly one leading slash: /a/b becomes a/b and //a becomes /a, while /, the empty
	 * string and null come back unchanged.
	 */
	private String removeStartingSlash(String newPath) {
		if(!TextUtils.isEmpty(newPath) && !"/".equals(newPath) && newPath.startsWith("/")){
			newPath = newPath.substring(1);
		}
		return newPath;
	}

	/**
	 * Routes by the download marker bit: marked ids are answered from the local task's fields
	 * without a request, others by a GET on /async/{id}. A non-numeric id fails in Long.valueOf
	 * and surfaces as the base exception type; a marked id missing from the pool gives a 404
	 * network exception.
	 */
	public RemoteFileAccess.RequestStatus checkSyncTransferRequestStatus(
			String requestId) throws AcerCloudException {
		HttpURLConnection connection = null;
		RemoteFileAccess.RequestStatus requestStatus = null;
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}
			
			if(requestId == null){
				throw new AcerCloudIllegalArgumentException("requestId shouldn't be null.");
			}
			
			// Requests created by downloadAsync are tracked locally.
			long id = Long.valueOf(requestId);
			if((id & DOWNLOAD_STARTING_VALUE) == DOWNLOAD_STARTING_VALUE){
				FileTransferTask task = mTransferTaskPool.get(requestId);
				if(task == null){
					throw new AcerCloudNetworkException("requestId does not exist.", 404);
				}
				
				requestStatus = new RemoteFileAccess.RequestStatus();
				// A snapshot of fields the background thread keeps updating, so two calls can
				// return different values.
				fillRequestStatusByTask(requestStatus, task);
				return requestStatus;
			}

			StringBuilder urlPrefix = new StringBuilder(
					mNamespace
							+ URL_PREFIX_ASYNC_FILE_TRANSFER)
					.append("/").append(URLEncoder.encode(requestId, "UTF-8"));
			StringBuilder url = newRestfulUrl(urlPrefix.toString());
			if (url == null) {
				L.e(TAG, "can't create http request");
				return requestStatus;
			}

			String request = url.toString();
			URL urlObj = new URL(request);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("GET");
			addAttributeInHeader(connection);
			addParameterInRequest(connection);
			int statusCode = connection.getResponseCode();
			String response = Utils.getResponseString(connection);
			L.i(TAG, "statusCode = " + statusCode + ", response = " + response);
			if (statusCode == 200) {
				requestStatus = parseAsyncRequestStatus(response);
				if(requestStatus == null){
					throw new AcerCloudParseException("Parse json result failed.");
				}
			} else {
				String message = "unknown exception.";
				switch (statusCode) {
				case 404:
					message = getErrorMessage(response, "dataset id or destPath or sourcePath does not exist.");
					break;
				case 401:
					message = "auth error";
					break;
				case 400:
					message = getErrorMessage(response, "other client errors.");
					break;
				case 500:
					message = getErrorMessage(response, "other server errors");
					break;
				default:
					break;
				}
				throw new AcerCloudNetworkException(message, statusCode);
			}
		} catch (AcerCloudException ace) {
			throw ace;
		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (Exception e) {
			L.e(TAG, "Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return requestStatus;
	}

	/**
	 * Copies the four tracked values; the sizes are -1 until the task has reported them.
	 */
	private void fillRequestStatusByTask(RemoteFileAccess.RequestStatus status, FileTransferTask task) {
		status.id = task.requestId;
		status.status = task.status;
		status.totalSize = task.totalSize;
		status.transferredSize = task.transferredSize;
	}
	
	/**
	 * Labels every entry as download, which holds because listAsyncTransferRequest passes only
	 * download tasks; path is the local target file.
	 */
	private void fillRequestInfoByTask(RemoteFileAccess.RequestInfo info, FileTransferTask task) {
		info.id = task.requestId;
		info.operation = "download";
		info.path = task.targetPath;
	}

	/**
	 * Returns null for a null body or invalid JSON; RequestStatus.parse fills the fields from the
	 * object.
	 */
	private RemoteFileAccess.RequestStatus parseAsyncRequestStatus(String result) {
		RemoteFileAccess.RequestStatus status = null;
		if (result != null) {
			try {
				status = new RemoteFileAccess.RequestStatus();
				JSONObject jsonObjectResult = new JSONObject(result);
				status.parse(jsonObjectResult);
			} catch (JSONException e) {
				e.printStackTrace();
				status = null;
			}
		}
		return status;
	}

	/**
	 * Marked ids are cancelled locally with cancel(true), interrupting the download thread, and
	 * false comes back if the task was already cancelled. Other ids are cancelled on the server
	 * with DELETE; on 200 any local upload poller for the id is stopped too, and if that poller
	 * was already cancelled the method returns false even though the server accepted the cancel.
	 */
	public boolean cancelAsyncTransferRequest(String requestId) throws AcerCloudException {
		HttpURLConnection connection = null;
		boolean result = false;
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}
			if (requestId == null) {
				throw new AcerCloudIllegalArgumentException("requestId cannot be null.");
			}
			
			// Downloads are local tasks and are cancelled directly
			long id = Long.valueOf(requestId);
			if((id & DOWNLOAD_STARTING_VALUE) == DOWNLOAD_STARTING_VALUE){
				FileTransferTask task = mTransferTaskPool.get(requestId);
				if(task == null || task.operation != FileTransferTask.OPERATION_DOWNLOAD){
					throw new AcerCloudNetworkException("requestId does not exist.", 404);
				}
				
				if(task.isCancelled()){
					L.i(TAG, "the task is cancelled or cancelling");
					return false;
				}
				
				return task.cancel(true);
			}
			
			StringBuilder urlPrefix = new StringBuilder(mNamespace + URL_PREFIX_ASYNC_FILE_TRANSFER).append("/")
					.append(URLEncoder.encode(requestId, "UTF-8"));
			StringBuilder url = newRestfulUrl(urlPrefix.toString());
			if (url == null) {
				L.e(TAG, "can't create http request");
				return false;
			}

			String request = url.toString();
			URL urlObj = new URL(request);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("DELETE");
			addAttributeInHeader(connection);
			addParameterInRequest(connection);
			int statusCode = connection.getResponseCode();
			String response = Utils.getResponseString(connection);
			L.i(TAG, "httpStatusCode = " + statusCode + ", response = " + response);
			if (statusCode == 200) {
				result = true;
				
				// Stop the local upload progress task as well
				FileTransferTask task = mTransferTaskPool.get(requestId);
				if(task != null && task.operation == FileTransferTask.OPERATION_UPLOAD){
					if(task.isCancelled()){
						L.i(TAG, "the task is cancelled or cancelling");
						result = false;
					}
					else{
						task.cancel(true);
					}
				}
			} else {
				String message = "unknown exception.";
				switch (statusCode) {
				case 404:
					message = getErrorMessage(response, "dataset id or destPath or sourcePath does not exist.");
					break;
				case 401:
					message = "auth error";
					break;
				case 400:
					message = getErrorMessage(response, "other client errors.");
					break;
				case 500:
					message = getErrorMessage(response, "other server errors");
					break;
				default:
					break;
				}
				throw new AcerCloudNetworkException(message, statusCode);
			}
		} catch (AcerCloudException ace) {
			throw ace;
		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (Exception e) {
			L.e(TAG, "Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * Starts a search with a POST to /search/{datasetId}/begin carrying the path, search string
	 * and both flags as JSON, and returns the searchQueueId that getSearchResult and cancelSearch
	 * take. Only 400, 401 and 500 get specific messages; other failures, 404 included, keep
	 * unknown exception.
	 */
	public String startSearch(long driveId, String path,
			String searchString, boolean disableIndex, boolean recursive)
			throws AcerCloudException {
		HttpURLConnection connection = null;
		String searchId = INVALID_SEARCH_QUEUE_ID;
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}
			if (path == null) {
				throw new AcerCloudIllegalArgumentException(
						"path cannot be null.");
			}
			
			String process_path = removeStartingSlash(path);
			if (searchString == null) {
				throw new AcerCloudIllegalArgumentException(
						"searchString cannot be null.");
			}
			
			if(isSyncboxByDriveId(driveId)){
				process_path = getSyncboxPath(process_path, driveId);
				//Get the storage id.
				driveId = getSyncboxStorageId(driveId);
			}
				

			StringBuilder urlPrefix = new StringBuilder(
					mNamespace
							+ URL_PREFIX_SEARCH_FILE).append("/");
			String datasetId = getDatasetIdByDriveId(driveId);
			if (INVALID_DATASET_ID.equals(datasetId))
				throw new AcerCloudIllegalArgumentException(
						NO_DRIVE_ID_EXCEPTION);
			urlPrefix.append(datasetId).append("/")
					.append(SEARCH_COMMAND_BEGIN);
			String request = newRestfulUrl(urlPrefix.toString()).toString();
			URL urlObj = new URL(request);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);

			addAttributeInHeader(connection);
			addParameterInRequest(connection);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Content-Type", "application/json");

			JSONObject input = new JSONObject();
			input.put(PARAMETER_PATH, process_path);
			input.put(PARAMETER_SEARCH_STRING, searchString);
			input.put(PARAMETER_DISABLE_INDEX, disableIndex);
			input.put(PARAMETER_RECURSIVE, recursive);

			byte[] outputInBytes = input.toString().getBytes("UTF-8");
			OutputStream os = connection.getOutputStream();
			os.write(outputInBytes);
			os.close();

			int statusCode = connection.getResponseCode();
			String response = Utils.getResponseString(connection);
			L.i(TAG, "statusCode = " + statusCode + ", response = " + response);
			if (statusCode == 200) {
				// The id is read from the raw text; a missing key gives -1 rather than an
				// exception.
				searchId = parseSearchId(response);
			} else {
				String message = "unknown exception.";
				switch (statusCode) {
				case 401:
					message = "auth error";
					break;
				case 400:
					message = getSearchErrorMessage(response, "other client errors.");
					break;
				case 500:
					message = getSearchErrorMessage(response, "other server errors");
					break;
				default:
					break;
				}
				throw new AcerCloudNetworkException(message, statusCode);
			}
		} catch (AcerCloudException ace) {
			throw ace;
		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (Exception e) {
			L.e(TAG, "Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return searchId;
	}

	/**
	 * Text scan rather than JSON parsing: takes everything after the first colon following
	 * searchQueueId up to, but not including, the final character, so {"searchQueueId":42} gives
	 * 42. A body with no such key, or no colon after it, gives -1.
	 */
	private String parseSearchId(String result) {
		String searchId = INVALID_SEARCH_QUEUE_ID;
		if (result != null) {
			int keyIndex = result.indexOf("searchQueueId");
			if (keyIndex >= 0) {
				int colonIndex = result.indexOf(":", keyIndex);
				if (colonIndex >= 0) {
					searchId = result.substring(colonIndex + 1, result.length() - 1);
				}
			}
		}
		return searchId;
	}

	/**
	 * Fetches one page of results with a POST whose parameters all sit in the query string. The
	 * error table includes codes for a startIndex that moved backwards or skipped entries, which
	 * getSearchErrorMessage turns into readable text.
	 */
	public RemoteFileAccess.SearchResult getSearchResult(long driveId,
			String searchId, int startIndex, int maxPageSize)
			throws AcerCloudException {
		L.i(TAG, "driveId: "+driveId+", searchId: "+searchId+", startIndex: "+startIndex+", maxPageSize: "+maxPageSize);
		HttpURLConnection connection = null;
		RemoteFileAccess.SearchResult searchResult = null;
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}

			StringBuilder urlPrefix = new StringBuilder(
					mNamespace
							+ URL_PREFIX_SEARCH_FILE).append("/");
			String datasetId = getDatasetIdByDriveId(driveId);
			if (INVALID_DATASET_ID.equals(datasetId))
				throw new AcerCloudIllegalArgumentException(
						NO_DRIVE_ID_EXCEPTION);
			urlPrefix.append(datasetId).append("/")
					.append(SEARCH_COMMAND_GET);
			StringBuilder url = newRestfulUrl(urlPrefix.toString());
			
			// For dataset 12, queue 42, start 0 and page size 50 the query is
			// ?datasetid=12&searchQueueId=42&startIndex=0&maxPageSize=50.
			url.append("?");
			url.append("datasetid").append("=").append(datasetId);
			url.append("&");
			url.append("searchQueueId").append("=").append(searchId);
			url.append("&");
			url.append("startIndex").append("=").append(startIndex);
			url.append("&");
			url.append("maxPageSize").append("=").append(maxPageSize);

			
			String request = url.toString();
			URL urlObj = new URL(request);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("POST");

			addAttributeInHeader(connection);
			addParameterInRequest(connection);
			
			int statusCode = connection.getResponseCode();
			String response = Utils.getResponseString(connection);
			L.i(TAG, "statusCode = " + statusCode + ", response = " + response);
			if (statusCode == 200) {
				JSONObject jsonObjResponse = new JSONObject(response.replace("\\", "%20")); // workaround for "\" in search result
				searchResult = new RemoteFileAccess.SearchResult();
				// Invalid JSON throws JSONException while the object is built, and the generic
				// catch turns it into the base exception type.
				searchResult.parse(jsonObjResponse);
			} else {
				String message = "unknown exception.";
				switch (statusCode) {
				case 401:
					message = "auth error";
					break;
				case 400:
					message = getSearchErrorMessage(response, "other client errors.");
					break;
				case 500:
					message = getSearchErrorMessage(response, "other server errors");
					break;
				default:
					break;
				}
				throw new AcerCloudNetworkException(message, statusCode);
			}
		} catch (AcerCloudException ace) {
			throw ace;
		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (Exception e) {
			L.e(TAG, "Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return searchResult;
	}

	/**
	 * Ends the search with a POST to the end command; returns true on 200 and throws for any other
	 * status, so false is never returned.
	 */
	public boolean cancelSearch(long driveId, String searchId)
			throws AcerCloudException {
		HttpURLConnection connection = null;
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}

			StringBuilder urlPrefix = new StringBuilder(
					mNamespace
							+ URL_PREFIX_SEARCH_FILE).append("/");
			String datasetId = getDatasetIdByDriveId(driveId);
			if (INVALID_DATASET_ID.equals(datasetId))
				throw new AcerCloudIllegalArgumentException(
						NO_DRIVE_ID_EXCEPTION);
			urlPrefix.append(datasetId).append("/")
					.append(SEARCH_COMMAND_END);
			StringBuilder url = newRestfulUrl(urlPrefix.toString());
			url.append("?");
			url.append("searchQueueId").append("=").append(searchId);

			String request = url.toString();
			URL urlObj = new URL(request);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("POST");

			addAttributeInHeader(connection);
			addParameterInRequest(connection);

			int statusCode = connection.getResponseCode();
			String response = Utils.getResponseString(connection);
			L.i(TAG, "statusCode = " + statusCode + ", response = " + response);
			if (statusCode != 200) {
				String message = "unknown exception.";
				switch (statusCode) {
				case 401:
					message = "auth error";
					break;
				case 400:
					message = getSearchErrorMessage(response, "other client errors.");
					break;
				case 500:
					message = getSearchErrorMessage(response, "other server errors");
					break;
				default:
					break;
				}
				throw new AcerCloudNetworkException(message, statusCode);
			}
		} catch (AcerCloudException ace) {
			throw ace;
		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (Exception e) {
			L.e(TAG, "Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return true;
	}

	/**
	 * Shared by copy and move of files and directories; urlPrefix and parameterName select which,
	 * and logTag only labels log lines. Both paths lose one leading slash and, on a syncbox drive,
	 * both get the same [syncbox:id] prefix, so source and destination lie in the same drive.
	 */
	private boolean fileOperationBase(long driveId,
			String destPath, String sourcePath, String urlPrefix,
			String parameterName, String logTag) throws AcerCloudException {
		HttpURLConnection connection = null;
		boolean result = false;
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}
			if (sourcePath == null) {
				throw new AcerCloudIllegalArgumentException(
						"source cannot be null.");
			}
			sourcePath = removeStartingSlash(sourcePath);
			if (destPath == null) {
				throw new AcerCloudIllegalArgumentException(
						"target cannot be null.");
			}
			destPath = removeStartingSlash(destPath);
			
			String datasetId;
			
			if(isSyncboxByDriveId(driveId)){
				sourcePath = getSyncboxPath(sourcePath, driveId);
				destPath = getSyncboxPath(destPath, driveId);
				//Get the storage id.
				driveId = getSyncboxStorageId(driveId);
			}
			
			datasetId = getDatasetIdByDriveId(driveId);
			if (INVALID_DATASET_ID.equals(datasetId))
				throw new AcerCloudIllegalArgumentException(
						NO_DRIVE_ID_EXCEPTION);
			
			// The destination path goes in the URL path, and the source goes in the copyFrom or
			// moveFrom query parameter.
			StringBuilder urlPrefixBuilder = new StringBuilder(
					mNamespace)
					.append(urlPrefix).append("/").append(datasetId)
					.append("/").append(URLEncoder.encode(destPath, "UTF-8"));
			StringBuilder url = newRestfulUrl(urlPrefixBuilder.toString());
			if (url == null) {
				L.e(TAG, logTag + "() can't create http request");
				return result;
			}
			
			
			// For a drive mapping to dataset 12, newPath /new.txt and copyFrom /old.txt, the
			// request is {namespace}/file/12/new.txt?copyFrom=old.txt.
			url.append("?");
			
			url.append(parameterName).append("=")
					.append(URLEncoder.encode(sourcePath, "UTF-8"));
			
			
			String request = url.toString();
			URL urlObj = new URL(request);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("POST");
			
			addAttributeInHeader(connection);
			addParameterInRequest(connection);
			
			
			int statusCode = connection.getResponseCode();
			String response = Utils.getResponseString(connection);
			L.i(TAG, logTag + "() mHttpStatusCode = " + statusCode
					+ ", response = " + response);
			if (statusCode == 200) {
				result = true;
			} else {
				String message = "unknown exception.";
				// Here even 401 tries the server's errMsg before the default text, unlike the
				// single-path methods.
				switch (statusCode) {
				case 404:
					message = getErrorMessage(response, "dataset id or path does not exist.");
					break;
				case 401:
					message = getErrorMessage(response, "auth error");
					break;
				case 400:
					message = getErrorMessage(response, "other client errors.");
					break;
				case 409:
					message = getErrorMessage(response, "newpath exists");
					break;
				case 500:
					message = getErrorMessage(response, "other server errors.");
					break;
				case 501:
					message = getErrorMessage(response, "function not implemented.");
					break;
				default:
					break;
				}
				throw new AcerCloudNetworkException(message, statusCode);
			}
		} catch (AcerCloudException ace) {
			throw ace;
		} catch (IOException e) {
			L.e(TAG, logTag + "() IOException, e = " + e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (Exception e) {
			L.e(TAG, logTag + "() Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * Asks the device behind a drive to run a program: resolves the drive to a linked device id,
	 * not a dataset id, and posts parameters as text/plain to
	 * /rexe/execute/{device}/{name}/{key}/{version}. The reply body on 200 is returned as the
	 * execution id.
	 */
	public String launchRemoteExecutable(long driveId,
			String executableName, String appKey,
			String minimumVersion, String parameters)
			throws AcerCloudException {
		HttpURLConnection connection = null;
		String executeId = null;
		try {
			if (!isSignedInAcerCloud()) {
				throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
			}
			if (!ensureCcdiClient()) {
				throw new AcerCloudIllegalStateException(NOT_INIT_EXCEPTION);
			}
			if (executableName == null) {
				throw new AcerCloudIllegalArgumentException(
						"executableName cannot be null.");
			}
			if (appKey == null) {
				throw new AcerCloudIllegalArgumentException(
						"appKey cannot be null.");
			}
			if (minimumVersion == null) {
				throw new AcerCloudIllegalArgumentException(
						"minimumVersion cannot be null.");
			}
			
			// A syncbox is swapped for its storage drive, so the device holding that storage is
			// targeted.
			if(isSyncboxByDriveId(driveId)){
				driveId = getSyncboxStorageId(driveId);
			}
				
			String deviceId = getDeviceIdByDriveId(driveId);
			if (INVALID_DEVICE_ID.equals(deviceId))
				throw new AcerCloudIllegalArgumentException(
						NO_DRIVE_ID_EXCEPTION);
			
			StringBuilder urlPrefix = new StringBuilder(UrlNamespace.NAMESPACE_REMOTE_EXECUTE).append(URL_PREFIX_REXE_EXECUTE)
					.append("/").append(deviceId).append("/")
					.append(executableName).append("/")
					.append(appKey).append("/").append(minimumVersion);
			
			StringBuilder url = newRestfulUrl(urlPrefix.toString());
			
			String request = url.toString();
			URL urlObj = new URL(request);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			addAttributeInHeader(connection);
			addParameterInRequest(connection);
			connection.setRequestProperty("Accept","text/plain");
			connection.setRequestProperty("Content-Type", "text/plain");

			// parameters is the request body; a null value fails at getBytes and is reported as
			// the base exception type.
			byte[] outputInBytes = parameters.getBytes("UTF-8");
			OutputStream os = connection.getOutputStream();
			os.write(outputInBytes);
			os.close();
			
			int statusCode = connection.getResponseCode();
			String response = Utils.getResponseString(connection);
			L.i(TAG, "httpStatusCode = " + statusCode + ", response = " + response);
			if (statusCode == 200) {
				executeId = response;
			} else {
				String message = "unknown exception.";
				switch (statusCode) {
				case 404:
					message = getErrorMessage(response, "executable name cannot be found.");
					break;
				case 401:
					message = getErrorMessage(response, "app key is wrong.");
					break;
				case 400:
					message = getErrorMessage(response, "other client errors.");
					break;
				case 500:
					message = getErrorMessage(response, "other server errors.");
					break;
				case 412:
					message = getErrorMessage(response, "minimum version requirement cannot be met");
					break;
				
				default:
					break;
				}
				throw new AcerCloudNetworkException(message, statusCode);
			}
		} catch (AcerCloudException ace) {
			throw ace;
		} catch (IOException e) {
			L.e(TAG, "IOException, e = " + e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (Exception e) {
			L.e(TAG, "Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return executeId;
	}

	/**
	 * Prefers the errMsg field of a JSON error body; an empty body, invalid JSON or a body without
	 * errMsg leaves the caller's default text.
	 */
	private String getErrorMessage(String response, String defaultMessage) {
		String message = defaultMessage;
		if(!TextUtils.isEmpty(response)){
			try {
				JSONObject jsonObj = new JSONObject(response);
				message = jsonObj.getString("errMsg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return message;
	}
	
	/**
	 * Search errors carry a code in the err field rather than text; it is read as a string and
	 * matched against the table above, and any unknown code or unreadable body keeps the default.
	 * An empty body fails in the JSON parser and is caught there.
	 */
	private String getSearchErrorMessage(String response, String defaultMessage) {
		String message = defaultMessage;
		try {
			JSONObject jsonObj = new JSONObject(response);
			String code = jsonObj.getString("err");
			if(RF_SEARCH_ERR_DATASETID_DOES_NOT_EXIST_CODE.equals(code))
				message = RF_SEARCH_ERR_DATASETID_DOES_NOT_EXIST_MESSAGE;
			else if(RF_SEARCH_ERR_FOLDER_ACCESS_DENIED_CODE.equals(code))
				message = RF_SEARCH_ERR_FOLDER_ACCESS_DENIED_MESSAGE;
			else if(RF_SEARCH_ERR_FOLDER_NO_PERMISSION_CODE.equals(code))
				message = RF_SEARCH_ERR_FOLDER_NO_PERMISSION_MESSAGE;
			else if(RF_SEARCH_ERR_MAX_ONGOING_SEARCHES_CODE.equals(code))
				message = RF_SEARCH_ERR_MAX_ONGOING_SEARCHES_MESSAGE;
			else if(RF_SEARCH_ERR_NOT_IMPLEMENTED_CODE.equals(code))
				message = RF_SEARCH_ERR_NOT_IMPLEMENTED_MESSAGE;
			else if(RF_SEARCH_ERR_PATH_DOES_NOT_EXIST_CODE.equals(code))
				message = RF_SEARCH_ERR_PATH_DOES_NOT_EXIST_MESSAGE;
			else if(RF_SEARCH_ERR_SEARCH_QUEUE_ID_INVALID_CODE.equals(code))
				message = RF_SEARCH_ERR_SEARCH_QUEUE_ID_INVALID_MESSAGE;
			else if(RF_SEARCH_ERR_START_INDEX_JUMPED_BACKWARDS_CODE.equals(code))
				message = RF_SEARCH_ERR_START_INDEX_JUMPED_BACKWARDS_MESSAGE;
			else if(RF_SEARCH_ERR_START_INDEX_JUMPED_FORWARDS_CODE.equals(code))
				message = RF_SEARCH_ERR_START_INDEX_JUMPED_FORWARDS_MESSAGE;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * Any exception from the login check counts as signed out, so callers raise the no-account
	 * exception instead of the original error.
	 */
	private boolean isSignedInAcerCloud() {
		boolean result = false;
		try {
			result = mCcdiClient.isLoggedIn();
		} catch (AcerCloudException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Joins mBaseUrl, set by ensureCcdiClient, and the path by plain concatenation. Returns null
	 * when mUserId equals the specific value -32238 or the HTTP info is missing, and most callers
	 * then log and return their default result.
	 */
	private StringBuilder newRestfulUrl(String urlPrefix) {
		StringBuilder url = null;
		try {
			url = new StringBuilder(mBaseUrl + urlPrefix);
			if (mUserId == -32238L || mLocalHttpInfo == null) {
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
	 * Every request carries the user id, session handle and service ticket as headers and bypasses
	 * the response cache; a null connection is ignored.
	 */
	private void addAttributeInHeader(HttpURLConnection connection) {
		if(connection != null) {
			connection.setUseCaches(false);
			connection.setRequestProperty(PARAMETER_USER_ID, String.valueOf(mUserId));
			connection.setRequestProperty(PARAMETER_SESSION_HANDLE,
					mLocalHttpInfo.sessionHandle);
			connection.setRequestProperty(PARAMETER_SERVICE_TICKET,
					mLocalHttpInfo.serviceTicket);
		} 
	}

	/**
	 * One 40-second value serves both connecting and reading; the read timeout applies to each
	 * single read, so a long download is not cut off as long as data keeps arriving.
	 */
	private void addParameterInRequest(HttpURLConnection connection){
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(CONNECT_TIMEOUT);
	}
	
	/**
	 * Refreshes mUserId, the local HTTP info and mBaseUrl on every call, so each request uses the
	 * current session. Returns false without touching them when the client is not bound, and false
	 * after a partial refresh if a later call throws.
	 */
	private boolean ensureCcdiClient() {
		boolean isPass = false;
		if (mCcdiClient.isBound()) {
			try {
				mUserId = mCcdiClient.getUserId();
				mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
				mBaseUrl = mLocalHttpInfo.urlPrefix;
				L.i(TAG, "user id : " + mUserId + ", ccd user id: " + mCcdiClient.getUserId());
				isPass = true;
			} catch (AcerCloudException e) {
				e.printStackTrace();
			}
		}
		return isPass;
	}
	
	/**
	 * Loads drives lazily, then scans the map's values for a syncbox dataset; returns -1 when the
	 * lazy getDrives fails or no mapped dataset is a syncbox. HashMap iteration order is
	 * unspecified, which matters only if the map holds more than one syncbox dataset.
	 */
	public long getSyncboxDriveId(){
		
		long driveId = -1L;
		
		if(mDriveIdMapping.isEmpty()){
			L.i(TAG, "Drive Id Mapping doesn't exist when check Syncbox, will create it.");
			try {
				getDrives();
			} catch (AcerCloudException e) {
				e.printStackTrace();
				return driveId;
			}
		}
		
		Collection<VsDirectoryServiceTypes.DatasetDetail> datasetColl = mDriveIdMapping.values();
		for(VsDirectoryServiceTypes.DatasetDetail dataset : datasetColl){
			if(isSyncboxDataset(dataset)){
				// The value returned is the syncbox drive id, which is its dataset id and the
				// key stored in the mapping.
				driveId = dataset.getDatasetId();
				break;
			}
		}
		
		return driveId;
	}
}
