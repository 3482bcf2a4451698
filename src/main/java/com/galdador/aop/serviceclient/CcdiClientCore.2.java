package com.galdador.aop.serviceclient;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.R;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.belvolia.Utils;
import com.galdador.aop.util.internal.InternalDefines;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core class to communicate with CCD. <br/>
 * The RPC invocations in this class are synchronous.
 */
class CcdiClientCore {

    //*******************************************************
    //          Variables (Local fields)
    //*******************************************************
    private final Context mContext;
    /**
     * The remote binder that every HTTP service handle below is created on and destroyed through.
     */
    private final CcdiClientRemoteBinder mClient;
    private final String mTitleId;

        /**
         * Get credential for APIs those need acpCredential in HTTP header
         * @return acpCredential
         */
        protected String getAcpCredential() {
        // Sends the current credential in an X-aop-credential header to /self/v1/userinfo and
        // returns the response body as the result.
        String gotCredential = null;

        // Single-slot out-parameter that the HTTP call fills with the response body.
        String[]  resolvResult = new String[1];
        String[] headers = new String[]{
        "X-aop-credential: "+httpServiceGetCredential()
        };
        // Default: GET method, no body payload
        long httpHandle = httpServiceCreate();
        httpServiceGet(httpHandle, "/self/v1/userinfo", headers, null, resolvResult);
        // The handle is released before the body is read, which works because the body has already
        // been copied into resolvResult.
        httpServiceDestroy(httpHandle);
        gotCredential = resolvResult[0].toString();
        return gotCredential;
    }

    //==================================================

