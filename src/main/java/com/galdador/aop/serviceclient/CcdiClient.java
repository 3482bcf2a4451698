package com.galdador.aop.serviceclient;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.galdador.aop.R;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.EventReportApi;
import com.galdador.aop.httpclient.FileTransfer;
import com.galdador.aop.httpclient.LocalPlayToManager;
import com.galdador.aop.httpclient.MediaEditor;
import com.galdador.aop.httpclient.PcsManager;
import com.galdador.aop.httpclient.PhotoShareManager;
import com.galdador.aop.httpclient.PremiumServiceApi;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.belvolia.Dataset;
import com.galdador.aop.util.belvolia.SharedFilesStoredObject;
import com.belvolia.android_services.ICcdiServiceCallback;
import com.belvolia.android_services.IHttpServiceCallback;

import belvolia.cloud.media_metadata.pb.MediaMetadata;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.RpcLayerException;
import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Main class provides all the functionality of AOP SDK.<br>to application
 */
public class CcdiClient {

    public static final int ERROR_CODE_RPC_LAYER = -100;

    private static final String LOG_TAG = "CcdiClient";

    public static class DeviceInfo {
        public long id;
        public String name;
        public String className;
        public int status;
        public int lanStatus = 4;
    }

    public static class UserProfile {
        public String userEmail;
        public String firstName;
        public String lastName;
        public String countryCode;
        public String language;
    }

    public static class HttpBaseResponse {
        public int errCode = 0;
        public int httpResponseCode = 200;
        public String httpResponse;
    }

    public static class LocalHttpInfo {
        public String urlPrefix;
        public String sessionHandle;
        public String serviceTicket;

        /**
         * The info is valid only when all three strings are non-null and non-empty.
         */
        public boolean isValid() {
            return urlPrefix != null
                    && 0 != urlPrefix.length()
                    && sessionHandle != null
                    && 0 != sessionHandle.length()
                    && serviceTicket != null
                    && 0 != serviceTicket.length();
        }
    }

    public static class ExternalLoginResponse {
        public int errCode = 0;
        /**
         * The fields default to empty strings, not null, so readers need no null check before an
         * error response is filled.
         */
        public String username = "";
        public String pairingToken = "";
    }

    public static abstract class OnEventCallbackListener extends
            ICcdiServiceCallback.Stub {
    }

    public static abstract class OnHttpServiceOperationCallback extends
            IHttpServiceCallback.Stub {
    }

    //recall to client's callback
    public interface OnSDKInitListener {
        void onResult(int result);
    }

    //recall to CCDIClient's callback.SDK inner use ,have onUpdateResult method
    interface OnSDKInitListenerWithUpdateCheck {

        void onResult(int result);

        void onUpdateResult(int result);
    }

    private class AopApiLevel {
        public static final int AOP_API_LEVEL_FULL = 1;
        public static final int AOP_API_LEVEL_ENTRY = 2;
        public static final int AOP_API_LEVEL_INVALID_TITLE_ID = -1;
        public static final int AOP_API_LEVEL_INVALID_PARTNER_ID = -2;
        public static final int AOP_API_LEVEL_INVALID_PARTNER_PASSWORD = -3;
    }

    /**
     * This is the last instance constructed. It is null until the first constructor runs.
     */
    private static CcdiClient mInstance = null;

    private CcdiClientCore mCcdiClientCore = null;

    private boolean mIsInit = false;
    private boolean mIsValidTitleId = true;
    private boolean mIsValidPartnerId = true;
    private boolean mIsValidPartnerPassword = true;
    private boolean mIsCriticalUpdate = false;
    private int mCcdUpdateBit = 0;

    //client's callback
    private OnSDKInitListener mClientInitListener = null;

    private int mSdkInitResult = 0;

    private PcsManager mPcsManager = null;

    private MediaEditor mMediaEditor = null;

    private PhotoShareManager mPhotoShareManager = null;

    private PremiumServiceApi mPremiumServiceApi = null;

    private LocalPlayToManager mLocalPlayToManager = null;

    private HttpService mHttpService = null;
    private HttpServiceIOStream mHttpServiceIOStream = null;

    private DataAccessService mDataAccessService = null;

    private CloudFileAccess mCloudFileAccess = null;
    private RemoteControl mRemoteControl = null;

    private MessagingApi mMessagingApi = null;

    private CloudVideoRecorder mCloudVideoRecorder = null;

    private FileShare mFileShare = null;

    private EventReportApi mEventReportApi = null;

    private static final String[] sCorePremiumTitleIds = new String[]{
            "0000000602000001", "0000000602000004",
            "0000000602000002", "0000000602000003",
            "0000000602000008", "0000000602000005",
            "000000060200000C", "000000060200000A",
            "000000060200000D", "0000000602000009",
            "000000060200000B", "000000060200000F",
            "0000000602000010", "0000000602000011",};

    private static final String[] sCoreFreemiumTitleIds = new String[]{};

    private final String mPartnerPassword;
    private final CcdiClientRemoteBinder mClient;
    private final String mPartnerId;
    private final String mTitleId;
    private final Context mContext;

    static public CcdiClient getInstance() {
        return mInstance;
    }

    /**
     * Each construction replaces the instance returned by getInstance(), so only the most recently
     * built client is reachable from there. mClient is built before the null check, so it exists
     * even when context is null. All final fields are set on both branches.
     */
    public CcdiClient(Context context) {
        mClient = new CcdiClientRemoteBinder(context);
        mContext = context;
        mInstance = this;
        if (context != null) {
            mTitleId =
                    PartnerAuthenticator.getTitleId(mContext);
            mPartnerId =
                    PartnerAuthenticator.getPartnerId(mContext);
            mPartnerPassword = context.getString(R.string.aop_partner_password);
            // getApiLevel only ever returns FULL, INVALID_PARTNER_ID or INVALID_TITLE_ID. On the
            // invalid branches mCcdiClientCore stays null, and ensureParameter rejects every later
            // call.
            int api_level = getApiLevel();
            if (api_level == AopApiLevel.AOP_API_LEVEL_FULL) {
                mCcdiClientCore = new ClientPremiumWrapper(mContext,
                        mTitleId, mClient);
            } else if (api_level == AopApiLevel.AOP_API_LEVEL_ENTRY) {
                mCcdiClientCore = new ClientAopWrapper(mContext,
                        mTitleId, mClient);
            } else if (api_level == AopApiLevel.AOP_API_LEVEL_INVALID_TITLE_ID) {
                mIsValidTitleId = false;
            } else if (api_level == AopApiLevel.AOP_API_LEVEL_INVALID_PARTNER_ID) {
                mIsValidPartnerId = false;
            } else if (api_level == AopApiLevel.AOP_API_LEVEL_INVALID_PARTNER_PASSWORD) {
                mIsValidPartnerPassword = false;
            } else {
                // This branch sets the flags but builds no core, so initSDK will throw.
                L.w(LOG_TAG, "unexpected api level = apiLevel. Reject the initiation.");
                mIsValidTitleId = false;
                mIsValidPartnerId = false;
            }
        } else {
            L.e(LOG_TAG, "Invalid context!");
            mIsValidTitleId = false;
            mIsValidPartnerId = false;
            mIsValidPartnerPassword = false;
            mTitleId = "";
            mPartnerId = "";
            mPartnerPassword = "";
        }
    }

