package com.galdador.aop.serviceclient;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.galdador.aop.R;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudUpdateException;
import com.galdador.aop.httpclient.FileTransfer;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.belvolia.SharedFilesStoredObject;
import com.galdador.aop.util.belvolia.Utils;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;
import belvolia.protobuf.RpcLayerException;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

class CcdiClientCore {
	private final String mTitleId;
	private final Context mContext;
	private final CcdiClientRemoteBinder mClient;
    private HashMap<String, SwUpdateDownloadTask> mTransferTaskPool;
    private long mDownloadIndex = 128L * 1024L;
    private CcdiClient.OnEventCallbackListener mEventCallback = null;
	/**
	 * Returns null on a null path, on a non-zero RPC code or on an RPC exception; callers cannot
	 * tell these apart.
	 */
	protected SharedFilesStoredObject sharedFilesStoreFile(String filepath, String metadata, String preview) {
		SharedFilesStoredObject result = null;

		if (filepath != null) {
			try {
				// Metadata and preview are optional and are left unset when null, rather than sent
				// as empty.
				CcdiRpc.SharedFilesStoreFileInput.Builder inputBuilder = CcdiRpc.SharedFilesStoreFileInput.newBuilder()
						.setUserId(getUserId()).setAbsFilePath(filepath);

				if (metadata != null) {
					inputBuilder.setOpaqueMetadata(metadata);
				}

				if (preview != null) {
					inputBuilder.setAbsPreviewPath(preview);
				}

				CcdiRpc.SharedFilesStoreFileInput input = inputBuilder.build();

				CcdiRpc.SharedFilesStoreFileOutput.Builder outputBuilder = CcdiRpc.SharedFilesStoreFileOutput.newBuilder();
				int errCode = getCcdiRpcClient().SharedFilesStoreFile(input, outputBuilder);

				if (errCode != 0) {
					L.e("CcdiClientCore", "sharedFilesStoreFile() error, errCode = " + errCode);
				} else {
					final CcdiRpc.SharedFilesStoreFileOutput output = outputBuilder.build();
					result = new SharedFilesStoredObject(output.getCompId(), output.getStoredName());
				}
			} catch (ProtoRpcException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	protected int sharedFilesShareFile(long compId, String storedName, String[] recipientEmails, boolean isSendMail) {
		// -10005 is returned when the arguments fail the check and no RPC is made.
		int errCode = -10005;

		// recipientEmails is required here, unlike unshare, where a null list sends no recipients.
		if (compId >= 0 && storedName != null && recipientEmails != null) {
			try {
				CcdiRpc.SharedFilesShareFileInput.Builder inputBuilder = CcdiRpc.SharedFilesShareFileInput.newBuilder()
						.setUserId(getUserId()).setCompId(compId).setStoredName(storedName)
						.setIsSendSharingMail(isSendMail).clearRecipientEmails();

				if (recipientEmails != null) {
					for (String email : recipientEmails) {
						inputBuilder.addRecipientEmails(email);
					}
				}

				CcdiRpc.SharedFilesShareFileInput input = inputBuilder.build();

				CcdiRpc.NoParamResponse.Builder outputBuilder = CcdiRpc.NoParamResponse.newBuilder();
				errCode = getCcdiRpcClient().SharedFilesShareFile(input, outputBuilder);

				if (errCode != 0) {
					L.e("CcdiClientCore", "sharedFilesShareFile() error, errCode = " + errCode);
				}
			} catch (ProtoRpcException e) {
				e.printStackTrace();
				// A transport failure overrides any code with -100.
				errCode = -100;
			}
		}

		return errCode;
	}

	protected int sharedFilesUnShareFile(long compId, String storedName, String[] unshareEmails) {
		int errCode = -10005;

		// A null unshareEmails is allowed and sends the request with an empty recipient list.
		if (compId >= 0 && storedName != null) {
			try {
				CcdiRpc.SharedFilesUnshareFileInput.Builder inputBuilder = CcdiRpc.SharedFilesUnshareFileInput.newBuilder()
						.setUserId(getUserId()).setCompId(compId).setStoredName(storedName)
						.clearRecipientEmails();

				if (unshareEmails != null) {
					for (String email : unshareEmails) {
						inputBuilder.addRecipientEmails(email);
					}
				}

				CcdiRpc.SharedFilesUnshareFileInput input = inputBuilder.build();

				CcdiRpc.NoParamResponse.Builder outputBuilder = CcdiRpc.NoParamResponse.newBuilder();
				errCode = getCcdiRpcClient().SharedFilesUnshareFile(input, outputBuilder);

				if (errCode != 0) {
					L.e("CcdiClientCore", "sharedFilesUnShareFile() error, errCode = " + errCode);
				}
			} catch (ProtoRpcException e) {
				e.printStackTrace();
				errCode = -100;
			}
		}

		return errCode;
	}

	protected int sharedFilesDeleteShareFile(long compId, String storedName) {
		int errCode = -10005;

		if (compId >= 0 && storedName != null) {
			try {
				CcdiRpc.SharedFilesDeleteSharedFileInput input = CcdiRpc.SharedFilesDeleteSharedFileInput.newBuilder()
						.setUserId(getUserId()).setCompId(compId).setStoredName(storedName).build();

				CcdiRpc.NoParamResponse.Builder outputBuilder = CcdiRpc.NoParamResponse.newBuilder();
				errCode = getCcdiRpcClient().SharedFilesDeleteSharedFile(input, outputBuilder);

				if (errCode != 0) {
					L.e("CcdiClientCore", "sharedFilesDeleteShareFile() error, errCode = " + errCode);
				}
			} catch (ProtoRpcException e) {
				e.printStackTrace();
				errCode = -100;
			}
		}

		return errCode;
	}

	/**
	 * Returns null on any failure, and the server's list on success, which may be empty.
	 */
	private List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuery(CcdiRpc.SyncFeature_t syncFeature,
			String searchCondition, String orderCondition) {
		List<CcdiRpc.SharedFilesQueryObject> result = null;

		try {
			CcdiRpc.SharedFilesQueryInput.Builder inputBuilder = CcdiRpc.SharedFilesQueryInput.newBuilder()
					.setUserId(getUserId()).setSyncFeature(syncFeature);

			if (searchCondition != null) {
				inputBuilder.setSearchField(searchCondition);
			}

			if (orderCondition != null) {
				inputBuilder.setSortField(orderCondition);
			}

			CcdiRpc.SharedFilesQueryInput input = inputBuilder.build();

			CcdiRpc.SharedFilesQueryOutput.Builder outputBuilder = CcdiRpc.SharedFilesQueryOutput.newBuilder();
			int errCode = getCcdiRpcClient().SharedFilesQuery(input, outputBuilder);

			if (errCode != 0) {
				L.e("CcdiClientCore", "sharedFilesDeleteShareFile() error, errCode = " + errCode);
			} else {
				final CcdiRpc.SharedFilesQueryOutput output = outputBuilder.build();
				result = output.getQueryObjectsList();
			}
		} catch (ProtoRpcException e) {
			e.printStackTrace();
		}

		return result;
	}

	protected List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuerySharedByMe(String searchCondition,
			String orderCondition) {
		return sharedFilesQuery(CcdiRpc.SyncFeature_t.SYNC_FEATURE_SHARED_FILES_PHOTOS_SHARED_BY_ME,
				searchCondition, orderCondition);
	}

	protected List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuerySharedWithMe(String searchCondition,
			String orderCondition) {
		return sharedFilesQuery(CcdiRpc.SyncFeature_t.SYNC_FEATURE_SHARED_FILES_PHOTOS_SHARED_WITH_ME,
				searchCondition, orderCondition);
	}
	/**
	 * Creates event queue for event subscription.
	 * 
	 * @param callback
	 *            a callback for receiving events
	 * @return 0 on success or an error code on failure
	 * @exception RpcLayerException
	 *                RPC layer failure
	 */
	protected int createEventQueue(CcdiClient.OnEventCallbackListener callback) throws RpcLayerException {
		// The callback is kept before the queue is created, so it stays set even if creation fails
		// or throws.
		mEventCallback = callback;
		return mClient.createEventQueue(callback);
	}

	/**
	 * Destroys event queue.
	 * 
	 * @param callback
	 *            a callback for receiving events
	 * @return 0 on success or an error code on failure
	 * @exception RpcLayerException
	 *                RPC layer failure
	 */
	protected int destroyEventQueue(CcdiClient.OnEventCallbackListener callback) throws RpcLayerException {
		// The field is cleared before the remote call, so it is null even if destroying the queue
		// fails.
		mEventCallback = null;
		return mClient.destroyEventQueue(callback);
	}


	/**
	 * Begins downloading a new update.
	 * 
	 * @param appGuid
	 *            guid of application
	 * @param appVersion
	 *            local application version
	 * @param ccdVersion
	 *            local SDK version
	 * @return on success returns a handle, on failure returns an error
	 *         code &lt; 0
	 */
	protected long swUpdateBeginDownload(String appGuid, String appVersion, String ccdVersion) {
		long ret = 0;

		try {
			// Build input and output.
			CcdiRpc.SWUpdateBeginDownloadInput input = CcdiRpc.SWUpdateBeginDownloadInput.newBuilder()
					.setAppGuid(appGuid).setAppVersion(appVersion)
					.setPartnerId(PartnerAuthenticator.getPartnerId(mContext))
					.setPartnerPassword(mContext.getString(R.string.aop_partner_password)).setSdkVersion(ccdVersion)
					.build();

			CcdiRpc.SWUpdateBeginDownloadOutput.Builder outputBuilder = CcdiRpc.SWUpdateBeginDownloadOutput
					.newBuilder();

			// Call RPC method.
			int errCode = getCcdiRpcClient().SWUpdateBeginDownload(input, outputBuilder);

			// Negative codes are returned in place of a handle, so a valid handle is always >= 0
			// and any negative result is an error.
			if (0 > errCode) {
				ret = errCode;
			} else {
				final long retHandle = outputBuilder.getHandle();
				ret = retHandle;
			}
		} catch (AppLayerException e) {
			// AppLayerException, indicating something error with app logic.
			final int appStatus = e.getAppStatus();
			ret = appStatus;
		} catch (ProtoRpcException e) {
			// ProtoRpcException, indicating something error with the rpc
			// service.
			L.e("CcdiClientCore", "swUpdateBeginDownload", e);
			// -100 marks a transport-level RPC failure in this class, as opposed to an app-level
			// status.
			ret = -100;
		}

		return ret;
	}

	/**
	 * Finishes download.
	 * 
	 * @param handle
	 *            handle from {@link #swUpdateBeginDownload}
	 * @param fileLocation
	 *            where downloaded file locates
	 * @return on success returns 0, on failure returns an error code &lt; 0
	 */
	protected int swUpdateEndDownload(long handle, String fileLocation) {
		int ret = 0;

		try {
			// Build input and output.
			CcdiRpc.SWUpdateEndDownloadInput input = CcdiRpc.SWUpdateEndDownloadInput.newBuilder().setHandle(handle)
					.setFileLocation(fileLocation).build();

			CcdiRpc.NoParamResponse.Builder outputBuilder = CcdiRpc.NoParamResponse.newBuilder();

			// Call RPC method.
			ret = getCcdiRpcClient().SWUpdateEndDownload(input, outputBuilder);
		} catch (AppLayerException e) {
			// AppLayerException, indicating something error with app logic.
			final int appStatus = e.getAppStatus();
			ret = appStatus;
		} catch (ProtoRpcException e) {
			// ProtoRpcException, indicating something error with the rpc
			// service.
			L.e("CcdiClientCore", "swUpdateSetCcdVersion", e);
			ret = -100;
		}

		return ret;
	}

	/**
	 * Cancels download.
	 * 
	 * @param handle
	 *            handle from {@link #swUpdateBeginDownload}
	 * @return on success returns 0, on failure returns an error code &lt; 0
	 */
	protected int swUpdateCancelDownload(long handle) {
		int ret = 0;

		// Build input and output.
		CcdiRpc.SWUpdateCancelDownloadInput input = CcdiRpc.SWUpdateCancelDownloadInput.newBuilder().setHandle(handle)
				.build();

		CcdiRpc.NoParamResponse.Builder outputBuilder = CcdiRpc.NoParamResponse.newBuilder();

		try {
			// Call RPC method.
			ret = getCcdiRpcClient().SWUpdateCancelDownload(input, outputBuilder);
		} catch (ProtoRpcException e) {
			// ProtoRpcException, indicating something error with the rpc
			// service.
			L.e("CcdiClientCore", "swUpdateCancelDownload", e);
			ret = -100;
		}

		return ret;
	}
	
	/**
	 * Checks updates.
	 * 
	 * @param appGuid
	 *            guid of application
	 * @param appVersion
	 *            local application version
	 * @param ccdVersion
	 *            local CCD version
	 * @param updateCache
	 *            if true, sets the update-cache flag of the request
	 * @param retout
	 *            detail information of the update. Specified null to ignore
	 *            them.
	 * @return on success returns 0, on failure returns an error code &lt; 0
	 */
	protected int swUpdateCheck(String appGuid, String appVersion, String ccdVersion, boolean updateCache,
			JSONObject retout) {
		return swUpdateCheck(PartnerAuthenticator.getPartnerId(mContext),
				mContext.getString(R.string.aop_partner_password), appGuid, appVersion, ccdVersion, updateCache, retout);
	}
    /**
	 * Checks updates.
	 * 
	 * @param partnerId
	 *            partner id
	 * @param partnerPassword
	 *            partner password
	 * @param appGuid
	 *            guid of application
	 * @param appVersion
	 *            local application version
	 * @param ccdVersion
	 *            local CCD version
	 * @param updateCache
	 *            if true, sets the update-cache flag of the request
	 * @param retout
	 *            detail information of the update. Specified null to ignore
	 *            them.
	 * @return on success returns 0, on failure returns an error code &lt; 0
	 */
	private int swUpdateCheck(String partnerId, String partnerPassword, String appGuid, String appVersion,
			String ccdVersion, boolean updateCache, JSONObject retout) {
		int ret = 0;

		try {
			// Build input and output.
			CcdiRpc.SWUpdateCheckInput.Builder inputBuilder = CcdiRpc.SWUpdateCheckInput.newBuilder().setAppGuid(appGuid)
					.setAppVersion(appVersion).setSDKVersion(ccdVersion).setPartnerId(partnerId)
					.setPartnerPassword(partnerPassword);

			// The flag is set only when true, leaving it unset rather than false otherwise.
			if (true == updateCache) {
				inputBuilder.clearUpdateCache().setUpdateCache(true);
			}
			CcdiRpc.SWUpdateCheckInput input = inputBuilder.build();

			CcdiRpc.SWUpdateCheckOutput.Builder outputBuilder = CcdiRpc.SWUpdateCheckOutput.newBuilder();

			// Call RPC method.
			ret = getCcdiRpcClient().SWUpdateCheck(input, outputBuilder);

			// When retout is null, a throwaway object is filled, so the caller sees only the
			// return code.
			if (ret >= 0) {
				// Reassigning the parameter does not reach the caller; a caller that passes null
				// gets no details back.
				if (null == retout) {
					retout = new JSONObject();
				}

				retout.put("UpdateMask", outputBuilder.getUpdateMask());
				retout.put("LatestAppVersion", outputBuilder.getLatestAppVersion());
				retout.put("LatestCcdVersion", outputBuilder.getLatestCcdVersion());
				retout.put("AppSize", outputBuilder.getAppSize());
				retout.put("ChangeLog", outputBuilder.getChangeLog());
				retout.put("IsQA", outputBuilder.getIsQa());
				retout.put("IsInfraDownload", outputBuilder.getIsInfraDownload());
			}
		} catch (AppLayerException e) {
			// AppLayerException, indicating something error with app logic.
			L.e("CcdiClientCore", e.getMessage());
			final int appStatus = e.getAppStatus();
			ret = appStatus;
		} catch (ProtoRpcException e) {
			// ProtoRpcException, indicating something error with the rpc
			// service.
			L.e("CcdiClientCore", "swUpdateSetCcdVersion", e);
			ret = -100;
		} catch (JSONException e) {
			e.printStackTrace();
			ret = -100;
		}

		return ret;
	}
	private long swUpdateCheckApp(String partnerId, String partnerPassword, String appGuid, String appVersion,
			boolean updateCache, JSONObject retout) throws AcerCloudUpdateException {
		String ccdVersion = null;
		int sdkVersionCode = 0;
    	boolean isVersionCodeTooSmall = false;
		if (Utils.isUsePortal(mContext)) {
			// This guid gets the CCD version; every other app guid is checked against the SDK
			// version name.
			if ("c97b8ba1-3639-4353-8804-a0d94d29bdf7".equals(appGuid))
				ccdVersion = getCcdVersion();
			else
				ccdVersion = getSdkVersionName();
			sdkVersionCode = getSdkVersionCode();
		} else {
			if ("c97b8ba1-3639-4353-8804-a0d94d29bdf7".equals(appGuid))
				ccdVersion = getCcdVersion();
			else
				ccdVersion = "3.10.4.2001";
			// The fixed code 31042001 encodes the same version as the name above, 3.10.4.2001, so
			// the two stay consistent.
			sdkVersionCode = Integer.parseInt("31042001");
		}
		// A zero version code or a null version name cannot be sent to the update check, so both
		// are rejected up front with -20001.
		if (0 == sdkVersionCode || null == ccdVersion) {
			L.w("CcdiClientCore", "get sdk version encoutered unexpected problem.");
			throw new AcerCloudUpdateException("check udpate error", -20001);
		}
		// A version code below 3900000 means the CCD instance predates 3.9; the SDK version name
		// is then registered under a fixed guid before checking, and a failed registration aborts
		// the check with -20001.
		if (sdkVersionCode < 3900000) {
			isVersionCodeTooSmall = true;
			L.i("CcdiClientCore", "The version of CCD instance (" + getSdkVersionCode() + ") is older than 3.9, "
				+"set ccd version with APP_SDK's guid");
			ccdVersion = getSdkVersionName();
			int result = swUpdateSetCcdVersion("951D885F-BD9F-4F74-A013-E296B194F46B", ccdVersion);
			if (0 != result) {
				L.e("CcdiClientCore", "set ccd version error!");
				throw new AcerCloudUpdateException("check udpate error", -20001);
			}
		}
		L.i("CcdiClientCore", "appVersion: " + appVersion + ", ccdVersion: " + ccdVersion);
		// retout must be non-null here: if it is null, swUpdateCheck fills a local object and the
		// getLong below throws NullPointerException.
		int updateRet = swUpdateCheck(partnerId, partnerPassword, appGuid, appVersion, ccdVersion, updateCache, retout);
		L.i("CcdiClientCore", "swUpdateCheck result: " + updateRet + ", guid: " + appGuid);

		long updateMask = 0;
		String latestAppVersion = null;
		String latestCcdVersion = null;

		if (0 == updateRet) {
			try {
				// A JSONException is only printed, leaving the mask at 0 and the version strings
				// null, which reports no update.
				updateMask = retout.getLong("UpdateMask");
				latestAppVersion = retout.getString("LatestAppVersion");
				latestCcdVersion = retout.getString("LatestCcdVersion");
				L.i("CcdiClientCore", "updateMask: " + updateMask + ", latestAppVersion: " + latestAppVersion
					+ ", latestCcdVersion: " + latestCcdVersion);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The server may still offer an update the device already has or exceeds; comparing
			// versions turns that into no update (mask 0).
			if (updateMask != 0) {// if try to update, need to check current app
									// version is larger than server or not
				if (InnerUtils.compareVersionName(appVersion, latestAppVersion) > 0) {// app version is larger than server
					L.i("CcdiClientCore", "app version is larger than server, treat as NO_UPDATE");
					updateMask = 0;// treat as NO_UPDATE
				} else if (isVersionCodeTooSmall) {// need to check CCD version if sdkVersionCode is too small
					if (InnerUtils.compareVersionName(ccdVersion, latestCcdVersion) > 0) {
						L.i("CcdiClientCore", "ccd version is larger than server, treat as NO_UPDATE");
						updateMask = 0;// treat as NO_UPDATE
					}
				}
			}

		} else {
			// Error codes are split: some throw, some are returned as the mask itself (negative),
			// and any unlisted code throws with 3.
			if (-9610 == updateRet) {
				L.i("CcdiClientCore", "UPDATE FAIL FOR VPL_ERR_SSL");
				throw new AcerCloudUpdateException("check udpate error", updateRet);
			} else if (-9611 == updateRet) {
				NetworkUtility network = new NetworkUtility(mContext);
				if(network.isWalledGardenConnection()){
					L.i("CcdiClientCore", "SwUpdateCheckThread() run receive -9611"
							+ " but with unauthronized network present, map error code to "
							+ "SoftwareUpdateEvent.UPDATE_BIT_IS_LIMITED_NETWORK");
					// Behind a walled-garden network, -9611 is reported as code 4 so callers can
					// tell a limited network from a plain failure.
					throw new AcerCloudUpdateException("check udpate error", 4); // 4 is UPDATE_BIT_IS_LIMITED_NETWORK
				}else{
					L.i("CcdiClientCore", "SwUpdateCheckThread() run receive -9611"
							+ " with normal network present, broadcast to application layer!");
					throw new AcerCloudUpdateException("check udpate error", -9611);
				}
			} else if (-14325 == updateRet || -31399 == updateRet || -30013 == updateRet) {
				L.i("CcdiClientCore", "swUpdateCheck returns " + updateRet);
				updateMask = updateRet;
			} else if (-9096 == updateRet || -9032 == updateRet) {
				L.i("CcdiClientCore", "swUpdateCheck returns " + updateRet
					+ ", treat as VPL_ERR_UNREACH");
				updateMask = -9032;
			} else {
				L.i("CcdiClientCore", "will throw AcerCloudUpdateException because rv = " + updateRet);
				throw new AcerCloudUpdateException("check udpate error", 3);
			}
		}

		L.i("CcdiClientCore", "appGuid: " + appGuid + ", updateMask: " + updateMask);

		return updateMask;
	}

	protected long swUpdateCheckApp(String appGuid, String appVersion, boolean updateCache, JSONObject retout)
			throws AcerCloudUpdateException {
		return swUpdateCheckApp(PartnerAuthenticator.getPartnerId(mContext),
				mContext.getString(R.string.aop_partner_password), appGuid, appVersion, updateCache, retout);
	}
 
	/**
	 * Gets download progress.
	 * 
	 * @param handle
	 *            handle from {@link #swUpdateBeginDownload}
	 * @param retout
	 *            current downoad progress. Specifying null to ignore it.
	 * @return on success returns 0, on failure returns an error code &lt; 0
	 */
	protected int swUpdateGetDownloadProgress(long handle, JSONObject retout) {
		int ret = 0;

		try {
			// Build input and output.
			CcdiRpc.SWUpdateGetDownloadProgressInput input = CcdiRpc.SWUpdateGetDownloadProgressInput.newBuilder()
					.setHandle(handle).build();

			CcdiRpc.SWUpdateGetDownloadProgressOutput.Builder outputBuilder = CcdiRpc.SWUpdateGetDownloadProgressOutput
					.newBuilder();

			// Call RPC method.
			ret = getCcdiRpcClient().SWUpdateGetDownloadProgress(input, outputBuilder);

			// Progress fields are written only for a non-negative result; DownloadState holds the
			// enum's number, not its name.
			if (ret >= 0) {
				if (null == retout) {
					retout = new JSONObject();
				}

				retout.put("BytesTransferredCnt", outputBuilder.getBytesTransferredCnt());
				retout.put("TotalTransferSize", outputBuilder.getTotalTransferSize());
				retout.put("DownloadState", outputBuilder.getState().getNumber());
			}
		} catch (AppLayerException e) {
			// AppLayerException, indicating something error with app logic.
			final int appStatus = e.getAppStatus();
			ret = appStatus;
		} catch (ProtoRpcException e) {
			// ProtoRpcException, indicating something error with the rpc
			// service.
			L.e("CcdiClientCore", "swUpdateSetCcdVersion", e);
			ret = -100;
		} catch (JSONException e) {
			e.printStackTrace();
			ret = -100;
		}

		return ret;
	}
	/**
	 * Notifies App Service CCD version information.
	 * 
	 * @param ccdGuid
	 *            guid of ccd
	 * @param ccdVersion
	 *            local version of ccd
	 * @return on success returns 0, on failure returns an error code &lt; 0
	 */
	protected int swUpdateSetCcdVersion(String ccdGuid, String ccdVersion) {
		int ret = 0;

		try {
			// Build input and output.
			CcdiRpc.SWUpdateSetCcdVersionInput input = CcdiRpc.SWUpdateSetCcdVersionInput.newBuilder()
					.setCcdGuid(ccdGuid).setCcdVersion(ccdVersion).build();

			CcdiRpc.NoParamResponse.Builder outputBuilder = CcdiRpc.NoParamResponse.newBuilder();

			// Call RPC method.
			ret = getCcdiRpcClient().SWUpdateSetCcdVersion(input, outputBuilder);
		} catch (AppLayerException e) {
			// AppLayerException, indicating something error with app logic.
			final int appStatus = e.getAppStatus();
			ret = appStatus;
		} catch (ProtoRpcException e) {
			// ProtoRpcException, indicating something error with the rpc
			// service.
			L.e("CcdiClientCore", "swUpdateSetCcdVersion", e);
			ret = -100;
		}

		return ret;
	}

	/**
	 * Returns the RPC code, an app status from AppLayerException, or -100 on transport failure.
	 */
	protected int remoteSwUpdate(long userId, long deviceId) {
		int ret = 0;

		try {
			// Build input and output.
			CcdiRpc.RemoteSwUpdateMessageInput input = CcdiRpc.RemoteSwUpdateMessageInput.newBuilder()
					.setTargetDeviceId(deviceId).setUserId(userId).build();

			CcdiRpc.NoParamResponse.Builder outputBuilder = CcdiRpc.NoParamResponse.newBuilder();

			// Call RPC method.
			ret = getCcdiRpcClient().RemoteSwUpdateMessage(input, outputBuilder);
			L.i("CcdiClientCore", "remoteSwUpdate() userId = " + userId + ", deviceId = " + deviceId + ", errCode = " + ret);
		} catch (AppLayerException e) {
			// AppLayerException, indicating something error with app logic.
			final int appStatus = e.getAppStatus();
			ret = appStatus;
		} catch (ProtoRpcException e) {
			// ProtoRpcException, indicating something error with the rpc
			// service.
			L.e("CcdiClientCore", "remoteSwUpdate", e);
			ret = -100;
		}

		return ret;
	}

	protected String downloadAppUpdateToDestinationPath(String destPath,
			FileTransfer.OnTransferProgressListener onProgressListener)
			throws AcerCloudException {
		// Only these fixed title ids may start an app-update download; any other title id throws
		// before a request id is allocated or a task is queued.
		if (!mTitleId.equals("0000000602000001")
				&& !mTitleId.equals("0000000602000004")
				&& !mTitleId.equals("0000000602000002")
				&& !mTitleId.equals("0000000602000003")
				&& !mTitleId.equals("0000000602000005")
				&& !mTitleId.equals("0000000602000008")
				&& !mTitleId.equals("0000000602000009")) {
			throw new AcerCloudIllegalStateException(
					"invalid application Title ID");
		}

		// Request ids come from a per-instance counter that starts at 131072 (128 * 1024), so the
		// first id handed out is "131073"; the pre-increment keeps each id unique within this
		// instance.
		String requestId = String.valueOf(++mDownloadIndex);

		SwUpdateDownloadTask swUpdateDownloadTask = new SwUpdateDownloadTask(
				requestId, destPath, onProgressListener);

		// From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
		// executor is named explicitly to let downloads run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			swUpdateDownloadTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, "");
		} else {
			swUpdateDownloadTask.execute("");
		}
		// The task is put into the pool only after it has been started, so the pool always maps a
		// returned request id to a running or finished task.
		mTransferTaskPool.put(requestId, swUpdateDownloadTask);
		return requestId;
	}
}