    private int activate(boolean singleSignOn) {
        // Returns 0 on success. Otherwise it returns the HTTP status or the server's errCode, so
        // callers can get positive non-200 codes as well as negatives.
        String uri = "/self/v1/activate" ;
        String[]  resolvResult = new String[1];
        String[]  headers = new String[]{};

        //POST json : payload common
        JSONObject json = new JSONObject();
        try {
            // The only field posted is singleSignOn. If adding it fails, the body is posted as an
            // empty JSON object.
            json.putOpt("singleSignOn", singleSignOn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStringBody = json.toString() ;
        long httpHandle = mClient.httpServiceCreate();
        int statusCode  = mClient.httpServicePost(httpHandle, uri, headers, jsonStringBody.getBytes(), resolvResult);
        String response = resolvResult[0] ;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jResponse = new JSONObject(response);
                // An errCode in the body overrides the HTTP status, so the server's own error wins
                // over a transport-level 200.
                if (jResponse.has("errCode")) {
                    statusCode = jResponse.getInt("errCode");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mClient.httpServiceDestroy(httpHandle);
        L.i("CcdiClientCore", "statusCode = " + statusCode + ", response = " + response);
        // The 200-to-0 mapping runs after the errCode override, so an errCode of 200 is also
        // reported as success.
        if(statusCode == 200) {
            statusCode = 0;
        }
        return statusCode;
    }

    /**
     * A negative user id is an error code, not an id. It travels as the exception message so
     * prepareLogin can parse it back to an int. Zero means no one is signed in.
     */
    protected boolean isLoggedIn() throws AcerCloudException {
        long userId = getUserId();
        if (userId < 0) {
            throw new AcerCloudException(String.valueOf(userId));
        }

        return userId != 0;
    }

    /**
     * Returns the first player's user id, 0 when CCD reports no players, or a negative error. That
     * error is the RPC return value, the app status of an AppLayerException, or -100 for a
     * transport failure.
     */
    protected long getUserId() {

        long userId;
        try {
            L.i("CcdiClientCore", "getUserId begin : time = " + System.currentTimeMillis());
            CcdiRpc.GetSystemStateInput request = CcdiRpc.GetSystemStateInput.newBuilder().setGetPlayers(true).build();
            CcdiRpc.GetSystemStateOutput.Builder response = CcdiRpc.GetSystemStateOutput.newBuilder();
            int ret = getCcdiRpcClient().GetSystemState(request, response);
            if (ret < 0) {
                L.e("CcdiClientCore", "getUserId() failed");
                userId = ret;
            } else {
                CcdiRpc.GetSystemStateOutput retResponse = response.build();

                // Only player 0 is used, the same index that performLogout signs out.
                if (retResponse.getPlayers().getPlayersCount() >= 1)
                {
                    L.i("CcdiClientCore", "getUserId end : time = " + System.currentTimeMillis());
                    userId = retResponse.getPlayers().getPlayers(0).getUserId();
                } else {
                    userId = 0;
                }
            }
        } catch (AppLayerException e) {
        	L.e("CcdiClientCore", "AppLayerException", e);
            userId = e.getAppStatus();
        } catch (ProtoRpcException e) {
        	L.e("CcdiClientCore", "ProtoRpcException", e);
            userId = -100;
        }
        return userId;
    }

    /**
     * Returns null when the RPC fails, when no player is present, or on any exception. An
     * AppLayerException is swallowed without logging.
     */
    protected String getAccountId() {

        String accountId = null;
        try {
            L.i("CcdiClientCore", "getAccountId begin : time = " + System.currentTimeMillis());
            CcdiRpc.GetSystemStateInput request = CcdiRpc.GetSystemStateInput.newBuilder().setGetPlayers(true).build();
            CcdiRpc.GetSystemStateOutput.Builder response = CcdiRpc.GetSystemStateOutput.newBuilder();
            int ret = getCcdiRpcClient().GetSystemState(request, response);
            if (ret < 0) {
                L.e("CcdiClientCore", "getAccountId() failed: " + ret);
            } else {
                CcdiRpc.GetSystemStateOutput retResponse = response.build();
                if (retResponse.getPlayers().getPlayersCount() >= 1)
                {
                    L.i("CcdiClientCore", "getAccountId end : time = " + System.currentTimeMillis());
                    accountId = retResponse.getPlayers().getPlayers(0).getAccountId();
                }
            }
        } catch (AppLayerException e) {
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "getAccountId", e);
        }
        
        return accountId;
    }

    /**
     * Link to cloud using this device's specified parameters<br/>
     * <b>Invoke this API may require the CCD to perform authorize action, i.e.,
     * pass-code</b> <br/>
     *
     */
    protected int linkDevice(String deviceName, String deviceClass, boolean hasCameraDevice) {
        // Returns the LinkDevice result: 0 or more on success, the app status on an application
        // error, or -100 on a transport failure.
        int result;
        try {
            L.i("CcdiClientCore", "linkDevice begin");
            long startTime = System.currentTimeMillis();
            // The user id comes from a separate GetSystemState round trip made before the link
            // request is built.
            CcdiRpc.LinkDeviceInput request = CcdiRpc.LinkDeviceInput.newBuilder().setUserId(getUserId())
                    .setDeviceName(deviceName).setIsAcerDevice(CcdSdkDefines.isAcerDevice())
                    .setOsVersion("Android " + android.os.Build.VERSION.RELEASE)
                    .setDeviceClass(deviceClass).setDeviceHasCamera(hasCameraDevice).build();
            CcdiRpc.NoParamResponse.Builder response = CcdiRpc.NoParamResponse.newBuilder();
            result = getCcdiRpcClient().LinkDevice(request, response);
            long endTime = System.currentTimeMillis();
            L.i("CcdiClientCore", " [PROFILING] linkDevice end. Time = " + (endTime - startTime));
        } catch (AppLayerException e) {
            // The app status is narrowed to int so it fits the int result codes used throughout.
            result = (int) e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "linkDevice", e);
            result = -100;
        }
        return result;
    }

    /**
     * Unlinks the current device for the signed-in user. The user id is fetched through getUserId
     * first.
     */
    protected int unlinkDevice() {
        int result;
        try {
            L.i("CcdiClientCore", "unlinkDevice begin");
            long startTime = System.currentTimeMillis();
            CcdiRpc.UnlinkDeviceInput request = CcdiRpc.UnlinkDeviceInput.newBuilder().
                    setUserId(getUserId()).build();
            CcdiRpc.NoParamResponse.Builder response = CcdiRpc.NoParamResponse.newBuilder();
            result = getCcdiRpcClient().UnlinkDevice(request, response);
            long endTime = System.currentTimeMillis();
            L.i("CcdiClientCore", " [PROFILING] unlinkDevice end. Time = " + (endTime - startTime));
        } catch (AppLayerException e) {
            result = (int) e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "unlinkDevice", e);
            result = -100;
        }
        return result;
    }