    /**
     * The partner id is checked before the title id, so when both are empty the partner-id error
     * wins. The partner password plays no part in this check.
     */
    private int getApiLevel() {
        if (TextUtils.isEmpty(mPartnerId)) {
            L.e(LOG_TAG, "invalid partner id");
            return AopApiLevel.AOP_API_LEVEL_INVALID_PARTNER_ID;
        } else if (TextUtils.isEmpty(mTitleId)) {
            L.e(LOG_TAG, "invalid title id");
            return AopApiLevel.AOP_API_LEVEL_INVALID_TITLE_ID;
        } else {
            return AopApiLevel.AOP_API_LEVEL_FULL;
        }
    }

    /**
     * The validity flags are checked before the core null check. A bad id or password therefore
     * reports its own message rather than the generic "invalid parameter". initSDK callbacks can
     * clear these flags later, which turns every guarded call into a throw.
     */
    private void ensureParameter() throws AcerCloudIllegalStateException {
        if (!mIsValidTitleId) {
            throw new AcerCloudIllegalStateException(
                    "invalid application Title ID");
        }

        if (!mIsValidPartnerId) {
            throw new AcerCloudIllegalStateException(
                    "invalid application Partner ID");
        }

        if (!mIsValidPartnerPassword) {
            throw new AcerCloudIllegalStateException(
                    "invalid application Partner password");
        }

        if (mCcdiClientCore == null) {
            throw new AcerCloudIllegalStateException("invalid parameter");
        }
    }

    /**
     * This guard needs valid parameters and a completed init, but still allows calls while a
     * critical update is pending. Unlinking, logout and the software update calls use it so they
     * stay reachable while an update is required.
     */
    private void ensureInitCompleted() throws AcerCloudIllegalStateException {
        ensureParameter();
        if (!mIsInit) {
            throw new AcerCloudIllegalStateException("sdk not initialized");
        }
    }

    /**
     * This is the strictest guard: parameters, then init, then no critical update. It is the
     * default for most public calls.
     */
    private void ensurePermission() throws AcerCloudIllegalStateException {
        ensureInitCompleted();
        if (mIsCriticalUpdate) {
            throw new AcerCloudIllegalStateException("invalid sdk version");
        }
    }

    /**
     * Lengths above 320 are rejected; exactly 320 passes. Callers take length() of the name first,
     * so a null name throws NullPointerException before this check runs.
     */
    private void ensureUserNameLength(int length)
            throws AcerCloudIllegalArgumentException {
        if (length > 320) {
            throw new AcerCloudIllegalArgumentException("invalid parameter");
        }
    }

    /**
     * Open and initialize AOP SDK
     *
     * @param listener         Listener to query SDK's initialization state, will receive a result as
     *                         {@link OnSDKInitListener#onResult(int)}
     * @param isForegroundMode whether the SDK is initialized in foreground mode
     * @throws AcerCloudIllegalArgumentException
     * @throws AcerCloudIllegalStateException
     */
    public void initSDK(OnSDKInitListener listener,
                        boolean isForegroundMode)
            throws AcerCloudIllegalArgumentException,
            AcerCloudIllegalStateException {
        // The core must exist before init, so the parameter check comes first. The listener is
        // stored in a field rather than captured, so a deInitSDK before the callback arrives
        // clears it and the result is dropped.
        L.i(LOG_TAG, "SDK version: " + CcdSdkDefines.getSdkVersion());
        ensureParameter();
        mClientInitListener = listener;
        mCcdiClientCore.initSDK(new OnSDKInitListenerWithUpdateCheck() {
            @Override
            public void onResult(int result) {
                // The raw result is kept in mSdkInitResult. What the client listener receives may
                // be a remapped value.
                mSdkInitResult = result;
                L.i(LOG_TAG, "init result = " + mSdkInitResult);
                // Results -2, -6 and -7 disable the title id, partner id and partner password
                // respectively. They are passed to the listener unchanged, and init is not marked
                // complete.
                if (mSdkInitResult == -2) {
                    mIsValidTitleId = false;
                } else if (mSdkInitResult == -6) {
                    mIsValidPartnerId = false;
                } else if (mSdkInitResult == -7) {
                    mIsValidPartnerPassword = false;
                } else {
                    // report a pending CCD update reported by onUpdateResult
                    if (mCcdUpdateBit == 1) {
                        result = -3;
                    } else if (mCcdUpdateBit == 5) {
                        result = -5;
                    }

                    // mIsInit depends on the raw result, not the remapped one. When the raw result
                    // is 0 but an update is pending, init completes while the listener sees -3 or
                    // -5, and ensurePermission still throws because mIsCriticalUpdate is set.
                    if (mSdkInitResult == 0) {
                        L.e(LOG_TAG, "mIsInit set to true");
                        mIsInit = true;
                    }
                }
                if (mClientInitListener != null) {
                    mClientInitListener.onResult(result);
                }
            }

            @Override
            public void onUpdateResult(int result) {
                // Results 1 and 5 both block permission-guarded calls. Only 5 also unbinds the
                // service.
                if (result == 1
                        || result == 5) {
                    mCcdUpdateBit = result;
                    mIsCriticalUpdate = true;
                    if (result == 5) {
                        L.w(LOG_TAG, "Invalid CCD version, unbind service");
                        mClient.unbindService();
                    }
                } else if (result == -14325) {
                    mIsValidTitleId = false;
                } else if (result == -30013) {
                    mIsValidPartnerPassword = false;
                } else if (result == -31399) {
                    mIsValidPartnerId = false;
                }
            }
        }, isForegroundMode);
    }

    /**
     * Deinitializing AOP SDK
     * @throws AcerCloudIllegalStateException
     */
    public void deInitSDK() throws AcerCloudIllegalStateException {
        // The remote control is shut down before the flags are cleared and the core is
        // deinitialized.
        L.d(LOG_TAG);
        if (mRemoteControl != null) {
            mRemoteControl.deInit();
        }
        // All state returns to its post-construction values, so initSDK can be called again. The
        // exception is mSdkInitResult, which is left at -5 instead of 0. The lazily created
        // managers below are not cleared and are reused after a re-init.
        mIsInit = false;
        mIsValidTitleId = true;
        mIsValidPartnerId = true;
        mIsValidPartnerPassword = true;
        mIsCriticalUpdate = false;
        mCcdUpdateBit = 0;
        mSdkInitResult = -5;
        mClientInitListener = null;
        // The core is null when construction rejected the ids, so it is guarded here. The unbind
        // is unconditional.
        if (mCcdiClientCore != null) {
            mCcdiClientCore.deInitSDK();
        }
        mClient.unbindService();
    }

