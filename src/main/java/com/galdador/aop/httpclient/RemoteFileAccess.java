/*
 * Wraps one backend, chosen at construction, behind a single facade for browsing, editing,
 * transferring and searching files on remote drives, and defines the JSON-parsed value types those
 * calls return. The constructor reads the title and partner IDs from the context. For one partner
 * ID it picks the backend by checking the title ID against a fixed premium list; for any other
 * partner ID it uses the remote-file backend. Every public call first runs ensureInitCompleted,
 * which throws once either ID has been marked invalid, and then passes its arguments unchanged to
 * mAPICore. initSDK can mark an ID invalid later from its asynchronous result, so calls that
 * succeed before init completes may start throwing afterwards.
 */
package com.galdador.aop.httpclient;

import android.content.Context;
import android.text.TextUtils;

import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.CcdSdkDefines;

import belvolia.gvm.pb.CcdiRpc;
import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFileAccess {
	
	// Error code defined here
	private static final int CORE_INVALID_TITLE_ID = -1;
	private static final int CORE_INVALID_VENDOR_ID = -2;
	private static final int CORE_INVALID_INSTANCE = -3;
	
	/**
	 * Title IDs that getDatasetCore maps to the internet-clipboard backend; matching is by exact
	 * string equality.
	 */
	private static final String[] sRfaPremiumTitleIds = {
		"000000060200000A",
		"000000060200000B",
	};
	/**
	 * Codes returned by getDatasetCore to choose which backend the constructor creates; they share
	 * one switch with the negative error codes above.
	 */
	private static final int CORE_REMOTEFILE_DATASET = 1;
	private static final int CORE_INTERNET_CLIPBOARD_DATASET = 2;
	
	private static final String TAG = "RemoteFileAccess";
	/**
	 * Both flags start true and are only ever set to false, either in the constructor or in the
	 * initSDK callback; ensureInitCompleted reads them before every public call.
	 */
	private boolean mIsValidTitleId = true;
	private boolean mIsValidVendorId = true;
	/**
	 * Holds the caller's listener so the wrapper callback in initSDK can forward the status after
	 * recording it; a later initSDK call replaces it.
	 */
	private CcdiClient.OnSDKInitListener mClientInitListener = null;
	/**
	 * Last status delivered to the initSDK callback; it stays 0 until a result arrives.
	 */
	private int mSdkInitResult = 0;
	
	// Converts server timestamps (seconds) to milliseconds
	private static final long MS_UNIT = 1000;
	/***
	 * Metadata for listing directory
	 */
	public static class FileInfo extends AbstractInfo {
		public String name;
		public String displayName;
		public String type;
		public String driveType;
		/**
		 * Milliseconds: parse multiplies the server's seconds by MS_UNIT, so 1700000000 becomes
		 * 1700000000000, and a missing field gives 0.
		 */
		public long lastChanged;
		public long size;
		public boolean isReadOnly;
		public boolean isHidden;
		public boolean isSystem;
		public boolean isArchive;
		public boolean isAllowed;
		/**
		 * Filled from the target_path and target_type keys in parse; parseVcs sets both to null.
		 */
		public String targetPath;
		public String targetType;

		public FileInfo() {
		}
		
		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder("name: " + name
					+ ", displayName: " + displayName
					+ ", type: " + type
					+ ", driveType: " + driveType
					+ ", lastChanged: " + lastChanged
					+ ", size: " + size
					+ ", isReadOnly: " + isReadOnly
					+ ", isHidden: " + isHidden
					+ ", isSystem: " + isSystem
					+ ", isArchive: " + isArchive
					+ ", isAllowed: " + isAllowed
					+ ", targetPath: " + targetPath
					+ ", targetType: " + targetType);

			return buffer.toString();
		}
		
		/**
		 * Reads every field with opt getters, so a missing key becomes an empty string, 0 or false
		 * instead of throwing; a null object leaves all fields untouched.
		 */
		@Override
		public void parse(JSONObject jsonObj) {
			if (jsonObj != null) {
				name = jsonObj.optString("name");
				displayName = jsonObj.optString("displayName");
				// An empty or missing displayName falls back to name, so displayName is only empty
				// when name is too.
				if (TextUtils.isEmpty(displayName))
					displayName = name;
				type = jsonObj.optString("type");
				driveType = jsonObj.optString("driveType");
				lastChanged = jsonObj.optLong("lastChanged") * MS_UNIT;
				size = jsonObj.optLong("size");
				isReadOnly = jsonObj.optBoolean("isReadOnly");
				isHidden = jsonObj.optBoolean("isHidden");
				isSystem = jsonObj.optBoolean("isSystem");
				isArchive = jsonObj.optBoolean("isArchive");
				isAllowed = jsonObj.optBoolean("isAllowed");
				targetPath = jsonObj.optString("target_path");
				targetType = jsonObj.optString("target_type");
			}
		}
		
		/**
		 * Reads the other response shape: time and size come from a nested latestRevision object,
		 * and every attribute flag is forced to false.
		 */
		public void parseVcs(JSONObject jsonObj) {
			if (jsonObj != null) {
				name = jsonObj.optString("name");
				displayName = name;
				type = jsonObj.optString("type");

				// Reset before the lookup so that an entry without latestRevision reports 0.
				lastChanged = 0;
				try {
					if (jsonObj.has("latestRevision")) {
						JSONObject revisionObj = jsonObj.getJSONObject("latestRevision");
						lastChanged = revisionObj.optLong("lastChanged") * MS_UNIT;
						size = revisionObj.optLong("size");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				isReadOnly = false;
				isHidden = false;
				isSystem = false;
				isArchive = false;
				isAllowed = false;
				targetPath = null;
				targetType = null;
			}
		}
	}
	
	/***
	 * Metadata for a single file
	 */
	public static class FileMetadata extends AbstractInfo {
		public String name;
		public long lastChanged;
		public long size;
		public boolean isReadOnly;
		public boolean isHidden;
		public boolean isSystem;
		public boolean isArchive;

		public FileMetadata() {
		}
		
		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder("name: " + name
					+ ", size: " + size
					+ ", lastChanged: " + lastChanged
					+ ", isReadOnly: " + isReadOnly
					+ ", isHidden: " + isHidden
					+ ", isSystem: " + isSystem
					+ ", isArchive: " + isArchive);

			return buffer.toString();
		}

		/**
		 * Uses the same opt-based reading as FileInfo.parse, converting lastChanged from seconds
		 * to milliseconds.
		 */
		@Override
		public void parse(JSONObject jsonObj) {
			if (jsonObj != null) {
				name = jsonObj.optString("name");
				size = jsonObj.optLong("size");
				lastChanged = jsonObj.optLong("lastChanged") * MS_UNIT;
				isReadOnly = jsonObj.optBoolean("isReadOnly");
				isHidden = jsonObj.optBoolean("isHidden");
				isSystem = jsonObj.optBoolean("isSystem");
				isArchive = jsonObj.optBoolean("isArchive");
			}
		}
		
		/**
		 * Takes time and size from the first element of revisionList; a missing or empty list sets
		 * both to 0, and a first element that is not an object leaves them unchanged.
		 */
		public void parseVcs(JSONObject jsonObj) {
			if (jsonObj != null) {
				name = jsonObj.optString("name");
				isReadOnly = false;
				isHidden = false;
				isSystem = false;
				isArchive = false;

				// The first revision in the list provides time and size
				JSONArray revisionArr = jsonObj.optJSONArray("revisionList");
				if (revisionArr != null && revisionArr.length() > 0) {
					JSONObject revisionObj = revisionArr.optJSONObject(0);
					if (revisionObj != null) {
						lastChanged = revisionObj.optLong("lastChanged") * MS_UNIT;
						size = revisionObj.optLong("size");
					}
				} else {
					lastChanged = 0;
					size = 0;
				}
			}
		}
	}
	
	/***
	 * ResultInfo for get search result
	 */
	public static class SearchResult extends AbstractInfo {
		public int numberReturned;
		public boolean searchInProgress;
		/**
		 * The same list instance is cleared and refilled on each parse, so a reference taken
		 * earlier sees the new contents.
		 */
		public List<SearchFileInfo> results = new ArrayList<SearchFileInfo>();
		
		public SearchResult() {
		}
		
		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder("numberReturned: " + numberReturned);
			buffer.append(", searchInProgress: " + searchInProgress);
			buffer.append(", path: [");
			for (SearchFileInfo i : results)
				buffer.append(i.toString());
			buffer.append("]");
			
			return buffer.toString();
		} 

		/**
		 * Resets all fields first, so a null object yields 0, false and an empty list.
		 */
		@Override
		public void parse(JSONObject jsonObj) {
			numberReturned = 0;
			searchInProgress = false;
			results.clear();
			if (jsonObj != null) {
				numberReturned = jsonObj.optInt("numberReturned");
				searchInProgress = jsonObj.optBoolean("searchInProgress");
				
				// getJSONArray throws when searchResults is missing or is not an array;
				// numberReturned and searchInProgress keep the values already read. If a later
				// element is not an object, the entries parsed before it stay in results.
				try {
					JSONArray pathList = jsonObj.getJSONArray("searchResults");
					int length = pathList.length();
					
					if (length > 0) {
						for (int i = 0; i < length; i++) {
							JSONObject object = pathList.getJSONObject(i);
							if (object != null) {
								SearchFileInfo info = new SearchFileInfo();
								info.parse(object);
								results.add(info);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/***
	 * ResultInfo for search data
	 */
	public static class SearchFileInfo extends AbstractInfo {
		public String path;
		public String type;
		public long lastChanged;
		public long size;
		public boolean isReadOnly; 
		public boolean isHidden;
		public boolean isSystem;
		public boolean isArchive;
		public boolean isAllowed;
		
		public SearchFileInfo() {
		}
		
		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder("path: " + path
					+ ", type: " + type
					+ ", lastChanged: " + lastChanged
					+ ", size: " + size
					+ ", isReadOnly: " + isReadOnly
					+ ", isHidden: " + isHidden
					+ ", isSystem: " + isSystem
					+ ", isArchive: " + isArchive
					+ ", isAllowed: " + isAllowed);
			
			return buffer.toString();
		}
		
		@Override
		public void parse(JSONObject jsonObj) {
			if (jsonObj != null) {
				path = jsonObj.optString("path");
				type = jsonObj.optString("type");
				lastChanged = jsonObj.optLong("lastChanged") * MS_UNIT;
				size = jsonObj.optLong("size");
				isReadOnly = jsonObj.optBoolean("isReadOnly");
				isHidden = jsonObj.optBoolean("isHidden");
				isSystem = jsonObj.optBoolean("isSystem");
				isArchive = jsonObj.optBoolean("isArchive");
				isAllowed = jsonObj.optBoolean("isAllowed");
			}
		}
	}
	
	/***
	 * DriveInfo for get drive info
	 */
	public static class DriveInfo extends CcdiClient.DeviceInfo {
		public String osVersion;
		
		@Override
		public String toString() {
			return "id: " + id
					+ ", name: " + name
					+ ", className: " + className
					+ ", osVersion: " + osVersion
					+ ", status: " + status
					+ ", lanStatus: " + lanStatus;
		}
		
		/**
		 * Copies the device's name, class, OS version and connection state; id is not assigned
		 * here and keeps any value set before.
		 */
		void parseRemoteFile(VsDirectoryServiceTypes.DatasetDetail datasetDetail, CcdiRpc.LinkedDeviceInfo deviceInfo) {
			name = deviceInfo.getDeviceName();
			className = deviceInfo.getDeviceClass();
			osVersion = deviceInfo.getOsVersion();
			// Stores the protobuf enum numbers. lanStatus is overwritten only when the LAN status
			// carries a state, and otherwise keeps its prior value.
			status = deviceInfo.getConnectionStatus().getState().getNumber();
			if (deviceInfo.getLanConnectionStatus().hasState()) {
				lanStatus = deviceInfo.getLanConnectionStatus().getState().getNumber();
			}
		}

		/**
		 * Describes a dataset as a drive with the fixed class Storage, an empty OS version and
		 * status 2, without any device lookup.
		 */
		void parseInterClipboard(VsDirectoryServiceTypes.DatasetDetail datasetDetail) {
			id = datasetDetail.getDatasetId();
			name = datasetDetail.getDatasetName();
			className = "Storage";
			osVersion = "";
			status = 2;
		}
	}
	
	/***
	 * RequestInfo for listing async transfer requests
	 */
	public static class RequestInfo extends AbstractInfo {
		public String id;
		public String operation;
		public String path;
		/**
		 * parse never sets driveId, so it stays 0 unless the caller assigns it.
		 */
		public long driveId;
		
		public RequestInfo() {
		}

		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder("id: " + id
					+ ", driveId: " + driveId
					+ ", operation: " + operation
					+ ", path: " + path);

			return buffer.toString();
		}
		
		@Override
		public void parse(JSONObject jsonObj) {
			if (jsonObj != null) {
				id = jsonObj.optString("id");
				// The server sends the operation under the key op.
				operation = jsonObj.optString("op");
				path = jsonObj.optString("path");
			}
		}
	}
	
	/***
	 *  RequestStatus for check request status
	 */
	public static class RequestStatus extends AbstractInfo {
		public String id;
		public int status;
		public long totalSize;
		public long transferredSize;

		public static final int UNKNOWN = 0x00000001;
		/**
		 * Bit-flag values for status; parse only ever assigns WAIT, ACTIVE, DONE or ERROR.
		 */
		public static final int WAIT = 0x00000001;
		public static final int ACTIVE = 0x00000002;
		public static final int DONE = 0x00000004;
		public static final int ERROR = 0x00000008;
		public static final int CANCEL = 0x00000010;
		
		private static final String JSON_STRING_WAIT = "wait";
		private static final String JSON_STRING_ACTIVE = "active";
		private static final String JSON_STRING_DONE = "done";
		private static final String JSON_STRING_ERROR = "error";
		
		public RequestStatus() {
		}

		@Override
		public String toString() {
			return "id: " + id
					+ ", status: " + status
					+ ", totalSize: " + totalSize
					+ ", transferredSize: " + transferredSize;
		}

		@Override
		public void parse(JSONObject jsonObj) {
			if (jsonObj != null) {
				id = jsonObj.optString("id");
				// An unrecognised or missing status string maps to WAIT; a missing key reads as an
				// empty string.
				String st = jsonObj.optString("status");
				if (JSON_STRING_WAIT.equals(st)) {
					status = WAIT;
				} else if (JSON_STRING_ACTIVE.equals(st)) {
					status = ACTIVE;
				} else if (JSON_STRING_DONE.equals(st)) {
					status = DONE;
				} else if (JSON_STRING_ERROR.equals(st)) {
					status = ERROR;
				} else {
					status = WAIT;
				}
				totalSize = jsonObj.optLong("totalSize");
				// The transferred byte count arrives under the key xferedSize.
				transferredSize = jsonObj.optLong("xferedSize");
			}
		}
	}
	
	/**
	 * Listener handed unchanged to the backend by downloadAsync and uploadAsync.
	 */
	public static interface OnTransferProgressListener {
		/*
		 * Called when a transfer, either download or upload, starts.
		 * 
		 * @param requestId
		 * 		  The specific request ID.
		 * 
		 * @param fileSize
		 * 		  The file size to be transferred.
		 */
		void onStart(String requestId, long fileSize);
		
		/*
		 * Called as a transfer progresses.
		 *
		 * @param requestId
		 * 		  The specific request ID.
		 *
		 * @param xferSize
		 * 		  The size transferred.
		 */
		void onProgress(String requestId, long xferSize);
		
		/*
		 * Called when a transfer, either download or upload, is finished.
		 * 
		 * @param requestId
		 * 		  The specific request ID.
		 * 
		 * @param errorCode
		 *		  The result of the transfer.
		 */
		void onFinish(String requestId, int errorCode);
	}
	
	/** the abstract parser class **/
	private abstract static class AbstractInfo {
	    /**
	     * Each subclass fills its public fields from one JSON object; every implementation shown
	     * accepts a null object without throwing.
	     */
	    public abstract void parse(JSONObject jsonObj);
	}
	
	/**
	 * The backend every public call delegates to. It is set once in the constructor, which throws
	 * rather than finishing when it cannot choose one.
	 */
	private RemoteFileCore mAPICore;
	
	/**
	 * Validates the title and partner IDs before choosing a backend. Each invalid case flags the
	 * matching ID and throws, so the constructor never completes with mAPICore null.
	 */
	public RemoteFileAccess(Context context) throws AcerCloudIllegalStateException {
		String titleId = PartnerAuthenticator.getTitleId(context);
		String vendorId;

		if (TextUtils.isEmpty(titleId)) {
			mIsValidTitleId = false;
			throw new AcerCloudIllegalStateException("invalid application Title ID"); 
		}
		
		vendorId = PartnerAuthenticator.getPartnerId(context);
		
		if (TextUtils.isEmpty(vendorId)) {
			mIsValidVendorId = false;
			throw new AcerCloudIllegalStateException("invalid application Partner ID"); 
		}
		
		// Only this partner ID goes through title-based selection. For example, a title ID equal
		// to the first entry of sRfaPremiumTitleIds yields CORE_INTERNET_CLIPBOARD_DATASET and an
		// InternetClipboardDataset backend.
		if ("acer".equals(vendorId)) {
			switch (getDatasetCore(context, titleId)) {
			case CORE_REMOTEFILE_DATASET:
				mAPICore = new RemoteFileDataset(context);
				break;
			case CORE_INTERNET_CLIPBOARD_DATASET:
				mAPICore = new InternetClipboardDataset(context);
				break;
			case CORE_INVALID_TITLE_ID:
				mIsValidTitleId = false;
				throw new AcerCloudIllegalStateException("invalid application Title ID");
			case CORE_INVALID_VENDOR_ID:
				mIsValidVendorId = false;
				throw new AcerCloudIllegalStateException("invalid application Partner ID");
			// Reached for any other code, such as CORE_INVALID_INSTANCE from a null context; both
			// IDs are then marked invalid.
			default:
				mIsValidTitleId = false;
				mIsValidVendorId = false;
				throw new AcerCloudIllegalStateException("invalid parameter");
			}
		} else {
			mAPICore = new RemoteFileDataset(context);
		}
	}
	
	/**
	 * Returns CORE_INVALID_INSTANCE for a null context, and CORE_INTERNET_CLIPBOARD_DATASET when
	 * titleId exactly equals a non-empty premium entry. Any other case returns
	 * CORE_REMOTEFILE_DATASET, including a null titleId.
	 */
	private int getDatasetCore(Context context, String titleId) {
		if (context == null) {
			L.e(TAG, "invalid application context");
			return CORE_INVALID_INSTANCE;
		}

		for (String premiumTitle : sRfaPremiumTitleIds) {
			if (premiumTitle != null && premiumTitle.length() > 0) {
				if (premiumTitle.equals(titleId)) {
					L.i(TAG, "valid title id with premium privilege");
					return CORE_INTERNET_CLIPBOARD_DATASET;
				}
			}
		}

		return CORE_REMOTEFILE_DATASET;
	}
	
	/* API framework */
	
	private void ensureInitCompleted() throws AcerCloudIllegalStateException {
		if (!mIsValidTitleId)
			throw new AcerCloudIllegalStateException("invalid application Title ID"); 
		
		if (!mIsValidVendorId)
			throw new AcerCloudIllegalStateException("invalid application Partner ID"); 
	}
	
	/**
	 * Stores the caller's listener and gives the backend a wrapper instead. The wrapper records
	 * the status, flags an ID as invalid for the codes noted below, and then forwards the status.
	 */
	public void initSDK(CcdiClient.OnSDKInitListener listener) throws AcerCloudIllegalArgumentException, AcerCloudIllegalStateException {
		L.i(TAG, "SDK version: " + CcdSdkDefines.getSdkVersion());
		
		/*
		 * AcerCloudIllegalStateException is thrown if the title ID or
		 * partner ID is known to be invalid
		 */
		ensureInitCompleted();
		
		mClientInitListener = listener;
		
		mAPICore.initSDK(new CcdiClient.OnSDKInitListener() {
			@Override
			public void onResult(int status) {
				mSdkInitResult = status;
				
				// -2: invalid title ID
				if (mSdkInitResult == -2)
					mIsValidTitleId = false;
				
				// -6: invalid vendor ID
				if (mSdkInitResult == -6)
					mIsValidVendorId = false;
				
				// A null listener is allowed; the flags are still updated.
				if (mClientInitListener != null)
					mClientInitListener.onResult(status);
			}
		});
	}
	
	/**
	 * Runs the same flag check as every other call, so once initSDK has reported an invalid ID,
	 * deinitSDK throws too.
	 */
	public void deinitSDK() throws AcerCloudIllegalStateException {
		/*
		 * AcerCloudIllegalStateException is thrown if the title ID or
		 * partner ID is known to be invalid
		 */
		ensureInitCompleted();
		
		mAPICore.deinitSDK();
	}
	
	public List<DriveInfo> getDrives() throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.getDrives();
	}

	/**
	 * Paging and sort arguments are passed through unchanged; this class applies no range or key
	 * checks to them.
	 */
	public List<FileInfo> readDirectory(long driveId, String dirPath, long offset, long limit, String sortKey) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.readDirectory(driveId, dirPath, offset, limit, sortKey);
	}
	
	public boolean makeDirectory(long driveId, String dirPath) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.makeDirectory(driveId, dirPath);
	}
	
	public boolean deleteDirectory(long driveId, String dirPath) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.deleteDirectory(driveId, dirPath);
	}
	
	/**
	 * Arguments run destination first, then source, as they also do for copyFile and moveFile.
	 */
	public boolean moveDirectory(long driveId, String desDirPath, String srcDirPath) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.moveDirectory(driveId, desDirPath, srcDirPath);
	}
	
	public String readDirectoryMetadata(long driveId, String dirPath) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.readDirectoryMetadata(driveId, dirPath);
	}
	
	public FileMetadata readFileMetadata(long driveId, String filePath) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.readFileMetadata(driveId, filePath);
	}
	
	public boolean setFilePermission(long driveId, String filePath, boolean isReadOnly, boolean isHidden, boolean isSystem, boolean isArchive) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.setFilePermission(driveId, filePath, isReadOnly, isHidden, isSystem, isArchive);
	}
	
	public boolean deleteFile(long driveId, String filePath) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.deleteFile(driveId, filePath);
	}
	
	public boolean copyFile(long driveId, String desFilePath, String srcFilePath) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.copyFile(driveId, desFilePath, srcFilePath);
	}
	
	public boolean moveFile(long driveId, String desFilePath, String srcFilePath) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.moveFile(driveId, desFilePath, srcFilePath);
	}
	
	/**
	 * savePath is the local destination and filePath the remote source; offset and the listener go
	 * to the backend unchanged.
	 */
	public String downloadAsync(long driveId, String savePath, String filePath, long offset, OnTransferProgressListener listener) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.downloadAsync(driveId, savePath, filePath, offset, listener);
	}
	
	public String uploadAsync(long driveId, String destFilePath, String srcFilePath, OnTransferProgressListener listener) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.uploadAsync(driveId, destFilePath, srcFilePath, listener);
	}
	
	public List<RequestInfo> listAsyncTransferRequest() throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.listAsyncTransferRequest();
	}
	
	public RequestStatus checkSyncTransferRequestStatus(String requestId) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.checkSyncTransferRequestStatus(requestId);
	}
	
	public boolean cancelAsyncTransferRequest(String requestId) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.cancelAsyncTransferRequest(requestId);
	}
	
	/**
	 * This class keeps no search state, so the caller must keep the returned string to use with
	 * getSearchResult and cancelSearch.
	 */
	public String startSearch(long driveId, String searchPath, String searchKey, boolean disableIndex, boolean isRecursion) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.startSearch(driveId, searchPath, searchKey, disableIndex, isRecursion);
	}

	public SearchResult getSearchResult(long driveId, String searchId, int offset, int maxReturn) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.getSearchResult(driveId, searchId, offset, maxReturn);
	}

	public boolean cancelSearch(long driveId, String searchId) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.cancelSearch(driveId, searchId);
	}

	public String launchRemoteExecutable(long driveId, String executableName, String appKey, String minimumVersion, String parameters) throws AcerCloudException {
		ensureInitCompleted();
		
		return mAPICore.launchRemoteExecutable(driveId, executableName, appKey, minimumVersion, parameters);
	}

	/**
	 * Declares only the state exception, unlike the other delegating calls, which declare
	 * AcerCloudException.
	 */
	public long getSyncboxDriveId() throws AcerCloudIllegalStateException {
		ensureInitCompleted();
		
		return mAPICore.getSyncboxDriveId();
	}
}