    /**
     * Same as unlinkDevice(), but names the device to unlink by its id.
     */
    protected int unlinkDevice(long deviceId) {
        int result;
        try {
            L.i("CcdiClientCore", "unlinkDevice by ID begin");
            long startTime = System.currentTimeMillis();
            CcdiRpc.UnlinkDeviceInput request = CcdiRpc.UnlinkDeviceInput.newBuilder().
                    setDeviceId(deviceId).
                    setUserId(getUserId()).
                    build();
            CcdiRpc.NoParamResponse.Builder response = CcdiRpc.NoParamResponse.newBuilder();
            result = getCcdiRpcClient().UnlinkDevice(request, response);
            long endTime = System.currentTimeMillis();
            L.i("CcdiClientCore", " [PROFILING] unlinkDevice by ID end. Time = " + (endTime - startTime));
        } catch (AppLayerException e) {
            result = (int) e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "unlinkDevice by ID", e);
            result = -100;
        }
        return result;
    }

    protected int login(final String userName, final String password, final boolean eulaAgreed, final boolean isRelogin) {
        // Login blocks on RPCs, so on the main looper it runs on a worker thread while the caller
        // waits on the latch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Run the blocking login off the main thread and wait for it
            final int[] result = new int[1];
            final CountDownLatch latch = new CountDownLatch(1);
            Thread loginThread = new Thread() {

                @Override
                public void run() {
                    super.run();
                    result[0] = prepareLogin(false, userName, password, eulaAgreed, isRelogin);
                    latch.countDown();
                }
            };
            loginThread.start();
            try {
                // The countDown/await pair also makes the worker's write to result[0] visible to
                // this thread.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return result[0];
        } else {
            // Off the main thread, the login runs directly on the caller's thread.
            return prepareLogin(false, userName, password, eulaAgreed, isRelogin);
        }
    }

    /**
     * Unlike login, this never moves off the caller's thread, so calling it from the main looper
     * blocks the main looper.
     */
    protected int loginWithToken(final String userName, final String token, final boolean eulaAgreed, boolean isRelogin) {
        return prepareLogin(true, userName, token, eulaAgreed, isRelogin);
    }

    /**
     * Order matters. The signed-in check comes first, then data cleanup and the root folder, then
     * network state, then login, then cache location and device linking. A failed link is followed
     * by a logout, so the client is never left signed in without a linked device.
     */
    protected int prepareLogin(boolean useToken, String userName, String passwordOrToken, boolean eulaAgreed,
            boolean isRelogin) {
        int result;
        try {
            // When already signed in, this returns 0 without contacting the server again.
            if (isLoggedIn()) {
                L.w("CcdiClientCore", "login() still in login state, ignore the requrest");
                return 0;
            }
        } catch (AcerCloudException e1) {
            L.w("CcdiClientCore", "check login error: " + e1.getMessage());
            // Recovers the negative status that isLoggedIn encoded as the exception message.
            result = Integer.valueOf(e1.getMessage());
            return result;
        }

        boolean usePortal = Utils.isUsePortal(mContext);
        NetworkUtility networkUtil = new NetworkUtility(mContext);

        // Cleanup of old cloud data is skipped on relogin. The background task runs only when the
        // data root was actually renamed.
        if (!isRelogin && Utils.renameCloudDataRootFolderForCleanUp(mContext)) {
            Intent clearCloudData = new Intent();
            clearCloudData.putExtra("bundle_process_type", 178);

            Utils.launchBackgroundTask(mContext, usePortal, clearCloudData);
        }
        
        CcdSdkDefines.createAcerCloudRootFolder();

        long startTimeUpdate = System.currentTimeMillis();
        // Mobile network state is pushed before login so CCD knows about a 3G connection when the
        // session starts.
        updateMobileNetworkState(networkUtil.is3GConnected());
        long finishTimeUpdate = System.currentTimeMillis();
        
        if (useToken) {
            result = performLoginWithToken(userName, passwordOrToken, eulaAgreed);
        } else {
            result = performLogin(userName, passwordOrToken, eulaAgreed);
        }
        long finishTimeLogin = System.currentTimeMillis();

        if (result < 0)
        {
            L.e("CcdiClientCore", "Failed to log in, result = " + result);
        } else {
            String externalCacheDir = InnerUtils.getExternalStorageDirectory(mContext.getApplicationContext());
            // On API 19 and above, index 1 of getExternalCacheDirs is the secondary external
            // volume. With one entry or none, the path from InnerUtils is kept unchanged.
            if (Build.VERSION.SDK_INT >= 19) {
                File[] cachePaths = mContext.getExternalCacheDirs();
                if (cachePaths != null && cachePaths.length > 1) {
                    if (cachePaths[1] == null){
                        L.e("CcdiClientCore", "external cache dir list is not empty, but cachePaths[1] is null.");
                        externalCacheDir = null;
                    } else {
                        externalCacheDir = cachePaths[1].getAbsolutePath();
                    }
                }
            } else {
                // Below API 19, the app-specific cache path is built by hand. For example,
                // "/mnt/sdcard" becomes "/mnt/sdcard/Android/data/<package>/cache".
                if (externalCacheDir != null) {
                    if (externalCacheDir.endsWith("/")){
                        externalCacheDir = externalCacheDir.concat("");
                    } else {
                        externalCacheDir = externalCacheDir.concat("/");
                    }
                    externalCacheDir = String.format("%sAndroid/data/%s/cache", externalCacheDir, 
                            mContext.getApplicationInfo().packageName);
                 }
            }

            // "/users" is appended to whichever base was chosen. When no external directory is
            // available, null is passed on instead.
            if (externalCacheDir != null) {
                externalCacheDir = externalCacheDir + "/users";
            }

            changeMmSyncLocation(externalCacheDir, true);
            boolean isWifi = networkUtil.isWifiConnected();
            if (isWifi) {
                Intent intent = new Intent("com.galdador.ccd.BROADCAST_MESASGE_SEND_DEVICE_STATE_DELAYED");
                mContext.sendBroadcast(intent);
            }

            String deviceName = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
            String deviceClass = InnerUtils.isTablet(mContext) ? "Tablet" : "Phone";
            // A camera is always reported as present.
            boolean hasCameraDevice = true;
            result = linkDevice(deviceName, deviceClass, hasCameraDevice);
            long finishTimeLinkDevice = System.currentTimeMillis();

            // -32262 and -32240 are the device-limit failures named in the logs. These, and every
            // other negative link result, end in a logout.
            switch (result) {
            case -32262: {
                int ret = logout();
                L.e("CcdiClientCore", "doSignIn() too many deivce, invoke doLogout() ret = " + ret);
                break;
            }

            case -32240: {
                int ret = logout();
                L.e("CcdiClientCore", "doSignIn() too many non Acer deivce, invoke doLogout() ret = " + ret);
                break;
            }

            default:
                if (result < 0) {
                    int ret = logout();
                    L.e("CcdiClientCore", "doSignIn() Failed to linkDevice, result = " + result
                            + ", invoke doLogout() ret = " + ret);
                } else {
                    String packageName = null;
                    String titleId = null;
                    // With the portal, the fixed CCD package and title id are reported. Without
                    // it, only the three listed packages report foreground state. Any other
                    // package leaves packageName and titleId null.
                    if (Utils.isUsePortal(mContext)) {
                        L.v("CcdiClientCore", "UsePortal is true, set forground mode with MEDIA_ALL.");
                        packageName = "com.galdador.ccd";
                        titleId = "0000000602000001";
                    } else {
                        if ("com.galdador.c5photo".equals(mContext.getPackageName())
                                || "com.galdador.c5music".equals(mContext.getPackageName())
                                || "com.galdador.c5video".equals(mContext.getPackageName())) {
                            L.i("CcdiClientCore", "UsePortal is false, set forground mode with " + packageName);
                            packageName = mContext.getPackageName();
                            titleId = mTitleId;
                        } else {
                            L.w("CcdiClientCore", "The application doesn't need to sync metadata, skip to report foreground.");
                        }
                    }
                    String version = InnerUtils.getPackageVersionName(mContext, packageName);
                    // The app state string is "<titleId>:<version>" and is sent only when a
                    // version name is found.
                    if (version != null) {
                        updateAppState(titleId + ":" + version, true);
                    } else {
                        L.w("CcdiClientCore", "cannot retrieve application version name");
                    }

                    Intent ccdintent = new Intent(
                            "com.galdador.ccd.action.ACTION_POST_PROCESS_ADD_ACCOUNT");
                    mContext.sendBroadcast(ccdintent);

                    Intent loginBroadcast = new Intent(
                            "com.galdador.ccd.action.ACTION_SIGN_IN_ACERCLOUD");
                    mContext.sendBroadcast(loginBroadcast);

                    String AOPPermission = mContext.getString(R.string.aop_data_sync_permission);
                    // LOGIN_FINISH is delivered only to receivers holding the configured
                    // permission. It is not sent at all when that resource string is empty.
                    if (!TextUtils.isEmpty(AOPPermission)) {
                        Intent AOPintent = new Intent("com.galdador.ccd.action.LOGIN_FINISH");
                        mContext.sendBroadcast(AOPintent, AOPPermission);
                    }

                    L.i("CcdiClientCore", "Succeed to login, sync data set to updated.");
                    // Marks the synced data as updated after every successful sign-in.
                    PreferencesManager.putBoolean(mContext, "com.galdador.aop.pref.SYNC_DATA_UPDATED", true);
                    
                    InnerUtils.updateNetworkAndSyncSettings(mContext, usePortal, 7);
                    L.i("CcdiClientCore", " [PROFILING] updateMobileNetworkState()=" + (finishTimeUpdate - startTimeUpdate) + " login()=" + (finishTimeLogin - finishTimeUpdate) + " linkDevice()=" + (finishTimeLinkDevice - finishTimeLogin));
                }
                break;
            }
        }
        return result;
    }

    /**
     * The password is optional. Both the success path and the app-error path pass through
     * correctErrorCodeIfNeeded.
     */
    private int performLogin(String userName, String password, boolean eulaAgreed) {
        Log.i("CcdiClientCore", "doLogin begin");
        int result;
        CcdiRpc.LoginOutput.Builder response = null;
        try {
            CcdiRpc.LoginInput.Builder request = CcdiRpc.LoginInput.newBuilder()
                    .setUserName(userName)
                    .setAcEulaAgreed(eulaAgreed);

            long startTime = System.currentTimeMillis();
            if (password != null) {
                request.setPassword(password);
            }

            response = CcdiRpc.LoginOutput.newBuilder();
            result = getCcdiRpcClient().Login(request.build(), response);

            long endTime = System.currentTimeMillis();
            L.i("CcdiClientCore", " [PROFILING] doLogin end. Time = " + (endTime - startTime));

            result = correctErrorCodeIfNeeded(mContext, result);
        } catch (AppLayerException e) {
            // The output builder is read after the RPC threw, so only whatever error message it
            // holds at that point is inspected.
            CcdiRpc.LoginOutput res = response.build();
            String errorMsg = res.getErrorMessage();

            // An account tied to a Google or Facebook provider is reported as -40142 or -40143
            // instead of the raw status.
            if (errorMsg.contains(InternalDefines.GOOGLE_PROVIDER_ID)) {
                result = -40142;
            } else if (errorMsg.contains(InternalDefines.FACEBOOK_PROVIDER_ID)) {
                result = -40143;
            } else {
                result = correctErrorCodeIfNeeded(mContext, (int) e.getAppStatus());
            }
        } catch (ProtoRpcException e) {

            L.e("CcdiClientCore", "login", e);
            result = -100;
        }
        return result;
    }

    /**
     * Token variant of performLogin. It has no provider-specific error mapping, and -100 still
     * means a transport failure.
     */
    private int performLoginWithToken(String userName, String pairingToken, boolean eulaAgreed) {
        L.i("CcdiClientCore", "doLoginWithToken begin");
        int result;
        try {
            CcdiRpc.LoginInput.Builder request = CcdiRpc.LoginInput.newBuilder()
                    .setUserName(userName)
                    .setAcEulaAgreed(eulaAgreed);

            long startTime = System.currentTimeMillis();
            if (pairingToken != null) {
                request.setPairingToken(pairingToken);
            }
            CcdiRpc.LoginOutput.Builder response = CcdiRpc.LoginOutput.newBuilder();
            result = getCcdiRpcClient().Login(request.build(), response);
            long endTime = System.currentTimeMillis();
            L.i("CcdiClientCore", " [PROFILING] doLoginWithToken end. Time = " + (endTime - startTime));
            result = correctErrorCodeIfNeeded(mContext, result);
        } catch (AppLayerException e) {
            result = correctErrorCodeIfNeeded(mContext, (int) e.getAppStatus());
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "loginWithToken", e);
            result = -100;
        }
        return result;
    }

    /**
     * Failures come back in three forms. A missing token gives -10005 without any RPC. Statuses
     * -30452 and -30914 (including its provider mapping) are returned in errCode. Any other
     * application error throws AcerCloudIOException carrying the status, and a transport failure
     * throws AcerCloudException.
     */
    protected CcdiClient.ExternalLoginResponse externalLogin(String token,
                                                  String country,
                                                  String providerName,
                                                  String hostHwid,
                                                  String namespace) throws AcerCloudException {
        CcdiClient.ExternalLoginResponse loginResponse = new CcdiClient.ExternalLoginResponse();
        L.i("CcdiClientCore", "performExternalLogin begin");

        CcdiRpc.ExternalCredentialAttribute.Builder credentialAttributesBuilder = null;

        if (null != token && token.length() > 0) {
            credentialAttributesBuilder = CcdiRpc.ExternalCredentialAttribute.newBuilder().setKey("accessToken").setValue(token);
        } else {
            loginResponse.errCode = -10005;
            return loginResponse;
        }

        CcdiRpc.ExternalLoginInput.Builder input = CcdiRpc.ExternalLoginInput.newBuilder()
                .addCredentialAttributes(credentialAttributesBuilder)
                .setCountry(country)
                .setProviderName(providerName);

        // hostHwid and namespace are sent only when they are non-empty.
        if (null != hostHwid && hostHwid.length() > 0) {
            input.setHostHwid(hostHwid);
        }

        if (null != namespace && namespace.length() > 0) {
            input.setNamespace(namespace);
        }

        CcdiRpc.ExternalLoginOutput.Builder output = CcdiRpc.ExternalLoginOutput.newBuilder();
        try {
            loginResponse.errCode = getCcdiRpcClient().ExternalLogin(input.build(),
                    output);
            L.i("CcdiClientCore", "performExternalLogin result with " + loginResponse.errCode);
        } catch (AppLayerException e) {
            if (e.getAppStatus() == -30452) {
                loginResponse.errCode = -30452;
                return loginResponse;
            } else if (e.getAppStatus() == -30914) {
                // For -30914, the provider id in the error message decides whether a Google or
                // Facebook code replaces the status.
                CcdiRpc.ExternalLoginOutput response = output.build();
                String errorMsg = response.getErrorMessage();

                if (errorMsg.contains(InternalDefines.GOOGLE_PROVIDER_ID)) {
                    loginResponse.errCode = -40142;
                    return loginResponse;
                } else if (errorMsg.contains(InternalDefines.FACEBOOK_PROVIDER_ID)) {
                    loginResponse.errCode = -40143;
                    return loginResponse;
                } else {
                    loginResponse.errCode = -30914;
                    return loginResponse;
                }
            } else {
                e.printStackTrace();
                throw new AcerCloudIOException(e.getMessage(), (int) e.getAppStatus());
            }
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "external login", e);
            e.printStackTrace();
            throw new AcerCloudException(e.getMessage());
        }

        // Username and pairing token are filled in only when the RPC returns without throwing.
        CcdiRpc.ExternalLoginOutput response = output.build();
        L.i("CcdiClientCore", "login with user = "  + response.getUserName());

        loginResponse.username = response.getUserName();
        loginResponse.pairingToken = response.getPairingToken();

        return loginResponse;
    }

    protected int logout() {
        return performLogout();
    }

    private int performLogout() {
        int ret = 0;
        try {
            L.i("CcdiClientCore", "performLogout begin : time = " + System.currentTimeMillis());
            // Player index 0 matches the player that getUserId and getAccountId read.
            CcdiRpc.LogoutInput request = CcdiRpc.LogoutInput.newBuilder().setPlayerIndex(0).build();
            CcdiRpc.NoParamResponse.Builder response = CcdiRpc.NoParamResponse.newBuilder();
            ret = getCcdiRpcClient().Logout(request, response);

            L.i("CcdiClientCore", "performLogout end : time = " + System.currentTimeMillis());
        } catch (AppLayerException e) {
            // Returns the Logout result, the app status on an application error, or -100 on a
            // transport failure.
            ret = (int) e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "performLogout", e);
            ret = -100;
        }
        return ret;
    }
}
