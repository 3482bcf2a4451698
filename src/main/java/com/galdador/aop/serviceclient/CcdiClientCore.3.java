package com.galdador.aop.serviceclient;

import android.content.Context;
import android.text.TextUtils;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.util.belvolia.Utils;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;
import belvolia.vplex.pb.VsDirectoryServiceTypes;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

class CcdiClientCore {
	private final Context mContext;

	/**
	 * Returns the user name of the first player, or an empty string when the call fails or no
	 * player is present.
	 */
	protected String getUserName() {
		String name = "";

		try {
			CcdiRpc.GetSystemStateInput request = CcdiRpc.GetSystemStateInput.newBuilder()
							.setGetPlayers(true)
							.build();

			CcdiRpc.GetSystemStateOutput.Builder responseBuilder = CcdiRpc.GetSystemStateOutput.newBuilder();

			int errCode = getCcdiRpcClient().GetSystemState(request, responseBuilder);

			if (errCode < 0) {
				L.e("CcdiClientCore", "getUserName: " + errCode);
			} else {
				CcdiRpc.GetSystemStateOutput response = responseBuilder.build();

				// Only the first player's name is used; with no players the name stays empty.
				if ((response.getPlayers().getPlayersCount() >= 1)) {
					name = response.getPlayers().getPlayers(0).getUsername();
				}
			}

		} catch (AppLayerException e) {
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "getUserName", e);
		}

