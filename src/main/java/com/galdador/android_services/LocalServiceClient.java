/*
 * Wraps a bound local service's RPC facade in plain calls for account, device, dataset,
 * sync-setting, event-queue and software-update operations. Almost every method follows one
 * pattern: build a CcdiRpc input message, call the matching method on
 * mClient.getLocalServiceClient() with an empty output builder, then read the filled builder or
 * return the int status. Failures are mostly folded into return values rather than thrown: an
 * AppLayerException usually becomes its app status and a ProtoRpcException usually becomes -100,
 * though some methods return defaults such as 0, null or false instead. Many calls first look up
 * the current user through getUserId(), so each such method costs an extra GetSystemState round
 * trip, and event queues must be created, drained and destroyed in that order with the handle
 * createEventQueue returns.
 */
package com.galdador.android_services;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.galdador.aop.R;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudUpdateException;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.belvolia.Constants;
import com.galdador.aop.util.belvolia.Dataset;
import com.galdador.aop.util.belvolia.Utils;

import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;
import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/* package */class LocalServiceClient {

	/**
	 * RPC facade every call goes through; getLocalServiceClient() on it supplies the per-call
	 * client, and it also exposes the raw HTTP-service and SDK-version calls.
	 */
	private CcdiService.CcdiAidlRpcImpl mClient;
    /**
     * Used for preference reads and writes, string resources, partner credentials and broadcasting
     * the content-observer intents.
     */
    private Context mContext;

    private static final String LOG_TAG = LocalServiceClient.class.getSimpleName();

    /**
     * Both arguments are stored as given; most methods dereference mClient without a null check,
     * so only updateAppState, getPowerMode, createEventQueue and dumpEventQueue cope with a null
     * client.
     */
    public LocalServiceClient(Context context, CcdiService.CcdiAidlRpcImpl client) 
    {
    	mContext = context;
    	mClient = client;
    }

    /**
     * Thin public entry point; the result is whatever performLogout reports, 0 or the service
     * status on success, the app status or -100 on failure.
     */
    protected int logout() {
        int err;

        err = performLogout();

        return err;
    }

    private int performLogout() {
        int errCode = 0;
        try {
            Log.i(LOG_TAG, "performLogout begin : time = " + System.currentTimeMillis());
            // Player index 0 is the same slot getUserId reads its user id from, so logout targets
            // the user that isLoggedIn reports.
            CcdiRpc.LogoutInput request = CcdiRpc.LogoutInput.newBuilder()
                    .setPlayerIndex(0)
                    .build();


            CcdiRpc.NoParamResponse.Builder responseBuilder = CcdiRpc.NoParamResponse.newBuilder();

            errCode = mClient.getLocalServiceClient().Logout(request, responseBuilder);

            Log.i(LOG_TAG, "performLogout end : time = " + System.currentTimeMillis());

        } catch (AppLayerException ex) {
            // The service's own status code is passed up unchanged so callers can tell
            // service-side refusals from transport failures, which map to -100 below.
            errCode = ex.getAppStatus();

        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "performLogout", ex);
            errCode = -100;
        }

        return errCode;
    }

    /**
     * Relies on getUserId returning 0 both when no player is present and when the lookup fails, so
     * an RPC error reads as logged out.
     */
    public boolean isLoggedIn() {
        return getUserId() != 0;
    }
    
    /**
     * Posts {"singleSignOn": login} to the activate path through a fresh HTTP-service handle and
     * returns 0 when the call yields 200. A numeric errCode field in the response body overrides
     * the call result, so a 200 with body {"errCode":5} returns 5, while a 200 with an empty body
     * or one lacking errCode returns 0. On RemoteException the value from before the failure is
     * kept, which is -1 if the post itself never completed.
     */
    public int activate(boolean login) {
        int errCode = -1;


        String url = "/self/v1/activate";
        // Single-slot array acts as an out-parameter that httpServicePost fills with the response
        // text.
        String[] response = { null };

        try {
            // No extra request headers are sent for activation.
            String[] headers = new String[0];

            JSONObject jo = new JSONObject();

            // putOpt with a boolean cannot fail on a fresh object here, but JSONException is
            // checked so it must still be caught.
            try {
                    jo.putOpt("singleSignOn", login);
            } catch (JSONException e) {
                    e.printStackTrace();
            }
            String postData = jo.toString();


            // The handle is created per call and released below once the response has been read.
            long handle = mClient.httpServiceCreate();
            errCode = mClient.httpServicePost(handle, url, headers, postData.getBytes(), response);
            String respStr = response[0];
            if (!TextUtils.isEmpty(respStr)) {
                    try {
                            JSONObject joResp = new JSONObject(respStr);
                            // The body's errCode takes priority over the transport result; a body
                            // that is not JSON is ignored and the transport result stands.
                            if (joResp.has("errCode"))
                                    errCode = joResp.getInt("errCode");                     
                    } catch (JSONException e) {
                            e.printStackTrace();
                    }
            }
            mClient.httpServiceDestroy(handle);
            L.i(LOG_TAG, "statusCode = " + errCode + ", response = " + respStr);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Only this exact value is normalised to the 0-means-success convention the other methods
        // use; any other status such as 201 is returned as is.
        if (errCode == 200) {
        	errCode = 0;
        }

        return errCode;
    }

    /**
     * Asks GetSystemState for the player list and returns the first player's user id. Returns 0
     * when the call reports a negative code, when no players are listed, or on either RPC
     * exception, so 0 doubles as "not logged in" and "unknown".
     */
    public long getUserId() {
        long userId = 0;

        try {
            L.i(LOG_TAG, "getUserId begin : time = " + System.currentTimeMillis());
            CcdiRpc.GetSystemStateInput request = CcdiRpc.GetSystemStateInput.newBuilder()
                    .setGetPlayers(true)
                    .build();

            CcdiRpc.GetSystemStateOutput.Builder responseBuilder = CcdiRpc.GetSystemStateOutput.newBuilder();

            int errCode = mClient.getLocalServiceClient().GetSystemState(request, responseBuilder);

            // Negative codes mean failure; zero and positive results both go on to read the
            // response.
            if (errCode < 0) {
                L.e(LOG_TAG, "getUserId failed, error code = " + errCode);
            } else { 
                CcdiRpc.GetSystemStateOutput response = responseBuilder.build();

                // With several players only slot 0 is used, matching the player index logout
                // sends.
                if (response.getPlayers().getPlayersCount() >= 1) {
                    L.i(LOG_TAG, "getUserId end : time = " + System.currentTimeMillis());

                    userId = response.getPlayers().getPlayers(0).getUserId();
                }
            }

        } catch (AppLayerException ex) {
        } catch (ProtoRpcException ex) {
            L.e(LOG_TAG, "getUserId", ex);
        }

        return userId;
    }
    
    /**
     * Fetches the signed-in user's profile by a secure POST through the infrastructure HTTP relay.
     * A 200 response is parsed as JSON into a UserProfile whose fields stay null when absent; a
     * body that fails to parse yields null instead of an exception. Any other response code, and
     * both RPC exception types, are rethrown as an I/O exception carrying the response body or the
     * exception message.
     */
    protected UserProfile getUserProfile() throws AcerCloudException {
        try {
        	// Form-style body such as "userId=12345"; getUserId runs here and again for the
        	// request's user field, so two GetSystemState calls precede the HTTP request.
        	String postData = "userId=";
            postData += getUserId();

            CcdiRpc.InfraHttpRequestInput requestBuilder = CcdiRpc.InfraHttpRequestInput.newBuilder()
                    .setUserId(getUserId())
                    .setService(CcdiRpc.InfraHttpService_t.INFRA_HTTP_SERVICE_OPS)
                    .setSecure(true)
                    .setPrivilegedOperation(false)
                    .setMethod(CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_POST)
                    .setUrlSuffix("json/getuserprofile")
                    .setPostData(postData)
                    .build();

            CcdiRpc.InfraHttpRequestOutput.Builder responseBuilder = CcdiRpc.InfraHttpRequestOutput.newBuilder();
            // The int result of the relay call is not checked; success is judged only by the
            // response code read below.
            mClient.getLocalServiceClient().InfraHttpRequest(requestBuilder, responseBuilder);
            CcdiRpc.InfraHttpRequestOutput response = responseBuilder.build();
            if (response.getResponseCode() == 200) {
            	UserProfile result = null;
            	try {
            		JSONObject textObject = new JSONObject(response.getHttpResponse());
            		if (textObject != null) {
            			// Each field is copied only when present, so a profile with just
            			// {"firstName":"Ann"} leaves the other four fields null.
            			result = new UserProfile();
            			if (textObject.has("firstName"))
            				result.firstName = textObject.getString("firstName");
            			if (textObject.has("lastName"))
            				result.lastName = textObject.getString("lastName");
            			if (textObject.has("countryCode"))
            				result.countryCode = textObject.getString("countryCode");
            			if (textObject.has("language"))
            				result.language = textObject.getString("language");
            			if (textObject.has("userEmail"))
            				result.userEmail = textObject.getString("userEmail");
            		}
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            	return result;
            } else {
            	Log.i(LOG_TAG, "response code!=200 - " + response.getResponseCode());
            	// The raw response body becomes the exception message, so callers see the
            	// service's error text.
            	throw new AcerCloudIOException(response.getHttpResponse());
            }

        } catch (AppLayerException ex) {
        	L.e(LOG_TAG, "AppLayerException", ex);
        	throw new AcerCloudIOException(ex.getMessage());
        } catch (ProtoRpcException ex) {
        	L.e(LOG_TAG, "ProtoRpcException", ex);
        	throw new AcerCloudIOException(ex.getMessage());
        }
    }

    /**
     * Unlinks this device from the current user, looked up through getUserId, and logs the elapsed
     * milliseconds for profiling.
     */
    public int unlinkDevice() {
        int errCode = 0;
        try {
            Log.i(LOG_TAG, "unlinkDevice begin");

            long t_start = System.currentTimeMillis();

            CcdiRpc.UnlinkDeviceInput request = CcdiRpc.UnlinkDeviceInput.newBuilder()
                    .setUserId(getUserId())
                    .build();

            CcdiRpc.NoParamResponse.Builder responseBuilder = CcdiRpc.NoParamResponse.newBuilder();

            // The RPC's int result is returned directly; the NoParamResponse builder carries
            // nothing to read.
            errCode = mClient.getLocalServiceClient().UnlinkDevice(request, responseBuilder);

            long t_end = System.currentTimeMillis();

            Log.i(LOG_TAG, " [PROFILING] unlinkDevice end. Time = " + (t_end-t_start));

        } catch (AppLayerException ex) {
            errCode = ex.getAppStatus();

        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "unlinkDevice", ex);
            errCode = -100;
        }

        return errCode;
    }

    /**
     * Returns this device's id from GetSystemState, or 0 when the call reports a negative code or
     * throws, so 0 means unavailable.
     */
    public long getDeviceId() {
        long deviceId = 0;
        try {
            CcdiRpc.GetSystemStateInput request = CcdiRpc.GetSystemStateInput.newBuilder()
                    .setGetDeviceId(true)
                    .build();

            CcdiRpc.GetSystemStateOutput.Builder responseBuilder = CcdiRpc.GetSystemStateOutput.newBuilder();

            int errCode = mClient.getLocalServiceClient().GetSystemState(request, responseBuilder);

            if (errCode < 0) {
                L.e(LOG_TAG, "GetSystemStatus errCode = " + errCode);
            } else {
                CcdiRpc.GetSystemStateOutput response = responseBuilder.build();

                deviceId = response.getDeviceId();
            }
        } catch (AppLayerException ae) {
            L.e(LOG_TAG, "getDeviceId", ae);
        } catch (ProtoRpcException pe) {
            L.e(LOG_TAG, "getDeviceId", pe);
        }

        return deviceId;
    }

    /**
     * Appends to resultList only the user storage entries whose media-server feature is enabled;
     * the list is not cleared first, so repeated calls accumulate duplicates. A null resultList is
     * tolerated, in which case only the status is returned. ProtoRpcException maps to -1 here
     * rather than the -100 used elsewhere.
     */
    public int getMediaServer(long userId, List<VsDirectoryServiceTypes.UserStorage> resultList, boolean onlyUseCache) {
        int errCode = 0;
        try {
            CcdiRpc.ListUserStorageInput request = CcdiRpc.ListUserStorageInput.newBuilder()
                    .setUserId(userId)
                    .setOnlyUseCache(onlyUseCache)
                    .build();

            CcdiRpc.ListUserStorageOutput.Builder responseBuilder = CcdiRpc.ListUserStorageOutput.newBuilder();

            errCode = mClient.getLocalServiceClient().ListUserStorage(request, responseBuilder);
            
            if (errCode >= 0) {
                CcdiRpc.ListUserStorageOutput response = responseBuilder.build();
                
                List<VsDirectoryServiceTypes.UserStorage> devicelist = response.getUserStorageList();
                
                // Both checks guard the loop; with a null resultList the RPC still runs and its
                // status is still returned.
                if (devicelist != null && resultList != null) {
                    for (VsDirectoryServiceTypes.UserStorage device : devicelist) {
                        if (device.getFeatureMediaServerEnabled())
                            resultList.add(device);
                    }
                }
                
                L.i(LOG_TAG, "getStorageNode() errCode = " + errCode);
            }

        } catch (AppLayerException e) {
            L.e(LOG_TAG, "getStorageNode() AppLayerException, appstatus = " + e.getAppStatus());
            errCode = e.getAppStatus();

        } catch (ProtoRpcException e) {
            L.e(LOG_TAG, "getStorageNode() ProtoRpcException, e = ", e);
            errCode = -1;
        }

        return errCode;
    }

    // Lists only the storage nodes, always from the cache.
    public int getLinkedDevices(long userId, List<CcdiRpc.LinkedDeviceInfo> resultList, boolean onlyUseCache) {
        // resultList is appended to without clearing and must be non-null whenever the service
        // returns a device list, since addAll is called on it directly. The onlyUseCache argument
        // is not passed on; the request hardcodes its own cache flag.
        int errCode = 0;
        try {
            L.e(LOG_TAG, "getLinkedDevices() begin, userId = " + userId); 
            CcdiRpc.ListLinkedDevicesInput request = CcdiRpc.ListLinkedDevicesInput.newBuilder()
                    .setUserId(userId) 
                    .setStorageNodesOnly(true)
                    .setOnlyUseCache(true)
                    .build(); 

            CcdiRpc.ListLinkedDevicesOutput.Builder responseBuilder = CcdiRpc.ListLinkedDevicesOutput.newBuilder();

            errCode = mClient.getLocalServiceClient().ListLinkedDevices(request, responseBuilder);

            // On a negative code the status is returned and resultList is left untouched.
            if (errCode < 0) {
                L.e(LOG_TAG, "getLinkedDevices() error. errCode = " + errCode);
            } else {
                CcdiRpc.ListLinkedDevicesOutput response = responseBuilder.build();

                List<CcdiRpc.LinkedDeviceInfo> deviceList = response.getDevicesList();

                if (deviceList != null) {
                    resultList.addAll(deviceList);
                }                       
            }
        } catch (AppLayerException e) {
            L.e(LOG_TAG, "getLinkedDevices() AppLayerException, app status = " + e.getAppStatus());
            errCode = e.getAppStatus();

        } catch (ProtoRpcException e) {
            L.e(LOG_TAG, "getLinkedDevices() ProtoRpcException, e = ", e);
            // Transport failures map to -1 here, not -100.
            errCode = -1;
        }
        return errCode;
    }

    /**
     * Returns the connection state number of the linked device matching deviceId, or a status when
     * the lookup fails. After a successful list the result defaults to 1, which is what callers
     * get when no device matches. When storageNodesOnly is true, non-storage devices are skipped
     * even if their id matches. When skipValidCheck is true and the matching device is still
     * updating, the loop stops and returns 4.
     */
    public int getLinkedDeviceConnectionState(long userId, long deviceId, boolean storageNodesOnly, boolean skipValidCheck,
            boolean onlyUseCache) {
        int state = 0;
        try {
            CcdiRpc.ListLinkedDevicesInput request = CcdiRpc.ListLinkedDevicesInput.newBuilder()
                    .setUserId(userId) 
                    .setStorageNodesOnly(storageNodesOnly)
                    .setOnlyUseCache(onlyUseCache) 
                    .build(); 

            CcdiRpc.ListLinkedDevicesOutput.Builder responseBuilder = CcdiRpc.ListLinkedDevicesOutput.newBuilder();

            // The RPC status is kept in the same variable, so a negative code is returned as the
            // state itself.
            state = mClient.getLocalServiceClient().ListLinkedDevices(request, responseBuilder);

            if (state >= 0) {
                CcdiRpc.ListLinkedDevicesOutput response = responseBuilder.build();

                List<CcdiRpc.LinkedDeviceInfo> devicelist = response.getDevicesList();

                // Default when the list succeeds but deviceId is not found among the scanned
                // devices.
                state = 1;

                if (devicelist != null) {
                    for (CcdiRpc.LinkedDeviceInfo device : devicelist) {
                        if (storageNodesOnly == true && device.getIsStorageNode() == false) {
                            continue;
                        }
                        // The loop does not stop on a match, so if the same id appeared twice the
                        // later entry's state would be returned.
                        if (deviceId == device.getDeviceId()) {
                            if (skipValidCheck == true && device.getConnectionStatus().getUpdating()) {
                                L.v(LOG_TAG, "connection status is updating, return unknown state.");
                                state = 4;
                                break;
                            }
                            
                            // The enum's wire number is returned, so callers compare against the
                            // proto enum numbering, not an ordinal.
                            state = device.getConnectionStatus().getState().getNumber();
                            L.v(LOG_TAG, "getLinkedDeviceConnectionState "
                                    + "state  = " + device.getConnectionStatus().getState() + " numbe = "
                                    + device.getConnectionStatus().getState().getNumber());
                        }
                    }
                }
            }
        } catch (AppLayerException ex) {
            state = ex.getAppStatus();
        } catch (ProtoRpcException ex) {
            L.e(LOG_TAG, "getLinkedDeviceConnectionState", ex);
            state = -100;
        }

        return state;
    }

    /**
     * Unlike getMediaServer, returns the whole unfiltered storage list and signals every failure
     * by throwing an I/O exception; negative RPC codes and app statuses travel as the exception's
     * code.
     */
    protected List<VsDirectoryServiceTypes.UserStorage> listUserStorage(long userId, boolean onlyUseCache) throws AcerCloudIOException {
        try {
            CcdiRpc.ListUserStorageInput request = CcdiRpc.ListUserStorageInput.newBuilder()
                    .setUserId(userId)
                    .setOnlyUseCache(onlyUseCache) 
                    .build(); 

            CcdiRpc.ListUserStorageOutput.Builder responseBuilder = CcdiRpc.ListUserStorageOutput.newBuilder();

            int errCode = mClient.getLocalServiceClient().ListUserStorage(request, responseBuilder);

            if (errCode < 0) {
            	throw new AcerCloudIOException("listUserStorage error", errCode);
            } else {
                CcdiRpc.ListUserStorageOutput response = responseBuilder.build();

                return response.getUserStorageList();
            }

        } catch (AppLayerException e) {
            Log.e(LOG_TAG, "listUserStorage() AppLayerException, appstatus = " + e.getAppStatus());
            throw new AcerCloudIOException(e.getMessage(), e.getAppStatus());

        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "listUserStorage() ProtoRpcException, e = ", e);
            throw new AcerCloudIOException(e.getMessage());
        }
    }
    /**
     * Reads only the local preference, default false, and makes no RPC.
     */
    public boolean getBackgroundSyncMode() throws AcerCloudException {
        return PreferencesManager.getBoolean(mContext, "com.galdador.aop.pref.BACKGROUND_SYNC_MODE", false);
    }    
    /**
     * Returns the current user's datasets as id/name pairs, excluding any dataset of content type
     * "CAMERA" that this device created. Any RPC exception yields an empty array, so callers
     * cannot tell failure from having no datasets. The int result of the RPC is not checked.
     */
    public Dataset[] listOwnedDatasets(long userid, boolean onLyUseCache) {
        L.d(LOG_TAG, "listOwnedDatasets");
        
        CcdiRpc.ListOwnedDatasetsInput request = CcdiRpc.ListOwnedDatasetsInput.newBuilder()
                .setOnlyUseCache(onLyUseCache)
                .setUserId(userid)
                .build();

        CcdiRpc.ListOwnedDatasetsOutput.Builder responseBuilder = CcdiRpc.ListOwnedDatasetsOutput.newBuilder();
        
        try {
            mClient.getLocalServiceClient().ListOwnedDatasets(request, responseBuilder);
        } catch (AppLayerException e) {
            
            return new Dataset[0];
        } catch (ProtoRpcException e) {
            L.e(LOG_TAG, "ListOwnedDatasetsOutput", e);
            return new Dataset[0];
        }
        
        CcdiRpc.ListOwnedDatasetsOutput response = responseBuilder.build();
        
        ArrayList<Dataset> result = new ArrayList<Dataset>();
        for (int i = 0; i < response.getDatasetDetailsCount(); i++) {
            VsDirectoryServiceTypes.DatasetDetail curr = response.getDatasetDetails(i);
            
            // getCreatedByThisDevice is indexed in step with getDatasetDetails, so both repeated
            // fields must have the same length for this pairing to hold.
            if (response.getCreatedByThisDevice(i) && curr.getContentType().equals("CAMERA")) {
                // ignore this one
            } else {
                Dataset ds = new Dataset(curr.getDatasetId(), curr.getDatasetName());
                result.add(ds);
            }
            
        }
        Dataset[] toReturn = new Dataset[result.size()];
        return result.toArray(toReturn);
    }

    /**
     * Unlike listOwnedDatasets, returns null on RPC failure and a possibly empty list on success,
     * so callers can distinguish the two; nothing is filtered and the user comes from getUserId.
     */
    public ArrayList<VsDirectoryServiceTypes.DatasetDetail> listOwnedDataSetsDetail(boolean useCache) {
        ArrayList<VsDirectoryServiceTypes.DatasetDetail> result = null;

        Log.d(LOG_TAG, "Calling listOwnedDataSets");

        CcdiRpc.ListOwnedDatasetsInput request = CcdiRpc.ListOwnedDatasetsInput.newBuilder()
                .setUserId(getUserId())
                .setOnlyUseCache(useCache)
                .build();

        CcdiRpc.ListOwnedDatasetsOutput.Builder responseBuilder = CcdiRpc.ListOwnedDatasetsOutput.newBuilder();

        try {
            
            mClient.getLocalServiceClient().ListOwnedDatasets(request, responseBuilder);
        } catch (AppLayerException e) {
            Log.e(LOG_TAG, "ListOwnedDatasetsOutput() AppLayerException, appstatus = " + e.getAppStatus());
            
            return result;
        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "ListOwnedDatasetsOutput() ProtoRpcException, e = " + e);
            
            return result;
        }

        CcdiRpc.ListOwnedDatasetsOutput response = responseBuilder.build();
        result = new ArrayList<VsDirectoryServiceTypes.DatasetDetail>();
        
        int cnt = response.getDatasetDetailsCount();
        // Copies every detail into a mutable ArrayList the caller may modify independently of the
        // response.
        for(int i=0; i<cnt; ++i){
            result.add(response.getDatasetDetails(i));
        }
        
        return result;
    }
        
    /**
     * Tells the service whether the given app is in the foreground; returns -100 without calling
     * when mClient is null.
     */
    public int updateAppState(String appId, CcdiRpc.CcdApp_t appType, boolean isForeground) {
        int errCode;

        if (mClient == null) {
            errCode = -100;
        } else {
            long startTime = System.currentTimeMillis();

            CcdiRpc.UpdateAppStateInput request = CcdiRpc.UpdateAppStateInput.newBuilder()
                    .setAppId(appId)
                    .setAppType(appType)
                    .setForegroundMode(isForeground)
                    .build();

            CcdiRpc.UpdateAppStateOutput.Builder responseBuilder = CcdiRpc.UpdateAppStateOutput.newBuilder();

            try {
                errCode = mClient.getLocalServiceClient().UpdateAppState(request, responseBuilder);

                long timeSpent = System.currentTimeMillis() - startTime;

                // Logged at warning level with the round-trip time so slow state changes stand
                // out.
                L.w(LOG_TAG, "UpdateAppState result = " + errCode + ", time spent : " + timeSpent + ", appId = " + appId
                        + ", appType = " + appType + ", isForeground = " + isForeground);
            } catch (AppLayerException ex) {
                errCode = ex.getAppStatus();
            } catch (ProtoRpcException ex) {
                L.e(LOG_TAG, "updateAppState", ex);
                errCode = -100;
            }
        }

         return errCode;
    }

    /*
     * Get the current CCD power mode.
     * 
     * @return power mode, or an error code
     */
    public int getPowerMode() {
        L.i(LOG_TAG, "getPowerMode");
        // Preset to -100 so both the null-client branch and a failed RPC report the same code.
        int powerMode = -100;

        if (mClient == null) {
            powerMode = -100;
        } else {
            CcdiRpc.GetSystemStateInput request = CcdiRpc.GetSystemStateInput.newBuilder()
                    .setGetPowerMode(true)
                    .build();

            CcdiRpc.GetSystemStateOutput.Builder responseBuilder = CcdiRpc.GetSystemStateOutput.newBuilder();

            try {
                powerMode = mClient.getLocalServiceClient().GetSystemState(request, responseBuilder);

                // Any non-zero GetSystemState result, positive or negative, is returned as is, so
                // callers must treat only values read from the response as power modes.
                if (powerMode != 0) {
                    L.e(LOG_TAG, "getPowerMode, getSystemState result = " + powerMode);
                } else {
                    CcdiRpc.GetSystemStateOutput response = responseBuilder.build();

                    // Returns the enum's wire number, which shares the int return with error
                    // codes.
                    powerMode = response.getPowerModeStatus().getPowerMode().getNumber();
                    L.w(LOG_TAG, "getPowerModeStatus result = " + powerMode);
                }
            } catch (ProtoRpcException ex) {
                ex.printStackTrace();
                powerMode = -100;
            }
        }

        return powerMode;
    }

    /*
     * Set the Stream power mode to CCD.
     * 
     * @param streamPowerMode
     * @return the error code of the UpdateSystemState call
     */
    public int updateStreamPowerMode(boolean streamPowerMode) {
        int errCode = 0;
        try {
            long startTime = System.currentTimeMillis();

            // Only the stream power mode field is set, leaving other system state fields unset in
            // the request.
            CcdiRpc.UpdateSystemStateInput request = CcdiRpc.UpdateSystemStateInput.newBuilder()
                    .setStreamPowerMode(streamPowerMode).build();

            CcdiRpc.UpdateSystemStateOutput.Builder responseBuilder = CcdiRpc.UpdateSystemStateOutput.newBuilder();

            errCode = mClient.getLocalServiceClient().UpdateSystemState(request, responseBuilder);

            L.i(LOG_TAG, "updateStreamPowerMode() errCode = " + errCode + ", streamPowerMode = " + streamPowerMode
                    + ", time = " + (System.currentTimeMillis() - startTime) + "ms");
        } catch (AppLayerException ex) {
            errCode = ex.getAppStatus();
        } catch (ProtoRpcException ex) {
            L.e(LOG_TAG, "updateSystemState", ex);
            errCode = -100;
        }

        return errCode;
    }

    /**
     * Sends both network flags in one UpdateSystemState request and returns its status, with app
     * status or -100 on exception.
     */
    protected int updateMobileNetworkState(boolean onlyMobileNetworkAvailable, boolean reportNetworkConnected) {
        int errCode = 0;
        try {
            long startTime = System.currentTimeMillis();

            CcdiRpc.UpdateSystemStateInput request = CcdiRpc.UpdateSystemStateInput.newBuilder()
                    .setReportNetworkConnected(reportNetworkConnected)
                    .setOnlyMobileNetworkAvailable(onlyMobileNetworkAvailable)
                    .build();

            CcdiRpc.UpdateSystemStateOutput.Builder responseBuilder = CcdiRpc.UpdateSystemStateOutput.newBuilder();

            errCode = mClient.getLocalServiceClient().UpdateSystemState(request, responseBuilder);

            Log.i(LOG_TAG, "updateMobileNetworkState() errCode = " + errCode + ", onlyMobileNetworkAvailable = "
                    + onlyMobileNetworkAvailable + ", time = " + (System.currentTimeMillis() - startTime) + "ms");

        } catch (AppLayerException ex) {
            errCode = ex.getAppStatus();

        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "updateSystemState", ex);
            errCode = -100;
        }

        return errCode;
    }

    /**
     * Each wrapper below sets the user and only the fields it names, then delegates to
     * updateSyncSettings for the call and error mapping.
     */
    protected int updateBackgroundDataSyncSettings(boolean backgroundData) {
        CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                .setUserId(getUserId())
                .setBackgroundData(backgroundData)
                .build();

        return updateSyncSettings(request);
    }

    protected int updateAutoSyncSettings(boolean autoSync) {
        CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                .setUserId(getUserId())
                .setAutoSync(autoSync)
                .build();

        return updateSyncSettings(request);
    }

    protected int updateMobileNetworkSyncSettings(boolean mobileNetworkSync) {
        CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                .setUserId(getUserId())
                .setMobileNetworkData(mobileNetworkSync)
                .build();

        return updateSyncSettings(request);
    }

    /**
     * Sets all three sync flags in a single request so they are applied together rather than in
     * three calls.
     */
    protected int updateAllSyncSettings(boolean backgroundData, boolean autoSync,
            boolean mobileNetworkSync) {
        CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                .setUserId(getUserId())
                .setBackgroundData(backgroundData)
                .setAutoSync(autoSync)
                .setMobileNetworkData(mobileNetworkSync)
                .build();

        return updateSyncSettings(request);
    }

    /**
     * Shared sender for the sync-setting wrappers; returns the RPC's int result, the app status on
     * AppLayerException or -100 on ProtoRpcException. The output builder's per-field error codes
     * are not read here, unlike the camera-roll methods below.
     */
    private int updateSyncSettings(CcdiRpc.UpdateSyncSettingsInput request) {
        int errCode = 0;
        try {

            long startTime = System.currentTimeMillis();

            CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();

            errCode = mClient.getLocalServiceClient().UpdateSyncSettings(request, responseBuilder);

            Log.i(LOG_TAG, "updateSyncSettings result = " + errCode + ", time = "
                    + (System.currentTimeMillis() - startTime) + "ms");

        } catch (AppLayerException ex) {
            errCode = ex.getAppStatus();

        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "updateSystemSettings", ex);
            errCode = -100;
        }

        return errCode;
    }

    /**
     * Signals a network change to the service; the flag is always sent as true.
     */
    protected int reportDifferentNetwork() {
        int errCode = 0;
        try {
            CcdiRpc.UpdateSystemStateInput request = CcdiRpc.UpdateSystemStateInput.newBuilder()
                    .setReportDifferentNetwork(true)
                    .build();

            CcdiRpc.UpdateSystemStateOutput.Builder responseBuilder = CcdiRpc.UpdateSystemStateOutput.newBuilder();

            errCode = mClient.getLocalServiceClient().UpdateSystemState(request, responseBuilder);

            Log.i(LOG_TAG, "reportDifferentNetwork: UpdateSystemState() errCode = " + errCode);

        } catch (AppLayerException ex) {
            errCode = ex.getAppStatus();

        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "reportDifferentNetwork()", ex);
            errCode = -100;
        }

        return errCode;
    }

    /**
     * Asks the service to run its background tasks now; returns the UpdateSystemState status.
     */
    public int forceBackgroundTCPPing() {
        int errCode = 0;
        try {
            long startTime = System.currentTimeMillis();

            CcdiRpc.UpdateSystemStateInput request = CcdiRpc.UpdateSystemStateInput.newBuilder()
                    .setPerformBackgroundTasks(true)
                    .build();

            CcdiRpc.UpdateSystemStateOutput.Builder responseBuilder = CcdiRpc.UpdateSystemStateOutput.newBuilder();

            errCode = mClient.getLocalServiceClient().UpdateSystemState(request, responseBuilder);

            L.v(LOG_TAG, "forceBgTCPPing() errCode = " + errCode + ", time = "
                    + (System.currentTimeMillis() - startTime) + "ms");
        } catch (AppLayerException ex) {
            errCode = ex.getAppStatus();
        } catch (ProtoRpcException ex) {
            L.e(LOG_TAG, "forceBackgroundTCPPing", ex);
            errCode = -100;
        }

        return errCode;
    }

    /**
     * Requests that thumbnail downloads move to the directory `to`; a null `to` clears the
     * destination field instead of setting it. The returned code is the migration error field from
     * the output, not the RPC's int result. Either exception leaves the preset -100, so the app
     * status is not passed up here.
     */
    public int changeMmSyncLocation(String to, boolean enableThumbSync) {
        int errCode = -100;
        try {
            Log.i(LOG_TAG, "changeMmSyncLocation() to = " + to + ", enableThumbSync = " + enableThumbSync);
            CcdiRpc.MediaMetadataThumbMigrate thumbMigr;

            if (to == null) {
                thumbMigr = CcdiRpc.MediaMetadataThumbMigrate.newBuilder()
                        .clearMmDestDir()
                        .build();
            } else {
                thumbMigr = CcdiRpc.MediaMetadataThumbMigrate.newBuilder()
                        .setMmDestDir(to)
                        .build();
            }

            CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId())
                    .setMigrateMmThumbDownloadPath(thumbMigr)
                    .setEnableMmThumbSync(enableThumbSync)
                    .build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder = CcdiRpc.UpdateSyncSettingsOutput
                    .newBuilder();

            mClient.getLocalServiceClient().UpdateSyncSettings(request, responseBuilder);

            CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
            // Reading the per-field error lets a call that succeeded as a whole still report a
            // failed migration.
            errCode = response.getMigrateMmThumbDownloadPathErr();
        } catch (AppLayerException ex) {
            Log.e(LOG_TAG, "changeMmSyncLocation AppLayerException:", ex);
        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "changeMmSyncLocation ProtoRpcException:", ex);
        }

        return errCode;
    }

    /**
     * Toggles thumbnail sync for the current user and returns the output's migrate-path error
     * field, or -100 on either exception.
     */
    public int updateMmThumbSyncState(boolean enable) {
        int errCode = -100;
        try {
            Log.i(LOG_TAG, "updateMmThumbSyncState() enable = " + enable);

            CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId())
                    .setEnableMmThumbSync(enable)
                    .build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder = CcdiRpc.UpdateSyncSettingsOutput
                    .newBuilder();

            mClient.getLocalServiceClient().UpdateSyncSettings(request, responseBuilder);

            CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
            errCode = response.getMigrateMmThumbDownloadPathErr();
        } catch (AppLayerException ex) {
            Log.e(LOG_TAG, "changeMmSyncLocation AppLayerException:", ex);
        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "changeMmSyncLocation ProtoRpcException:", ex);
        }

        return errCode;
    }

    /**
     * Reads from the service's cache only; defaults to true, so a failed lookup reports thumbnail
     * sync as enabled.
     */
    public boolean isMmThumbSyncEnabled() {
        boolean result = true;

        try {
            CcdiRpc.GetSyncStateInput request = CcdiRpc.GetSyncStateInput.newBuilder()
                    .setGetMmThumbSyncEnabled(true)
                    .setOnlyUseCache(true)
                    .build();

            CcdiRpc.GetSyncStateOutput.Builder responseBuilder = CcdiRpc.GetSyncStateOutput.newBuilder();

            int err = mClient.getLocalServiceClient().GetSyncState(request, responseBuilder);

            if (err < 0) {
                Log.e(LOG_TAG, "isMmThumbSyncEnabled() error. errCode = " + err);
            } else {
                CcdiRpc.GetSyncStateOutput response = responseBuilder.build();

                result = response.getMmThumbSyncEnabled();
            }
        } catch (AppLayerException ex) {
            Log.e(LOG_TAG, "isMmThumbSyncEnabled() AppLayerException, e = " + ex);
        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "isMmThumbSyncEnabled() ProtoRpcException, e = " + ex);
        }

        return result;
    }

    /**
     * Returns the cached thumbnail download path, or null on a negative code or exception.
     */
    public String getMmThumbDownloadPath() {
        String result = null;

        try {
            CcdiRpc.GetSyncStateInput request = CcdiRpc.GetSyncStateInput.newBuilder()
                    .setGetMmThumbDownloadPath(true)
                    .setOnlyUseCache(true)
                    .build();

            CcdiRpc.GetSyncStateOutput.Builder responseBuilder = CcdiRpc.GetSyncStateOutput.newBuilder();

            int err = mClient.getLocalServiceClient().GetSyncState(request, responseBuilder);

            if (err < 0) {
                Log.e(LOG_TAG, "getMmThumbDownloadPath() error. errCode = " + err);
            } else {
                CcdiRpc.GetSyncStateOutput response = responseBuilder.build();

                result = response.getMmThumbDownloadPath();
            }
        } catch (AppLayerException ex) {
            Log.e(LOG_TAG, "getMmThumbDownloadPath() AppLayerException, e = " + ex);
        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "getMmThumbDownloadPath() ProtoRpcException, e = " + ex);
        }

        return result;
    }

    /**
     * Cached lookup that defaults to false, so any failure reads as upload disabled;
     * AppLayerException is swallowed silently.
     */
    public boolean isCameraRollUploadEnabled() {
        boolean result = false;

        try {
            CcdiRpc.GetSyncStateInput request = CcdiRpc.GetSyncStateInput.newBuilder()
                    .setGetIsCameraRollUploadEnabled(true)
                    .setOnlyUseCache(true)
                    .build();

            CcdiRpc.GetSyncStateOutput.Builder responseBuilder = CcdiRpc.GetSyncStateOutput.newBuilder();

            int err = mClient.getLocalServiceClient().GetSyncState(request, responseBuilder);

            if (err < 0) {
                Log.e(LOG_TAG, "isCameraRollUploadEnabled() error. errCode = " + err);
            } else {
                CcdiRpc.GetSyncStateOutput response = responseBuilder.build();

                result = response.getIsCameraRollUploadEnabled();
            }
        } catch (AppLayerException ex) {

        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "isSyncEnabled", ex);
        }

        return result;
    }

    /**
     * Returns the cached upload directory list on success, possibly empty, or null on failure.
     * removeCameraRollUploadDirs relies on this when asked to remove everything.
     */
    public List<String> getCameraRollUploadDirs() {
        List<String> result = null;

        try {
            CcdiRpc.GetSyncStateInput request = CcdiRpc.GetSyncStateInput.newBuilder()
                    .setGetCameraRollUploadDirs(true)
                    .setOnlyUseCache(true)
                    .build();

            CcdiRpc.GetSyncStateOutput.Builder responseBuilder = CcdiRpc.GetSyncStateOutput.newBuilder();

            int err = mClient.getLocalServiceClient().GetSyncState(request, responseBuilder);

            if (err < 0) {
                Log.e(LOG_TAG, "getCameraRollUploadDirs() error. errCode = " + err);
            } else {
                CcdiRpc.GetSyncStateOutput response = responseBuilder.build();

                result = response.getCameraRollUploadDirsList();

                Log.e(LOG_TAG, "getCameraRollUploadDirs() dirs = " + result);
            }
        } catch (AppLayerException ex) {

        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "isSyncEnabled", ex);
        }

        return result;
    }

    /**
     * Enables or disables camera-roll upload and returns the output's enable-camera-roll error
     * field rather than the RPC result.
     */
    public int setCameraRollUpload(boolean config) {
        int errCode;
        try {
            CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId())
                    .setEnableCameraRoll(config)
                    .build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder = CcdiRpc.UpdateSyncSettingsOutput
                    .newBuilder();

            mClient.getLocalServiceClient().UpdateSyncSettings(request, responseBuilder);

            CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
            errCode = response.getEnableCameraRollErr();
        } catch (AppLayerException ex) {
            errCode = ex.getAppStatus();
        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "pauseSync", ex);
            errCode = -100;
        }

        return errCode;
    }
    
    /**
     * Registers one extra upload directory; the result is the add-upload-dirs error field of the
     * output.
     */
    public int addCameraRollUploadDir(String uploadDir) {
        int errCode;
        try {
            CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId())
                    .addAddCameraRollUploadDirs(uploadDir)
                    .build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();

            mClient.getLocalServiceClient().UpdateSyncSettings(request, responseBuilder);

            CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
            errCode = response.getAddCameraRollUploadDirsErr();

            Log.e(LOG_TAG, "addCameraRollDirs() errCode = " + errCode);
        } catch (AppLayerException ex) {
            errCode = ex.getAppStatus();
        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "pauseSync", ex);
            errCode = -100;
        }

        return errCode;
    }

    /**
     * Builds the full upload directory set and registers it in one request: the camera folder, the
     * screenshot folder, the SendPicStream folder under the download path, and whichever external
     * camera folders exist or can be created. The screenshot and SendPicStream folders are created
     * first if missing. External folders that cannot be created are queued for a content observer
     * by ensureExtPicStreamUploadPathValid instead of being sent.
     */
    public int addCameraRollUploadDirs() {
        int errCode;
        ArrayList<String> addCameraRollDirList = new ArrayList<String>();
        String dir = Constants.CAMERA_FOLDER_PATH;
        String screenshotDir = Constants.SCREENSHOT_FOLDER_PATH;
        String sendToPicStreamDir = CcdSdkDefines.ACER_DOWNLOAD_PATH + "SendPicStream/";
        ArrayList<String> extCameraPaths = CcdSdkDefines.getCameraFolder(mContext);

        // The return values are ignored, so the folders are added to the request whether or not
        // creation succeeded.
        ensurePicStreamUploadPathValid(screenshotDir);
        ensurePicStreamUploadPathValid(sendToPicStreamDir);
        addCameraRollDirList.add(dir);
        addCameraRollDirList.add(screenshotDir);
        addCameraRollDirList.add(sendToPicStreamDir);
        // This call also starts or stops the content observer as a side effect, before the RPC is
        // made.
        addCameraRollDirList.addAll(ensureExtPicStreamUploadPathValid(extCameraPaths));

        try {
            CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId())
                    .addAllAddCameraRollUploadDirs(addCameraRollDirList)
                    .build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();

            mClient.getLocalServiceClient().UpdateSyncSettings(request, responseBuilder);

            CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
            errCode = response.getAddCameraRollUploadDirsErr();

            Log.e(LOG_TAG, "addCameraRollDirs() errCode = " + errCode);
        } catch (AppLayerException ex) {
            errCode = ex.getAppStatus();
        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "pauseSync", ex);
            errCode = -100;
        }

        return errCode;
    }

    /**
     * Creates the directory if it does not exist; returns false only for a null path, and returns
     * true even when mkdirs fails.
     */
    private boolean ensurePicStreamUploadPathValid(String screenshotDir) {
        if (screenshotDir == null) {
            Log.e(LOG_TAG, "ensurePicStreamUploadPathValid() error, invalid input path");

            return false;
        }
        File screenshot = new File(screenshotDir);
        if (!screenshot.exists()) {

            screenshot.mkdirs();
        }
        return true;
    
    }

    /**
     * Splits the external camera paths into those that exist or could be created, which are
     * returned, and those that could not be created. The failures are stored in a global
     * preference joined by colons and the content observer is started; with no failures the
     * preference is cleared and the observer stopped. For ["/a", "/b"] both failing, the stored
     * value is "/a:/b".
     */
    private List<String> ensureExtPicStreamUploadPathValid(List<String> extCameraPaths) {
        // Cleared up front so a stale queue never survives a run, even if the loop finds nothing
        // to queue.
        GlobalPreferencesManager.remove(mContext, "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH");
        List<String> result = new ArrayList<String>();
        List<String> mCreateDirList = new ArrayList<String>();
        for (String dir: extCameraPaths) {
            File ext_camera_dir = new File(dir);
            
            // An existing directory is accepted without a write check; mkdirs is tried only when
            // it is missing.
            if (ext_camera_dir.exists()) {
                result.add(dir);
            } else if (ext_camera_dir.mkdirs()) {

                result.add(dir);
            } else {
                L.i(LOG_TAG, "The PicStream upload path doesn't exist and is not created, put to monitor queue. path: " + dir);
                mCreateDirList.add(dir);
            }
        }
        if (mCreateDirList.size() > 0) {
            StringBuilder builder = new StringBuilder("");
            for (String dir : mCreateDirList) {
                builder.append(dir).append(":");
            }
            // Drops the trailing separator; safe because this branch runs only when at least one
            // path was appended.
            builder.deleteCharAt(builder.length() - 1);
            GlobalPreferencesManager.putString(mContext, "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH", builder.toString());
            Intent startObserverIntent = new Intent("com.galdador.ccd.action.START_CONTENT_OBSERVER");
            mContext.sendBroadcast(startObserverIntent);
        } else {
            GlobalPreferencesManager.remove(mContext, "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH");
            Intent stopObserverIntent = new Intent("com.galdador.ccd.action.STOP_CONTENT_OBSERVER");
            mContext.sendBroadcast(stopObserverIntent);
        }
        return result;
    }
    
    /**
     * Removes the given upload directories; a null list means remove every directory the service
     * currently lists, and if that lookup also fails an empty removal list is sent. After the call
     * the content observer is stopped, whatever the per-field error says. Returns the remove-dirs
     * error field, app status or -100.
     */
    public int removeCameraRollUploadDirs(List<String> dirs) {
        int err;
        try {
            // This lookup is cached-only, so "remove all" acts on the service's cached list.
            List<String> removeDirs = (dirs == null) ? getCameraRollUploadDirs() : dirs;
            if (removeDirs == null) {
                removeDirs = new ArrayList<String>();
            }
            CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId())
                    .addAllRemoveCameraRollUploadDirs(removeDirs)
                    .build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();

            mClient.getLocalServiceClient().UpdateSyncSettings(request, responseBuilder);

            CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();

            err = response.getRemoveCameraRollUploadDirsErr();

            Log.e(LOG_TAG, "removeCameraRollDirs() errCode = " + err);

            Intent stopObserverIntent = new Intent("com.galdador.ccd.action.STOP_CONTENT_OBSERVER");
            mContext.sendBroadcast(stopObserverIntent);
        } catch (AppLayerException ex) {
            err = ex.getAppStatus();
        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "pauseSync", ex);
            err = -100;
        }

        return err;
    }

    /**
     * Converts the cached low-resolution download dir specs to plain paths, dropping their limits.
     * Returns null on failure and a possibly empty list on success.
     */
    public List<String> getCameraRollLowResDownloadDirs() {
        List<String> result = null;

        try {
            CcdiRpc.GetSyncStateInput request = CcdiRpc.GetSyncStateInput.newBuilder()
                    .setGetCameraRollDownloadDirs(true)
                    .setOnlyUseCache(true)
                    .build();

            CcdiRpc.GetSyncStateOutput.Builder responseBuilder = CcdiRpc.GetSyncStateOutput.newBuilder();

            int err = mClient.getLocalServiceClient().GetSyncState(request, responseBuilder);

            if (err < 0) {
                Log.e(LOG_TAG, "getCameraRollLowResDownloadDirs() error. errCode = " + err);
            } else {
                CcdiRpc.GetSyncStateOutput response = responseBuilder.build();   
                List<CcdiRpc.CameraRollDownloadDirSpec> dirSpecs = response.getCameraRollLowResDownloadDirsList();
                result = new ArrayList<String>();
                for(CcdiRpc.CameraRollDownloadDirSpec dirSpec : dirSpecs){
                    result.add(dirSpec.getDir()); 
                }
                Log.e(LOG_TAG, "getCameraRollLowResDownloadDirs() dirs = " + result);
            }
        } catch (AppLayerException ex) {

        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "getCameraRollLowResDownloadDirs", ex);
        }

        return result;
    }

    /**
     * Clears the storage-conservation preference before the RPC, so it is gone even if the removal
     * then fails.
     */
    public int removeCameraRollDownloadLowResDir(String dir) {
        int errCode;
        try {
            GlobalPreferencesManager.remove(mContext, "pcs_storage_conservation");

            CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId())
                    .setRemoveCameraRollLowResDownloadDir(dir)
                    .build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();

            mClient.getLocalServiceClient().UpdateSyncSettings(request, responseBuilder);

            CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
            errCode = response.getRemoveCameraRollLowResDownloadDirErr();

            Log.e(LOG_TAG, "removeCameraRollDownloadLowResDir() errCode = " + errCode);
        } catch (AppLayerException ex) {
            errCode = ex.getAppStatus();
        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "removeCameraRollDownloadLowResDir() ", ex);
            errCode = -100;
        }

        return errCode;
    }

    /**
     * Registers a low-resolution download directory holding at most maxCount files; a null dir
     * returns -13901 without any RPC. The result is read from the add-upload-dirs error field of
     * the output.
     */
    public int addCameraRollDownloadLowResDir(String dir, int maxCount) {
        int errCode;
        try {
            if (dir == null) {
                Log.e(LOG_TAG, "addCameraRollDownloadLowResDir() path is null");
                return -13901;
            }
            
            CcdiRpc.CameraRollDownloadDirSpec spec;
            
            // Case-insensitive substring test: with external storage at /storage/emulated/0, a dir
            // of /Storage/Emulated/0/DCIM/low matches and gets disk-space limits, while a path
            // elsewhere gets only the file cap.
            if (dir.toLowerCase().contains(Environment.getExternalStorageDirectory().getAbsolutePath().toLowerCase())) {
            	spec = CcdiRpc.CameraRollDownloadDirSpec.newBuilder()
                		.setDir(dir)
                		.setMaxFiles(maxCount)
                		.setPreserveFreeDiskPercentage(30)
                		.setPreserveFreeDiskSizeBytes(1024 * 1024 * 1024)	// 1GB
                		.build();
            } else {
            	spec = CcdiRpc.CameraRollDownloadDirSpec.newBuilder()
            			.setDir(dir)
            			.setMaxFiles(maxCount)
            			.build();
            }
            
            CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                            .setUserId(getUserId())
                            .setAddCameraRollLowResDownloadDir(spec)
                            .build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();

            mClient.getLocalServiceClient().UpdateSyncSettings(request, responseBuilder);

            CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
            errCode = response.getAddCameraRollUploadDirsErr();

            Log.e(LOG_TAG, "addCameraRollDownloadLowResDir() errCode = " + errCode);
        } catch (AppLayerException ex) {
            errCode = ex.getAppStatus();
        } catch (ProtoRpcException ex) {
            Log.e(LOG_TAG, "addCameraRollDownloadLowResDir() ", ex);
            errCode = -100;
        }

        return errCode;
    }

    /**
     * Creates an event queue and returns its handle, or a negative code: -1 for a null client, the
     * RPC's negative result, the app status, or -100. Handle and error share one long, so callers
     * distinguish them by sign and must later pass the handle to dumpEventQueue and
     * destroyEventQueue.
     */
    public long createEventQueue() {
        long errCode;
        try {
            CcdiRpc.EventsCreateQueueInput request = CcdiRpc.EventsCreateQueueInput.newBuilder().build();

            CcdiRpc.EventsCreateQueueOutput.Builder responseBuilder = CcdiRpc.EventsCreateQueueOutput.newBuilder();

            if (mClient == null) {
                L.e(LOG_TAG, "createEventQueue() error client is null");
                errCode = -1L;
            } else {
                errCode = mClient.getLocalServiceClient().EventsCreateQueue(request, responseBuilder);
                
                if (errCode < 0) {
                    L.e(LOG_TAG, "createEventQueue() error returned from EventsCreateQueue(). code = " + errCode); 
                } else {
                    // The handle is read straight from the builder without building it, replacing
                    // the non-negative status.
                    errCode = responseBuilder.getQueueHandle();
                }
            }

        } catch (AppLayerException ex) {
            errCode = ex.getAppStatus();
        } catch (ProtoRpcException ex) {
            L.e(LOG_TAG, "eventsCreateQueue", ex);
            errCode = -100;
        }

        return errCode;
    }

    /**
     * Dequeues up to maxCount events from the queue, waiting up to timeout as the service
     * interprets it, and appends them to eventQueue without clearing it. A null eventQueue is
     * allowed, in which case the events are discarded and only the status is returned.
     */
    public int dumpEventQueue(long queueHandle, int maxCount, int timeout, List<CcdiRpc.CcdiEvent> eventQueue) {
        int errCode;
        try {
            CcdiRpc.EventsDequeueInput request = CcdiRpc.EventsDequeueInput.newBuilder()
                    .setQueueHandle(queueHandle)
                    .setMaxCount(maxCount)
                    .setTimeout(timeout)
                    .build();

            CcdiRpc.EventsDequeueOutput.Builder responseBuilder = CcdiRpc.EventsDequeueOutput.newBuilder();

            if (mClient == null) {
                L.e(LOG_TAG, "dumpQueue() error client is null");
                // A null client yields -1 here, matching createEventQueue rather than the -100
                // used by updateAppState.
                errCode = -1;
            } else {
                errCode = mClient.getLocalServiceClient().EventsDequeue(request, responseBuilder);
                
                if (errCode >= 0) {
                    List<CcdiRpc.CcdiEvent> events = responseBuilder.getEventsList();
                    if (eventQueue != null) {
                        for (CcdiRpc.CcdiEvent ev : events) {
                            eventQueue.add(ev); 
                        }
                    }
                }
            }
        } catch (AppLayerException ex) {
            errCode = ex.getAppStatus();
        } catch (ProtoRpcException ex) {
            L.e(LOG_TAG, "dumpQueue", ex);
            errCode = -100;
        }

        return errCode;
    }

    /**
     * Releases a queue made by createEventQueue; unlike the other queue methods, this one does not
     * check mClient for null.
     */
    public int destroyEventQueue(long queueHandle) {
        int errCode;
        try {
            CcdiRpc.EventsDestroyQueueInput request = CcdiRpc.EventsDestroyQueueInput.newBuilder()
                    .setQueueHandle(queueHandle)
                    .build();

            CcdiRpc.NoParamResponse.Builder responseBuilder = CcdiRpc.NoParamResponse.newBuilder();

            
            errCode =  mClient.getLocalServiceClient().EventsDestroyQueue(request, responseBuilder);
            
        } catch (AppLayerException ex) {
            errCode = ex.getAppStatus();
        } catch (ProtoRpcException ex) {
            L.e(LOG_TAG, "destroyQueue", ex);
            errCode = -100;
        }

        return errCode;
    }

    /**
     * Records a version string under the given guid; swUpdateCheckApp calls it before checking
     * when the service's SDK version is old.
     */
    protected int swUpdateSetCcdVersion(String ccdGuid, String ccdVersion) {
        int err;
        try {
            CcdiRpc.SWUpdateSetCcdVersionInput request = CcdiRpc.SWUpdateSetCcdVersionInput.newBuilder()
                    .setCcdGuid(ccdGuid)
                    .setCcdVersion(ccdVersion)
                    .build();

            CcdiRpc.NoParamResponse.Builder responseBuilder = CcdiRpc.NoParamResponse.newBuilder();

            err = mClient.getLocalServiceClient().SWUpdateSetCcdVersion(request, responseBuilder);
            
        } catch (AppLayerException ex) {
            err = ex.getAppStatus();
        } catch (ProtoRpcException ex) {
            L.e(LOG_TAG, "swUpdateSetCcdVersion", ex);
            err = -100;
        }

        return err;
    }
    
    /**
     * Public form of the update check that supplies the partner id from PartnerAuthenticator and
     * the password from a string resource.
     */
    protected int swUpdateCheck(String appGuid, String appVersion, String sdkVersion, boolean clearCache, JSONObject result) {
    	return swUpdateCheck(PartnerAuthenticator.getPartnerId(mContext), mContext.getString(R.string.aop_partner_password), appGuid, appVersion, sdkVersion, clearCache, result);
    }
    
    /**
     * Runs SWUpdateCheck and, when the status is non-negative, copies seven output fields into
     * `result` under the keys UpdateMask, LatestAppVersion, LatestCcdVersion, AppSize, ChangeLog,
     * IsQA and IsInfraDownload. The caller sees these fields only through the object it passed in.
     * A JSON failure while filling maps to -100 like a transport error.
     */
    private int swUpdateCheck(String partnerId, String partnerPassword, String appGuid, String appVersion, String sdkVersion, boolean clearCache, JSONObject result) {
        int err;
        try {
        	CcdiRpc.SWUpdateCheckInput.Builder requestBuilder = CcdiRpc.SWUpdateCheckInput.newBuilder()
                    .setAppGuid(appGuid)
                    .setAppVersion(appVersion)
                    .setSDKVersion(sdkVersion)
                    .setPartnerId(partnerId)
                    .setPartnerPassword(partnerPassword);
        	
            // The update-cache flag is set only when clearing was requested; otherwise the field
            // stays unset in the request.
            if (true == clearCache) {
            	requestBuilder.clearUpdateCache().setUpdateCache(true);
            }
            
            CcdiRpc.SWUpdateCheckInput request = requestBuilder.build();

            CcdiRpc.SWUpdateCheckOutput.Builder responseBuilder = CcdiRpc.SWUpdateCheckOutput.newBuilder();
            
            err = mClient.getLocalServiceClient().SWUpdateCheck(request, responseBuilder);
            
            if (err >= 0) {
	            if (result == null) {
	            	result = new JSONObject();
	            }
	            result.put("UpdateMask", responseBuilder.getUpdateMask());
	            result.put("LatestAppVersion", responseBuilder.getLatestAppVersion());
	            result.put("LatestCcdVersion", responseBuilder.getLatestCcdVersion());
	            result.put("AppSize", responseBuilder.getAppSize());
	            result.put("ChangeLog", responseBuilder.getChangeLog());
	            result.put("IsQA", responseBuilder.getIsQa());
	            result.put("IsInfraDownload", responseBuilder.getIsInfraDownload());
            }
            
        } catch (AppLayerException ex) {
        	L.e(LOG_TAG, ex.getMessage());
            err = ex.getAppStatus();
        } catch (ProtoRpcException ex) {
            L.e(LOG_TAG, "swUpdateSetCcdVersion", ex);
            err = -100;
        } catch (JSONException e) {
			e.printStackTrace();
			err = -100;
		}
        
        return err;
    }
    
    /**
     * Works out the version to report, runs the update check and returns an update mask, throwing
     * an update exception for failures. The mask is read back from `result`, which must be a
     * non-null object the caller owns. A zero mask means no update: the code also forces 0 when
     * the installed app, or for old SDKs the reported version, compares newer than the server's
     * latest.
     */
    public long swUpdateCheckApp(String partnerId, String partnerPassword, String appGuid, String appVersion, boolean clearCache, JSONObject result) throws AcerCloudUpdateException {
    	long updateMask = 0;
    	boolean limitedVersion = false;
        String ccdVersionName = null;
        int sdkVersionCode = 0;
        String latestAppVersion = null;
        String latestCcdVersion = null;
        boolean isEasyAcer = Utils.isUsePortal(mContext);
        
        // Only when isUsePortal is true are the SDK version code and name queried from the
        // service; otherwise fixed values are used.
        if (isEasyAcer) {
        	if ("c97b8ba1-3639-4353-8804-a0d94d29bdf7".equals(appGuid)) {
                // return the ccd version
                ccdVersionName = getCcdVersion();
            } else {
                ccdVersionName = getSdkVersionName();
            }
            sdkVersionCode = getSdkVersionCode();
        } else {
        	if ("c97b8ba1-3639-4353-8804-a0d94d29bdf7".equals(appGuid)) {
                // return the ccd version
                ccdVersionName = getCcdVersion();
            } else {
                // Non-portal path: for any guid other than the one matched above, a fixed version
                // name is reported.
                ccdVersionName = "3.10.4.2001";
            }
            // Parses to 31042001, which is not below 3900000, so the older-version branch never
            // runs on this path.
            sdkVersionCode = Integer.parseInt("31042001");
        }
        
        // Either value missing, for example getSdkVersionCode returning 0 after a RemoteException,
        // fails the check with code -20001.
        if (sdkVersionCode == 0 || ccdVersionName == null) {
            L.w(LOG_TAG, "get sdk version encoutered unexpected problem.");
            throw new AcerCloudUpdateException("check udpate error", -20001);
        } else if (sdkVersionCode < 3900000) {
            // CCD older than 3.9: register the version under the APP_SDK guid
            limitedVersion = true;

            L.i(LOG_TAG, "The version of CCD instance (" + getSdkVersionCode()
                    + ") is older than 3.9, set ccd version with APP_SDK's guid");

            // The SDK version name replaces whichever version was chosen above and is both
            // registered and sent in the check.
            ccdVersionName = getSdkVersionName();

            int err = swUpdateSetCcdVersion("951D885F-BD9F-4F74-A013-E296B194F46B", ccdVersionName);            
            if (0 != err) {
                L.e(LOG_TAG, "set ccd version error!");
                throw new AcerCloudUpdateException("check udpate error", -20001);
            }
        }
        
        L.i(LOG_TAG, "appVersion: " + appVersion + ", ccdVersion: " + ccdVersionName);
        int rv = swUpdateCheck(partnerId, partnerPassword, appGuid, appVersion, ccdVersionName, clearCache, result);
        L.i(LOG_TAG, "swUpdateCheck result: " + rv + ", guid: " + appGuid);

        // The reported version is compared against the server's latest only in the older-version
        // case; otherwise only the app version is compared.
        boolean checkCcdBit = limitedVersion;
        
        if (0 == rv) {
            try {
                // If any of these keys is missing, the JSONException leaves updateMask at 0, so
                // the result reads as no update.
                updateMask = result.getLong("UpdateMask");
                latestAppVersion = result.getString("LatestAppVersion");
                latestCcdVersion = result.getString("LatestCcdVersion");
                
                L.i(LOG_TAG, "updateMask: " + updateMask + ", latestAppVersion: " + latestAppVersion + ", latestCcdVersion: " + latestCcdVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            if (0 != updateMask) {
                if (InnerServiceUtils.compareVersionName(appVersion, latestAppVersion) > 0) {
                    L.i(LOG_TAG, "app version is larger than server, treat as NO_UPDATE");
                    updateMask = 0;
                } else {
                    if (checkCcdBit && InnerServiceUtils.compareVersionName(ccdVersionName, latestCcdVersion) > 0) {
                        L.i(LOG_TAG, "ccd version is larger than server, treat as NO_UPDATE");
                        updateMask = 0;
                    }
                }
            }
        } else {
            // This code is rethrown unchanged so the caller receives it as the exception code.
            if (-9610 == rv) {
            	L.i(LOG_TAG, "UPDATE FAIL FOR VPL_ERR_SSL");
            	throw new AcerCloudUpdateException("check udpate error", rv);
            } else if (-9611 == rv) {
                NetworkUtility networkUtility = new NetworkUtility(mContext);
                // -9611 becomes exception code 4 when isWalledGardenConnection reports true, and
                // stays -9611 otherwise.
                if (networkUtility.isWalledGardenConnection()) {
                    L.i(LOG_TAG, "SwUpdateCheckThread() run receive -9611 but with unauthronized network present, " +
                    		"map error code to SoftwareUpdateEvent.UPDATE_BIT_IS_LIMITED_NETWORK");
                    throw new AcerCloudUpdateException("check udpate error", 4);
                } else {
                    L.i(LOG_TAG, "SwUpdateCheckThread() run receive -9611 with normal network present, broadcast to application layer!");
                    throw new AcerCloudUpdateException("check udpate error", -9611);
                }
            } else if (-14325 == rv
                || -31399 == rv
                || -30013 == rv) {
                // these codes are handed back as the update mask
                L.i(LOG_TAG, "swUpdateCheck returns " + rv);
                // These three codes are returned as the mask itself, so callers must treat a
                // negative mask as a status, not as update bits.
                updateMask = rv;
            } else if (-9096 == rv || -9032 == rv) {
            	L.i(LOG_TAG, "swUpdateCheck returns " + rv + ", treat as VPL_ERR_UNREACH");
            	// Both codes collapse to -9032 and are returned as the mask, not thrown.
            	updateMask = -9032;
            } else {
                L.i(LOG_TAG, "will throw AcerCloudUpdateException because rv = " + rv);
                // Every other non-zero result is reported as exception code 3, so the original rv
                // is only logged.
                throw new AcerCloudUpdateException("check udpate error", 3);
            }
        }

        L.i(LOG_TAG, "appGuid: " + appGuid + ", updateMask: " + updateMask);
        return updateMask;
    }
    
    /**
     * Returns the service's version string, or null on a negative result or ProtoRpcException.
     */
    protected String getCcdVersion() {
        String ccdVersion = null;
        try {
            CcdiRpc.GetSystemInfoInput request = CcdiRpc.GetSystemInfoInput.newBuilder()
                    .setGetCcdVersion(true)
                    .build();

            CcdiRpc.GetSystemInfoOutput.Builder responseBuilder = CcdiRpc.GetSystemInfoOutput.newBuilder();

            int rv = mClient.getLocalServiceClient().GetSystemInfo(request, responseBuilder);
            
            if (rv >= 0) {
                ccdVersion = responseBuilder.getCcdVersion();

            } else {
                L.e(LOG_TAG, "return code: " + rv);
            }
        } catch (ProtoRpcException ex) {
        	ex.printStackTrace();
        }

        return ccdVersion;
    }
    
    /**
     * Returns 0 when the remote call fails, which swUpdateCheckApp treats as a fatal version
     * error.
     */
    public int getSdkVersionCode() {
    	int ret = 0;
        try {
            ret = mClient.getSdkVersionCode();
            L.i(LOG_TAG, "result: " + ret);
        } catch (RemoteException e) {
            L.i(LOG_TAG, "e: " + e.getMessage());
            e.printStackTrace();
        }
        
    	return ret;
    }
    
    /**
     * Returns null when the remote call fails.
     */
    public String getSdkVersionName() {
        String sdkVersionName = null;
        try {
            sdkVersionName = mClient.getSdkVersionName();

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        return sdkVersionName;
    }

    /**
     * Sends the stop-module flag through UpdateSystemState and returns its status, app status or
     * -100.
     */
    public int stopModule(boolean stop) {
        int err;

        try {
            L.i(LOG_TAG);

            CcdiRpc.UpdateSystemStateInput request = CcdiRpc.UpdateSystemStateInput.newBuilder()
                    .setStopModule(stop)
                    .build();

            CcdiRpc.UpdateSystemStateOutput.Builder responseBuilder = CcdiRpc.UpdateSystemStateOutput.newBuilder();

            err = mClient.getLocalServiceClient().UpdateSystemState(request, responseBuilder);

            L.i(LOG_TAG, "err = " + err);
        } catch (AppLayerException ex) {
            L.e(LOG_TAG, "err: ", ex);
            err = ex.getAppStatus();
        } catch (ProtoRpcException ex) {
            L.e(LOG_TAG, "err: ", ex);
            err = -100;
        }

        return err;
    }

    /**
     * Fetches the credential for the remote-files local HTTP service for the current user, or null
     * when either RPC exception occurs. The int result of the RPC is not checked.
     */
    protected String httpServiceGetCredential() {
        String credential = null;

        CcdiRpc.GetLocalHttpInfoInput request = CcdiRpc.GetLocalHttpInfoInput.newBuilder()
                .setUserId(getUserId())
                .setService(CcdiRpc.LocalHttpService_t.LOCAL_HTTP_SERVICE_REMOTE_FILES)
                .setGetAopCredential(true)
                .build();

        CcdiRpc.GetLocalHttpInfoOutput.Builder responseBuilder = CcdiRpc.GetLocalHttpInfoOutput.newBuilder();

        try {
            mClient.getLocalServiceClient().GetLocalHttpInfo(request, responseBuilder);
        } catch (AppLayerException e) {
            L.e(LOG_TAG, "httpServiceGetCredential() AppLayerException. e.getAppStatus() = " + e.getAppStatus()); 
            return credential;
        } catch (ProtoRpcException e) {
            L.e(LOG_TAG, "httpServiceGetCredential() ", e);
            return credential;
        }

        CcdiRpc.GetLocalHttpInfoOutput response = responseBuilder.build();

        credential = response.getAopCredential();

        return credential;
    }
    
    /**
     * Issues a GET to the userinfo path with a credential header built from
     * httpServiceGetCredential and returns the response body as text, or null when no bytes came
     * back. A fresh handle is created and destroyed around the request.
     */
    public String getAcpCredential() {

        String url = "/self/v1/userinfo";
        String[] response = { null };
        // respBytes is sized from response, one slot, so the loop below converts exactly one body.
        byte[][] respBytes = new byte[response.length][];
        String credential = "X-aop-credential:" + httpServiceGetCredential();

        String[] headers = new String[] { credential };

        HttpServiceApi httpServiceApi = new HttpServiceApi();
        long handle = httpServiceApi.create();
        httpServiceApi.get(handle, url, headers, null, respBytes);

        for (int i = 0; i < response.length; ++i) {
            // Bytes are decoded with the platform default charset.
            response[i] = respBytes[i] != null ? new String(respBytes[i]) : null;
        }

        httpServiceApi.destroy(handle);

        return response[0];
    }
    
    /**
     * Sends an authenticated DELETE for the stored registration token and returns the status code.
     * Returns 500 when no token is stored, or when an exception is thrown before a status is read.
     * The stored token is removed only when the server answers 200, so any other result keeps it
     * for a later retry.
     */
    public int deleteRegisterToken() {
    	int statusCode = 500;
    	
    	String registrationId = GlobalPreferencesManager.getString(mContext, "azure_registration_token", null);
        if (registrationId == null) {
            L.i(LOG_TAG, "No register token.");
        } else {
            String responseString= null;
            HttpURLConnection connection = null;
            try {
            	final String AZURE_REGISTER_NOTIFICATION = "https://hub.example/api/register";
                // The token is URL-encoded as UTF-8 because it becomes a path segment of the
                // request URL.
                registrationId = URLEncoder.encode(registrationId, "UTF-8");
                String url = AZURE_REGISTER_NOTIFICATION + "/" + registrationId;
                
        		String usernamePassword = PartnerAuthenticator.getPartnerId(mContext) + ":" + PartnerAuthenticator.getTitleId(mContext);
        		// The Authorization value is the Base64 of "partnerId:titleId", and NO_WRAP keeps
        		// it free of line breaks, which a header value cannot contain.
        		String authorization = Base64.encodeToString(usernamePassword.getBytes(), Base64.NO_WRAP);            	
            	URL obj = new URL(url);
        		connection = (HttpURLConnection) obj.openConnection();
        		connection.setRequestMethod("DELETE");
        		connection.setRequestProperty("Authorization", authorization);
        		
        		// Status is read before the body, so a failure while reading the body still leaves
        		// the real status to be returned.
        		statusCode = connection.getResponseCode();
        		
                responseString = Utils.getResponseString(connection);

                L.d(LOG_TAG, "statusCode: " + statusCode);
            	L.d(LOG_TAG, "responseString: " + responseString);
            	
            	if (statusCode == 200)
            		GlobalPreferencesManager.remove(mContext, "azure_registration_token");
        		
            } catch (MalformedURLException e) {
            	e.printStackTrace();
            } catch (ProtocolException e) {
            	e.printStackTrace();
            } catch (IOException e) {
            	e.printStackTrace();
			} finally {
            	// Disconnect runs on every path once a connection was opened, including after
            	// exceptions.
            	if (connection != null)
            		connection.disconnect();
            }
            
        }
        return statusCode;
    }
    
    /**
     * Plain holder filled by getUserProfile; any field the server omitted stays null.
     */
    public static class UserProfile {
    	public String firstName;
    	public String lastName;
    	public String countryCode;
    	public String language;
    	public String userEmail;
    	
    }
}