    /**
     * check if the Acer core service is bound.
     * @return true if is bound
     */
    public boolean isBound() {
        // There is no guard here: this needs a core, which only exists when construction accepted
        // the ids.
        return mCcdiClientCore.isBound();
    }

    /**
     * Create Cloud service account with given user credential.
     * AOP SDK returns a HttpResponse with errCode.
     *
     * @param firstName   firstName
     * @param lastName    lastName
     * @param email       username in email format
     * @param password    password
     * @param countryCode countryCode
     * @param language    language
     * @return HttpResponse with errCode = AcerCloudConsts.AC_SDK_XXX
     * @throws AcerCloudException
     */
    public HttpBaseResponse createAccount(String firstName, String lastName, String email,
                                          String password, String countryCode, String language) throws AcerCloudException {
        ensurePermission();
        // The length check runs after the permission check, so an uninitialized SDK reports its
        // state error even for an overlong or null email.
        ensureUserNameLength(email.length());
        return mCcdiClientCore
                .createAccount(firstName, lastName, email, password,
                        countryCode, language);
    }

    /*
     * Resend activation mail to the specified email
     *
     * @param email_address Email for account binding
     *
     * @return See AcerCloudConsts.ACER_SDK_XXX
     */
    public int resendActivationMail(String email_address)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .resendActivationMail(email_address);
    }

    /**
     * Get the URL for web to reset password
     * @param locale locale for web page
     * @param email_address user email
     * @return URL for web to reset password
     * @throws AcerCloudException
     */
    public String getResetPasswordUrl(String locale, String email_address)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .getResetPasswordUrl(locale, email_address);

    }

    /**
     * Change password for current login Acer account
     * @param oldPassword Current password for the Acer account
     * @param newPassword New password
     * @return See AcerCloudConsts.ACER_SDK_XXX
     * @throws AcerCloudException
     */
    public int changePassword(String oldPassword, String newPassword)
            throws AcerCloudException {
        ensurePermission();
        // Only the two password arguments are supplied; the four preceding attributes are passed
        // as null.
        return mCcdiClientCore.updateUserAttributes(
                null, null, null, null, oldPassword, newPassword);
    }

    /**
     * Check if a user account is logged in.
     * @return {@code true} for login
     * @throws AcerCloudException
     */
    public boolean isLoggedIn() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.isLoggedIn();
    }

    /**
     * Query current logged-in account's user id. Can be only called if {@link #isLoggedIn}
     * is true.
     * @return User ID
     * @throws AcerCloudException
     */
    public long getUserId() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getUserId();
    }

    /**
     * Query current logged-in Acer account Id
     * @return current logged-in Acer id
     * @throws AcerCloudException
     */
    public String getAccountId() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getAccountId();
    }

    /**
     * Linking this device to the Acer account
     * @param deviceName name to show in My Device
     * @param deviceClass vendor defined device class
     * @param hasCamera whether this device has a camera
     * @return See AcerCloudConsts.ACER_SDK_XXX
     * @throws AcerCloudException
     */
    public int linkDevice(String deviceName, String deviceClass,
                          boolean hasCamera) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.linkDevice(
                deviceName, deviceClass, hasCamera);
    }

    /**
     * Unlink current device from Acer account
     * @return See AcerCloudConsts.ACER_SDK_XXX
     * @throws AcerCloudException
     */
    public int unlinkDevice() throws AcerCloudException {
        // This call uses ensureInitCompleted instead of ensurePermission, so it stays available
        // during a critical update.
        ensureInitCompleted();
        return mCcdiClientCore.unlinkDevice();
    }

    /**
     * Unlink specified device from Acer account
     * @param deviceId device ID
     * @return See AcerCloudConsts.ACER_SDK_XXX
     * @throws AcerCloudException
     */
    public int unlinkDevice(long deviceId) throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.unlinkDevice(deviceId);
    }


    /**
     * Try to login CCD to Acer Cloud service with the specified account
     * @param email_address user name
     * @param acerAccountPassword account password
     * @param eulaAgreement whether the user agreed to the EULA
     * @return See AcerCloudConsts.ACER_SDK_XXX
     * @throws AcerCloudException
     */
    public int login(String email_address, String acerAccountPassword,
                     boolean eulaAgreement) throws AcerCloudException {
        ensurePermission();
        ensureUserNameLength(email_address.length());
        return mCcdiClientCore.login(
                email_address, acerAccountPassword, eulaAgreement, false);
    }

    /**
     * Try to login CCD to Acer Cloud service with the specified account
     * @param email_address user name
     * @param acerAccountPassword account password
     * @param eulaAgreement whether the user agreed to the EULA
     * @param isRelogin whether this is a re-login
     * @return See AcerCloudConsts.ACER_SDK_XXX
     * @throws AcerCloudException
     */
    public int login(String email_address, String acerAccountPassword,
                     boolean eulaAgreement, boolean isRelogin)
            throws AcerCloudException {
        ensurePermission();
        ensureUserNameLength(email_address.length());
        return mCcdiClientCore.login(
                email_address, acerAccountPassword, eulaAgreement, isRelogin);
    }

    /**
     * Try to login CCD to Acer Cloud service with an account token
     * @param email_address user email or user id
     * @param accountToken account token
     * @param eulaAgreement whether the user agreed to the EULA
     * @param isReLogin whether this is a re-login
     * @return See AcerCloudConsts.ACER_SDK_XXX
     * @throws AcerCloudException
     */
    public int loginWithToken(String email_address, String accountToken,
                           boolean eulaAgreement, boolean isReLogin)
            throws AcerCloudException {
        ensurePermission();
        ensureUserNameLength(email_address.length());
        return mCcdiClientCore.loginWithToken(
                email_address, accountToken, eulaAgreement, isReLogin);
    }

    /**
     * Try to login CCD with external account credential like social tokens.
     * AOP SDK returns a ExternalLoginResponse with errCode
     * @param socialToken social token string
     * @param country country code
     * @param provider login provider
     * @param hardwareInfo hardware information
     * @param namespace namespace
     * @return ExternalLoginResponse with errCode
     * @throws AcerCloudException
     */
    public ExternalLoginResponse externalLogin(
            String socialToken,
            String country,
            String provider,
            String hardwareInfo,
            String namespace) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .externalLogin(socialToken, country, provider, hardwareInfo, namespace);
    }

    /**
     * Log out the current session of Acer account.
     * @return 0 means success. Otherwise is not.
     * @throws AcerCloudException
     */
    public int logout() throws AcerCloudException {
        // Logout is allowed during a critical update for the same reason as unlinkDevice.
        ensureInitCompleted();
        return mCcdiClientCore.logout();
    }

    /**
     * Query current logged-in Acer account name.
     * @return current logged-in Acer account name.
     * @throws AcerCloudException
     */
    public String getUserName() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getUserName();
    }

    /**
     * Query current logged-in Acer account profile.
     * @return current logged-in Acer account profile.
     * @throws AcerCloudException
     */
    public UserProfile getUserProfile() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getUserProfile();
    }

    /**
     * Check if this device is linked.
     * @return true if the device is linked
     * @throws AcerCloudException
     */
    public boolean isDeviceLinked() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.isDeviceLinked();
    }

    /**
     * Query current linked device's name / alias.
     * @return current linked device's name / alias
     * @throws AcerCloudException
     */
    public String getDeviceName() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getDeviceName();
    }

    /**
     * Rename current linked device.
     * @param deviceName Device's name
     * @return See AcerCloudConsts.ACER_SDK_XXX
     * @throws AcerCloudException
     */
    public int renameDevice(String deviceName) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.renameDevice(deviceName);
    }

    /**
     * Query current linked device's ID, which assigned by Acer Cloud service.
     * @return current linked device's ID.
     * @throws AcerCloudException
     */
    public long getDeviceId() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getDeviceId();
    }

    /*
     * Get the personal cloud status
     *
     * @param cloudDeviceId Cloud device ID
     *
     * @return Cloud status refer to AcerCloudConsts.ACER_DEVICE_STATE_XXX
     */
    public int getPersonalCloudState(long cloudDeviceId)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getPersonalCloudState(cloudDeviceId);
    }

    /**
     * List media servers that belong to the Acer account
     * @param userid usr id of the Acer account
     * @param isCached whether to use the cached data
     * @return list of {@link CcdiRpc.LinkedDeviceInfo}
     * @throws AcerCloudException
     */
    public List<CcdiRpc.LinkedDeviceInfo> getMediaServers(long userid, boolean isCached)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getMediaServers(userid, isCached);
    }

    /**
     * List linked devices for related account
     * @param userId user ID of the Acer account
     * @param storageNodeOnly output storage nodes only
     * @param isCached whether to use the cached data
     * @return list of {@link CcdiRpc.LinkedDeviceInfo}
     * @throws AcerCloudException
     */
    public List<CcdiRpc.LinkedDeviceInfo> getLinkedDevices(
            long userId, boolean storageNodeOnly, boolean isCached)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getLinkedDevices(userId, storageNodeOnly, isCached);
    }

    /*
     * List user storage
     *
     * @param userId user ID of the Acer account
     *
     * @return UserStorage list
     */
    public List<VsDirectoryServiceTypes.UserStorage> listUserStorage(long userId, boolean isCached)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.listUserStorage(userId, isCached);
    }

    /*
     * Wake up the specified remote device
     *
     * @param userId user ID of the Acer account
     *
     * @return See AcerCloudConsts.ACER_SDK_XXX
     */
    public int remoteWakeup(long userId, long deviceId)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.remoteWakeup(userId, deviceId);
    }

    /*
     * Get the list of the user devices
     *
     * @return The list of the user devices
     */
    public List<DeviceInfo> getDevices() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getDevices();
    }

    /* DO NOT USE IT */
    @Deprecated
    private int updateAppState(String appId, boolean isForeground)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateAppState(appId, isForeground);
    }

    /*
     * Get the power mode
     *
     * @return See AcerCloudConsts.ACER_SDK_XXX
     */
    public int getPowerMode() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getPowerMode();
    }

    /*
     * Update Streaming settings
     *
     * @param enabled
     *
     * @return See AcerCloudConsts.ACER_SDK_XXX
     */
    public int updateStreamPowerMode(boolean enabled) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateStreamPowerMode(enabled);
    }

    /**
     * Get the current setting of power mode for streaming connection.
     *
     * @return the current setting of power mode for streaming connection.
     * @throws AcerCloudException
     */
    public boolean getStreamPowerMode() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getStreamPowerMode();
    }

    public int updateMobileNetworkState(boolean only_mobile_network_avalible)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateMobileNetworkState(only_mobile_network_avalible);
    }

    /*
     * Enable/disable background data synchronization
     *
     * @param enable
     *
     * @return See AcerCloudConsts.ACER_SDK_XXX
     */
    public int updateBackgroudDataSyncSettings(boolean enable)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateBackgroudDataSyncSettings(
                enable);
    }

    public int updateAutoSyncSettings(boolean enable)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateAutoSyncSettings(
                enable);
    }

    /*
     * Enable/disable mobile network synchronization
     *
     * @param enable
     *
     * @return See AcerCloudConsts.ACER_SDK_XXX
     */
    @Deprecated
    public int updateMobileNetworkSyncSettings(boolean enable)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .updateMobileNetworkSyncSettings(enable);
    }

    /*
     * Enable/disable use of the mobile network
     *
     * @see updateCloudFilesSettings
     *
     * @param enable
     *
     * @return See AcerCloudConsts.ACER_SDK_XXX
     */
    public int updateUseMobileNetwork(boolean bEnable)
            throws AcerCloudException {
        // This forwards to the same core call as the deprecated updateMobileNetworkSyncSettings.
        ensurePermission();
        return mCcdiClientCore
                .updateMobileNetworkSyncSettings(bEnable);
    }

    /*
     * Enable/disable Cloud Files settings
     *
     * @see updateUseMobileNetwork
     *
     * @param enable
     *
     * @return See AcerCloudConsts.ACER_SDK_XXX
     */
    public int updateCloudFilesSettings(boolean enable)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateCloudFilesSettings(enable);
    }

    public int updateAllSyncSettings(boolean bckgndEnabled,
                                     boolean autoEnabled,
                                     boolean mobileNetworkEnabled)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateAllSyncSettings(
                bckgndEnabled, autoEnabled, mobileNetworkEnabled);
    }

    /*
     * Get whether background synchronization is enabled
     *
     * @return true if background synchronization is enabled
     */
    public boolean getBackgroundSyncMode() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getBackgroundSyncMode();
    }

    /*
     * Enable/disable background synchronization
     *
     * @param enable
     *
     * @return See AcerCloudConsts.ACER_SDK_XXX
     */
    public int updateBackgroundSyncMode(boolean enable)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateBackgroundSyncMode(
                enable);
    }

    /**
     * Get whether Acer Cloud is allowed to sync through mobile network.
     *
     * @return the mobile network sync setting.
     * @throws AcerCloudException
     */
    public boolean getMobileNetworkSyncSettings() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getMobileNetworkSyncSettings();
    }

    /*
     * List the datasets owned by the user
     *
     * @return All datasets.Reference to the datastruct of Dataset
     */
    public Dataset[] listOwnedDatasets() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.listOwnedDatasets();
    }

    public ArrayList<VsDirectoryServiceTypes.DatasetDetail> listOwnedDataSetsDetail(boolean isCached)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.listOwnedDataSetsDetail(isCached);
    }

    /**
     * Get MediaMetaData dataset
     *
     * @param isCached whether to use the cached data
     * @return Media Meta Data DataSet id
     */
    public long getMediaMetadataDatasetId(boolean isCached)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getMediaMetadataDatasetId(isCached);
    }

    /*
     * Add a dataset
     *
     * @return the new dataset ID
     */
    public long addDataset() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.addDataset();
    }

    /*
     * Remove dataset
     *
     * @param datasetId dataset ID
     *
     * @return See AcerCloudConsts.ACER_SDK_XXX
     */
    public int deleteDataset(long datasetId) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.deleteDataset(datasetId);
    }

    /**
     * @return the domain name , otherwise return null
     */
    public String getInfraDomainName(boolean hasUserId)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getInfraDomainName(hasUserId);
    }

    /**
     * Get the information needed to access the local http service.
     *
     * @param localHttpInfo pojo object {@link LocalHttpInfo} to be filled in
     * @return See AcerCloudConsts.AC_SDK_XXX
     */
    public int getLocalHttpInfo(LocalHttpInfo localHttpInfo) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getLocalHttpInfo(localHttpInfo);
    }

    /**
     * Get an instance of {@link PcsManager}
     *
     * @return
     * @throws AcerCloudIllegalStateException
     */
    public PcsManager getPcsManager() throws AcerCloudIllegalStateException {
        ensurePermission();
        // It is created once per client after the permission check and then cached. It is never
        // recreated by deInitSDK.
        if (null == mPcsManager) {
            mPcsManager = new PcsManager(this, mTitleId, mContext);
        }
        return mPcsManager;
    }

    /**
     * Add the default Camera Roll upload directories
     *
     * @return See AcerCloudConsts.AC_SDK_XXX
     */
    public int addCameraRollUploadDirs()
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .addCameraRollUploadDirs();
    }

    /**
     * Add Camera Roll upload directories
     *
     * @param folderPaths camera roll paths
     * @return See AcerCloudConsts.AC_SDK_XXX
     */
    public int addCameraRollUploadDirs(
            ArrayList<String> folderPaths) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .addCameraRollUploadDirs(folderPaths);
    }

    /**
     * Enable or disable Photobox
     *
     * @return See AcerCloudConsts.AC_SDK_XXX
     */
    public int enablePhotobox(boolean bEnable) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.enablePhotobox(bEnable);
    }

    /**
     * Remove Camera Roll upload directories
     *
     * @return See AcerCloudConsts.AC_SDK_XXX
     */
    public int removeCameraRollUploadDirs(
            List<String> folderPaths) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .removeCameraRollUploadDirs(folderPaths);
    }

    /**
     * @param downloadPath
     * @param numberOfFilesToKeep
     * @return
     * @throws AcerCloudException
     */
    public int addCameraRollDownloadFullResDir(String downloadPath,
                                               int numberOfFilesToKeep) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.addCameraRollDownloadFullResDir(
                downloadPath, numberOfFilesToKeep);
    }

    /**
     * @param downloadPath
     * @return
     * @throws AcerCloudException
     */
    public int removeCameraRollDownloadFullResDir(String downloadPath)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.removeCameraRollDownloadFullResDir(downloadPath);
    }

    /**
     * @param downloadPath
     * @param numberOfFilesToKeep
     * @return
     * @throws AcerCloudException
     */
    public int addCameraRollDownloadLowResDir(String downloadPath,
                                              int numberOfFilesToKeep) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.addCameraRollDownloadLowResDir(downloadPath,
                numberOfFilesToKeep);
    }

    /**
     * @param downloadPath
     * @return
     * @throws AcerCloudException
     */
    public int removeCameraRollDownloadLowResDir(String downloadPath)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.removeCameraRollDownloadLowResDir(downloadPath);
    }

    /**
     * @param downloadPath
     * @param numberOfFilesToKeep
     * @return
     * @throws AcerCloudException
     */
    public int addCameraRollDownloadThumbnailDir(String downloadPath,
                                                 int numberOfFilesToKeep) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.addCameraRollDownloadThumbnailDir(downloadPath,
                numberOfFilesToKeep);
    }

    /**
     * @param downloadPath
     * @return
     * @throws AcerCloudException
     */
    public int removeCameraRollDownloadThumbnailDir(String downloadPath)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .removeCameraRollDownloadThumbnailDir(downloadPath);
    }

    /**
     * check if Camera Roll upload service is enable.
     *
     * @return
     * @throws AcerCloudException
     */
    public boolean isCameraRollUploadEnabled() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.isCameraRollUploadEnabled();
    }

    /**
     * List Camera Roll upload directories.
     *
     * @return
     * @throws AcerCloudException
     */
    public List<String> getCameraRollUploadDirs() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getCameraRollUploadDirs();
    }

    /**
     * List Camera Roll low resolution download directories.
     *
     * @return
     * @throws AcerCloudException
     */
    public List<String> getCameraRollLowResDownloadDirs()
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getCameraRollLowResDownloadDirs();
    }

    /**
     * List Camera Roll full resolution download directories.
     *
     * @return
     * @throws AcerCloudException
     */
    public List<String> getCameraRollFullResDownloadDirs()
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getCameraRollFullResDownloadDirs();
    }

    /**
     * List Camera Roll thumbnail download directories.
     *
     * @return
     * @throws AcerCloudException
     */
    public List<String> getCameraRollThumbnailDownloadDirs()
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getCameraRollThumbnailDownloadDirs();
    }

    /**
     * enable/disable Camera Roll upload
     *
     * @return
     * @throws AcerCloudException
     */
    public int setCameraRollUpload(boolean bEnable) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.setCameraRollUpload(bEnable);
    }

    /**
     * Send the specified file to camera roll.
     *
     * @param fileName
     * @return
     * @throws AcerCloudException
     */
    public int sendFileToCameraRoll(String fileName)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.sendFileToCameraRoll(fileName);
    }

    /**
     * @return the number of picstream files being uploaded
     */
    public int getPicstreamUploadingFilesCount() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .getPicstreamUploadingFilesCount();
    }

    /**
     * @param selection
     * @param sort
     * @return The list of PicStreamQueryObject
     * @throws AcerCloudException
     */
    public List<CcdiRpc.PicStreamQueryObject> queryPicStreamItem(
            String selection, String sort) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.queryPicStreamItem(selection, sort);
    }

    /**
     * @param selection
     * @param sort
     * @return The list of PicStreamAlbumFields
     * @throws AcerCloudException
     */
    public List<CcdiRpc.PicStreamAlbumFields> queryPicStreamAlbum(
            String selection, String sort) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.queryPicStreamAlbum(selection, sort);
    }

    /**
     * There are no init or permission checks here; the call goes straight to the binder.
     */
    protected boolean deletePicStream(String files) {
        return mClient.deletePicStream(files);
    }

    protected boolean rotatePicStream(String files, String orientation) {
        return mClient.rotatePicStream(files, orientation);
    }

    /**
     * Check whether picstream index sync down is enabled.
     *
     * @return {@code true} if picstream index sync down is enabled, otherwise but {@code false}
     * @throws AcerCloudException
     */
    public boolean isPicstreamIndexSyncdownEnabled()
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .isPicstreamIndexSyncdownEnabled();
    }

    /**
     * Enable/disable picstream index sync down.
     *
     * @param enabled
     * @return @see ACER_SDK_XXX
     * @throws AcerCloudException
     */
    public int updatePicstreamIndexSyncdown(boolean enabled)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .updatePicstreamIndexSyncdown(enabled);
    }

    /**
     * deprecated , always throws AcerCloudIllegalStateException
     *
     * @deprecated
     */
    @Deprecated
    public int updatePicStreamGlobalDeleteState(boolean enabled)
            throws AcerCloudException {
        // This always throws, even before init.
        throw new AcerCloudIllegalStateException("API is deprecated");
    }

    /**
     * Update media metadata sync location.
     *
     * @param mediaMetadataSyncLocation
     * @param mediaMetadataSyncDownThumbnailsEnabled update media metadata
     * thumbnails sync setting
     * @throws AcerCloudException
     */
    public int changeMmSyncLocation(String mediaMetadataSyncLocation,
                                    boolean mediaMetadataSyncDownThumbnailsEnabled)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.changeMmSyncLocation(
                mediaMetadataSyncLocation, mediaMetadataSyncDownThumbnailsEnabled);
    }


    /**
     * Enable / disable media metadata thumbnail download sync.
     *
     * @param enabled
     * @throws AcerCloudException
     */
    public int updateMmThumbSyncState(boolean enabled)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .updateMmThumbSyncState(enabled);
    }

    /**
     * Check whether media metadata thumbnail download sync is enabled.
     *
     * @return true if media metadata thumbnail download sync is enabled, otherwise but false.
     * @throws AcerCloudException
     */
    public boolean isMmThumbSyncEnabled() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.isMmThumbSyncEnabled();
    }

    /**
     * Get media metadata thumbnail download path.
     *
     * @return the media metadata thumbnail download path.
     * @throws AcerCloudException
     */
    public String getMmThumbDownloadPath()
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getMmThumbDownloadPath();
    }

    /*
     * Get metadata from dataset
     *
     * @param cloudDeviceId Cloud device's ID
     *
     * @param metacollection The selection to query
     *
     * @param metafilter The sort order
     *
     * @param dataType Meta data content type
     *
     * @param metadata list filled with the metadata
     */
    public int getMetaData(long cloudDeviceId, String metacollection,
                           String metafilter, int dataType, ArrayList<HashMap<String, String>> metadata)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getMetaData(
                cloudDeviceId, metacollection, metafilter, dataType, metadata);
    }

    /**
     * Get metadata from dataset
     *
     * @param cloudDeviceId Cloud device's ID
     * @param metacollection The selection to query
     * @param metafilter The sort order
     * @param dataType Meta data content type
     * @return MCAMetadataQueryObject list
     */
    public List<MediaMetadata.MCAMetadataQueryObject> getRawMetaData(long cloudDeviceId,
                                                       String metacollection, String metafilter, int dataType)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .getRawMetaData(cloudDeviceId, metacollection, metafilter,
                        dataType);
    }

    /**
     * @return
     * @throws AcerCloudIllegalStateException
     */
    public MediaEditor getMediaEditor()
            throws AcerCloudIllegalStateException {
        ensurePermission();
        if (null == mMediaEditor) {
            mMediaEditor = new MediaEditor(this, mTitleId, mContext);
        }
        return mMediaEditor;
    }

    public int updatePhotoSharingSettings(boolean enable)
            throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore
                .updatePhotoSharingSettings(enable);
    }

    public SharedFilesStoredObject sharedFilesStoreFile(
            String processedFile, String metadata, String thumbnail)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.sharedFilesStoreFile(
                processedFile, metadata, thumbnail);
    }

    public int sharedFilesShareFile(long compid, String storeFileName,
                                    String emailAddress, boolean bSendMail) throws AcerCloudException {
        ensurePermission();
        // A null email becomes a null array rather than an array holding null. A non-null email is
        // wrapped as a single recipient.
        return mCcdiClientCore.sharedFilesShareFile(compid,
                storeFileName,
                emailAddress == null ? null : new String[]{emailAddress},
                bSendMail);

    }

    public int sharedFilesUnShareFile(long compid, String storeFileName,
                                      String emailAddress) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.sharedFilesUnShareFile(
                compid,
                storeFileName,
                emailAddress == null ? null : new String[]{emailAddress});
    }

    public int sharedFilesDeleteShareFile(long compid, String storeFileName)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.sharedFilesDeleteShareFile(
                compid, storeFileName);
    }

    /**
     * Share data query.
     *
     * @param collection
     * @param filter
     * @return The list of files query object
     * @throws AcerCloudException
     */
    public List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuerySharedByMe(
            String collection, String filter) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.sharedFilesQuerySharedByMe(collection, filter);
    }

    public List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuerySharedWithMe(
            String collection, String filter) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.sharedFilesQuerySharedWithMe(collection, filter);
    }

    public PhotoShareManager getPhotoShareManager()
            throws AcerCloudIllegalStateException {
        ensurePermission();
        if (null == mPhotoShareManager) {
            mPhotoShareManager = new PhotoShareManager(this, mTitleId, mContext);
        }
        return mPhotoShareManager;
    }

    public int createEventQueue(OnEventCallbackListener callback)
            throws RpcLayerException, AcerCloudIllegalArgumentException,
            AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.createEventQueue(callback);
    }

    public int destroyEvevtQueue(OnEventCallbackListener callback)
            throws RpcLayerException, AcerCloudIllegalArgumentException,
            AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.destroyEventQueue(callback);
    }

    public long swUpdateBeginDownload(String guid,
                                      String version, String sdkVersion) throws AcerCloudException {
        // The software update calls use ensureInitCompleted so they still work when an update has
        // been flagged as critical.
        ensureInitCompleted();
        return mCcdiClientCore.swUpdateBeginDownload(
                guid, version, sdkVersion);
    }

    public int swUpdateEndDownload(long versionObjectHandle,
                                   String destinationFile) throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore
                .swUpdateEndDownload(
                        versionObjectHandle, destinationFile);
    }

    public int swUpdateCancelDownload(long versionObjectHandle)
            throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.swUpdateCancelDownload(versionObjectHandle);
    }

    public int swUpdateCheck(String guid, String version,
                             boolean clearCache, JSONObject result) throws AcerCloudException {
        ensureInitCompleted();
        // The CCD version is read from the core first and then passed into the update check.
        String ccdVersion = mCcdiClientCore.getCcdVersion();
        return mCcdiClientCore.swUpdateCheck(
                guid, version, ccdVersion, clearCache, result);
    }

    public long swUpdateCheckApp(String guid, String appVersion,
                                 boolean clearCache, JSONObject result) throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.swUpdateCheckApp(guid,
                appVersion, clearCache, result);
    }

    public int swUpdateGetDownloadProgress(long versionObjHandle,
                                           JSONObject result) throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.swUpdateGetDownloadProgress(
                versionObjHandle, result);
    }

    public int swUpdateSetCcdVersion(String guid, String version)
            throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.swUpdateSetCcdVersion(
                guid, version);
    }

    public int remoteSwUpdate(long userId, long cloudDeviceId)
            throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.remoteSwUpdate(userId, cloudDeviceId);
    }

    public String downloadAppUpdateToDestinationPath(String destinationPath,
                                                     FileTransfer.OnTransferProgressListener listener) throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore
                .downloadAppUpdateToDestinationPath(destinationPath, listener);
    }

    public boolean cancelAppUpdateRequestByRequestId(String requestID)
            throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.cancelAppUpdateRequestByRequestId(requestID);
    }

    public FileTransfer.RequestStatus checkAppUpdateRequestStatusByRequestId(String requestID)
            throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore
                .checkAppUpdateRequestStatusByRequestId(requestID);
    }

    public void checkAppUpdate(Activity activity, boolean backgroundCheckOnly)
            throws AcerCloudException {
        // The result is discarded, but the three-argument overload still sets the critical-update
        // flag and may unbind.
        checkAppUpdate(activity, backgroundCheckOnly, false);
    }

    public int checkAppUpdate(Activity activity, boolean backgroundCheckOnly,
                              boolean forceInfraDownload) throws AcerCloudException {
        ensureInitCompleted();
        int result = mCcdiClientCore
                .checkAppUpdate(activity, backgroundCheckOnly,
                        forceInfraDownload);
        // Result 1 or 5 blocks all permission-guarded calls from here on. 5 also unbinds the
        // service. Only deInitSDK clears the flag.
        if (result == 1
                || result == 5) {
            mIsCriticalUpdate = true;
            if (result == 5) {
                L.w(LOG_TAG, "Invalid app version, unbind service");
                mClient.unbindService();
            }
        }
        return result;
    }

    public int checkAppUpdate(Activity activity, boolean backgroundCheckOnly,
                              String[] responseChangeLog) throws AcerCloudException {
        ensureInitCompleted();
        int result = mCcdiClientCore
                .checkAppUpdate(activity, backgroundCheckOnly,
                        responseChangeLog);
        if (result == 1
                || result == 5) {
            mIsCriticalUpdate = true;
            if (result == 5) {
                L.w(LOG_TAG, "Invalid app version, unbind service");
                mClient.unbindService();
            }
        }
        return result;
    }

    /**
     * Force to do the TCP reverse ping now
     *
     * @return See AcerCloudConsts.AC_SDK_XXX
     */
    public int forceBackgroundTCPPing()
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .forceBackgroundTCPPing();
    }

    /*
     * Report that a different network has been found
     */
    public int reportDifferentNetwork() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .reportDifferentNetwork();
    }

    /*
     * Obtain the listening port of the local Proxy Agent server.
     *
     * @return local Port number.
     */
    public int getProxyAgentPort() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getProxyAgentPort();
    }

    public long keepMediaServerAwake(long cloudDeviceId)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .keepMediaServerAwake(cloudDeviceId);
    }

    public ArrayList<PremiumServiceApi.ApplicationUpgradeStatusDetail> getApplicationUpgradeStatus(
            String titleId) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .getApplicationUpgradeStatus(titleId);
    }

    /**
     * @return PremiumServiceApi
     * @throws AcerCloudIllegalStateException
     */
    public PremiumServiceApi getPremiumServiceApi()
            throws AcerCloudIllegalStateException {
        ensurePermission();
        if (null == mPremiumServiceApi) {
            mPremiumServiceApi = new PremiumServiceApi(this, mTitleId,
                    mContext);
        }
        return mPremiumServiceApi;
    }

    /**
     * Send a request to the infra server.
     *
     * @param url
     * @param data
     * @param method
     * @return HttpBaseResponse with errCode
     */
    @Deprecated
    public HttpBaseResponse sendInfraHttpRequest(String url,
                                                 String data, String method) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .sendInfraHttpRequest(url, data, method);
    }

    /**
     * @return
     * @throws AcerCloudException
     */
    public int getSdkVersionCode() throws AcerCloudException {
        // Only mIsInit is checked, so this works during a critical update. It skips
        // ensureParameter, which cannot matter here because mIsInit is only set when a core
        // exists.
        if (!mIsInit) {
            throw new AcerCloudIllegalStateException("sdk not initialized");
        }
        return mCcdiClientCore.getSdkVersionCode();
    }

    /**
     * @return
     * @throws AcerCloudException
     */
    public String getSdkVersionName() throws AcerCloudException {
        if (!mIsInit) {
            throw new AcerCloudIllegalStateException("sdk not initialized");
        }
        return mCcdiClientCore.getSdkVersionName();
    }

    /**
     * Get pairing token of an IOT device.
     *
     * @param hardwareInfo hardware information of the device
     * @param password login password
     * @return pairing token needed by IOT devices to pair to the account.
     * @throws AcerCloudException
     */
    public String getPairingTokenOfIotDevice(String hardwareInfo, String password)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .getPairingTokenOfIotDevice(hardwareInfo, password);
    }

    public HttpService getHttpService()
            throws AcerCloudIllegalStateException {
        ensurePermission();
        if (null == mHttpService) {
            mHttpService = new HttpService(this, mTitleId, mContext);
        }
        return mHttpService;
    }

    /**
     * Get an instance of HttpServiceIOStream that using normal Java IO stream interface to access the
     * Acer Cloud http service.
     *
     * @return
     * @throws AcerCloudIllegalStateException
     */
    public HttpServiceIOStream getHttpServiceIOStream()
            throws AcerCloudIllegalStateException {
        ensurePermission();
        if (null == mHttpServiceIOStream) {
            mHttpServiceIOStream = new HttpServiceIOStream(this, mTitleId, mContext);
        }
        return mHttpServiceIOStream;
    }

    public MessagingApi getMessagingApi()
            throws AcerCloudIllegalStateException {
        ensurePermission();
        if (null == mMessagingApi) {
            mMessagingApi = new MessagingApi(this, mTitleId, mContext);
        }
        return mMessagingApi;
    }

    public CloudVideoRecorder getCloudVideoRecorder()
            throws AcerCloudIllegalStateException {
        ensurePermission();
        if (null == mCloudVideoRecorder) {
            mCloudVideoRecorder = new CloudVideoRecorder(this, mTitleId, mContext);
        }
        return mCloudVideoRecorder;
    }

    long httpServiceCreate() throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.httpServiceCreate();
    }

    int httpServiceDestroy(long sessionHandler)
            throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.httpServiceDestroy(sessionHandler);
    }

    int httpServiceCancelRequest(long sessionHandler)
            throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore
                .httpServiceCancelRequest(sessionHandler);
    }

    int httpServiceGet(long sessionHandler, String path,
                       String[] headers, byte[] body,
                       String[] response) throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.httpServiceGet(
                sessionHandler, path, headers, body,
                response);
    }

    int httpServiceGetStream(long sessionHandler, String path,
                             String[] headers, byte[] body,
                             OnHttpServiceOperationCallback callback) throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.httpServiceGetStream(
                sessionHandler, path, headers, body,
                callback);
    }

    int httpServiceGetWithHttpHeaderResponse(long sessionHandler,
                                             String path, String[] headers,
                                             byte[] body, String[] response)
            throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore
                .httpServiceGetWithHttpHeaderResponse(sessionHandler,
                        path, headers, body, response);
    }

    int httpServiceGetStreamWithHttpHeaderResponse(long sessionHandler,
                                                   String path, String[] headers,
                                                   byte[] body, OnHttpServiceOperationCallback callback)
            throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore
                .httpServiceGetStreamWithHttpHeaderResponse(sessionHandler,
                        path, headers, body, callback);
    }

    int httpServicePut(long sessionHandler, String path,
                       String[] headers, byte[] body,
                       String[] response) throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.httpServicePut(
                sessionHandler, path, headers, body,
                response);
    }

    int httpServicePutStream(long sessionHandler, String path,
                             String[] headers,
                             OnHttpServiceOperationCallback callback, String[] response)
            throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.httpServicePutStream(
                sessionHandler, path, headers, callback, response);
    }

    int httpServicePost(long sessionHandler, String path,
                        String[] headers, byte[] body,
                        String[] response) throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.httpServicePost(
                sessionHandler, path, headers, body,
                response);
    }

    int httpServicePostStream(long sessionHandler, String path,
                              String[] headers,
                              OnHttpServiceOperationCallback callback, String[] response)
            throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.httpServicePostStream(
                sessionHandler, path, headers, callback, response);
    }

    int httpServiceDelete(long sessionHandler, String path,
                          String[] headers, byte[] body,
                          String[] response) throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.httpServiceDelete(
                sessionHandler, path, headers, body,
                response);
    }

    String getAcpCredential() throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.getAcpCredential();
    }

    String httpServiceGetCredential()
            throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.httpServiceGetCredential();
    }

    public int updateRegisterToken(String token, String appName)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .updateRegisterToken(token, appName);
    }

    /*
     * @param token registration token that identifies a device instance
     * into a notification gateway
     *
     * @param appName Name of the application
     *
     * @param groups groups (topics) to subscribe
     */
    public int updateRegisterToken(String token, String appName,
                                   String[] groups) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .updateRegisterToken(token, appName, groups);
    }

    public int pushNotification(String appName, String account, String message)
            throws AcerCloudException {
        ensurePermission();
        // The single account is sent as a one-element topic array.
        return mCcdiClientCore.pushNotification(
                appName, new String[]{account}, message);
    }

    public int pushNotification(String appName, String[] topics,
                                String notification) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore
                .pushNotification(appName, topics, notification);
    }

    /**
     * Sends the notification to the appName used as the group.
     */
    public int pushNotificationToAll(String appName,
                                     String notification) throws AcerCloudException {
        ensurePermission();
        // The app name doubles as the topic, so this reaches everyone subscribed under that name.
        return mCcdiClientCore.pushNotification(
                appName, new String[]{appName}, notification);
    }

    public int updateDeviceName(long deviceId, String deviceName)
            throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateDeviceName(deviceId,
                deviceName);
    }

    public DataAccessService getDataAccessService()
            throws AcerCloudIllegalStateException {
        ensurePermission();
        if (null == mDataAccessService) {
            mDataAccessService = new DataAccessService(this, mTitleId, mContext);
        }
        return mDataAccessService;
    }

    /**
     * Get {@link LocalPlayToManager}.
     *
     * @return {@link LocalPlayToManager}
     * @throws AcerCloudIllegalStateException
     */
    public LocalPlayToManager getLocalPlayToManager() throws AcerCloudIllegalStateException {
        ensurePermission();
        if (null == mLocalPlayToManager) {
            mLocalPlayToManager = new LocalPlayToManager(this, mTitleId, mContext);
        }
        return mLocalPlayToManager;
    }

    public Fragment getFeedbackFragment() throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.getFeedbackFragment();
    }

    public Fragment getHelpFragment() throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.getHelpFragment();
    }

    /**
     * Get {@link CloudFileAccess}.
     *
     * @return {@link CloudFileAccess}
     * @throws AcerCloudIllegalStateException
     */
    public CloudFileAccess getCloudFileAccess()
            throws AcerCloudIllegalStateException {
        ensurePermission();
        if (null == mCloudFileAccess) {
            // Unlike the other managers this one takes only the client, with no title id or
            // context.
            mCloudFileAccess = new CloudFileAccess(this);
        }
        return mCloudFileAccess;
    }

    public RemoteControl getRemoteControl()
            throws AcerCloudIllegalStateException {
        ensurePermission();
        if (null == mRemoteControl) {
            mRemoteControl = new RemoteControl(this);
        }
        return mRemoteControl;
    }

    /**
     * Get the {@link FileShare}.
     *
     * @return FileShare object
     * @throws AcerCloudException
     */
    public FileShare getFileShare() throws AcerCloudException {
        ensurePermission();
        if (null == mFileShare) {
            mFileShare = new FileShare(this, mContext);
        }
        return mFileShare;
    }

    /**
     * Get Event Report Api that used for sending report events.
     *
     * @return Event Report Api
     */
    public EventReportApi getEventReportApi() throws AcerCloudIllegalStateException {
        ensurePermission();
        if (null == mEventReportApi) {
            mEventReportApi = new EventReportApi(this, mContext);
        }
        return mEventReportApi;
    }
}