		return name;
	}

	/**
	 * Fetches the profile of the current user over HTTPS through the infra HTTP service. Throws
	 * when the response code is not 200 or the RPC fails; returns null when the body is not valid
	 * JSON.
	 */
	protected CcdiClient.UserProfile getUserProfile() throws AcerCloudException {
		try {
			String postData = "userId=";
			postData += getUserId();

			CcdiRpc.InfraHttpRequestInput requestBuilder = CcdiRpc.InfraHttpRequestInput
					.newBuilder()
					.setUserId(getUserId())
					.setService(CcdiRpc.InfraHttpService_t.INFRA_HTTP_SERVICE_OPS)
					.setSecure(true) // connect over HTTPS
					.setPrivilegedOperation(false)
					.setMethod(CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_POST)
					.setUrlSuffix("json/getuserprofile")
					.setPostData(postData)
					.build();

			CcdiRpc.InfraHttpRequestOutput.Builder output = CcdiRpc.InfraHttpRequestOutput
					.newBuilder();

			getCcdiRpcClient().InfraHttpRequest(requestBuilder, output);

			CcdiRpc.InfraHttpRequestOutput response = output.build();

			// The error body becomes the exception message.
			if (response.getResponseCode() != 200) {
				L.i("CcdiClientCore", "response code!=200 - " + response.getResponseCode());
				throw new AcerCloudIOException(response.getHttpResponse());
			}

			JSONObject obj;
			CcdiClient.UserProfile userProfile = null;

			try {
				obj = new JSONObject(response.getHttpResponse());

				if (obj != null) {
					// Fields missing from the JSON are left unset on the profile.
					userProfile = new CcdiClient.UserProfile();
					if (obj.has("firstName")) {
						userProfile.firstName = obj.getString("firstName");
					}
					if (obj.has("lastName")) {
						userProfile.lastName = obj.getString("lastName");
					}
					if (obj.has("countryCode")) {
						userProfile.countryCode = obj.getString("countryCode");
					}
					if (obj.has("language")) {
						userProfile.language = obj.getString("language");
					}
					if (obj.has("userEmail")) {
						userProfile.userEmail = obj.getString("userEmail");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return userProfile;

		} catch (AppLayerException e) {
			L.e("CcdiClientCore", "AppLayerException", e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "ProtoRpcException", e);
			throw new AcerCloudIOException(e.getMessage());
		}
	}

	/**
	 * Reads only the cached sync state, so no server round trip is made; false on any failure.
	 */
	protected boolean isDeviceLinked() {
		boolean isDeviceLinked = false;

		try {
			CcdiRpc.GetSyncStateInput request = CcdiRpc.GetSyncStateInput.newBuilder().setOnlyUseCache(true).build();
			CcdiRpc.GetSyncStateOutput.Builder responseBuilder = CcdiRpc.GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, responseBuilder);

			if (errCode < 0) {
				L.e("CcdiClientCore", "isDeviceLinked");
			} else {
				CcdiRpc.GetSyncStateOutput response = responseBuilder.build();
				isDeviceLinked = response.getIsDeviceLinked();
			}
		} catch (AppLayerException e) {
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "isDeviceLinked", e);
		}

		return isDeviceLinked;
	}

	/**
	 * Reads the device name from the cached sync state; an empty string on failure.
	 */
	protected String getDeviceName() {
		String deviceName = "";

		try {
			CcdiRpc.GetSyncStateInput request = CcdiRpc.GetSyncStateInput.newBuilder()
							.setGetDeviceName(true)
							.setOnlyUseCache(true)
							.build();

			CcdiRpc.GetSyncStateOutput.Builder responseBuilder = CcdiRpc.GetSyncStateOutput
							.newBuilder();

			int errCode = getCcdiRpcClient().GetSyncState(request, responseBuilder);

			if (errCode < 0) {
				L.e("CcdiClientCore", "getDeviceName");
			} else {
				CcdiRpc.GetSyncStateOutput response = responseBuilder.build();
				deviceName = response.getMyDeviceName();
			}
		} catch (AppLayerException e) {
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "getDeviceName", e);
			deviceName = "";
		}

		return deviceName;
	}

	/**
	 * Returns the rename result from the response, the app status when the call raises an
	 * application error, or -100 when the RPC itself fails.
	 */
	protected int renameDevice(String deviceName) {
		int retCode;

		try {
			CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput
							.newBuilder()
							.setUserId(getUserId())
							.setSetMyDeviceName(deviceName).build();

			CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder = CcdiRpc.UpdateSyncSettingsOutput
					.newBuilder();

			getCcdiRpcClient().UpdateSyncSettings(request, responseBuilder);

			CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
			// The per-field error of the rename is returned, not the call result.
			retCode = response.getSetMyDeviceNameErr();
		} catch (AppLayerException e) {
			retCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "renameDevice", e);
			retCode = -100;
		}

		return retCode;
	}

	/**
	 * Returns 0 when the device id cannot be read.
	 */
	protected long getDeviceId() {
		long deviceId = 0;

		try {
			CcdiRpc.GetSystemStateInput request = CcdiRpc.GetSystemStateInput.newBuilder()
							.setGetDeviceId(true)
							.build();

			CcdiRpc.GetSystemStateOutput.Builder responseBuilder = CcdiRpc.GetSystemStateOutput.newBuilder();

			int errCode = getCcdiRpcClient().GetSystemState(request, responseBuilder);

			if (errCode < 0) {
				L.e("CcdiClientCore", "GetSystemStatus errCode = " + errCode);
			} else {
				CcdiRpc.GetSystemStateOutput response = responseBuilder.build();
				deviceId = response.getDeviceId();
			}
		} catch (AppLayerException e) {
			L.e("CcdiClientCore", "getDeviceId", e);
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "getDeviceId", e);
		}

		return deviceId;
	}

	/*
	 * Returns the connection state number of the given device, or 4 when no
	 * state could be read.
	 */
	protected int getPersonalCloudState(long deviceId) {
		// 4 is both the initial value and the value returned when the call fails or reports no
		// status for the device.
		int connectionStatus = 4;

		try {
			CcdiRpc.GetPersonalCloudStateInput request = CcdiRpc.GetPersonalCloudStateInput.newBuilder()
							.setUserId(getUserId())
							.setOnlyUseCache(false)
							.addGetDeviceConnectionStatus(deviceId).build();

			CcdiRpc.GetPersonalCloudStateOutput.Builder responseBuilder = CcdiRpc.GetPersonalCloudStateOutput.newBuilder();

			int errCode = getCcdiRpcClient().GetPersonalCloudState(request, responseBuilder);
			if (errCode < 0) {
				L.e("CcdiClientCore", "getPersonalCloudState");
			} else {
				CcdiRpc.GetPersonalCloudStateOutput response = responseBuilder.build();
				// Only one device id was requested, so only the first status entry is read.
				if (response.getDeviceConnectionStatusCount() > 0) {
					connectionStatus = response.getDeviceConnectionStatus(0).getState().getNumber();
				}
			}
		} catch (AppLayerException e) {
			L.e("CcdiClientCore", "getPersonalCloudState", e);
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "getPersonalCloudState", e);
		}

		return connectionStatus;
	}

	/**
	 * Returns the linked devices that back a media server, or null when there is no storage, no
	 * linked device, or a listing call failed. An empty list is possible when devices exist but
	 * none match.
	 */
	protected List<CcdiRpc.LinkedDeviceInfo> getMediaServers(long userId, boolean useCache) {
		try {
			List<VsDirectoryServiceTypes.UserStorage> mediaserverList = listUserStorage(userId, useCache);
			L.i("CcdiClientCore", "getMediaServers() after call listUserStorage()");
			if (mediaserverList != null && mediaserverList.size() > 0) {
				// Only asked for when at least one user storage exists. Storage nodes only, with
				// the same cache choice as the storage listing.
				List<CcdiRpc.LinkedDeviceInfo> deviceList = getLinkedDevices(userId, true, useCache);
				if (deviceList != null && deviceList.size() > 0) {
					List<CcdiRpc.LinkedDeviceInfo> retList = new ArrayList<CcdiRpc.LinkedDeviceInfo>();
					for (CcdiRpc.LinkedDeviceInfo device : deviceList) {
						for (VsDirectoryServiceTypes.UserStorage storage : mediaserverList) {
							// A device is matched to a storage entry when its device id equals the
							// storage cluster id. Devices without a device id are never matched. A
							// device that matches more than one storage entry and passes the check
							// is added once per match.
							if (device.hasDeviceId() && device.getDeviceId() == storage.getStorageClusterId()) {
								L.i("CcdiClientCore", "getMediaServers() name = " + device.getDeviceName() + ", protocol version = " + device.getProtocolVersion() + ", id = " + device.getDeviceId());
								try {
									if (device.hasProtocolVersion()) {
										// A protocol version that is not an integer throws here
										// and only that device is skipped; the loops carry on with
										// the rest.
										final int storage_version = Integer.parseInt(device.getProtocolVersion());
										// Protocol versions below 2 are listed unconditionally;
										// from version 2 on, the storage must also report the
										// media server feature as enabled. A version of "1" is
										// kept, "3" is kept only when the flag is true.
										if (((storage_version < 2) || (storage_version >= 2 && storage.getFeatureMediaServerEnabled()))) {
											L.i("CcdiClientCore", "getMediaServers() storage's clusterId = "
													+ storage.getStorageClusterId() + ", ms_feature = "
													+ storage.getFeatureMediaServerEnabled());
											retList.add(device);
										}
									}
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
						}
					}
					return retList;
				}
			}
		} catch (AcerCloudIOException e) {
			e.printStackTrace();
			L.e("CcdiClientCore", "getMediaServers() error, errorCode: " + e.getErrorCode() + "error message: " + e.getMessage());
		}

		L.w("CcdiClientCore", "getMediaServers() can't find any MediaServer");
		return null;
	}

	/**
	 * Throws with the error code when the call returns a negative value, so a returned list is
	 * always from a successful call.
	 */
	protected List<CcdiRpc.LinkedDeviceInfo> getLinkedDevices(long userId, boolean storageNodesOnly, boolean useCache)
					throws AcerCloudIOException {
		try {
			CcdiRpc.ListLinkedDevicesInput request = CcdiRpc.ListLinkedDevicesInput.newBuilder()
							.setUserId(userId)
							.setStorageNodesOnly(storageNodesOnly)
							.setOnlyUseCache(useCache)
							.build();

			CcdiRpc.ListLinkedDevicesOutput.Builder responseBuilder = CcdiRpc.ListLinkedDevicesOutput.newBuilder();
			int errCode = getCcdiRpcClient().ListLinkedDevices(request, responseBuilder);
			if (errCode < 0) {
				// Negative results are turned into exceptions carrying the code, which
				// getMediaServers relies on to stop.
				throw new AcerCloudIOException("getLinkedDevices error", errCode);
			} else {
				CcdiRpc.ListLinkedDevicesOutput response = responseBuilder.build();
				return response.getDevicesList();
			}
		} catch (AppLayerException e) {
			L.e("CcdiClientCore", "getLinkedDevices() AppLayerException, appstatus = " + e.getAppStatus());
			throw new AcerCloudIOException(e.getMessage(), e.getAppStatus());
		} catch (ProtoRpcException e) {
			// log the exception
			L.e("CcdiClientCore", "getLinkedDevices() ProtoRpcException, e = ", e);
			throw new AcerCloudIOException(e.getMessage());
		}
	}

	/**
	 * Get list of UserStorage, which are the MediaServer(s).
	 */
	protected List<VsDirectoryServiceTypes.UserStorage> listUserStorage(long userId, boolean useCache)
					throws AcerCloudIOException {
		try {
			CcdiRpc.ListUserStorageInput request = CcdiRpc.ListUserStorageInput.newBuilder()
							.setUserId(userId)
							.setOnlyUseCache(useCache)
							.build();

			CcdiRpc.ListUserStorageOutput.Builder responseBuilder = CcdiRpc.ListUserStorageOutput.newBuilder();
			int errCode = getCcdiRpcClient().ListUserStorage(request, responseBuilder);
			if (errCode < 0) {
				throw new AcerCloudIOException("listUserStorage error", errCode);
			} else {
				CcdiRpc.ListUserStorageOutput response = responseBuilder.build();
				return response.getUserStorageList();
			}
		} catch (AppLayerException e) {
			L.e("CcdiClientCore", "listUserStorage() AppLayerException, appstatus = " + e.getAppStatus());
			throw new AcerCloudIOException(e.getMessage(), e.getAppStatus());
		} catch (ProtoRpcException e) {
			// log the exception
			L.e("CcdiClientCore", "listUserStorage() ProtoRpcException, e = ", e);
			throw new AcerCloudIOException(e.getMessage());
		}
	}

	/**
	 * Returns the call result, the app status on an application error, or -100 when the RPC fails.
	 */
	protected int remoteWakeup(long userId, long deviceId) {
		int errCode = -100;

		try {
			CcdiRpc.RemoteWakeupInput request = CcdiRpc.RemoteWakeupInput.newBuilder()
							.setUserId(userId)
							.setDeviceToWake(deviceId).build();

			CcdiRpc.NoParamResponse.Builder responseBuilder = CcdiRpc.NoParamResponse.newBuilder();
			errCode = getCcdiRpcClient().RemoteWakeup(request, responseBuilder);
		} catch (AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "remoteWakeup", e);
			errCode = -100;
		}

		return errCode;
	}

	/**
	 * The app type is derived from the app id before the call. Returns the call result, the app
	 * status on an application error, or -100 on RPC failure.
	 */
	protected int updateAppState(String appId, boolean isForeground) {
		int errCode = -100;

		CcdiRpc.UpdateAppStateInput request = CcdiRpc.UpdateAppStateInput.newBuilder()
						.setAppId(appId)
						.setAppType(getAppType(appId))
						.setForegroundMode(isForeground).build();

		CcdiRpc.UpdateAppStateOutput.Builder responseBuilder = CcdiRpc.UpdateAppStateOutput.newBuilder();

		try {
			long startTime = System.currentTimeMillis();
			errCode = getCcdiRpcClient().UpdateAppState(request, responseBuilder);
			L.i("CcdiClientCore", "UpdateAppState result = " + errCode + ", time = " + (System.currentTimeMillis() - startTime) + "ms");
		} catch (AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "updateAppState", e);
			errCode = -100;
		}

		return errCode;
	}

	/**
	 * Maps an app id to the app type sent with its state update; null, empty or unknown ids give
	 * the default type.
	 */
	private CcdiRpc.CcdApp_t getAppType(String titleId) {
		CcdiRpc.CcdApp_t appType = CcdiRpc.CcdApp_t.CCD_APP_DEFAULT;

		if (!TextUtils.isEmpty(titleId)) {
			// The checks run in this order and the first contained id wins, so a title holding
			// several of these ids gets the type of the earliest one. The first id maps to
			// all-media only when the portal is in use and otherwise stays at the default type.
			if (titleId.contains("0000000602000001")) {
				if (Utils.isUsePortal(mContext))
					appType = CcdiRpc.CcdApp_t.CCD_APP_ALL_MEDIA;
			} else if (titleId.contains("0000000602000002")) {
				appType = CcdiRpc.CcdApp_t.CCD_APP_PHOTO;
			} else if (titleId.contains("0000000602000004")) {
				appType = CcdiRpc.CcdApp_t.CCD_APP_MUSIC;
			} else if (titleId.contains("0000000602000003")) {
				appType = CcdiRpc.CcdApp_t.CCD_APP_VIDEO;
			}
		}
		return appType;
	}

	/*
	 * Returns the power mode number, or the non-zero error code of the request.
	 */
	protected int getPowerMode() {
		int powerMode = -100;

		CcdiRpc.GetSystemStateInput getSystemStateInput = CcdiRpc.GetSystemStateInput.newBuilder().setGetPowerMode(true).build();
		CcdiRpc.GetSystemStateOutput.Builder getSystemStateOutput = CcdiRpc.GetSystemStateOutput.newBuilder();
		try {
			int errCode = getCcdiRpcClient().GetSystemState(getSystemStateInput, getSystemStateOutput);
			// Keeps the call result as the return value unless the call succeeded, in which case
			// it is replaced by the mode number below.
			powerMode = errCode;
			if (errCode == 0) {
				CcdiRpc.GetSystemStateOutput output = getSystemStateOutput.build();
				powerMode = output.getPowerModeStatus().getPowerMode().getNumber();
			}
		} catch (ProtoRpcException e) {
			e.printStackTrace();
			powerMode = -100;
		}

		return powerMode;
	}

	/**
	 * Returns the call result, the app status on an application error, or -100 on RPC failure.
	 */
	protected int updateStreamPowerMode(boolean streamPowerMode) {
		int errCode = -100;

		try {
			long startTime = System.currentTimeMillis();
			CcdiRpc.UpdateSystemStateInput request = CcdiRpc.UpdateSystemStateInput.newBuilder()
							.setStreamPowerMode(streamPowerMode).build();
			CcdiRpc.UpdateSystemStateOutput.Builder responseBuilder = CcdiRpc.UpdateSystemStateOutput.newBuilder();
			errCode = getCcdiRpcClient().UpdateSystemState(request, responseBuilder);
			L.i("CcdiClientCore", "updateStreamPowerMode() errCode = " + errCode + ", streamPowerMode = " + streamPowerMode + ", time = " + (System.currentTimeMillis() - startTime) + "ms");
		} catch (AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "updateSystemState", e);
			errCode = -100;
		}

		return errCode;
	}

	protected boolean getStreamPowerMode() {
		boolean streamPowerMode = false;

		CcdiRpc.GetSystemStateInput getSystemStateInput = CcdiRpc.GetSystemStateInput.newBuilder()
						.setGetStreamPowerMode(true).build();
		CcdiRpc.GetSystemStateOutput.Builder getSystemStateOutput = CcdiRpc.GetSystemStateOutput.newBuilder();
		try {
			int result = getCcdiRpcClient().GetSystemState(getSystemStateInput, getSystemStateOutput);
			// Any non-zero result leaves the default of false.
			if (result == 0) {
				CcdiRpc.GetSystemStateOutput output = getSystemStateOutput.build();
				streamPowerMode = output.getStreamPowerMode();
			}
		} catch (ProtoRpcException e) {
			e.printStackTrace();
		}

		return streamPowerMode;
	}

	/**
	 * Always reports the network as connected; the argument only says whether mobile data is the
	 * sole network.
	 */
	protected int updateMobileNetworkState(boolean onlyMobileNetworkAvailable) {
		int errCode = -100;

		try {
			long startTime = System.currentTimeMillis();

			CcdiRpc.UpdateSystemStateInput request = CcdiRpc.UpdateSystemStateInput.newBuilder()
							.setReportNetworkConnected(true)
							.setOnlyMobileNetworkAvailable(onlyMobileNetworkAvailable).build();
			CcdiRpc.UpdateSystemStateOutput.Builder responseBuilder = CcdiRpc.UpdateSystemStateOutput.newBuilder();
			errCode = getCcdiRpcClient().UpdateSystemState(request, responseBuilder);
			L.i("CcdiClientCore", "updateMobileNetworkState() errCode = " + errCode + ", onlyMobileNetworkAvailable = "
							+ onlyMobileNetworkAvailable + ", time = " + (System.currentTimeMillis() - startTime) + "ms");
		} catch (AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "updateSystemState", e);
			errCode = -100;
		}

		return errCode;
	}

	/**
	 * Each of these builds a request with the current user id and one or more sync flags, then
	 * shares the error handling below.
	 */
	protected int updateBackgroudDataSyncSettings(boolean backgroundData) {
		CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
						.setUserId(getUserId())
						.setBackgroundData(backgroundData).build();

		return updateSyncSettings(request);
	}

	protected int updateAutoSyncSettings(boolean autoSync) {
		CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
						.setUserId(getUserId())
						.setAutoSync(autoSync).build();

		return updateSyncSettings(request);
	}

	protected int updateMobileNetworkSyncSettings(boolean mobileNetworkSync) {
		CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
						.setUserId(getUserId())
						.setMobileNetworkData(mobileNetworkSync).build();

		return updateSyncSettings(request);
	}

	protected int updateCloudFilesSettings(boolean enabled) {
		CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
						.setUserId(getUserId())
						.setEnableCloudFiles(enabled).build();

		return updateSyncSettings(request);
	}

	/**
	 * Sets the three flags in one request; the cloud files flag is left unchanged.
	 */
	protected int updateAllSyncSettings(boolean backgroundData, boolean autoSync, boolean mobileNetworkSync) {
		CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
						.setUserId(getUserId())
						.setBackgroundData(backgroundData)
						.setAutoSync(autoSync)
						.setMobileNetworkData(mobileNetworkSync).build();

		return updateSyncSettings(request);
	}

	/**
	 * Returns the call result, the app status on an application error, or -100 when the RPC fails.
	 */
	private int updateSyncSettings(CcdiRpc.UpdateSyncSettingsInput request) {
		int errCode = -100;

		try {
			long startTime = System.currentTimeMillis();

			CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
			errCode = getCcdiRpcClient().UpdateSyncSettings(request, responseBuilder);

			L.i("CcdiClientCore", "updateSyncSettings result = " + errCode + ", time = " + (System.currentTimeMillis() - startTime) + "ms");
		} catch (AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "updateSystemSettings", e);
			errCode = -100;
		}

		return errCode;
	}

	/**
	 * Read from local preferences only, with false when the value was never stored; no RPC is
	 * made.
	 */
	public boolean getBackgroundSyncMode() throws AcerCloudException {
		boolean backgroundSync = PreferencesManager.getBoolean(mContext, "com.galdador.aop.pref.BACKGROUND_SYNC_MODE", false);

		return backgroundSync;
	}

}
